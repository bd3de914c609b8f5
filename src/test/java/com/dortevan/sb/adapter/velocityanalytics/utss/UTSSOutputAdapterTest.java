/*
 * Tests UTSSOutputAdapter by starting it through AdapterRunner, with settings that point it at a
 * fresh in-memory H2 database built from example/utss.sql. Tests send rows as "port csv" lines
 * with myRunner.line and check the stored rows through a separate JDBC connection, myDb. Status,
 * statistics and error lines go to myBuffer; status() clears the buffer and sends "2 status" on
 * the control input. Some tests reach the same database through an H2 TCP server on a free port,
 * so stopping and restarting it cuts the adapter's connection while myDb keeps the data. stopAll
 * shuts the runner, the server and the database down.
 */
package com.dortevan.sb.adapter.velocityanalytics.utss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortevan.sb.adapter.velocityanalytics.utsswriter.UTSSWriterStats;
import com.streambase.sb.Schema;
import com.streambase.sb.operator.AdapterRunner;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.TypecheckException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs UTSSOutputAdapter through the host runner against an in-memory H2 store and checks the
 * rows with plain JDBC.
 */
public class UTSSOutputAdapterTest {

	private static final String ADAPTER = UTSSOutputAdapter.class.getName();
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database open between connections until SHUTDOWN; INIT
	 * runs the script whenever a connection opens.
	 */
	private static final String INIT = ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'example/utss.sql'";
	/**
	 * Input 0's Trade schema; one test also uses it for input 1.
	 */
	private static final String TRADE = "SYMBOL string, TICKTIME long, Price double, Volume long, Exchange string";

	private final ByteArrayOutputStream myBuffer = new ByteArrayOutputStream();
	private String myDbName;
	private Connection myDb;
	private AdapterRunner myRunner;
	private Server myServer;
	private int myServerPort;

	/**
	 * Like a boolean supplier that may throw, so JDBC calls can be used in lambdas.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}

	@Before
	public void openStore() throws Exception {
		// A new name per test gives each one its own tables.
		myDbName = "utss" + System.nanoTime();
		myDb = DriverManager.getConnection("jdbc:h2:mem:" + myDbName + INIT, "sa", "utss");
	}

	@After
	public void stopAll() throws Exception {
		if (myRunner != null) {
			myRunner.shutdown();
		}
		if (myServer != null) {
			myServer.stop();
		}
		try (Statement statement = myDb.createStatement()) {
			// Closes the database and every connection to it, myDb included.
			statement.execute("SHUTDOWN");
		}
	}

	/** U-1: a missing SYMBOL field, a type mismatch and an unreachable store are refused; a doctype is not. */
	@Test
	public void typecheckRefusesBadSchemasAndUnreachableStore() throws Exception {
		// input0 without a SYMBOL field.
		assertRefused("SYMBOL field is mandatory in port0", "input0", "TICKTIME long, Price double");
		assertRefused("Mismatch field type Bid in port1", "input1", "SYMBOL string, TICKTIME long, Bid string");
		// Nothing listens on a free port, so connecting fails during typecheck, and the message
		// starts with the URL.
		String url = "jdbc:h2:tcp://127.0.0.1:" + freePort() + "/mem:" + myDbName;
		TypecheckException refused = assertThrows(TypecheckException.class,
				() -> new AdapterRunner(ADAPTER, settings("Url", url), out()).start());
		assertTrue(refused.getMessage(), refused.getMessage().startsWith("Unable to connect to " + url + ": "));
		// A doctype and a processing instruction before the root element are passed over.
		Path doctype = Files.createTempFile("flexrecords", ".xml");
		Files.write(doctype, ("<!DOCTYPE FRDict>\n<?skip?>\n" + Files.readString(Paths.get("example/flexrecords.xml")))
				.getBytes(StandardCharsets.UTF_8));
		// Only typechecked, never started, so nothing needs shutting down.
		new AdapterRunner(ADAPTER, settings("VhayuFlexRecFile", doctype.toString()), out()).getAdapter().typecheck();
	}

