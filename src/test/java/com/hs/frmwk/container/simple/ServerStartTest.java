/*
 * Talks to the framework's server over raw sockets, and as separate JVM processes, to check
 * start-up behaviour. It covers the reply to an unknown command, the pooled command loop, the
 * effects of the initializer, the usage message, other thread pools and a missing log4j file. The
 * configuration tests copy conf/second/config.xml to a temp file and rewrite the pool class or log
 * path and the port. They then start SimpleContainer on that copy and wait for the port to open.
 */
package com.hs.frmwk.container.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.server.ServerConstants;
import com.hs.frmwk.shell.Shell;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

public class ServerStartTest {

	/** Sends a command with no parameters and reads the 5-byte ReturnCode of the reply. */
	static int rawCall(int port, String commandId) throws Exception {
		// The server first sends one mark byte, checked against the first valid mark; the request
		// is then the four-character command id followed by five NUL bytes.
		try (Socket s = new Socket(TestServer.HOST, port)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertEquals(ServerConstants.VALID_SERVER_MARKS[0], in.readByte());
			s.getOutputStream().write((commandId + "\0\0\0\0\0").getBytes("US-ASCII"));
			return readReturnCode(in);
		}
	}

	static int readReturnCode(DataInputStream in) {
		ReturnCode rc = new ReturnCode();
		rc.unmarshal(in);
		return rc.getValue();
	}

	@Test
	public void unknownCommandGetsReturnCode3001() throws Exception {
		TestServer.start();
		assertEquals(3001, rawCall(TestServer.PORT, "0042"));
	}

	@Test
	public void command9999EntersThePooledLoop() throws Exception {
		TestServer.start();
		try (Socket s = new Socket(TestServer.HOST, TestServer.PORT)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			in.readByte();
			// After 9999, sent with a single NUL, the same connection accepts several commands in
			// a row, and each gets its own ReturnCode.
			s.getOutputStream().write("9999\0".getBytes("US-ASCII"));
			for (int i = 0; i < 2; i++) {
				s.getOutputStream().write("0002\0\0\0\0\0".getBytes("US-ASCII"));
				assertEquals(0, readReturnCode(in));
			}
		}
	}

	@Test
	public void initializerTakesEffect() throws Exception {
		TestServer.start();
		// The initializer leaves these effects: a work directory, a system property, and JNDI
		// bindings for the shell and the checksum map.
		assertTrue(new File(System.getProperty("frmwk.work")).isDirectory());
		assertEquals("true", System.getProperty("frmwk.shell.initialized"));
		InitialContext ctx = new InitialContext();
		assertTrue(ctx.lookup("shell") instanceof Shell);
		Map checksums = (Map) ctx.lookup("datachecksums");
		assertEquals(com.hs.frmwk.hnet.util.Adler32DataChecksum.class, checksums.get("default.checksum"));
		assertEquals(com.hs.frmwk.hnet.util.CRC32DataChecksum.class, checksums.get("crc32"));
	}

	@Test
	public void missingArgumentShowsUsage() throws Exception {
		// Only the assembly file is passed, so the config argument is missing; the process prints
		// usage and exits with 1.
		Process p = TestServer.java(SimpleContainer.class.getName(), "conf/assembly.xml");
		assertTrue(TestServer.output(p).contains("Usage: java SimpleContainer"));
		assertEquals(1, p.exitValue());
	}

	@Test
	public void everyPoolKindServesConnections() throws Exception {
		// the core blocks of the second server's configuration, on ports of their own
		String config = new String(Files.readAllBytes(new File("conf/second/config.xml").toPath()), "UTF-8");
		String[] pools = {"BasicThreadPool", "CommonThreadPool"};
		for (int i = 0; i < pools.length; i++) {
			// Each pool gets a port of its own, 9041 and then 9042.
			int port = 9041 + i;
			File conf = File.createTempFile("config", ".xml");
			conf.deleteOnExit();
			// Replacing DefaultThreadPool swaps the pool class. The port rewrite works only if the
			// config contains exactly '<port>9031</port>'.
			Files.write(conf.toPath(), config.replace("DefaultThreadPool", pools[i])
					.replace("<port>9031</port>", "<port>" + port + "</port>").getBytes("UTF-8"));
			Process p = TestServer.java("-Dphoenix.home=.", SimpleContainer.class.getName(),
					"conf/second/assembly.xml", conf.getPath());
			try {
				TestServer.waitForPort(port);
				// The pool name is the assertion message, so a failure shows which pool did not
				// answer.
				assertEquals(pools[i], 3001, rawCall(port, "0042"));
			} finally {
				// Destroyed in finally, so a failed assertion does not leave the child JVM holding
				// the port.
				p.destroy();
			}
		}
	}

	@Test
	public void startsWithoutItsLog4jFile() throws Exception {
		String config = new String(Files.readAllBytes(new File("conf/second/config.xml").toPath()), "UTF-8");
		File conf = File.createTempFile("config", ".xml");
		conf.deleteOnExit();
		// Points the log configuration at a file that does not exist, then checks that the server
		// still starts and answers on 9043.
		Files.write(conf.toPath(), config.replace("conf/log4j.properties", "conf/missing.properties")
				.replace("<port>9031</port>", "<port>9043</port>").getBytes("UTF-8"));
		Process p = TestServer.java("-Dphoenix.home=.", SimpleContainer.class.getName(),
				"conf/second/assembly.xml", conf.getPath());
		try {
			TestServer.waitForPort(9043);
			assertEquals(3001, rawCall(9043, "0042"));
		} finally {
			p.destroy();
		}
	}
}
