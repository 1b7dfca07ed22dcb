package com.ls.athena.monitor.example;

import com.ls.athena.core.monitor.DirectMessageContext;
import com.ls.athena.framework.monitor.MonitorProcessor;
import com.ls.athena.monitor.message.RedisMessageProcessor;
import com.ls.athena.monitor.message.RedisPropertyConfig;
import com.ls.athena.monitor.message.RedisPubThread;
import com.ls.athena.monitor.message.RedisSubThread;
import com.ls.athena.monitor.message.RedisTerminalprocessor;
import com.ls.athena.monitor.message.RedisTopicListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HexFormat;

/**
 * Plays the host: wires the beans through their setters as the host's container does, then runs
 * one command a line from standard input (up HEX, down HEX, TML name, UNTML name, GET name).
 */
public class MonitorExample
{
	private MonitorProcessor monitorProcessor;
	private RedisPubThread redisPubThread;
	private RedisMessageProcessor redisMessageProcessor;

	public MonitorExample(RedisPropertyConfig redisPropertyConfig)
	{
		RedisTerminalprocessor terminalprocessor = RedisTerminalprocessor.getInstance();
		RedisTopicListener redisTopicListener = new RedisTopicListener();
		redisTopicListener.setRedisMsgProcessor(terminalprocessor);
		RedisSubThread redisSubThread = new RedisSubThread();
		redisSubThread.setRedisPropertyConfig(redisPropertyConfig);
		redisSubThread.setRedisTopicListener(redisTopicListener);
		terminalprocessor.setRedisSubThread(redisSubThread);
		// init runs only after every setter, the way the host's container calls it once a bean is
		// wired.
		terminalprocessor.init();

		monitorProcessor = new MonitorProcessor();
		monitorProcessor.setRedisPropertyConfig(redisPropertyConfig);
		redisPubThread = new RedisPubThread();
		redisPubThread.setRedisPropertyConfig(redisPropertyConfig);
		redisPubThread.setRedisSubThread(redisSubThread);
		redisMessageProcessor = new RedisMessageProcessor(redisPropertyConfig);
	}

	/**
	 * Runs one command and returns what it has to show, or null when it has nothing.
	 */
	public String execute(String line) throws Exception
	{
		// The limit of 2 keeps everything after the first word as one argument. A blank line gives
		// a single empty word and falls through to the usage text.
		String[] words = line.trim().split("\\s+", 2);
		String command = words[0];
		if(words.length == 2 && (command.equals("up") || command.equals("down")))
		{
			DirectMessageContext context = new DirectMessageContext();
			// 1 marks uplink and 0 downlink.
			context.setDirection(command.equals("up") ? 1 : 0);
			// Odd-length or non-hex input throws IllegalArgumentException, which main prints as
			// "failed:".
			context.setContent(HexFormat.of().parseHex(words[1]));
			return String.valueOf(monitorProcessor.canProcess(context));
		}else if(words.length == 2 && (command.equals("TML") || command.equals("UNTML")))
		{
			// TML and UNTML travel through Redis pub/sub, so the watched set changes only once the
			// subscriber has received the message.
			redisPubThread.publish(command, words[1]);
			return null;
		}else if(words.length == 2 && command.equals("GET"))
		{
			// An empty list gives null, which is printed as "null".
			return String.valueOf(redisMessageProcessor.getMessage(words[1]));
		}
		return "commands: up HEX, down HEX, TML name, UNTML name, GET name";
	}

	/**
	 * Arguments: the Redis host and port, localhost and 6379 when none are given.
	 */
	public static void main(String[] args) throws Exception
	{
		// The format prints the level, the logger name, the message, then any throwable, so log
		// lines can be matched by logger name.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s [%3$s] %5$s%6$s%n");
		RedisPropertyConfig redisPropertyConfig = new RedisPropertyConfig();
		redisPropertyConfig.setIp(args.length > 0 ? args[0] : "localhost");
		// A port that is not a number throws NumberFormatException here, before any bean is wired.
		redisPropertyConfig.setPort(args.length > 1 ? Integer.parseInt(args[1]) : 6379);
		MonitorExample example = new MonitorExample(redisPropertyConfig);

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = reader.readLine()) != null)
		{
			try {
				String answer = example.execute(line);
				if(answer != null){
					System.out.println(answer);
				}
			} catch (Exception e) {
				System.out.println("failed: " + e);
			}
		}
		// The subscriber thread and the timer would keep the JVM alive.
		System.exit(0);
	}
}
