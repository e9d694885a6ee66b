/*
 * Launches SimpleSpringContainer in its own JVM from copies of conf/config.xml and
 * conf/spring.xml. The copies are rewritten so the server listens on port 9044 and Spring loads
 * the copied config. The test checks that the server answers, then searches the captured output
 * for the profiler's log of Shell.source.
 */
package com.hs.frmwk.container.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class SimpleSpringContainerTest {

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	static File temp(String suffix, String content) throws Exception {
		File f = File.createTempFile("spring", suffix);
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void springXmlStartsTheServerAndProfilesTheShell() throws Exception {
		int port = 9044;
		File config = temp(".xml", read("conf/config.xml").replace("<port>9030</port>", "<port>" + port + "</port>"));
		File spring = temp(".xml", read("conf/spring.xml").replace("${phoenix.home}/conf/config.xml", config.getPath()));
		Process p = TestServer.java("-Dphoenix.home=.", SimpleSpringContainer.class.getName(), spring.getPath());
		final InputStream in = p.getInputStream();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Drains the child's output on a separate thread, so the process does not stall on a full
		// pipe, and keeps the output for the log check.
		Thread reader = new Thread() {
			public void run() {
				try {
					in.transferTo(out);
				} catch (Exception e) {
				}
			}
		};
		reader.start();
		try {
			TestServer.waitForPort(port);
			assertEquals(3001, ServerStartTest.rawCall(port, "0042"));
		} finally {
			// Destroying the process and waiting for it ends the stream, so the reader thread
			// finishes and the log is complete before it is read.
			p.destroy();
			p.waitFor();
			reader.join();
		}
		String log = out.toString("UTF-8");
		assertTrue(log, log.contains("SimpleProfiler - ") && log.contains("execution(Shell.source(..)), { "));
	}
}
