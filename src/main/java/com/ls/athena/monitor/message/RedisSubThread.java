/*
 * A Runnable that opens its own connection and subscribes the listener to the TML and UNTML
 * channels, which add and drop watched terminals.
 */
package com.ls.athena.monitor.message;

import redis.clients.jedis.Jedis;

/**
 * 订阅发送消息服务
 */

public class RedisSubThread implements Runnable{
	private RedisTopicListener redisTopicListener;
	private RedisPropertyConfig redisPropertyConfig;
	public void run() {
		// If the config is still missing, the thread waits once for 5 seconds before reading it.
		if(redisPropertyConfig == null)
		{
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Jedis jedis=new Jedis(redisPropertyConfig.getIp(),redisPropertyConfig.getPort());
		// subscribe blocks until the subscription ends, which is why RedisTerminalprocessor.init
		// runs this on its own thread.
		jedis.subscribe(redisTopicListener, "TML","UNTML");
	}
	public RedisPropertyConfig getRedisPropertyConfig() {
		return redisPropertyConfig;
	}
	public void setRedisPropertyConfig(RedisPropertyConfig redisPropertyConfig) {
		this.redisPropertyConfig = redisPropertyConfig;
	}

	public RedisTopicListener getRedisTopicListener() {
		return redisTopicListener;
	}

	public void setRedisTopicListener(RedisTopicListener redisTopicListener) {
		this.redisTopicListener = redisTopicListener;
	}
}
