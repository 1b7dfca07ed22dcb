/*
 * Reads a terminal's queued frames from Redis one at a time. It pops one entry from the tail of
 * the named list through a pipeline on a connection shared by every instance.
 */
package com.ls.athena.monitor.message;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class RedisMessageProcessor {
	
	private RedisPropertyConfig redisPropertyConfig;
	/**
	 * Static, so all instances and threads share one connection, built from the config of the
	 * first instance that connects.
	 */
	private static Jedis jedis;
	
	public RedisMessageProcessor(RedisPropertyConfig redisPropertyConfig) {
		super();
		this.redisPropertyConfig = redisPropertyConfig;
	}

	/**
	 * A failed ping is printed and the connection closed, so that the pipeline connects again.
	 */
	private Pipeline getPipeline(){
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
		//开启管道
		return jedis.pipelined();
	}
	
	/**
	 * 获取指定链接的消息
	 * @param token
	 * @return List<String>
	 */
	public List<String> getMessage(String token){
		Pipeline pipeline=this.getPipeline();
		// The tail holds the oldest entry, because MonitorProcessor pushes at the head.
		Response<String> res=pipeline.rpop(token);
		// The pipeline sends the queued pop here; res can only be read after this sync.
		List<Object> list=pipeline.syncAndReturnAll();
		if(res.get()==null){
			return null;
		}
		// Only one command was queued, so the result holds the popped entry alone.
		List<String> listMessage=new ArrayList<String>(list.size());
		for (Object obj : list) {
			listMessage.add(String.valueOf(obj));
		}
		return listMessage;
	}
	public RedisPropertyConfig getRedisPropertyConfig() {
		return redisPropertyConfig;
	}
	public void setRedisPropertyConfig(RedisPropertyConfig redisPropertyConfig) {
		this.redisPropertyConfig = redisPropertyConfig;
	}
}
