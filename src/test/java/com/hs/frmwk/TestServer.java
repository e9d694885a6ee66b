package com.hs.frmwk;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the server of conf/ once per test JVM, as the README's command does, and starts programs
 * of the project in their own JVM.
 */
public final class TestServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 9030;
	public static final int SECOND_PORT = 9031;

	private static boolean started = false;
	private static Process second = null;

	private TestServer() {
	}

	/** Starts the server from conf/ unless it runs already. */
	public static synchronized void start() throws Exception {
		if (!started) {
			System.setProperty("phoenix.home", new File(".").getCanonicalPath());
			SimpleContainer.main(new String[] {"conf/assembly.xml", "conf/config.xml"});
			waitForPort(PORT);
			started = true;
		}
	}

	/** Starts the second server of conf/second in its own JVM (its output in target/second.log). */
	public static synchronized void startSecond() throws Exception {
		if (null == second) {
			List<String> cmd = new ArrayList<String>();
			cmd.add(System.getProperty("java.home") + "/bin/java");
			cmd.add("-Dphoenix.home=.");
			cmd.add("-cp");
			cmd.add(System.getProperty("java.class.path"));
			cmd.add(SimpleContainer.class.getName());
			cmd.add("conf/second/assembly.xml");
			cmd.add("conf/second/config.xml");
			second = new ProcessBuilder(cmd).redirectErrorStream(true)
					.redirectOutput(new File("target/second.log")).start();
			final Process p = second;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					p.destroy();
				}
			});
			waitForPort(SECOND_PORT);
		}
	}

	/** Waits until a server accepts connections on the port: listeners open after start. */
	public static void waitForPort(int port) throws Exception {
		for (int i = 0; ; i++) {
			try (Socket s = new Socket(HOST, port)) {
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Starts the server and points a stub at it. */
	public static <T extends StubBase> T stub(T stub) throws Exception {
		start();
		stub.setConnectionSource(new TcpConnectionSource(HOST, PORT));
		return stub;
	}

	/** Starts a main class in a new JVM on this classpath, from the project folder. */
	public static Process java(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (String a : args) {
			cmd.add(a);
		}
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Reads what a process prints until it ends. */
	public static String output(Process p) throws Exception {
		InputStream in = p.getInputStream();
		String s = new String(in.readAllBytes(), "UTF-8");
		p.waitFor();
		return s;
	}
}
