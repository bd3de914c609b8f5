package com.dortevan.broadcastserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

/**
 * Stand-in for the Broadcast Server feed: sends each non-blank line of a file (or of standard
 * input) as one datagram to a multicast group, through the interface that holds the local IP,
 * with time-to-live 0 so nothing leaves the machine.
 *
 * Usage: FeedSender <localIP> <group> <port> [file]
 */
public class FeedSender {

	public static void main(final String[] args) throws Exception {
		if (args.length < 3 || args.length > 4) {
			System.err.println("Usage: FeedSender <localIP> <group> <port> [file]");
			System.exit(2);
		}

		InetAddress localAddress = InetAddress.getByName(args[0]);
		NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress);
		if (networkInterface == null) {
			System.err.println(MessageFormat.format("No network interface holds local IP {0}", args[0]));
			System.exit(1);
		}
		InetSocketAddress group = new InetSocketAddress(InetAddress.getByName(args[1]), Integer.parseInt(args[2]));

		InputStream in = (args.length == 4) ? new FileInputStream(args[3]) : System.in;
		try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(localAddress, 0));
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			socket.setNetworkInterface(networkInterface);
			socket.setTimeToLive(0);

			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				byte[] data = line.getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(data, data.length, group));
			}
		}
	}
}
