/*
 * Logs every message that passes this processor and copies the frames of watched terminals into
 * Redis lists. doCanProcess does all its work only when the LinkCheck logger has info enabled. It
 * turns byte content into hex and, for frames of at least 48 bytes, reads AFN, area code and
 * terminal address from it. It then pushes a timestamped entry onto each watched name, taken from
 * RedisTerminalprocessor, that contains the "area#address$" key. Each thread keeps its own Redis
 * connection and date format. The message is logged to one of four loggers chosen by AFN, and the
 * method always returns true, so no message is held back.
 */
package com.ls.athena.framework.monitor;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.basic.UnsettledMessageProcessor;
import com.ls.athena.core.monitor.DirectMessageContext;
import com.ls.athena.monitor.message.RedisPropertyConfig;
import com.ls.athena.monitor.message.RedisTerminalprocessor;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;
import com.ls.pf.base.utils.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import redis.clients.jedis.Jedis;

public class MonitorProcessor extends UnsettledMessageProcessor 
{
	private final ILogger link = LoggerHelper.getLogger("LinkCheck");	//链路检测
	private final ILogger event = LoggerHelper.getLogger("Event");		//事件信息采样
	private final ILogger freeze = LoggerHelper.getLogger("Freeze");	//采集
	private final ILogger others = LoggerHelper.getLogger("Others");
	
	private RedisPropertyConfig redisPropertyConfig;
	/**
	 * SimpleDateFormat keeps mutable state while formatting, so getFormat gives each thread its
	 * own instance.
	 */
	private static ThreadLocal<SimpleDateFormat> currentFormat = new ThreadLocal<SimpleDateFormat>();
	/**
	 * One connection per calling thread, created lazily by getJedis and reused by that thread's
	 * later calls.
	 */
	private static ThreadLocal<Jedis> currentJedis =new ThreadLocal<Jedis>();
	
	/**
	 * Returns this thread's connection after a ping, or null if creating it or the ping throws;
	 * the failed connection is closed, and the next call's ping connects it again.
	 */
	private Jedis getJedis(){
		Jedis jedis=currentJedis.get();
		try {
			if(jedis==null){
				jedis=new Jedis(redisPropertyConfig.getIp(),redisPropertyConfig.getPort());
				currentJedis.set(jedis);
				jedis.ping();
			}else{
				jedis.ping();
			}
		} catch (Exception e) {
			jedis.disconnect();
			jedis=null;
			System.out.println("获取jedis连接失败或者网络连接失败。。。");
			e.printStackTrace();
		}
		return jedis;
	}
	public RedisPropertyConfig getRedisPropertyConfig() {
		return redisPropertyConfig;
	}
	public void setRedisPropertyConfig(RedisPropertyConfig redisPropertyConfig) {
		this.redisPropertyConfig = redisPropertyConfig;
	}
	
	@Override
	protected boolean doCanProcess(MessageContext context) throws Exception {
		// With LinkCheck info disabled nothing is parsed, pushed or logged, even on the other
		// three loggers.
		if(link.isInfoEnabled())
		{
			Object obj= context.getContent();
			int afn=0;
			int areaCode=0;
			int terminalAddr=0;
			String terminalKey = "";
			
			int direction = 0;
			// Other context types keep direction 0, so they are logged and pushed as direction 0.
			if(context instanceof DirectMessageContext)
			{
				DirectMessageContext dcontext = (DirectMessageContext) context;
				direction = dcontext.getDirection();
			}
			
			if(obj instanceof byte[])
			{
				byte[] bs = (byte[])obj;
				// Two hex characters per byte, so byte i sits at characters 2i and 2i+1; every
				// substring below relies on this.
				obj = StringUtils.encodeHex(bs);

				// The highest offset read is byte 40 (AFN), and the pushed text starts at
				// character 56.
				if(bs.length > 47)
				{
					afn=bs[40]&0xff;
					// Bytes 36 then 35, high byte first, read as decimal digits: bytes 35=0x34 and
					// 36=0x12 give "12"+"34", which is 1234.
					areaCode = Integer.parseInt(((String)obj).substring(72, 74)+ ((String)obj).substring(70, 72));
					// Bytes 38 then 37 read as base 16: byte 37=0x01 and byte 38=0x00 give "0001",
					// which is 1.
					terminalAddr = Integer.parseInt(((String)obj).substring(76, 78)+ ((String)obj).substring(74, 76),16);
					// For 1234 and 1 the key is "1234#1$". The trailing "$" keeps it from matching
					// a name that contains "1234#10$".
					terminalKey = areaCode+"#"+terminalAddr+"$";
					try{
						List<String> terminalList = RedisTerminalprocessor.getInstance().getTerminalList();
						if(!terminalList.isEmpty() && (terminalList != null)){
							// A failed connection comes back null, and the exception this raises
							// ends the loop and is logged by the catch below.
							Jedis jedis = this.getJedis();
							for(String terminal:terminalList){
								if(terminal.contains(terminalKey)){
									// Entry is "yyyy-MM-dd HH:mm:ss#direction#hex from byte 28
									// on". lpush adds it at the head, so RedisMessageProcessor's
									// rpop reads the oldest entry first.
									jedis.lpush(terminal,this.getFormat().format(new Date())+"#"+(direction==0?"0":"1")+"#"+((String)obj).substring(56));
								}
							}
						}
					}catch(Exception e){
						others.info("推送报文失败。。。");
					}
				}
			}
			
			// AFN stays 0 for non-byte content and short frames, so those go to Others. L counts
			// the bytes after the first 28.
			if(afn == 0x02)//链路检测
			{
				link.info("=======" + (direction==0?"下行报文":"上行报文")+ "areaCode="+areaCode+";terminalAddr="+terminalAddr+";AFN=" + afn + ";报文内容: " + obj + ";报文长度L=" + (((String)obj).length() - 56) / 2+ "=======");
			}else if(afn==0x0D){//采集
				freeze.info("=======" + (direction==0?"下行报文":"上行报文")+ "areaCode="+areaCode+";terminalAddr="+terminalAddr+";AFN=" + afn + ";报文内容: " + obj + ";报文长度L=" + (((String)obj).length() - 56) / 2+ "=======");
			}else if(afn==0x0E){//事件信息采集
				event.info("=======" + (direction==0?"下行报文":"上行报文")+ "areaCode="+areaCode+";terminalAddr="+terminalAddr+";AFN=" + afn + ";报文内容: " + obj + ";报文长度L=" + (((String)obj).length() - 56) / 2+ "=======");
			}else
			{
				others.info("=======" + (direction==0?"下行报文":"上行报文")+ "areaCode="+areaCode+";terminalAddr="+terminalAddr+";AFN=" + afn + ";报文内容: " + obj + ";报文长度L=" + (((String)obj).length() - 56) / 2+ "=======");
			}
		}
		return true;
	}
	
	static SimpleDateFormat getFormat()
	{
		SimpleDateFormat format = currentFormat.get();
		if(format == null)
		{
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			currentFormat.set(format);
		}
		
		return format;
	}
}