	/** U-2: full batches are written at once, a partial one after its FlushInterval, over two connections. */
	@Test
	public void rowsWrittenPerBatchAndAfterFlushIntervalOverTwoConnections() throws Exception {
		// Batches of three, a 1500 ms flush interval and two SQL connections.
		start("BatchSize", "3", "FlushInterval", "1500", "SQLConnections", "2");
		// Rows of one symbol share a writer thread, so these three make one full batch.
		myRunner.line("0 IBM,1,181.25,300,NYSE");
		myRunner.line("0 IBM,2,181.5,200,NYSE");
		myRunner.line("0 IBM,3,181.75,100,NYSE");
		// Written well inside 1000 ms, long before the 1500 ms flush, so the full batch triggered
		// the write.
		await(() -> count("Trade") == 3, 1000);
		// Columns the input does not fill come back null.
		assertEquals("IBM,1,181.25,300,NYSE,null,null", row("SELECT * FROM Trade WHERE TICKTIME = 1"));
		// myDb plus the adapter's two SQLConnections make three sessions.
		assertEquals(3, count("INFORMATION_SCHEMA.SESSIONS"));

		// The empty last value leaves BidSize null.
		myRunner.line("1 IBM,4,402.0,402.2,");
		// 300 ms is far short of the 1500 ms flush interval, so the lone Quote row is still
		// waiting.
		Thread.sleep(300);
		assertEquals(0, count("Quote"));
		// Full Trade batches written on the same thread do not hold back the partial Quote batch.
		long deadline = System.currentTimeMillis() + 2500;
		for (int tick = 5; count("Quote") == 0; tick += 3) {
			assertTrue("Quote row held back past FlushInterval", System.currentTimeMillis() < deadline);
			for (int next = tick; next < tick + 3; next++) {
				myRunner.line("0 IBM," + next + ",181.25,300,NYSE");
			}
			Thread.sleep(200);
		}
		assertEquals("IBM,4,402.0,402.2,null,null", row("SELECT * FROM Quote"));
	}

	/** U-3: disable by definition name drops rows, enable by number lets them through, status reports. */
	@Test
	public void controlPortDisablesByNameEnablesByNumberAndReportsStatus() throws Exception {
		start();
		// Input 2 is the control port, and disable takes a definition name.
		myRunner.line("2 disable Quote");
		// Sent while port 1 is disabled and dropped, so only tick 2 is stored.
		myRunner.line("1 IBM,1,181.2,181.3,500");
		// With stats off, status comes out on output 0.
		assertEquals("port 0: Connection,Connected\nport 0: Port0,Enabled\nport 0: Port1,Disabled\n", status());
		myRunner.line("2 enable 1");
		myRunner.line("1 IBM,2,181.2,181.3,500");
		assertTrue(status().contains("port 0: Port1,Enabled"));
		await(() -> count("Quote") == 1, 5000);
		assertEquals("2", row("SELECT MAX(TICKTIME) FROM Quote"));
	}

	/** U-3: a name mapped to two ports disables both; bad commands and options go to the error output. */
	@Test
	public void controlPortNameOfTwoPortsAndCommandErrors() throws Exception {
		// Both ports map to Trade, so input 1 gets the Trade schema.
		start("PortToFRDefMapping", "port0=Trade\nport1=Trade", "input1", TRADE);
		myRunner.line("2 disable Trade");
		assertTrue(status().contains("port 0: Port0,Disabled\nport 0: Port1,Disabled"));
		// Enabling by number turns on port 1 only.
		myRunner.line("2 enable 1");
		assertTrue(status().contains("port 0: Port0,Disabled\nport 0: Port1,Enabled"));

		// Cleared so only the error lines below remain.
		myBuffer.reset();
		// With two data ports, 2 is out of range.
		myRunner.line("2 enable 2");
		myRunner.line("2 disable Bogus");
		myRunner.line("2 enable");
		myRunner.line("2 status now");
		myRunner.line("2 connect now");
		myRunner.line("2 jump");
		assertEquals("error: Unknown value 2 for command enable\n"
				+ "error: Unknown value Bogus for command disable\n"
				+ "error: Command enable requires exactly one option\n"
				+ "error: Command status does not take any options\n"
				+ "error: Command 'connect' connect does not take any options\n"
				+ "error: Unknown command jump \n", output());
	}

