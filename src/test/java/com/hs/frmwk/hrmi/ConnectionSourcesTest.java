/*
 * Exercises the connection sources that stubs use to reach the test server: plain TCP, pooled TCP,
 * round robin over several ports, in-memory, and the errors a call reports. Most tests call ping
 * or eval through a SystemServiceStub. Two tests drive an HNetTransport by hand to show the wire
 * order: read the one-byte server mark, set the command id, add and send the arguments, then add
 * the reply holders and receive them. Process-wide settings that a test changes, the destinations
 * property and the admin port, are restored in finally.
 */
package com.hs.frmwk.hrmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.Prop;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.net.SocketFactory;
import com.hs.net.sopool.PoolableSocket;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConnectionSourcesTest {

	/** A port nothing listens on. */
	static int deadPort() throws Exception {
		// Port 0 asks the system for a free port. Closing the socket right away leaves that port
		// with no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static ReturnCode ping(StubBase stub) {
		// Starting at -1 lets callers tell whether a reply replaced the code.
		ReturnCode rc = new ReturnCode(-1);
		((SystemServiceStub) stub).ping(rc);
		return rc;
	}

	@Test
	public void plainTcpThroughTheTransportFactory() throws Exception {
		TestServer.start();
		ConnectionSource cs = new TcpConnectionSource(TestServer.HOST, TestServer.PORT);
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);
		try {
			// Plain TCP reports type 1; the pooled source below reports 4.
			assertEquals(1, cs.getType());
			byte[] mark = new byte[1];
			// The server first sends one mark byte, 'H', which must be read before a command is
			// sent.
			trans.receive(mark, 0, 1);
			assertEquals('H', mark[0]);
			trans.setCommandId(1);
			// Command 1 gets "bsh" and "6 * 7"; the reply below carries the result "42".
			trans.add(new StringHolder("bsh"));
			trans.add(new StringHolder("6 * 7"));
			trans.sendAll(true);
			ReturnCode rc = new ReturnCode(-1);
			StringHolder out = new StringHolder();
			trans.add(rc);
			trans.add(out);
			// The reply has three fields, so a third holder is added even though the test does not
			// read it.
			trans.add(new StringHolder());
			trans.receiveAll();
			assertTrue(rc.isSucceeded());
			assertEquals("42", out.getValue());
		} finally {
			trans.close();
			cs.close();
		}
	}

	@Test
	public void pooledTcpReusesOneSocketUntilACallFails() throws Exception {
		final List<Object> sockets = new ArrayList<Object>();
		// Overriding createTransport records the channel source each call gets, which here is the
		// pooled socket.
		SystemServiceStub stub = new SystemServiceStub() {
			public HNetTransport createTransport() {
				HNetTransport t = super.createTransport();
				sockets.add(t.getChannel().getChannelSource());
				return t;
			}
		};
		TestServer.stub(stub);
		// With the destinations property set, the stub takes pooled sockets (type 4 below) instead
		// of a plain source.
		System.setProperty(SocketFactory.DESTINATIONS_PROPERTY, TestServer.HOST + ":" + TestServer.PORT);
		try {
			for (int i = 0; i < 3; i++) {
				assertTrue(ping(stub).isSucceeded());
			}
			assertEquals(4, stub.getConnectionSource().getType());
			PoolableSocket pooled = (PoolableSocket) sockets.get(0);
			assertSame(pooled, sockets.get(1));
			assertSame(pooled, sockets.get(2));
			assertFalse(pooled.isClosed());

			// a failed call: real close, so the socket does not go back to the pool
			stub.setActionOnException(StubBase.HANDLE_EXCEPTION_IGNORE);
			// This runs the steps of a failed call by hand: create the transport, report the
			// error, then release it.
			stub.createTransport();
			stub.handleException(new Exception("failed call"));
			stub.releaseTransport();
			assertSame(pooled, sockets.get(3));
			assertTrue(pooled.isClosed());
			assertTrue(ping(stub).isSucceeded());
			// After the real close, the next ping needs a new socket from the pool.
			assertNotSame(pooled, sockets.get(4));
		} finally {
			System.clearProperty(SocketFactory.DESTINATIONS_PROPERTY);
		}
	}

	@Test
	public void multipleTcpGoesRoundRobinSkippingTheAdminPort() throws Exception {
		int admin = deadPort();
		// The admin port is static, so it is reset to 0 in finally for the other tests.
		MultipleTcpConnectionSource.setAdminPort(admin);
		try {
			SystemServiceStub stub = TestServer.stub(new SystemServiceStub());
			stub.setConnectionSource(new MultipleTcpConnectionSource(TestServer.HOST,
					new int[] {TestServer.PORT, deadPort(), admin}));
			stub.setActionOnException(StubBase.HANDLE_EXCEPTION_IGNORE);
			// A short retry wait keeps the failing calls to the dead port quick.
			stub.setRetryWait(1);
			// the server's port and the other dead port take turns; the admin port never comes
			boolean last = ping(stub).isSucceeded();
			for (int i = 0; i < 4; i++) {
				boolean now = ping(stub).isSucceeded();
				assertTrue(last != now);
				last = now;
			}
		} finally {
			MultipleTcpConnectionSource.setAdminPort(0);
		}
	}

	@Test
	public void inMemoryReachesTheSelectorInThisJvm() throws Exception {
		SystemServiceStub stub = TestServer.stub(new SystemServiceStub());
		stub.setConnectionSource(new InMemoryConnectionSource());
		assertTrue(ping(stub).isSucceeded());
		// the command fills the caller's own holders
		ReturnCode rc = new ReturnCode();
		StringHolder out = new StringHolder();
		// eval fills the holders the caller passed in with the return code and the result.
		stub.eval("bsh", "6 * 7", rc, out, new StringHolder());
		assertTrue(rc.isSucceeded());
		assertEquals("42", out.getValue());
	}

	@Test
	public void transportErrors() throws Exception {
		// server down: code 1
		SystemServiceStub stub = TestServer.stub(new SystemServiceStub());
		stub.setConnectionSource(new TcpConnectionSource(TestServer.HOST, deadPort()));
		// HANDLE_EXCEPTION_THROW makes the failed ping raise an HNetException instead of being
		// ignored.
		stub.setActionOnException(StubBase.HANDLE_EXCEPTION_THROW);
		stub.setRetryWait(1);
		try {
			ping(stub);
			fail();
		} catch (HNetException e) {
			assertEquals(1, e.getFaultCode());
		}

		// a bad server mark: nothing is sent and the holders stay as they were
		try (ServerSocket fake = new ServerSocket(0)) {
			// The fake server sends 'X' instead of 'H', then reads one byte so the socket stays
			// open until the client gives up.
			Thread t = new Thread(() -> {
				try (Socket s = fake.accept()) {
					s.getOutputStream().write('X');
					s.getInputStream().read();
				} catch (Exception ignore) {
				}
			});
			t.start();
			stub.setConnectionSource(new TcpConnectionSource(TestServer.HOST, fake.getLocalPort()));
			// The code is still -1, the value ping gave it before the call.
			assertEquals(-1, ping(stub).getValue());
			t.join();
		}

		// a non-zero ReturnCode ends the reply: unknown command 3001, later holders untouched
		ConnectionSource cs = new TcpConnectionSource(TestServer.HOST, TestServer.PORT);
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);
		try {
			trans.receive(new byte[1], 0, 1);
			// 4444 is not a command the server knows, so it replies with 3001.
			trans.setCommandId(4444);
			Prop prop = new Prop();
			prop.set("key", "value");
			trans.add(prop);
			trans.sendAll(true);
			ReturnCode rc = new ReturnCode();
			StringHolder after = new StringHolder("untouched");
			trans.add(rc);
			trans.add(after);
			trans.receiveAll();
			assertEquals(3001, rc.getValue());
			assertEquals("untouched", after.getValue());
			// The server sent nothing after the return code, so the stream is at its end.
			assertEquals(-1, trans.getInputStream().read());
		} finally {
			trans.close();
			cs.close();
		}
	}
}
