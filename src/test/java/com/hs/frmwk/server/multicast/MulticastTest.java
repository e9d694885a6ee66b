/*
 * Exercises multicast delivery between two test servers. Some tests upload through
 * SystemServiceStub with a connection source from ConnectionSourceRepository, then poll the target
 * file until its bytes match. Others run MulticastingJob or MulticastDispatchingJob directly with
 * a Listener that collects failure messages, or seed attachment files to check retry resumption.
 * The last reads a message through MulticastInputStream. Each test uses its own target file or
 * message id, because the servers and their work folders are shared.
 */
package com.hs.frmwk.server.multicast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.hrmi.MulticastConnectionSource;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

public class MulticastTest {

	/**
	 * Seed 1 gives bytes 1, 2, 3 … and repeats every 251 bytes, so different seeds give different
	 * contents of 10000 bytes.
	 */
	static byte[] bytes(int seed) {
		byte[] b = new byte[10000];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i % 251 + seed);
		}
		return b;
	}

	static File write(File f, byte[] content) throws Exception {
		// Creates the parent folders first, so a path inside a new .d folder can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	static void waitForContent(File f, byte[] content) throws Exception {
		// Polls every 100 ms, up to 300 times (about 30 s), until the file is at least as long as
		// expected. It then waits 200 ms more so a write still in progress can finish. A timeout
		// shows up as a failed array comparison.
		for (int i = 0; i < 300 && f.length() < content.length; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
	}

	/** Records the failures a job reports. */
	static class Listener implements MulticastSuccessListener, MulticastExceptionListener {
		/**
		 * Holds exception messages in the order reported; successes are ignored.
		 */
		List<String> failures = new ArrayList<String>();

		public void onSucceeded(Message message) {
		}

		public void onMulticastException(JMSException ex, Message message) {
			failures.add(ex.getMessage());
		}
	}

	static Message text(String s) throws Exception {
		ActiveMQTextMessage m = new ActiveMQTextMessage();
		m.setText(s);
		return m;
	}

	static void upload(int serverId, File target, File src) {
		SystemServiceStub stub = new SystemServiceStub();
		// The false slot is where the test below registers a MulticastConnectionSource for a
		// server, and the true slot holds its direct TCP source.
		stub.setConnectionSource(ConnectionSourceRepository.getConnectionSource(serverId, false));
		stub.uploadDocument(target.getPath(), 0, new HNetFile(src), new ReturnCode());
	}

	@Test
	public void callRunsOnTheSecondServerWithItsAttachment() throws Exception {
		TestServer.start();
		TestServer.startSecond();
		byte[] content = bytes(0);
		File target = new File("work/second/multicast/received.bin").getAbsoluteFile();
		// Deleted first so a file left by an earlier run cannot satisfy waitForContent.
		target.delete();
		upload(2, target, write(File.createTempFile("attachment", ".bin"), content));
		waitForContent(target, content);
	}

	@Test
	public void targetDownKeepsTheMessageForALaterTry() throws Exception {
		TestServer.start();
		TestServer.startSecond();
		// server 9 is down at first: nothing listens on 127.0.0.1:9039
		ConnectionSourceRepository.addConnectionSource(9, true, new TcpConnectionSource(TestServer.HOST, 9039));
		ConnectionSourceRepository.addConnectionSource(9, false, new MulticastConnectionSource(9));
		byte[] content = bytes(1);
		File target = new File("work/second/multicast/later.bin").getAbsoluteFile();
		target.delete();
		upload(9, target, write(File.createTempFile("attachment", ".bin"), content));

		// This is the out queue for server 9. After 2 s, exactly one hnm message file, not
		// counting its .d attachment folder, is expected to be waiting there.
		File out = new File(ConnectionSourceRepository.getMulticastDir(), "out/9");
		Thread.sleep(2000);
		assertEquals(1, out.list((d, n) -> n.startsWith("hnm") && !n.endsWith(".d")).length);
		// server 9 comes up (as the second server's address)
		ConnectionSourceRepository.addConnectionSource(9, true, new TcpConnectionSource(TestServer.HOST, TestServer.SECOND_PORT));
		waitForContent(target, content);
	}

	@Test
	public void jobsRejectBadMessageNames() throws Exception {
		TestServer.start();
		Listener listener = new Listener();
		new MulticastingJob(listener, listener, text("hnm://x"), false, false).run();
		new MulticastingJob(listener, listener, text("hnm://two/m"), false, false).run();
		new MulticastDispatchingJob(listener, text("hnm://1/.."), null, false, false).run();
		new MulticastDispatchingJob(listener, text("hnm://1/no-such-message"), null, false, false).run();
		assertEquals(Arrays.asList("Invalid message: hnm://x", "Invalid server id: two", "Invalid message id: ..",
				"No message file: " + new File(MulticastUtils.getMessageFilePath(1, "no-such-message", false))),
				listener.failures);
	}

	@Test
	public void retriedAttachmentsKeepTheirIndexAndResumeFromTheCachedPart() throws Exception {
		TestServer.start();
		TestServer.startSecond();
		String id = "hnm" + System.nanoTime();
		File outDir = new File(MulticastUtils.getAttachmentDirPath(2, id, true));
		byte[] a = bytes(2);
		byte[] b = bytes(3);
		// attachment 3 failed twice, attachment 4 once
		write(new File(outDir, id + ".3.2"), a);
		write(new File(outDir, id + ".4.1"), b);
		// the second server holds the first 4000 bytes of 3, and 4000 wrong bytes of 4
		File inDir = new File("work/second/multicast/in/1/" + id + ".d");
		write(new File(inDir, id + ".3"), Arrays.copyOf(a, 4000));
		write(new File(inDir, id + ".4"), new byte[4000]);

		Listener listener = new Listener();
		new MulticastingJob(listener, listener, text("hnm://2/" + id), false, false).run();
		// After the job, both attachments on the second server must hold their full contents: 3
		// was seeded with its first 4000 bytes, and 4 with 4000 wrong bytes.
		assertArrayEquals(a, Files.readAllBytes(new File(inDir, id + ".3").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(inDir, id + ".4").toPath()));
		// No main message file exists for this id, so exactly one failure is expected even though
		// the attachments went through.
		assertEquals("no main message was written", 1, listener.failures.size());
	}

	@Test
	public void inputStreamReadsTheMessageThenEachAttachmentWithItsSize() throws Exception {
		// A message body of "M" with three empty attachments, m.1 to m.3, in the m.d folder.
		File message = write(new File(Files.createTempDirectory("mc").toFile(), "m"), "M".getBytes("US-ASCII"));
		for (int i = 1; i <= 3; i++) {
			write(new File(message.getPath() + ".d", "m." + i), new byte[0]);
		}
		MulticastInputStream in = new MulticastInputStream(message);
		java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8];
		// Twenty reads of up to 8 bytes allow 160 bytes, far more than the 13 expected, so the
		// stream is read to its end. Non-positive counts are skipped.
		for (int i = 0; i < 20; i++) {
			int len = in.read(buf, 0, 8);
			if (len > 0) {
				read.write(buf, 0, len);
			}
		}
		in.close();
		// Expects 13 bytes: "M" followed by 12 zero bytes, that is, 4 bytes of size for each of
		// the three empty attachments (1 + 3 × 4).
		assertArrayEquals(Arrays.copyOf("M".getBytes("US-ASCII"), 13), read.toByteArray());
	}
}