	/** U-3: disconnect stops writing (rows dropped), connect and reconnect write again. */
	@Test
	public void disconnectConnectAndReconnectCommands() throws Exception {
		start();
		// The row sent while disconnected is dropped, so the table ends with ticks 2 and 3.
		myRunner.line("2 disconnect");
		assertTrue(status().startsWith("port 0: Connection,Disconnected\n"));
		myRunner.line("0 IBM,1,181.25,300,NYSE");
		myRunner.line("2 connect");
		assertTrue(status().startsWith("port 0: Connection,Connected\n"));
		myRunner.line("0 IBM,2,181.25,300,NYSE");
		await(() -> count("Trade") == 1, 5000);
		myRunner.line("2 reconnect");
		assertTrue(status().startsWith("port 0: Connection,Connected\n"));
		myRunner.line("0 IBM,3,181.25,300,NYSE");
		await(() -> count("Trade") == 2, 5000);
		assertEquals("2,3", row("SELECT LISTAGG(TICKTIME, ',') WITHIN GROUP (ORDER BY TICKTIME) FROM Trade"));
	}

	/** U-4: the statistics port carries the writer's counters, a row the store refuses counted as failed. */
	@Test
	public void statisticsPortCountsWrittenAndRefusedRows() throws Exception {
		// With stats on, statistics take output 0 and status moves to output 1; BatchSize 2 puts
		// the refused row in the first batch.
		start("StatsPortEnable", "true", "StatsInterval", "50", "BatchSize", "2");
		Schema stats = myRunner.getAdapter().getOutputSchema(0);
		// One stats field per UTSSWriterStats message, in the same order.
		assertEquals(UTSSWriterStats.getStatSize(), stats.getFieldCount());
		for (int index = 0; index < stats.getFieldCount(); index++) {
			assertEquals(UTSSWriterStats.getStatMessage(index), stats.getField(index).getName());
		}
		// Exchange is VARCHAR(16) in the store: the second row of the first batch is refused.
		myRunner.line("0 IBM,1,181.25,300,NYSE");
		myRunner.line("0 IBM,2,181.25,300,AN EXCHANGE NAME TOO LONG");
		myRunner.line("0 IBM,3,181.25,300,NYSE");
		myRunner.line("0 IBM,4,181.25,300,NYSE");
		// RowsReceived, RowsWritten, RowsDropped, RowsFailed, BatchesWritten, Reconnects
		await(() -> output().contains("port 0: 4,3,0,1,1,0\n"), 5000);
		assertEquals(3, count("Trade"));
	}

	/** U-5: rows sent while the store is unreachable are written after the reconnect. */
	@Test
	public void rowsWaitingOnLostConnectionWrittenAfterReconnect() throws Exception {
		startServer();
		// With ConnectionRetries 0, the test expects waiting rows to be kept until the server
		// returns.
		start("Url", tcpUrl(), "ConnectionRetries", "0");
		myRunner.line("0 IBM,1,181.25,300,NYSE");
		await(() -> count("Trade") == 1, 5000);
		// Stopping the server cuts only the adapter's TCP link; myDb stays open, so the stored row
		// stays.
		myServer.stop();
		myRunner.line("0 IBM,2,181.25,300,NYSE");
		myRunner.line("0 MSFT,3,402.1,1200,NASDAQ");
		await(() -> status().startsWith("port 0: Connection,Disconnected\n"), 5000);
		assertEquals(1, count("Trade"));
		// Restarts on the same port, so the adapter's URL is still valid.
		startServer();
		await(() -> count("Trade") == 3, 5000);
		assertTrue(status().startsWith("port 0: Connection,Connected\n"));
	}

