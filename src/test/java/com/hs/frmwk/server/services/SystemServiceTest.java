/*
 * Calls the system service of the running test server through SystemServiceStub instances from
 * TestServer.stub, and checks the ReturnCode after each call. The calls cover ping, eval, document
 * upload, listing, download and removal, naming through a remote JNDI context, and a row-set
 * query. Several tests follow a failing call with a ping, to show that the server still answers on
 * that connection.
 */
package com.hs.frmwk.server.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.DefaultHNetMarshalFactory;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.Prop;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.naming.stubs.StubsInitialContextFactory;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.net.SocketFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Test;

public class SystemServiceTest {

	static SystemServiceStub stub() throws Exception {
		return TestServer.stub(new SystemServiceStub());
	}

	@Test
	public void pingAndEval() throws Exception {
		// rc starts at -1 and is reused; init(false) resets it between calls.
		ReturnCode rc = new ReturnCode(-1);
		stub().ping(rc);
		assertTrue(rc.isSucceeded());
		rc.init(false);
		stub().resetLoggerConfiguration(rc);
		assertTrue(rc.isSucceeded());

		StringHolder out = new StringHolder();
		StringHolder err = new StringHolder();
		stub().eval("bsh", "print(\"hi\"); 6 * 7", rc, out, err);
		assertTrue(rc.isSucceeded());
		// The printed "hi" may come before the result, so only the trailing 42 is checked.
		assertTrue(out.getValue(), out.getValue().endsWith("42"));

		stub().eval("bsh", "throw new Exception(\"boom\");", rc, out, err);
		// rc still held the earlier success, so this shows that eval itself set the failure.
		assertTrue(rc.isFailed());
	}

	@Test
	public void documentsTravelByteForByte() throws Exception {
		File dir = Files.createTempDirectory("docs").toFile();
		File src = new File(dir, "src.bin");
		byte[] bytes = new byte[10000];
		for (int i = 0; i < bytes.length; i++) {
			// 31 is odd, so i * 31 modulo 256 runs through every byte value in each block of 256
			// bytes.
			bytes[i] = (byte) (i * 31);
		}
		Files.write(src.toPath(), bytes);
		// The server and the test share a file system, as the local exists check below relies on.
		String remote = new File(dir, "up/doc.bin").getPath();

		ReturnCode rc = new ReturnCode();
		stub().uploadDocument(remote, 0, new HNetFile(src), rc);
		assertTrue(rc.isSucceeded());

		HNetMarshalArrayList props = new HNetMarshalArrayList(new DefaultHNetMarshalFactory(Prop.class));
		// Listing the up folder is expected to give one entry: doc.bin, 10000 bytes long, with a
		// positive checksum.
		stub().getDocumentProperties(new File(dir, "up").getPath(), true, ":", rc, props);
		assertEquals(1, props.size());
		Prop p = (Prop) props.get(0);
		assertEquals("doc.bin", p.get("name"));
		assertEquals(10000L, p.getLong("length"));
		assertTrue(p.getLong("checksum") > 0);

		File back = new File(dir, "back.bin");
		stub().downloadDocument(remote, 0, rc, new HNetFile(back));
		assertTrue(rc.isSucceeded());
		assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));

		stub().removeDocument(remote, "", rc);
		assertTrue(rc.isSucceeded());
		assertFalse(new File(remote).exists());

		// Once the document is removed, both a download and a second removal must fail. rc is
		// re-initialized before the removal, so its failure comes from that call.
		stub().downloadDocument(remote, 0, rc, new HNetFile(back));
		assertTrue(rc.isFailed());
		rc.init(true);
		stub().removeDocument(remote, "", rc);
		assertTrue(rc.isFailed());
	}

	@Test
	public void uploadThatCannotBeStoredFailsAndThePooledSocketServesOn() throws Exception {
		File src = File.createTempFile("big", ".bin");
		// A 1 MiB source file.
		Files.write(src.toPath(), new byte[1 << 20]);
		SystemServiceStub stub = stub();
		// Set only for this test and cleared in finally, so other tests run without it.
		System.setProperty(SocketFactory.DESTINATIONS_PROPERTY, TestServer.HOST + ":" + TestServer.PORT);
		try {
			ReturnCode rc = new ReturnCode();
			// The target's parent is the source, which is a regular file, so the document cannot
			// be stored and FAILURE_FAILURE is expected.
			stub.uploadDocument(new File(src, "doc.bin").getPath(), 0, new HNetFile(src), rc);
			assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
			rc.init(false);
			stub.ping(rc);
			assertTrue(rc.isSucceeded());
			assertEquals(4, stub.getConnectionSource().getType());
		} finally {
			System.clearProperty(SocketFactory.DESTINATIONS_PROPERTY);
		}
	}

	@Test
	public void filteredListing() throws Exception {
		File dir = Files.createTempDirectory("list").toFile();
		Files.write(new File(dir, "a.txt").toPath(), new byte[3]);
		Files.write(new File(dir, "b.log").toPath(), new byte[3]);
		ReturnCode rc = new ReturnCode();
		HNetMarshalArrayList props = new HNetMarshalArrayList(new DefaultHNetMarshalFactory(Prop.class));
		// The pattern keeps a.txt and drops b.log.
		stub().getDocumentProperties(dir.getPath(), ":", ".*\\.txt", rc, props);
		assertTrue(rc.isSucceeded());
		assertEquals(1, props.size());
		assertEquals("a.txt", ((Prop) props.get(0)).get("name"));

		// "[" is not a valid regular expression. The call is expected to fail, and the ping after
		// it must still succeed.
		stub().getDocumentProperties(dir.getPath(), ":", "[", rc, props);
		assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
		rc.init(false);
		stub().ping(rc);
		assertTrue(rc.isSucceeded());
	}

	@Test
	public void namingObjectsThroughTheRemoteContext() throws Exception {
		TestServer.start();
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, StubsInitialContextFactory.class.getName());
		// The hnet URL points the stubs context at the test server. Binding, looking up and
		// unbinding go through it, and a lookup after unbind must throw NameNotFoundException.
		env.put(Context.PROVIDER_URL, "hnet://" + TestServer.HOST + ":" + TestServer.PORT);
		Context remote = new InitialContext(env);
		remote.bind("test.value", "v1");
		assertEquals("v1", remote.lookup("test.value"));
		remote.unbind("test.value");
		try {
			remote.lookup("test.value");
			fail();
		} catch (NameNotFoundException expected) {
		}

		// an object that cannot be serialized: 3000, and the server serves on
		SystemServiceStub stub = stub();
		ReturnCode rc = new ReturnCode();
		stub.lookupNamingObject("jdbc.example", rc, new ObjectHolder());
		assertEquals(ReturnCode.FAILURE_FAILURE, rc.getValue());
		rc.init(false);
		stub.ping(rc);
		assertTrue(rc.isSucceeded());
	}

	@Test
	public void unknownDataSourceFails() throws Exception {
		ReturnCode rc = new ReturnCode();
		// A data source name the server does not know must leave rc failed.
		stub().getRowSet("no-such-source", "SELECT 1", new ObjectHolder(new ArrayList()), rc, new ObjectHolder());
		assertTrue(rc.isFailed());
	}
}
