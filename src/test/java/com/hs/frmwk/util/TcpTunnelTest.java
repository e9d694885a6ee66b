/*
 * Starts TcpTunnel in a separate JVM between local port 9045 and a one-shot echo server, sends one
 * line through it and checks both the reply and the tunnel's request and response logs. Connecting
 * and reading the logs are both polled every 100 ms for up to 100 tries, since the child process
 * starts and writes on its own schedule.
 */
package com.hs.frmwk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class TcpTunnelTest {

	/**
	 * A file not yet written counts as empty, so the polling loop can compare without failing.
	 */
	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	@Test
	public void tunnelRelaysAConnectionAndLogsBothWays() throws Exception {
		// The target answers each line it gets with "echo " and the line.
		final ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try (Socket s = target.accept()) {
					InputStream in = s.getInputStream();
					// Reads exactly five bytes, the length of "ping\n", before answering, then
					// blocks on read until the client closes.
					byte[] b = new byte[5];
					new DataInputStream(in).readFully(b);
					s.getOutputStream().write(("echo " + new String(b)).getBytes());
					in.read();
				} catch (Exception e) {
				}
			}
		}.start();
		File logs = Files.createTempDirectory("tunnel").toFile();
		int port = 9045;
		// java.io.tmpdir is set to the test's directory so the tunnel's log files appear where the
		// test looks for them.
		Process p = TestServer.java("-Djava.io.tmpdir=" + logs, TcpTunnel.class.getName(),
				Integer.toString(port), "127.0.0.1", Integer.toString(target.getLocalPort()));
		try (ServerSocket t = target) {
			Socket s = null;
			// Retries while the child JVM is not yet listening; assertTrue fails the test once 100
			// attempts have been refused.
			for (int i = 0; null == s; i++) {
				try {
					s = new Socket("127.0.0.1", port);
				} catch (ConnectException e) {
					assertTrue(i < 100);
					Thread.sleep(100);
				}
			}
			try (Socket c = s) {
				c.getOutputStream().write("ping\n".getBytes());
				byte[] b = new byte[10];
				// Ten bytes is exactly "echo ping\n".
				new DataInputStream(c.getInputStream()).readFully(b);
				assertEquals("echo ping\n", new String(b));
			}
			File request = new File(logs, "tcptunnel-0-request.log");
			File response = new File(logs, "tcptunnel-0-response.log");
			for (int i = 0; !(read(request).equals("ping\n") && read(response).equals("echo ping\n")); i++) {
				assertTrue(read(request) + read(response), i < 100);
				Thread.sleep(100);
			}
		} finally {
			// Stops the tunnel process even when an assertion above fails.
			p.destroy();
		}
	}
}