	/** U-5: when ConnectionRetries run out the writer stops; waiting and later rows are dropped. */
	@Test
	public void writerStopsWhenConnectionRetriesRunOut() throws Exception {
		startServer();
		// Two retries 100 ms apart, then the writer stops.
		start("Url", tcpUrl(), "ConnectionRetries", "2", "ReconnectInterval", "100",
				"StatsPortEnable", "true", "StatsInterval", "50");
		myServer.stop();
		myRunner.line("0 IBM,1,181.25,300,NYSE");
		// 1 received, 0 written, 1 dropped.
		await(() -> output().contains("port 0: 1,0,1,0,0,0\n"), 5000);
		// Status is on output 1 because stats hold output 0.
		assertTrue(status().contains("port 1: Connection,Disconnected\n"));
		myRunner.line("0 IBM,2,181.25,300,NYSE");
		await(() -> output().contains("port 0: 2,0,2,0,0,0\n"), 5000);
		assertEquals(0, count("Trade"));
	}

	/** U-6: rows sent while suspended are written only after resume. */
	@Test
	public void suspendedRowsWaitUntilResume() throws Exception {
		// Flushes due every 100 ms, so an empty table after 400 ms shows the row is held by
		// suspend and not by flush timing.
		start("FlushInterval", "100");
		myRunner.line("suspend");
		myRunner.line("0 IBM,1,181.25,300,NYSE");
		Thread.sleep(400);
		assertEquals(0, count("Trade"));
		myRunner.line("resume");
		await(() -> count("Trade") == 1, 5000);
	}

