package com.dortevan.reliablemulticast;

import java.util.ArrayList;

/**
 * Replacement for the reliable multicast receiver library: the callback that MulticastReceiver's
 * feed threads call for every feed line they take from a packet.
 */
public interface ProcessFeedInfo {

	/**
	 * Called with each non-empty line of a packet, without its line end.
	 */
	void processFeedLine(String feedLine);

	/**
	 * Called after processFeedLine with the same line split at ',' (empty tokens kept). threadNum
	 * is the calling feed thread, 0 to FeedProcThreadCount - 1.
	 */
	void processFeedTokens(int threadNum, ArrayList<String> feedTokens);
}
