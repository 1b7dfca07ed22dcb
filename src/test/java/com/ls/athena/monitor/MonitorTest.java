/*
 * Checks the monitor against a live Redis server at localhost:6379, with the beans wired once per
 * class through MonitorExample. A log handler copies every record from the four AFN loggers into
 * records, which is cleared before each test. Frames are built as hex by frame, and effects that
 * arrive through the subscriber thread are awaited by polling with waitUntil. Names start with
 * prefix so that each run's Redis keys stay apart from keys left by earlier runs.
 */
package com.ls.athena.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ls.athena.core.MessageContext;
import com.ls.athena.framework.monitor.MonitorProcessor;
import com.ls.athena.monitor.example.MonitorExample;
import com.ls.athena.monitor.message.RedisPropertyConfig;
import com.ls.athena.monitor.message.RedisTerminalprocessor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * What the monitor does, against the Redis server at localhost:6379, with the beans wired as the
 * example wires them. Each test uses its own area code, so that its frames reach only its own names.
 */
public class MonitorTest
{
	/**
	 * Copy-on-write so the handler can add records from whichever thread logs while a test thread
	 * reads them.
	 */
	private static final List<String> records = new CopyOnWriteArrayList<String>();
	private static final String prefix = "test" + System.currentTimeMillis() + "_";
	private static MonitorExample example;
	private static Jedis jedis;

