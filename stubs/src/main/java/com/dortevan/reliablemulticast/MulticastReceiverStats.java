package com.dortevan.reliablemulticast;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Replacement for the reliable multicast receiver library: the counters MulticastReceiver keeps.
 * The names are valid field names, so callers can use them as schema field names.
 */
public class MulticastReceiverStats {

	static final int PACKETS_RECEIVED = 0;
	static final int BYTES_RECEIVED = 1;
	static final int PACKETS_DROPPED_ON_OVERFLOW = 2;
	static final int PACKETS_DROPPED_ON_SUSPEND = 3;
	static final int LINES_PROCESSED = 4;

	private static final String[] myStatNames = {
		"PacketsReceived",
		"BytesReceived",
		"PacketsDroppedOnOverflow",
		"PacketsDroppedOnSuspend",
		"LinesProcessed"
	};

	private final AtomicLongArray myStats = new AtomicLongArray(myStatNames.length);

	public static int getStatSize() {
		return myStatNames.length;
	}

	public static String getStatMessage(final int index) {
		return myStatNames[index];
	}

	public long getStat(final int index) {
		return myStats.get(index);
	}

	void add(final int index, final long delta) {
		myStats.addAndGet(index, delta);
	}

	void reset() {
		for (int index = 0; index < myStatNames.length; ++index) {
			myStats.set(index, 0);
		}
	}
}
