/*
 * Receives each pub/sub message's channel and text from RedisTopicListener.
 */
package com.ls.athena.monitor.message;

public interface RedisTopicProcessor
{
	void process(String channel, String message);
}