	@BeforeClass
	public static void wire() throws Exception
	{
		Handler handler = new Handler()
		{
			public void publish(LogRecord record) {
				// Each entry is the logger name, a space, then the message, which is what the
				// startsWith checks match.
				records.add(record.getLoggerName() + " " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		for(String name : new String[]{"LinkCheck", "Freeze", "Event", "Others"})
		{
			Logger.getLogger(name).addHandler(handler);
		}
		RedisPropertyConfig redisPropertyConfig = new RedisPropertyConfig();
		redisPropertyConfig.setIp("localhost");
		redisPropertyConfig.setPort(6379);
		// Set before the constructor calls init, and kept short because
		// theTimerDropsNamesNotRenewedFor30Minutes waits at most about 5 s for the timer to act.
		RedisTerminalprocessor.getInstance().setInterval(1);
		example = new MonitorExample(redisPropertyConfig);
		jedis = new Jedis("localhost", 6379);
		// Redis pub/sub drops messages that have no subscriber, so the tests wait until the
		// subscriber thread has subscribed to UNTML before anything is published; this loops for
		// as long as the count stays "0".
		while(jedis.pubsubNumSub("UNTML").get("UNTML").equals("0"))
		{
			Thread.sleep(20);
		}
	}

	@Before
	public void clearRecords()
	{
		records.clear();
	}

	/** A frame: 28 bytes of envelope, then area and terminal (low byte first), AFN at byte 40. */
	private static String frame(String area, String terminal, String afn)
	{
		// The envelope is 28 zero bytes, 56 hex digits, which is why a pushed entry is compared
		// against frame.substring(56).
		return "00".repeat(28) + "683200320068c9" + area + terminal + "02" + afn + "7000000100ab16";
	}

	private static boolean watched(String name)
	{
		return RedisTerminalprocessor.getInstance().getTerminalList().contains(name);
	}

	private static void waitUntil(BooleanSupplier condition) throws Exception
	{
		// Up to 250 polls of 20 ms, about 5 s, then one final assert so that a timeout fails the
		// test.
		for(int i = 0; i < 250 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String watch(String name) throws Exception
	{
		// TML goes out through Redis and is handled on the subscriber thread, so the watched set
		// is polled until it holds the name.
		example.execute("TML " + prefix + name);
		waitUntil(() -> watched(prefix + name));
		return prefix + name;
	}

	@Test
	public void eachFrameIsLoggedUnderTheLoggerItsAfnNames() throws Exception
	{
		// Each case gives the AFN byte, the logger expected to get it, and its decimal text; for
		// example "0d" gives AFN=13 under Freeze.
		String[][] cases = {{"02", "LinkCheck", "AFN=2;"}, {"0d", "Freeze", "AFN=13;"},
				{"0e", "Event", "AFN=14;"}, {"05", "Others", "AFN=5;"}};
		for(String[] c : cases)
		{
			records.clear();
			assertEquals("true", example.execute("up " + frame("0111", "0a00", c[0])));
			assertEquals(1, records.size());
			assertTrue(records.get(0), records.get(0).startsWith(c[1] + " =======上行报文areaCode=1101;terminalAddr=10;" + c[2]));
			assertTrue(records.get(0), records.get(0).endsWith(";报文长度L=20======="));
		}
		records.clear();
		example.execute("down " + frame("0111", "0a00", "02"));
		assertTrue(records.get(0), records.get(0).startsWith("LinkCheck =======下行报文areaCode=1101;"));
	}

	@Test
	public void aWatchedTerminalsFrameIsPushedOnlyToNamesWithItsKey() throws Exception
	{
		String one = watch("web1_2202#1$");
		String ten = watch("web1_2202#10$");
		// Area "0222" reads as 2202 and terminal "0100" as 1, so only the #1$ name matches; #10$
		// checks that terminal 1 does not also match 10.
		String frame = frame("0222", "0100", "02");
		example.execute("up " + frame);
		List<String> pushed = jedis.lrange(one, 0, -1);
		assertEquals(1, pushed.size());
		assertTrue(pushed.get(0), pushed.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d#1#" + frame.substring(56)));
		assertFalse(jedis.exists(ten));
	}

	@Test
	public void aFrameReachesEveryWatchedNameWhileTmlAndUntmlChangeTheSet() throws Exception
	{
		RedisTerminalprocessor terminalprocessor = RedisTerminalprocessor.getInstance();
		// Silences the processor's logger during the 200 calls below; setLevel(null) afterwards
		// makes it inherit its parent's level again.
		Logger.getLogger(RedisTerminalprocessor.class.getName()).setLevel(Level.OFF);
		for(int i = 0; i < 100; i++)
		{
			terminalprocessor.process("TML", prefix + i + "_8808#1$");
		}
		AtomicBoolean pushed = new AtomicBoolean();
		// Adds and removes another name in a loop while the frame is handled, so that delivery
		// runs while the watched set keeps changing.
		Thread changer = new Thread(() -> {
			while(!pushed.get())
			{
				terminalprocessor.process("TML", prefix + "web1_8808#2$");
				terminalprocessor.process("UNTML", prefix + "web1_8808#2$");
			}
		});
		changer.start();
		example.execute("up " + frame("0888", "0100", "02"));
		pushed.set(true);
		changer.join();
		for(int i = 0; i < 100; i++)
		{
			assertEquals(1, jedis.llen(prefix + i + "_8808#1$").longValue());
			terminalprocessor.process("UNTML", prefix + i + "_8808#1$");
		}
		Logger.getLogger(RedisTerminalprocessor.class.getName()).setLevel(null);
	}

	@Test
	public void tmlPublishedReachesTheWatchedSet() throws Exception
	{
		assertFalse(watched(prefix + "web1_3303#1$"));
		watch("web1_3303#1$");
	}

	@Test
	public void aRenewedTmlWatchesOnceAndUntmlStopsWatching() throws Exception
	{
		String name = watch("web1_4404#1$");
		// A second TML for the same name must not make it receive the frame twice; waiting for the
		// later #2$ name gives the renewal time to be handled first.
		example.execute("TML " + name);
		watch("web1_4404#2$");
		example.execute("up " + frame("0444", "0100", "02"));
		assertEquals(1, jedis.llen(name).longValue());
		example.execute("UNTML " + name);
		// The list is already gone when execute returns, whereas removal from the watched set
		// arrives through the subscriber and is awaited.
		assertFalse(jedis.exists(name));
		waitUntil(() -> !watched(name));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theTimerDropsNamesNotRenewedFor30Minutes() throws Exception
	{
		String old = watch("web1_5505#1$");
		String fresh = watch("web1_5505#2$");
		jedis.lpush(old, "frame");
		Field field = RedisTerminalprocessor.class.getDeclaredField("timeoutMap");
		field.setAccessible(true);
		((Map<String, Long>) field.get(null)).put(old, System.currentTimeMillis() - 30 * 60 * 1000L - 1000);
		waitUntil(() -> !watched(old) && !jedis.exists(old));
		assertTrue(watched(fresh));
	}

	@Test
	public void getMessageReturnsTheOldestEntryThenNull() throws Exception
	{
		String name = watch("web1_6606#1$");
		example.execute("up " + frame("0666", "0100", "02"));
		example.execute("down " + frame("0666", "0100", "02"));
		// Entries come back oldest first: the uplink (#1#), then the downlink (#0#), and
		// String.valueOf turns the final null into "null".
		assertTrue(example.execute("GET " + name).contains("#1#68"));
		assertTrue(example.execute("GET " + name).contains("#0#68"));
		assertEquals("null", example.execute("GET " + name));
	}

	@Test
	public void shortFramesAndTextAreLoggedUnderOthersWithAfn0() throws Exception
	{
		String name = watch("web1_7707#1$");
		// Cutting 96 hex digits to 94 drops the last byte; the frame is then logged with area,
		// terminal and AFN all 0, and nothing is pushed.
		example.execute("up " + frame("0777", "0100", "02").substring(0, 94));
		assertTrue(records.get(0), records.get(0).startsWith("Others =======上行报文areaCode=0;terminalAddr=0;AFN=0;"));
		assertFalse(jedis.exists(name));

		MessageContext context = new MessageContext();
		context.setContent("plain text");
		assertTrue(new MonitorProcessor().canProcess(context));
		// Index 1, because the first record came from the short frame above.
		assertTrue(records.get(1), records.get(1).contains("AFN=0;报文内容: plain text;"));
	}
}
