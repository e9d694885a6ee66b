/*
 * Exercises the watchers configured in conf/config.xml inside the server that TestServer starts in
 * this JVM. The helpers share one pattern: each test feeds a watcher a file, a queue message or a
 * topic message, then polls with waitFor until the server's effect shows up. That effect is a
 * moved file, a line in consumed.log, a cron stamp, or a system property set by an eval command.
 * Because the server runs in-process, a property set by its shell can be read here directly with
 * System.getProperty.
 */
package com.hs.frmwk.adapters.appinteg;

import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * The example watchers of conf/config.xml in the server started from conf/.
 */
public class WatchersTest {

	/** The broker that conf/init.bsh starts in the server. */
	static final String BROKER = "tcp://127.0.0.1:61616";

	/** Waits up to 60 seconds for the condition. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each sleep, so a condition that already holds returns at
		// once; after 600 failed checks 100 ms apart (about 60 s) the assertion fails.
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 600);
			Thread.sleep(100);
		}
	}

	/**
	 * Starts the shared server first, so the watchers folder it configures exists. The folder
	 * lives under the frmwk.work system property.
	 */
	static File watchers() throws Exception {
		TestServer.start();
		return new File(System.getProperty("frmwk.work"), "watchers");
	}

	/**
	 * A missing file reads as "", so polling conditions can run before the watcher has written
	 * anything.
	 */
	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/** Writes the file beside the folder and moves it in, so the watcher sees it whole. */
	static File drop(File folder, String name, byte[] bytes) throws Exception {
		// The temporary .part file sits in the parent folder, so the watcher never lists a
		// half-written file. ATOMIC_MOVE makes the finished file appear in one step, or throws if
		// the move cannot be atomic.
		folder.mkdirs();
		File tmp = new File(folder.getParentFile(), name + ".part");
		Files.write(tmp.toPath(), bytes);
		File file = new File(folder, name);
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		return file;
	}

	/** An HNet request as a client sends it: command id, mark 0, size, then the parameters. */
	static byte[] command(int id, HNetMarshal... params) throws Exception {
		// The parameters are marshalled first so their total size is known for the header.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (HNetMarshal p : params) {
			p.marshal(body);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header starts with the id as four zero-padded digits plus a NUL, e.g. id 1 gives
		// "0001\0", five bytes. The four-byte body size follows.
		out.write(String.format("%04d\0", id).getBytes("US-ASCII"));
		out.write(NumberUtils.toBase256Number(body.size(), 4));
		body.writeTo(out);
		return out.toByteArray();
	}

	/** The eval command (1): the server's shell sets a system property. */
	static byte[] evalSetting(String property, String value) throws Exception {
		// Property and value are pasted into a Java string literal of the script as they are; the
		// tests pass only plain names and digits.
		return command(1, new StringHolder("bsh"),
				new StringHolder("System.setProperty(\"" + property + "\", \"" + value + "\");"));
	}

	@Test
	public void fileWatcherRunsAntPythonAndBshAndMovesByTheLastCode() throws Exception {
		File dir = watchers();
		// nanoTime makes the names unique, so files and log lines left by earlier runs cannot
		// satisfy the checks.
		String ok = "ok-" + System.nanoTime() + ".txt";
		String bad = "bad-" + System.nanoTime() + ".txt";
		// File content "0" is expected to end in success/ and "3" in failure/. The log checks
		// expect every consumer (ant, python, bsh) to have seen both files, with the bsh line
		// echoing the number.
		drop(new File(dir, "in"), ok, "0\n".getBytes());
		drop(new File(dir, "in"), bad, "3\n".getBytes());
		waitFor(() -> new File(dir, "success/" + ok).exists() && new File(dir, "failure/" + bad).exists());
		String log = read(new File(dir, "consumed.log"));
		assertTrue(log, log.contains("/watchers/in/" + ok + "\n") && log.contains("/watchers/in/" + bad + "\n")
				&& log.contains("python " + ok + "\n") && log.contains("python " + bad + "\n")
				&& log.contains("bsh " + ok + " 0\n") && log.contains("bsh " + bad + " 3\n"));
	}

	@Test
	public void cronWatcherRunsItsConsumerInTheMinuteItsTableNames() throws Exception {
		File cron = new File(watchers(), "cron.txt");
		// The JVM start time is truncated to its minute, e.g. 12:34:56.789 becomes 12:34:00.000. A
		// stamp written in the start minute passes, and stamps from earlier runs fail.
		long jvmStart = ManagementFactory.getRuntimeMXBean().getStartTime() / 60000 * 60000;
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		waitFor(() -> read(cron).length() > 0 && minute.parse(read(cron).trim()).getTime() >= jvmStart);
	}

	@Test
	public void hnetFileConsumerSendsACommandFile() throws Exception {
		String token = "" + System.nanoTime();
		// The eval command sets watchers.commandfile in the server. The second wait expects the
		// consumer to remove the command file once it has been sent.
		File file = drop(new File(watchers(), "commands"), "eval.cmd", evalSetting("watchers.commandfile", token));
		waitFor(() -> token.equals(System.getProperty("watchers.commandfile")));
		waitFor(() -> !file.exists());
	}

	@Test
	public void queueWatcherHandsAMessageToItsConsumers() throws Exception {
		File dir = watchers();
		Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Message message = session.createTextMessage("hello");
			session.createProducer(session.createQueue("frmwk.watchers")).send(message);
			// The watcher is expected to name the message's file after its JMS id with ':'
			// replaced by '_', e.g. an id a:b gives a_b.q.
			String name = message.getJMSMessageID().replace(':', '_') + ".q";
			waitFor(() -> read(new File(dir, "consumed.log")).contains("queue " + name + " ")
					&& new File(dir, "success/" + name).exists());
		} finally {
			connection.close();
		}
	}

	@Test
	public void hnetQueueWatcherSendsATopicsBytesCommandToTheServer() throws Exception {
		TestServer.start();
		String token = "" + System.nanoTime();
		Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createTopic("frmwk.watchers.hnet"));
			// The topic keeps messages for the watcher's durable subscription once it exists, so
			// the command is sent again every 3 seconds until it has arrived.
			for (int i = 0; !token.equals(System.getProperty("watchers.topic")); i++) {
				// At 100 ms per step the loop gives up after 60 s, sending at steps 0, 30, 60 and
				// so on, at most 20 messages.
				assertTrue("timed out", i < 600);
				if (0 == i % 30) {
					BytesMessage message = session.createBytesMessage();
					message.writeBytes(evalSetting("watchers.topic", token));
					producer.send(message);
				}
				Thread.sleep(100);
			}
		} finally {
			connection.close();
		}
	}
}
