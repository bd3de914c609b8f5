// Stand-in for the StreamBase server API: a point in time held in a tuple field.
package com.streambase.sb;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time with millisecond precision.
 */
public class Timestamp {

	/** The form toString() prints, in the default time zone. */
	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

	private final long myMillis;

	public Timestamp(Date date) {
		myMillis = date.getTime();
	}

	public Date toDate() {
		return new Date(myMillis);
	}

	/**
	 * Whole seconds since 1970-01-01 00:00:00 GMT, rounded down.
	 */
	public long toSecs() {
		return Math.floorDiv(myMillis, 1000L);
	}

	@Override
	public String toString() {
		return new SimpleDateFormat(FORMAT).format(new Date(myMillis));
	}
}
