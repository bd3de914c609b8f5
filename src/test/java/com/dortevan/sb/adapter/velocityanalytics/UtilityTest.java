/*
 * Checks that both Utility classes convert times the same way, running each test once per class
 * through JUnit's Parameterized runner. Each assertion calls a static converter by name through
 * reflection, so both classes must expose public static one-argument methods with these names.
 * Expected values all derive from one instant, given in each form; local forms are compared with
 * the default zone's rendering of that instant. Bad input is expected to give -1 for numeric
 * results and null for strings and Timestamps.
 */
package com.dortevan.sb.adapter.velocityanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.streambase.sb.Timestamp;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The public time converters of broadcastserver.Utility and utss.Utility, which offer the same
 * static methods: ascii, VH (100 ns since 1601), serial (s since 1970) and Timestamp, both ways.
 */
@RunWith(Parameterized.class)
public class UtilityTest {

	/**
	 * The 1970 epoch in VH units, as serialTimeToVH of a serial is expected to give the serial
	 * times 10,000,000 plus this value.
	 */
	private static final long VH_EPOCH = 116444736000000000L;
	private static final String GMT = "20261216093000.123456-GMT";
	private static final long MILLIS = Instant.parse("2026-12-16T09:30:00.123Z").toEpochMilli();
	/**
	 * The fraction .123456 splits into 123 ms, held by MILLIS, and 456 µs, which are 4560 units of
	 * 100 ns.
	 */
	private static final long VH = MILLIS * 10000 + VH_EPOCH + 4560;
	/**
	 * Whole seconds only; the 123 ms are truncated.
	 */
	private static final int SERIAL = (int) (MILLIS / 1000);

	private final Class<?> myUtility;

	@Parameters(name = "{0}")
	public static List<Object[]> utilities() {
		return Arrays.asList(new Object[][] { { com.dortevan.sb.adapter.velocityanalytics.broadcastserver.Utility.class },
				{ com.dortevan.sb.adapter.velocityanalytics.utss.Utility.class } });
	}

	public UtilityTest(Class<?> utility) {
		myUtility = utility;
	}

	@Test
	public void convertsBetweenAsciiVhSerialAndTimestamp() throws Exception {
		Timestamp timestamp = new Timestamp(new Date(MILLIS));
		assertEquals(VH, call("asciiTimeToVH", GMT));
		// Expected values are boxed, so an int such as SERIAL also checks that the method returns
		// an int, and a long that it returns a long.
		assertEquals(SERIAL, call("asciiTimeToSerial", GMT));
		assertEquals(MILLIS, ((Timestamp) call("asciiTimeToSBTimestamp", GMT)).toDate().getTime());
		assertEquals(GMT, call("toGMTAscii", GMT));
		assertEquals(GMT, call("toGMTAscii", "20261216103000.123456-Europe/Paris"));
		assertEquals(local(MILLIS) + "123456", call("toLocalAscii", GMT));
		assertEquals("20261216093000.123", call("toLocalAscii", "20261216093000.123-local"));
		// Other fraction lengths are scaled to six digits, a seventh digit dropped.
		assertEquals(VH, call("asciiTimeToVH", "20261216093000.1234567-GMT"));
		// The two fraction digits .05 scale to 050000 µs, which is 500000 units of 100 ns after
		// the epoch.
		assertEquals(VH_EPOCH + 500000, call("asciiTimeToVH", "19700101000000.05-GMT"));

		assertEquals(GMT, call("vhTimeToGMTAscii", VH));
		assertEquals(local(MILLIS) + "123456", call("vhTimeToLocalAscii", VH));
		assertEquals(SERIAL, call("vhTimeToSerial", VH));
		assertEquals(MILLIS, ((Timestamp) call("vhTimeToSBTimestamp", VH)).toDate().getTime());
		// 1.5 ms before 1970: the millisecond is borrowed so the microseconds stay positive.
		assertEquals("19691231235959.998500-GMT", call("vhTimeToGMTAscii", VH_EPOCH - 15000));
		// Minus 1.5 ms falls in the second before 1970, which local(-2) renders.
		assertEquals(local(-2) + "998500", call("vhTimeToLocalAscii", VH_EPOCH - 15000));

		assertEquals("20261216093000.000000-GMT", call("serialTimeToGMTAscii", SERIAL));
		assertEquals(local(SERIAL * 1000L) + "000000", call("serialTimeToLocalAscii", SERIAL));
		assertEquals(SERIAL * 10000000L + VH_EPOCH, call("serialTimeToVH", SERIAL));
		assertEquals(SERIAL * 1000L, ((Timestamp) call("serialTimeToSBTimestamp", SERIAL)).toDate().getTime());

		// A Timestamp built from a Date holds only milliseconds, so the microseconds end in 000.
		assertEquals("20261216093000.123000-GMT", call("sbTimestampToGMTAscii", timestamp));
		assertEquals(local(MILLIS) + "123000", call("sbTimestampToLocalAscii", timestamp));
		assertEquals(MILLIS * 10000 + VH_EPOCH, call("sbTimestampToVH", timestamp));
		assertEquals(SERIAL, call("sbTimestampToSerial", timestamp));
	}

