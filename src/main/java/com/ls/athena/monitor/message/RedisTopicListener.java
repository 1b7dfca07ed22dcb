/*
 * Pub/sub callback that logs each subscription event. Only plain channel messages are passed on to
 * the configured RedisTopicProcessor; pattern messages are logged and dropped.
 */
package com.ls.athena.monitor.message;

import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import redis.clients.jedis.JedisPubSub;

/**
 * 消息监听器
 * redis发布订阅
 */

public class RedisTopicListener extends JedisPubSub{
	private static final ILogger logger=LoggerHelper.getLogger(RedisTopicListener.class);
	/**
	 * Must be set before messages arrive, because onMessage calls it with no null check.
	 */
	private RedisTopicProcessor redisMsgProcessor;
	
	public RedisTopicProcessor getRedisMsgProcessor() {
		return redisMsgProcessor;
	}

	public void setRedisMsgProcessor(RedisTopicProcessor redisMsgProcessor) {
		this.redisMsgProcessor = redisMsgProcessor;
	}

	@Override
	public void onMessage(String channel, String message) {
		logger.info("channel:" + channel + " ,message:" + message);
		// Runs on the thread blocked in subscribe. A slow process, such as RedisTerminalprocessor
		// waiting on its lock during a timer sweep, delays every later message.
		redisMsgProcessor.process(channel,message);
	}

	@Override
	public void onPMessage(String pattern, String channel, String message) {
		// Not forwarded. RedisSubThread subscribes by channel name only.
		logger.info("pattern" + pattern +" ,channel:" + channel +" ,message:" + message);
	}

	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
		// subscribedChannels is the running count, 2 once both TML and UNTML are subscribed.
		logger.info("RedisTopicListener onSubscribe, channel:" + channel + " ,subscribedChannels:" + subscribedChannels);
	}

	@Override
	public void onUnsubscribe(String channel, int subscribedChannels) {
		logger.info("RedisTopicListener onUnsubscribe, channel:" + channel + " ,subscribedChannels:" + subscribedChannels);
	}

	@Override
	public void onPUnsubscribe(String pattern, int subscribedChannels) {
		logger.info("RedisTopicListener onPUnsubscribe, pattern:" + pattern + " ,subscribedChannels:" + subscribedChannels);
	}
	@Override
	public void onPSubscribe(String pattern, int subscribedChannels) {
		logger.info("RedisTopicListener onPSubscribe, pattern:" + pattern + " ,subscribedChannels:" + subscribedChannels);
	}
	
}
