/*
 * Publishes a message on a Redis channel through one connection shared by every instance. On the
 * UNTML channel it also deletes the Redis key named by the message.
 */
package com.ls.athena.monitor.message;

import redis.clients.jedis.Jedis;

public class RedisPubThread {

	private RedisPropertyConfig redisPropertyConfig;
	/**
	 * Static, so every instance publishes over the same connection, even though publish locks only
	 * its own instance.
	 */
	private static Jedis jedis;
	private RedisSubThread redisSubThread;
	private Jedis getJedis(){
		try {
			if(jedis==null){
				jedis=new Jedis(redisPropertyConfig.getIp(),redisPropertyConfig.getPort());
				jedis.ping();
			}else{
				jedis.ping();
			}
		} catch (Exception e) {
			System.out.println("获取jedis连接失败或者网络连接失败。。。");
			jedis.disconnect();
		}
		return jedis;
	}
	public synchronized void publish(String channel,String message){
		jedis = this.getJedis();
		jedis.publish(channel,message);
		// An UNTML message is a watched terminal name, which is also the list key MonitorProcessor
		// pushes to, so its queued frames are dropped.
		if(channel.equals("UNTML")){
			jedis.del(message);
		}
	}
	public RedisPropertyConfig getRedisPropertyConfig() {
		return redisPropertyConfig;
	}
	public void setRedisPropertyConfig(RedisPropertyConfig redisPropertyConfig) {
		this.redisPropertyConfig = redisPropertyConfig;
	}
	public RedisSubThread getRedisSubThread() {
		return redisSubThread;
	}
	public void setRedisSubThread(RedisSubThread redisSubThread) {
		this.redisSubThread = redisSubThread;
	}
	
}
