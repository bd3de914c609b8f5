/*
 * Drives BSInputAdapter end to end: each test starts it through AdapterRunner with the example
 * properties plus a few key=value overrides, multicasts text records to it with FeedSender, and
 * reads back the lines the runner prints for each output tuple. Runner output passes through an
 * OutputStream that blocks on myGate before reaching myBuffer, so a test can hold the adapter's
 * writing thread and observe its queue filling. Tests poll the complete lines in myBuffer through
 * waitUntil or waitFor, which fail after five seconds. Each test uses its own MulticastPort, and
 * tearDown opens the gate before shutting the runner down.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortevan.broadcastserver.FeedSender;
import com.dortevan.reliablemulticast.MulticastReceiverStats;
import com.streambase.sb.Schema;
import com.streambase.sb.operator.AdapterRunner;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.TypecheckException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * Runs BSInputAdapter through the runner with the settings of example/bs.properties (data ports 0
 * Trade and 1 Quote(symbol,recvTime,exchTime,Bid,Ask), control input 0; stats port 2 and status
 * port 3 when both are on) and feeds it records multicast over loopback by the FeedSender.
 */
public class BSInputAdapterTest {

	private static final String ADAPTER = BSInputAdapter.class.getName();
	private static final String GROUP = "239.255.10.1";
	private static final long VH_EPOCH = 116444736000000000L;
	/**
	 * Record with sequence number 9 and Exchange END; tests append it after a feed and wait for
	 * its tuple to know the feed has come through.
	 */
	private static final String END = "20261216093003.000000-GMT,E,FR,ZZZ,Trade,,9,1797413403,0,1.5,1,END,,1\n";

	private final ByteArrayOutputStream myBuffer = new ByteArrayOutputStream();
	/**
	 * Volatile because the adapter's writing thread reads it while the test thread may replace it;
	 * a count of zero lets every write through at once, and a count of one holds the first write
	 * until countDown.
	 */
	private volatile CountDownLatch myGate = new CountDownLatch(0);
	/**
	 * Set by every write entering the gate, so a test can tell the writing thread is blocked
	 * there.
	 */
	private volatile boolean myWriterWaiting;
	private AdapterRunner myRunner;

	@After
	public void tearDown() {
		// Releases a writer still held in await, so shutdown does not leave that thread blocked.
		myGate.countDown();
		if (myRunner != null) {
			myRunner.shutdown();
		}
	}