	/** U-7: every descriptor resolves to the adapter's accessors and the host's settings reach them. */
	@Test
	public void propertySheetDescriptorsReachAdapterAccessors() throws Exception {
		Map<String, PropertyDescriptor> found = new HashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor descriptor : Introspector.getBeanInfo(UTSSOutputAdapter.class).getPropertyDescriptors()) {
			found.put(descriptor.getName(), descriptor);
		}
		// The BeanInfo's declared descriptors, each checked against what introspection finds.
		PropertyDescriptor[] declared = new UTSSOutputAdapterBeanInfo().getPropertyDescriptors();
		// A default instance whose boolean values are read so each can be set to the opposite,
		// proving the setting arrived.
		UTSSOutputAdapter defaults = new UTSSOutputAdapter();
		Properties settings = new Properties();
		Map<String, Object> expected = new HashMap<String, Object>();
		for (PropertyDescriptor descriptor : declared) {
			String name = descriptor.getName();
			PropertyDescriptor introspected = found.get(name);
			assertNotNull(name, introspected);
			assertNotNull(name, introspected.getReadMethod());
			assertNotNull(name, introspected.getWriteMethod());
			assertEquals(name, UTSSOutputAdapter.class, introspected.getWriteMethod().getDeclaringClass());
			Class<?> type = introspected.getPropertyType();
			Object value;
			if (type == int.class) {
				value = 7;
			} else if (type == boolean.class) {
				value = !(Boolean) introspected.getReadMethod().invoke(defaults);
			} else if (type == String[].class) {
				value = new String[] { "port0=Quote", "port1=Trade" };
			} else if (type == Operator.LogLevel.class) {
				value = Operator.LogLevel.TRACE;
			} else {
				value = "value of " + name;
			}
			expected.put(name, value);
			// Arrays are joined with newlines, the same form PortToFRDefMapping takes in settings.
			settings.setProperty(name, (value instanceof String[]) ? String.join("\n", (String[]) value) : value.toString());
		}
		// Only constructed and configured, not started, so placeholder values such as the Url are
		// never used.
		Operator adapter = new AdapterRunner(ADAPTER, settings, out()).getAdapter();
		for (PropertyDescriptor descriptor : declared) {
			Object actual = found.get(descriptor.getName()).getReadMethod().invoke(adapter);
			Object value = expected.get(descriptor.getName());
			if (value instanceof String[]) {
				assertArrayEquals((String[]) value, (String[]) actual);
			} else {
				assertEquals(descriptor.getName(), value, actual);
			}
		}
	}

	/** U-8: the three palette icons resolve to images of their sizes. */
	@Test
	public void paletteIconsResolve() throws Exception {
		UTSSOutputAdapter adapter = new UTSSOutputAdapter();
		assertIcon(adapter.getIconResource(Operator.IconKind.PALETTE_ICON_SMALL), 16);
		assertIcon(adapter.getIconResource(Operator.IconKind.CANVAS_OVERLAY_ICON), 24);
		assertIcon(adapter.getIconResource(Operator.IconKind.PALETTE_ICON_LARGE), 32);
	}

	private static void assertIcon(URL icon, int size) throws Exception {
		assertNotNull(icon);
		// The width must match the expected size, e.g. 16 for the small palette icon.
		assertEquals(size, ImageIO.read(icon).getWidth());
	}

	private void assertRefused(String message, String key, String value) {
		TypecheckException refused = assertThrows(TypecheckException.class,
				() -> new AdapterRunner(ADAPTER, settings(key, value), out()).start());
		assertEquals(message, refused.getMessage());
	}

	/** The example's settings on this test's store, stats off (status on output 0), BatchSize 1. */
	private Properties settings(String... overrides) {
		Properties settings = new Properties();
		settings.setProperty("Url", "jdbc:h2:mem:" + myDbName + INIT);
		settings.setProperty("User", "sa");
		settings.setProperty("Password", "utss");
		settings.setProperty("UTSSPath", "target/utss-store");
		settings.setProperty("UTSSName", "ticks");
		settings.setProperty("VhayuFlexRecFile", "example/flexrecords.xml");
		// Two data ports, so the control port is input 2.
		settings.setProperty("PortNum", "2");
		settings.setProperty("PortToFRDefMapping", "port0=Trade\nport1=Quote");
		settings.setProperty("ControlPortEnable", "true");
		settings.setProperty("BatchSize", "1");
		settings.setProperty("FlushInterval", "200");
		settings.setProperty("ReconnectInterval", "200");
		settings.setProperty("input0", TRADE);
		settings.setProperty("input1", "SYMBOL string, TICKTIME long, Bid double, Ask double, BidSize int");
		settings.setProperty("input2", "command string");
		for (int index = 0; index < overrides.length; index += 2) {
			settings.setProperty(overrides[index], overrides[index + 1]);
		}
		return settings;
	}

	private void start(String... overrides) throws Exception {
		myRunner = new AdapterRunner(ADAPTER, settings(overrides), out());
		myRunner.start();
	}

	private PrintStream out() {
		// Autoflush, so each line is in myBuffer once printed.
		return new PrintStream(myBuffer, true, StandardCharsets.UTF_8);
	}

	private String output() {
		return myBuffer.toString(StandardCharsets.UTF_8);
	}

	/** The lines the status command gives (the buffer is cleared first). */
	private String status() {
		myBuffer.reset();
		myRunner.line("2 status");
		return output();
	}

	private void startServer() throws Exception {
		// The port is picked once and kept, so a restarted server serves the same URL.
		if (myServerPort == 0) {
			myServerPort = freePort();
		}
		myServer = Server.createTcpServer("-tcpPort", String.valueOf(myServerPort)).start();
	}

	private String tcpUrl() {
		return "jdbc:h2:tcp://127.0.0.1:" + myServerPort + "/mem:" + myDbName + INIT;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, which the socket frees again on close.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private int count(String table) throws Exception {
		// The single COUNT column, parsed.
		return Integer.parseInt(row("SELECT COUNT(*) FROM " + table));
	}

	/** The first row of a query, its values joined with commas. */
	private String row(String query) throws Exception {
		try (Statement statement = myDb.createStatement(); ResultSet result = statement.executeQuery(query)) {
			// Requires at least one row and fails with the query text.
			assertTrue(query, result.next());
			StringBuilder text = new StringBuilder();
			for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
				// getString returns null for SQL NULL, appended as "null", which is why expected
				// rows end in ",null".
				text.append((column > 1) ? "," : "").append(result.getString(column));
			}
			return text.toString();
		}
	}

	private static void await(Condition condition, long millis) throws Exception {
		// Polls every 20 ms and fails once the deadline has passed.
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Condition not met within " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}
}