	@Test
	public void badInputGivesMinusOneOrNull() throws Exception {
		// Each string is expected to fail parsing: null, too short, a non-digit, an empty
		// fraction, no dot before the zone, and a ten-digit fraction.
		for (String bad : new String[] { null, "2026121", "2026x216093000", "20261216093000.-GMT", "202612160930001-GMT",
				"20261216093000.1234567890-GMT" }) {
			assertEquals(bad, -1L, call("asciiTimeToVH", bad));
			assertEquals(bad, -1, call("asciiTimeToSerial", bad));
			assertNull(bad, call("asciiTimeToSBTimestamp", bad));
		}
		assertNull(call("toGMTAscii", "2026x216093000"));
		assertNull(call("toLocalAscii", "2026x216093000-GMT"));
		assertEquals(-1, call("asciiTimeToSerial", "19691231-GMT"));
		// One hour before 1970 gives a negative serial, expected as -1.
		assertEquals(-1, call("vhTimeToSerial", VH_EPOCH - 36000000000L));
		// One second past the largest int serial, so the instant has no serial form.
		assertEquals(-1, call("sbTimestampToSerial", new Timestamp(new Date((Integer.MAX_VALUE + 1L) * 1000))));
		for (String name : new String[] { "vhTimeToGMTAscii", "vhTimeToLocalAscii", "vhTimeToSBTimestamp" }) {
			assertNull(name, call(name, -1L));
		}
		assertEquals(-1, call("vhTimeToSerial", -1L));
		for (String name : new String[] { "serialTimeToGMTAscii", "serialTimeToLocalAscii", "serialTimeToSBTimestamp" }) {
			assertNull(name, call(name, -1));
		}
		assertEquals(-1L, call("serialTimeToVH", -1));
		for (String name : new String[] { "sbTimestampToGMTAscii", "sbTimestampToLocalAscii" }) {
			assertNull(name, call(name, (Object) null));
		}
		assertEquals(-1L, call("sbTimestampToVH", (Object) null));
		assertEquals(-1, call("sbTimestampToSerial", (Object) null));
	}

	/** "yyyyMMddHHmmss." of the instant in the default zone, as the local ascii forms start. */
	private static String local(long millis) {
		// The trailing dot makes this the prefix that a local ascii form starts with, so callers
		// append the expected fraction digits.
		return DateTimeFormatter.ofPattern("yyyyMMddHHmmss.").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis));
	}

	/**
	 * Takes the first public method with the name and invokes it statically with the argument as
	 * its only parameter; an overloaded name would match whichever overload comes first.
	 */
	private Object call(String name, Object argument) throws Exception {
		for (Method method : myUtility.getMethods()) {
			if (method.getName().equals(name)) {
				return method.invoke(null, argument);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