	@Test
	public void typecheckBuildsPortSchemasFromFlexRecordsAndMapping() throws Exception {
		// Stats enabled so that all four outputs exist: data 0 and 1, stats 2 and status 3.
		Operator adapter = run("MulticastPort=56101", "StatsPortEnable=true").getAdapter();
		// Port 0 maps to Trade with no field list and gets every field; port 1's list
		// "symbol,recvTime,exchTime,Bid,Ask" picks those five fields in that order.
		assertEquals("recvTime TIMESTAMP, recordType STRING, symbol STRING, defName STRING, reserved STRING, seqNum LONG, "
				+ "exchTime STRING, subType INT, Price DOUBLE, Volume LONG, Exchange STRING, Trade_Time LONG, Count INT",
				describe(adapter.getOutputSchema(0)));
		assertEquals("symbol STRING, recvTime TIMESTAMP, exchTime STRING, Bid DOUBLE, Ask DOUBLE", describe(adapter.getOutputSchema(1)));
		StringBuilder stats = new StringBuilder();
		// Expected stats schema: one LONG field per receiver statistic, in getStatMessage order,
		// then the adapter's two counters.
		for (int index = 0; index < MulticastReceiverStats.getStatSize(); ++index) {
			stats.append(MulticastReceiverStats.getStatMessage(index)).append(" LONG, ");
		}
		assertEquals(stats + "TupleMissOnQOverflow LONG, TotalTuplesSentOut LONG", describe(adapter.getOutputSchema(2)));
		assertEquals("Description STRING, Status STRING", describe(adapter.getOutputSchema(3)));
		assertEquals(1, adapter.getPortCounts().getNumInputPorts());
		assertEquals(4, adapter.getPortCounts().getNumOutputPorts());
		// A doctype and a processing instruction before the root element are passed over.
		Path doctype = Files.createTempFile("flexrecords", ".xml");
		Files.write(doctype, ("<!DOCTYPE FRDict>\n<?skip?>\n" + new String(Files.readAllBytes(Paths.get("example/flexrecords.xml")),
				StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		// Only typechecked, never started, and not kept in myRunner, so tearDown has nothing to
		// shut down for it.
		adapter = new AdapterRunner(ADAPTER, settings("VhayuFlexRecFile=" + doctype), new PrintStream(myBuffer, true)).getAdapter();
		adapter.typecheck();
		assertEquals("symbol STRING, recvTime TIMESTAMP, exchTime STRING, Bid DOUBLE, Ask DOUBLE", describe(adapter.getOutputSchema(1)));
	}

	@Test
	public void typecheckRefusesBadSettingsWithItsMessage() throws Exception {
		assertEquals("Missing Local IP", typecheckError("LocalIP="));
		assertEquals("Wrong syntax in port to flex record mapping - port0Trade. Ensure that no empty lines are present below "
				+ "the texts which are case sensitive. For example, port0=Trade", typecheckError("PortToFRDefMapping=port0Trade\nport1=Quote"));
		// A field list for a port must include symbol.
		assertEquals("SYMBOL field is mandatory - port1", typecheckError("PortToFRDefMapping=port0=Trade\nport1=Quote(Bid,Ask)"));
		assertEquals("Non existent field Mid for schema Quote", typecheckError("PortToFRDefMapping=port0=Trade\nport1=Quote(symbol,Mid)"));
		// News is not defined in the flex record file, so port 1 has no schema.
		assertEquals("Missing schema - number of ports is 2, number of schemas is 1", typecheckError("PortToFRDefMapping=port0=Trade\nport1=News"));
		assertEquals("Flex Record file path is invalid", typecheckError("VhayuFlexRecFile=example/none.xml"));
		// The control input's schema field is named cmd instead of command.
		assertEquals("Field name for control port must be 'command'", typecheckError("input0=cmd string"));
	}

	@Test
	public void feedRecordsArriveAsTuplesOnTheirMappedPorts() throws Exception {
		// One feed handler, and the test expects the tuples in feed order; VHTIME makes recvTime
		// print as a vh tick count.
		run("MulticastPort=56103", "StatsPortEnable=false", "FeedHandlers=1", "ReceiveTimeFormat=VHTIME");
		feed(56103, feedFile() + END);
		// Three feed records plus END give the four lines.
		List<String> lines = waitUntil(all -> all.size() >= 4);
		// vh works only to the millisecond, so extra ticks are added, e.g. +4560 ticks of 100 ns
		// is 0.456 ms; empty fields such as reserved and Trade_Time print as null.
		assertEquals(Arrays.asList(
				"port 0: " + (vh("2026-12-16T09:30:00.123Z") + 4560) + ",FR,IBM,Trade,null,1,20261216093000.000000-GMT,0,181.25,300,NYSE,"
						+ vh("2026-12-16T09:30:00.120Z") + ",7",
				"port 1: IBM," + (vh("2026-12-16T09:30:01Z") + 2500) + ",20261216093001-GMT,181.2,181.3",
				"port 0: " + vh("2026-12-16T09:30:01.500Z") + ",FR,MSFT,Trade,null,3,20261216093001.000000-GMT,0,null,1200,NASDAQ,134418870010012345,2",
				"port 0: " + vh("2026-12-16T09:30:03Z") + ",FR,ZZZ,Trade,null,9,20261216093003.000000-GMT,0,1.5,1,END,null,1"), lines);
	}

	@Test
	public void controlPortReportsStatusDisablesAndEnablesPorts() throws Exception {
		run("MulticastPort=56104", "StatsPortEnable=false", "FeedHandlers=1");
		// With stats disabled, the status output moves to port 2.
		myRunner.line("0 status");
		waitFor("port 2: Connection,Connected", "port 2: Port0,Enabled", "port 2: Port1,Enabled");
		myRunner.line("0 disable Quote");
		myRunner.line("0 status");
		waitFor("port 2: Port1,Disabled");
		feed(56104, feedFile() + END);
		List<String> lines = waitUntil(all -> all.stream().anyMatch(line -> line.contains(",END,")));
		// Two Trade records plus END reach port 0, and the Quote record is dropped.
		assertEquals(3, lines.stream().filter(line -> line.startsWith("port 0: ")).count());
		assertTrue(lines.stream().noneMatch(line -> line.startsWith("port 1: ")));
		myRunner.line("0 enable 1");
		// Fed again without END; the test waits for the Quote tuple on the re-enabled port 1.
		feed(56104, feedFile());
		waitFor("port 1: IBM");
		myRunner.line("0 restart");
		myRunner.line("0 enable 9");
		// An unknown command and a port number outside 0..1 each produce an error line.
		waitFor("error: Unknown command restart", "error: Unknown value 9 for command enable");
	}

	@Test
	public void controlPortConnectsReconnectsAndDisconnects() throws Exception {
		// ConnectOnStartup=false leaves the receiver disconnected until a connect command arrives.
		run("MulticastPort=56105", "StatsPortEnable=false", "ConnectOnStartup=false");
		myRunner.line("0 status");
		waitFor("port 2: Connection,Disconnected");
		myRunner.line("0 connect");
		feed(56105, END);
		waitFor("port 0: ");
		myRunner.line("0 reconnect");
		feed(56105, END);
		// The second END after reconnect makes a second port 0 tuple.
		waitUntil(all -> all.stream().filter(line -> line.startsWith("port 0: ")).count() == 2);
		myRunner.line("0 disconnect");
		myRunner.line("0 status");
		// One Disconnected line from the first status and one after disconnect.
		waitUntil(all -> all.stream().filter(line -> line.equals("port 2: Connection,Disconnected")).count() == 2);
	}

	@Test
	public void statisticsTupleCarriesReceiverAndAdapterCounters() throws Exception {
		long start = System.currentTimeMillis();
		// Control input off, so stats are on port 2; a stats tuple is due every 200 ms.
		run("MulticastPort=56106", "ControlPortEnable=false", "StatsInterval=200");
		feed(56106, feedFile());
		int bytes = 0;
		// Sums bytes per line without the newline, since each line goes out as its own datagram.
		for (String line : feedFile().split("\n")) {
			bytes += line.getBytes(StandardCharsets.UTF_8).length;
		}
		// The last two fields are TupleMissOnQOverflow 0 and TotalTuplesSentOut 3; the others
		// follow MulticastReceiverStats order.
		String expected = "port 2: 4," + bytes + ",0,0,4,0,3";
		List<String> stats = waitUntil(all -> all.contains(expected)).stream().filter(line -> line.startsWith("port 2: ")).collect(Collectors.toList());
		// Bounds the stats tuples by elapsed time, e.g. after 1000 ms at most 1000/200 + 1 = 6.
		assertTrue("one tuple each 200 ms, not more: " + stats, stats.size() <= (System.currentTimeMillis() - start) / 200 + 1);
	}

	@Test
	public void suspendDropsRecordsUntilResume() throws Exception {
		run("MulticastPort=56107", "ControlPortEnable=false", "StatsInterval=100", "FeedHandlers=1");
		// A lifecycle command for the runner itself, so it has no port prefix.
		myRunner.line("suspend");
		feed(56107, feedFile());
		// Nothing comes out while suspended, so there is nothing to poll: give the datagrams time to land.
		Thread.sleep(300);
		myRunner.line("resume");
		feed(56107, END);
		// The trailing 0,1 are no queue misses and exactly one tuple sent, the END record.
		List<String> lines = waitUntil(all -> all.stream().anyMatch(line -> line.matches("port 2: 5,[0-9]+,0,4,1,0,1"))
				&& all.stream().anyMatch(line -> line.startsWith("port 0: ")));
		assertEquals(Arrays.asList("END"), lines.stream().filter(line -> line.startsWith("port 0: "))
				.map(line -> line.split(",")[10]).collect(Collectors.toList()));
	}

	@Test
	public void fullTupleQueueCountsMisses() throws Exception {
		// Closed before start so the adapter's first output write blocks.
		myGate = new CountDownLatch(1);
		// A queue of two tuples cannot hold the ten records while the writer is blocked.
		run("MulticastPort=56108", "ControlPortEnable=false", "StatsInterval=200", "FeedHandlers=1", "MaxTupleQueueSize=2");
		StringBuilder records = new StringBuilder();
		for (int index = 0; index < 10; ++index) {
			records.append("20261216093000.000000-GMT,E,FR,IBM,Trade,,").append(index).append(",1797413400,0,181.25,300,NYSE,,7\n");
		}
		feed(56108, records.toString());
		// Wait until the writing thread is blocked in the gate.
		waitUntil(all -> myWriterWaiting);
		// The sending thread is held on its first line; the feed thread needs no output to fill the queue.
		Thread.sleep(200);
		myGate.countDown();
		// Waits for a stats line whose fifth field has reached 10; fields 5 and 6 are then the
		// miss and sent counters.
		String stats = waitUntil(all -> all.stream().anyMatch(line -> line.matches("port 2: .*,10,[0-9]+,[0-9]+"))).stream()
				.filter(line -> line.matches("port 2: .*,10,[0-9]+,[0-9]+")).findFirst().get();
		String[] counts = stats.split(",");
		long missed = Long.parseLong(counts[5]);
		long sent = Long.parseLong(counts[6]);
		assertTrue(stats, missed > 0);
		// Every record is either sent or counted as a miss.
		assertEquals(stats, 10, missed + sent);
		// Once the gate is open, exactly the sent tuples show up on port 0.
		List<String> lines = waitUntil(all -> all.stream().filter(line -> line.startsWith("port 0: ")).count() >= sent);
		assertEquals(sent, lines.stream().filter(line -> line.startsWith("port 0: ")).count());
	}

	@Test
	public void propertySheetResolvesAndRunnerSetsProperties() throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		// Every bean property must have both accessors declared on BSInputAdapter itself.
		for (PropertyDescriptor descriptor : Introspector.getBeanInfo(BSInputAdapter.class).getPropertyDescriptors()) {
			names.add(descriptor.getName());
			assertEquals(descriptor.getName(), BSInputAdapter.class, descriptor.getReadMethod().getDeclaringClass());
			assertEquals(descriptor.getName(), BSInputAdapter.class, descriptor.getWriteMethod().getDeclaringClass());
		}
		assertEquals("[BackChannelRetryTimeOut, ConnectOnStartup, ControlPortEnable, ExchangeTimeFormat, FeedHandlers, LocalIP, "
				+ "LogLevel, MaxPacketBufferSize, MaxTupleQueueSize, MulticastIP, MulticastPort, MulticastSocketBufferSize, PortNum, "
				+ "PortToFRDefMapping, ReceiveTimeFormat, StatsInterval, StatsPortEnable, VhayuFlexRecFile]", names.toString());
		// Constructed and configured but not started; kept in myRunner so tearDown shuts it down.
		myRunner = new AdapterRunner(ADAPTER, settings("MulticastPort=56109", "LogLevel=DEBUG"), new PrintStream(myBuffer, true));
		BSInputAdapter adapter = (BSInputAdapter) myRunner.getAdapter();
		assertEquals(56109, adapter.getMulticastPort());
		assertTrue(adapter.getControlPortEnable());
		assertEquals("127.0.0.1", adapter.getLocalIP());
		assertArrayEquals(new String[] { "port0=Trade", "port1=Quote(symbol,recvTime,exchTime,Bid,Ask)" }, adapter.getPortToFRDefMapping());
		assertEquals(ExchangeTimeFormat.ASCII_GMT, adapter.getExchangeTimeFormat());
		assertEquals(Operator.LogLevel.DEBUG, adapter.getLogLevel());
	}

	@Test
	public void paletteIconsResolve() throws Exception {
		BSInputAdapter adapter = new BSInputAdapter();
		for (Operator.IconKind kind : Operator.IconKind.values()) {
			assertNotNull(kind.name(), adapter.getIconResource(kind));
		}
	}

	/** example/bs.properties with each "key=value" override applied. */
	private static Properties settings(String... overrides) throws Exception {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader("example/bs.properties", StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		for (String override : overrides) {
			// Splits at the first '=' only, so a value may contain '=', e.g.
			// "PortToFRDefMapping=port0=Trade"; an override without '=' makes substring throw.
			int equals = override.indexOf('=');
			settings.setProperty(override.substring(0, equals), override.substring(equals + 1));
		}
		return settings;
	}

	/** Starts the adapter with the overridden settings; its output goes to myBuffer through myGate. */
	private AdapterRunner run(String... overrides) throws Exception {
		// Every write blocks on myGate before it reaches myBuffer; the single-byte form goes
		// through the same path.
		OutputStream gated = new OutputStream() {
			@Override
			public void write(int b) throws InterruptedIOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) throws InterruptedIOException {
				// Set before await, so the flag shows the writer has arrived even while it is
				// blocked.
				myWriterWaiting = true;
				try {
					myGate.await();
				} catch (InterruptedException e) {
					// OutputStream.write may only throw IOException, so an interrupt becomes
					// InterruptedIOException.
					throw new InterruptedIOException();
				}
				myBuffer.write(bytes, offset, length);
			}
		};
		// Autoflush, so each printed line reaches the gate without waiting for a buffer to fill.
		myRunner = new AdapterRunner(ADAPTER, settings(overrides), new PrintStream(gated, true, StandardCharsets.UTF_8));
		myRunner.start();
		return myRunner;
	}

	private String typecheckError(String... overrides) throws Exception {
		// Writes straight to myBuffer with no gate; the runner is local and shut down in finally.
		AdapterRunner runner = new AdapterRunner(ADAPTER, settings(overrides), new PrintStream(myBuffer, true));
		try {
			runner.start();
			// fail throws AssertionError, which the TypecheckException catch does not take; the
			// return only satisfies the compiler.
			fail("typecheck passed with " + Arrays.toString(overrides));
			return null;
		} catch (TypecheckException e) {
			return e.getMessage();
		} finally {
			runner.shutdown();
		}
	}

	/** Multicasts the lines, one datagram each, through the Broadcast Server stand-in. */
	private static void feed(int port, String lines) throws Exception {
		InputStream in = System.in;
		// FeedSender reads its lines from standard input, so that is swapped for the text and
		// restored afterwards.
		System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
		try {
			FeedSender.main(new String[] { "127.0.0.1", GROUP, String.valueOf(port) });
		} finally {
			System.setIn(in);
		}
	}

	private static String feedFile() throws Exception {
		return new String(Files.readAllBytes(Paths.get("example/feed.txt")), StandardCharsets.UTF_8);
	}

	private static long vh(String instant) {
		// Milliseconds times 10000 gives 100 ns ticks, offset by VH_EPOCH; one millisecond later
		// adds 10000.
		return Instant.parse(instant).toEpochMilli() * 10000 + VH_EPOCH;
	}

	private static String describe(Schema schema) {
		// Each field as "name TYPE", e.g. "Bid DOUBLE", joined with ", ".
		return Arrays.stream(schema.getFields()).map(field -> field.getName() + " " + field.getDataType()).collect(Collectors.joining(", "));
	}

	/** The complete lines written so far. */
	private List<String> lines() {
		String text = new String(myBuffer.toByteArray(), StandardCharsets.UTF_8);
		// Drops a last line still being written; with no newline yet this leaves an empty string.
		text = text.substring(0, text.lastIndexOf('\n') + 1);
		// An empty text would split into one empty line, so an empty list is returned instead.
		return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split("\n"));
	}

	private List<String> waitUntil(Predicate<List<String>> done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		List<String> lines = lines();
		// The predicate is tested before the first sleep, and each retry takes a fresh copy of the
		// lines every 20 ms.
		while (!done.test(lines)) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out; output: " + lines);
			}
			Thread.sleep(20);
			lines = lines();
		}
		return lines;
	}

	/** Waits for a line starting with each prefix. */
	private void waitFor(String... prefixes) throws InterruptedException {
		// Each prefix may be matched by a different line.
		waitUntil(all -> Arrays.stream(prefixes).allMatch(prefix -> all.stream().anyMatch(line -> line.startsWith(prefix))));
	}
}
