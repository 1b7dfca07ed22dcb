/*
 * Singleton that holds the names of watched terminals. Names are added by TML messages and removed
 * by UNTML messages or by a timer once they have gone 30 minutes without a TML. init starts the
 * subscriber thread and then the timer. process and the timer both change terminalList and
 * timeoutMap under the shared lock, keeping the two in step. MonitorProcessor reads the list to
 * choose which frames to push.
 */
package com.ls.athena.monitor.message;

import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import redis.clients.jedis.Jedis;

public class RedisTerminalprocessor implements RedisTopicProcessor 
{
	private final ILogger logger = LoggerHelper.getLogger(RedisTerminalprocessor.class);
	
	/**
	 * The holder class is loaded on the first getInstance call, so the instance is created lazily
	 * and only once.
	 */
	private static class SingletonHolder
	{
		private static final RedisTerminalprocessor INSTANCE = new RedisTerminalprocessor();
	}
	
	private RedisTerminalprocessor()
	{
		
	}
	
	public static final RedisTerminalprocessor getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	//需要判断之间的间隔时间，将其彻底移除
	private static List<String> terminalList = new CopyOnWriteArrayList<String>();
	/**
	 * Last TML time per name, with the same keys as terminalList. It is a plain HashMap, so each
	 * access is made under lock.
	 */
	private static Map<String,Long> timeoutMap = new HashMap<String,Long>();
	private static Object lock = new Object();
	private Timer timer;
	/**
	 * Seconds between timer runs; 60 gives a period of 60000 ms.
	 */
	private int interval = 60;
	private RedisSubThread redisSubThread;
	private String topicName;
	
	/**
	 * setRedisSubThread must be called first, because the subscriber thread and del both use it.
	 */
	public void init()
	{
		Thread t = new Thread(redisSubThread);
		t.start();
		
		start();
	}
	
	@Override
	public void process(String channel, String message) 
	{
		synchronized (lock)
		{
			// Messages on any other channel are ignored.
			if(channel.equals("TML"))
			{
				logger.info("开始监控终端："+message);
				// A repeated TML only renews the timestamp of a name already watched.
				if(timeoutMap.put(message, System.currentTimeMillis()) == null)
				{
					terminalList.add(message);
				}
			}else if(channel.equals("UNTML"))
			{
				logger.info("取消监控终端："+message);
				terminalList.remove(message);
				timeoutMap.remove(message);
			}
		}
	}
	
	private Timer getTimer()
	{
		if(timer == null)
		{
			timer = new Timer();
		}
		
		return timer;
	}
	
	public void start()
	{
		// The check is repeated inside the block, so two concurrent start calls schedule only one
		// task.
		if(timer == null)
		{
			synchronized (this)
			{
				if(timer == null)
				{
					timer = getTimer();
					// The first run is immediate. Changing interval after this point does not
					// change the scheduled period.
					timer.scheduleAtFixedRate(new TimerTick(), 0, interval * 1000);
				}
			}
		}
	}
	
	private class TimerTick extends TimerTask
	{
		@Override
		public void run()
		{
			synchronized (lock)
			{
				// Loops over a copy while removing from terminalList.
				List<String> temp = new ArrayList<String>(terminalList.size());
				
				for (String key : terminalList) 
				{
					temp.add(key);
				}
				
				for (String key : temp) 
				{
					long timestamp = timeoutMap.get(key);
					
					// The limit is 30*60*1000 = 1,800,000 ms: a name last renewed 31 minutes ago
					// is dropped, while a TML every 29 minutes keeps it.
					if(System.currentTimeMillis() - timestamp > 30 * 60 * 1000L)
					{
						terminalList.remove(key);
						timeoutMap.remove(key);
						// The Redis call runs with lock held, so process waits until the whole
						// sweep ends.
						del(redisSubThread,key);
					}
				}
				
				temp.clear();
			}
		}
	}
	/**
	 * 删除超时终端在redis中对应的键
	 * @param redisSubThread
	 * @param key
	 */
	private void del(RedisSubThread redisSubThread,String key) {
		// Opens a new connection for each key and closes it afterwards. A failure is only logged,
		// because the name is already gone from both collections.
		try (Jedis jedis = new Jedis(redisSubThread.getRedisPropertyConfig().getIp(), redisSubThread.getRedisPropertyConfig().getPort())) {
			jedis.del(key);
		} catch (Exception e) {
			logger.info("删除超时终端在redis中对应的键失败："+key+"，"+e);
		}
	}
	
	// A copy-on-write list: a caller's loop runs over a snapshot while TML, UNTML and the timer
	// change the set.
	public List<String> getTerminalList() {
		return terminalList;
	}

	public RedisSubThread getRedisSubThread() {
		return redisSubThread;
	}

	public void setRedisSubThread(RedisSubThread redisSubThread) {
		this.redisSubThread = redisSubThread;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}
	
}
