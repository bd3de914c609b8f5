package com.dortevan.reliablemulticast;

import org.slf4j.Logger;

/**
 * Replacement for the reliable multicast receiver library: the settings MulticastReceiver is
 * built from.
 */
public class ConfigInfoBean {

	/** May stay null; the receiver then logs through its own class logger. */
	private Logger myLogger;

	/** An address of the interface the group is joined on. */
	private String myLocalIP;

	private String myMulticastIP;

	private int myMulticastPort;

	/** Receive socket buffer size in bytes. */
	private int myMulticastSocketBuffSize;

	/** Kept for the callers; this replacement has no back channel and does not use it. */
	private int myBackChannelRetryTimeOut;

	private int myFeedProcThreadCount;

	/** Most packets waiting for the feed threads; 0 for no bound. */
	private int myPacketHashMapSize;

	private MulticastReceiverStats myMulticastReceiverStats;

	public void setLogger(final Logger logger) {
		myLogger = logger;
	}

	public Logger getLogger() {
		return myLogger;
	}

	public void setLocalIP(final String localIP) {
		myLocalIP = localIP;
	}

	public String getLocalIP() {
		return myLocalIP;
	}

	public void setMulticastIP(final String multicastIP) {
		myMulticastIP = multicastIP;
	}

	public String getMulticastIP() {
		return myMulticastIP;
	}

	public void setMulticastPort(final int multicastPort) {
		myMulticastPort = multicastPort;
	}

	public int getMulticastPort() {
		return myMulticastPort;
	}

	public void setMulticastSocketBuffSize(final int multicastSocketBuffSize) {
		myMulticastSocketBuffSize = multicastSocketBuffSize;
	}

	public int getMulticastSocketBuffSize() {
		return myMulticastSocketBuffSize;
	}

	public void setBackChannelRetryTimeOut(final int backChannelRetryTimeOut) {
		myBackChannelRetryTimeOut = backChannelRetryTimeOut;
	}

	public int getBackChannelRetryTimeOut() {
		return myBackChannelRetryTimeOut;
	}

	public void setFeedProcThreadCount(final int feedProcThreadCount) {
		myFeedProcThreadCount = feedProcThreadCount;
	}

	public int getFeedProcThreadCount() {
		return myFeedProcThreadCount;
	}

	public void setPacketHashMapSize(final int packetHashMapSize) {
		myPacketHashMapSize = packetHashMapSize;
	}

	public int getPacketHashMapSize() {
		return myPacketHashMapSize;
	}

	public void setMulticastReceiverStats(final MulticastReceiverStats multicastReceiverStats) {
		myMulticastReceiverStats = multicastReceiverStats;
	}

	public MulticastReceiverStats getMulticastReceiverStats() {
		return myMulticastReceiverStats;
	}
}
