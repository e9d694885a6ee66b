/*
 * Stand-in for the network-switch (ASR) device that com.hs.frmwk.adapters.asr.AsrApi and
 * com.hs.frmwk.adapters.asr.tcp.SocketASRController talk to; the device cannot be had here.
 * Written from those clients; it is not the device's code.
 */
package com.hs.frmwk.adapters.asr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the switch state and answers one text line per TCP connection, on 127.0.0.1:
 * <ul>
 * <li><code>&lt;appId&gt;_START_IN</code>, <code>&lt;appId&gt;_START_EX</code>: switches to the
 * intranet or the extranet for appId and answers <code>YES</code>; <code>NO</code> while another
 * application holds the switch.</li>
 * <li><code>&lt;appId&gt;_END_IN</code>, <code>&lt;appId&gt;_END_EX</code>: when appId holds that
 * network, frees the switch, which goes back to the intranet, and answers <code>YES</code>;
 * otherwise <code>NO</code>.</li>
 * <li><code>NET_ST</code>: answers the current network, <code>IN</code> or <code>EX</code>.</li>
 * <li>any other line: <code>ABNOR</code>.</li>
 * </ul>
 * Each answer ends with a line feed, and the connection is closed after it.
 */
public class AsrSwitchStandIn implements Runnable {

	/** The port the device listens on by default. */
	public static final int DEFAULT_PORT = 6688;

	private static final Pattern COMMAND = Pattern.compile("(.+)_(START|END)_(IN|EX)");

	private final ServerSocket serverSocket;

	/** "IN" or "EX". */
	private String network = "IN";

	/** The application that holds the switch, or null. */
	private String holder = null;

	/**
	 * Listens on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free one
	 */
	public AsrSwitchStandIn(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * @return the port it listens on
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Answers connections in a daemon thread.
	 */
	public void start() {
		Thread t = new Thread(this, "asr-switch");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Answers connections, one at a time, until the server socket is closed.
	 */
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket s = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
				String reply = answer(in.readLine());
				OutputStream out = s.getOutputStream();
				out.write((reply + "\n").getBytes("US-ASCII"));
				out.flush();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("ASR stand-in: " + e);
				}
			}
		}
	}

	/**
	 * Stops listening.
	 */
	public void close() throws IOException {
		serverSocket.close();
	}

	/**
	 * @param line one command line
	 * @return the reply, without its line feed
	 */
	public synchronized String answer(String line) {
		String reply = "ABNOR";
		Matcher m = null;
		if ("NET_ST".equals(line)) {
			reply = network;
		} else if (null != line && (m = COMMAND.matcher(line)).matches()) {
			String app = m.group(1);
			boolean start = "START".equals(m.group(2));
			String net = m.group(3);
			if (start && (null == holder || app.equals(holder))) {
				network = net;
				holder = app;
				reply = "YES";
			} else if (!start && app.equals(holder) && net.equals(network)) {
				network = "IN";
				holder = null;
				reply = "YES";
			} else {
				reply = "NO";
			}
		}
		System.out.println("ASR stand-in: " + line + " -> " + reply);
		return reply;
	}

	/**
	 * Starts the stand-in: <code>AsrSwitchStandIn [port]</code>, port 6688 by default.
	 */
	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		AsrSwitchStandIn device = new AsrSwitchStandIn(port);
		System.out.println("ASR stand-in listens on 127.0.0.1:" + device.getPort());
		device.run();
	}
}
