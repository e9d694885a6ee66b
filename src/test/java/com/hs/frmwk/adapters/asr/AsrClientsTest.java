/*
 * Tests AsrApi and SocketASRController. First both talk to one local switch device on a free port,
 * opening, querying and closing networks. Then each reply case gets its own one-shot server that
 * answers a single request line with a fixed text, and the codes each client maps that reply to
 * are checked. A port that was bound and released stands for an unreachable device.
 */
package com.hs.frmwk.adapters.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hs.frmwk.adapters.asr.tcp.SocketASRController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class AsrClientsTest {

	@Test
	public void clientsOpenQueryAndCloseTheSwitch() throws Exception {
		// Port 0 asks for any free port; getPort gives the one actually used.
		AsrSwitchStandIn device = new AsrSwitchStandIn(0);
		device.start();
		try {
			AsrApi api = new AsrApi("127.0.0.1", device.getPort(), "APP");
			assertEquals(api.INTRANET, api.getCurrentNetwork());
			assertEquals(api.SUCCESS, api.openNetwork(api.EXTRANET));
			assertEquals(api.EXTRANET, api.getCurrentNetwork());
			// This constructor takes the application id before the port, the reverse of the one
			// above. An open by another application id while APP holds the extranet is expected to
			// fail.
			assertEquals(api.FAILURE, new AsrApi("127.0.0.1", "OTHER", device.getPort()).openNetwork(api.INTRANET));
			assertEquals(api.SUCCESS, api.closeNetwork(api.EXTRANET));

			SocketASRController c = new SocketASRController();
			c.setServer("127.0.0.1");
			c.setPort(device.getPort());
			c.setApplicationId("APP2");
			assertEquals(ASRController.STATUS_EXTRANET, c.open(ASRController.STATUS_EXTRANET));
			assertEquals(ASRController.STATUS_EXTRANET, c.getStatus());
			// Closing the network that is not open is expected to give -4; closing the open
			// extranet returns it and leaves the status at intranet.
			assertEquals(-4, c.close(ASRController.STATUS_INTRANET));
			assertEquals(ASRController.STATUS_EXTRANET, c.close(ASRController.STATUS_EXTRANET));
			assertEquals(ASRController.STATUS_INTRANET, c.getStatus());
		} finally {
			device.close();
		}
	}

	/** A device that answers one connection with the reply and returns its port. */
	static int replyOnce(final String reply) throws Exception {
		// A backlog of 1 on loopback. The thread accepts one connection, reads one line, answers,
		// and closes both sockets, so each port serves one request only.
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try (ServerSocket s0 = ss; Socket s = ss.accept()) {
					new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					s.getOutputStream().write((reply + "\n").getBytes());
				} catch (Exception e) {
				}
			}
		}.start();
		return ss.getLocalPort();
	}

	static AsrApi api(String reply) throws Exception {
		return new AsrApi("127.0.0.1", "APP", replyOnce(reply));
	}

	static SocketASRController controller(String reply) throws Exception {
		SocketASRController c = new SocketASRController();
		c.setServer("127.0.0.1");
		c.setApplicationId("APP");
		c.setPort(null == reply ? closedPort() : replyOnce(reply));
		return c;
	}

	static int closedPort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	@Test
	public void repliesMapToCodes() throws Exception {
		// a's one-shot port is used by getCurrentNetwork; a is then kept for its constants and for
		// calls whose expected codes come from invalid input.
		AsrApi a = api("NOASR");
		assertEquals(a.ERR_NOASRDEVICE, a.getCurrentNetwork());
		assertEquals(a.ERR_ABNORMLREPLY, api("ABNOR").getCurrentNetwork());
		assertEquals(a.ERR_UNKNOWNREPLY, api("in").getCurrentNetwork());
		assertEquals(a.ERR_UNKNOWNREPLY, api("yes").openNetwork(a.INTRANET));
		assertEquals(a.FAILURE, api("NO").closeNetwork(a.INTRANET));
		assertEquals(a.ERR_INVALIDPARM, a.openNetwork(2));
		// This two-argument constructor with an empty application id is expected to give
		// ERR_NOSETENVIRON.
		assertEquals(a.ERR_NOSETENVIRON, new AsrApi("127.0.0.1", "").openNetwork(a.INTRANET));
		assertEquals(a.ERR_NOTCONNECTED, new AsrApi("127.0.0.1", "APP", closedPort()).getCurrentNetwork());

		assertEquals(ASRController.STATUS_INTRANET, controller("yes").open(ASRController.STATUS_INTRANET));
		assertEquals(-4, controller("NO").open(ASRController.STATUS_INTRANET));
		// A null reply selects closedPort, and an unreachable device gives the same -4 as a "NO"
		// reply.
		assertEquals(-4, controller(null).open(ASRController.STATUS_INTRANET));
		assertEquals(-2, controller("NOASR").getStatus());
		assertEquals(-3, controller("ABNOR").getStatus());
		assertEquals(ASRController.STATUS_EXTRANET, controller("ex").getStatus());
		try {
			// close(2) is expected to throw IllegalArgumentException.
			controller(null).close(2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
