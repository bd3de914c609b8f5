package com.dortevan.reliablemulticast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replacement for the reliable multicast receiver library, written from what its callers use.
 * It joins MulticastIP on the interface that holds LocalIP and receives on MulticastPort: plain
 * multicast with no back channel, so lost packets are not asked for again and the back-channel
 * retry time-out in the settings is not used.
 *
 * A receive thread puts each packet in a buffer of at most PacketHashMapSize packets (0: no
 * bound); a packet that does not fit is dropped and counted, and so is every packet received while
 * suspended. FeedProcThreadCount feed threads take packets, split them into lines at '\n' (a
 * trailing '\r' removed, empty lines skipped) and each line into tokens at ',' (empty tokens
 * kept), and call processFeedLine and processFeedTokens with their thread number.
 */
public class MulticastReceiver {

	private static final int MAX_PACKET_SIZE = 65535;

	/** How long a feed thread waits for a packet before it looks whether to stop, in ms. */
	private static final long POLL_MILLIS = 100;

	private final ConfigInfoBean myConfig;
	private final ProcessFeedInfo myProcessFeedInfo;
	private final MulticastReceiverStats myStats;
	private final Logger myLogger;

	private MulticastSocket mySocket;
	private InetSocketAddress myGroup;
	private NetworkInterface myInterface;
	private BlockingQueue<byte[]> myPackets;
	private Thread myReceiveThread;
	private Thread[] myFeedThreads;

	private volatile boolean myRunning;
	private volatile boolean mySuspended;

	/**
	 * The config must hold the MulticastReceiverStats to count into.
	 */
	public MulticastReceiver(final ConfigInfoBean config, final ProcessFeedInfo processFeedInfo) {
		myConfig = config;
		myProcessFeedInfo = processFeedInfo;
		myStats = config.getMulticastReceiverStats();
		myLogger = (config.getLogger() != null) ? config.getLogger() : LoggerFactory.getLogger(MulticastReceiver.class);
	}

	/**
	 * Starts receiving and keeps the counters as they are, as after a reconnect.
	 */
	public void startReceiver() throws Exception {
		startReceiver(false);
	}

	/**
	 * Joins the group and starts the receive and feed threads. With resetStats true the counters
	 * start again from 0 (a fresh start); with false they go on from where they were. Call it only
	 * while not running.
	 */
	public synchronized void startReceiver(final boolean resetStats) throws Exception {
		InetAddress localAddress = InetAddress.getByName(myConfig.getLocalIP());
		NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress);
		if (networkInterface == null) {
			throw new Exception(MessageFormat.format("No network interface holds local IP {0}", myConfig.getLocalIP()));
		}
		InetAddress groupAddress = InetAddress.getByName(myConfig.getMulticastIP());
		int threadCount = myConfig.getFeedProcThreadCount();

		if (resetStats) {
			myStats.reset();
		}

		myInterface = networkInterface;
		myGroup = new InetSocketAddress(groupAddress, myConfig.getMulticastPort());
		mySocket = new MulticastSocket(myConfig.getMulticastPort());
		try {
			mySocket.setReceiveBufferSize(myConfig.getMulticastSocketBuffSize());
			mySocket.joinGroup(myGroup, myInterface);
		} catch (IOException e) {
			mySocket.close();
			throw e;
		}

		int bound = myConfig.getPacketHashMapSize();
		myPackets = (bound > 0) ? new LinkedBlockingQueue<byte[]>(bound) : new LinkedBlockingQueue<byte[]>();
		myRunning = true;

		myReceiveThread = new Thread(this::receive, "MulticastReceiver-receive");
		myReceiveThread.setDaemon(true);
		myReceiveThread.start();

		myFeedThreads = new Thread[threadCount];
		for (int index = 0; index < threadCount; ++index) {
			final int threadNum = index;
			myFeedThreads[index] = new Thread(() -> processFeed(threadNum), "MulticastReceiver-feed-" + index);
			myFeedThreads[index].setDaemon(true);
			myFeedThreads[index].start();
		}

		myLogger.info(MessageFormat.format("Joined {0}:{1,number,#} on {2} ({3}), {4} feed threads, socket buffer {5,number,#} bytes",
				myConfig.getMulticastIP(), myConfig.getMulticastPort(), myInterface.getName(), myConfig.getLocalIP(),
				threadCount, mySocket.getReceiveBufferSize()));
	}

	public boolean isRunning() {
		return myRunning;
	}

	/**
	 * Leaves the group, closes the socket and waits for the threads to end. Packets still
	 * waiting in the buffer are discarded.
	 */
	public synchronized void shutdownReceiver() {
		myRunning = false;
		try {
			mySocket.leaveGroup(myGroup, myInterface);
		} catch (IOException e) {
			myLogger.warn(MessageFormat.format("Unable to leave {0}: {1}", myConfig.getMulticastIP(), e.getMessage()));
		}
		mySocket.close();

		try {
			myReceiveThread.join();
			for (Thread feedThread : myFeedThreads) {
				feedThread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		myLogger.info(MessageFormat.format("Left {0}:{1,number,#}", myConfig.getMulticastIP(), myConfig.getMulticastPort()));
	}

	/**
	 * From now on received packets are dropped and counted, until resumeReceiver.
	 */
	public void suspendReceiver() {
		mySuspended = true;
		myLogger.info("Receiver suspended");
	}

	public void resumeReceiver() {
		mySuspended = false;
		myLogger.info("Receiver resumed");
	}

	private void receive() {
		DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
		while (myRunning) {
			try {
				packet.setLength(MAX_PACKET_SIZE);
				mySocket.receive(packet);
			} catch (IOException e) {
				if (myRunning) {
					myLogger.error(MessageFormat.format("Receive failed, receiving stopped: {0}", e.getMessage()));
				}
				return;
			}
			myStats.add(MulticastReceiverStats.PACKETS_RECEIVED, 1);
			myStats.add(MulticastReceiverStats.BYTES_RECEIVED, packet.getLength());

			if (mySuspended) {
				myStats.add(MulticastReceiverStats.PACKETS_DROPPED_ON_SUSPEND, 1);
			} else if (!myPackets.offer(Arrays.copyOf(packet.getData(), packet.getLength()))) {
				myStats.add(MulticastReceiverStats.PACKETS_DROPPED_ON_OVERFLOW, 1);
			}
		}
	}

	private void processFeed(final int threadNum) {
		while (myRunning) {
			byte[] packet;
			try {
				packet = myPackets.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (packet == null) {
				continue;
			}

			for (String line : new String(packet, StandardCharsets.UTF_8).split("\n")) {
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				if (line.isEmpty()) {
					continue;
				}
				myProcessFeedInfo.processFeedLine(line);
				myProcessFeedInfo.processFeedTokens(threadNum, new ArrayList<String>(Arrays.asList(line.split(",", -1))));
				myStats.add(MulticastReceiverStats.LINES_PROCESSED, 1);
			}
		}
	}
}
