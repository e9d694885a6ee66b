/*
 * Tests the replication jobs using files under work/. A second server pulls documents from the
 * first server's outbox into its inbox and moves its own local outbox to its local inbox, but only
 * while no stop file exists. A document also stays in place when the job cannot deliver it.
 * waitFor polls every 100 ms up to 200 times, about 20 seconds, then asserts the expected state.
 */
package com.hs.frmwk.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ReplicationTest {

	static File write(File f, String content) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static void waitFor(File f, boolean exists) throws Exception {
		for (int i = 0; i < 200 && f.exists() != exists; i++) {
			Thread.sleep(100);
		}
		assertEquals(f.getPath(), exists, f.exists());
	}

	@Test
	public void secondServerPullsDocumentsAndMovesLocalFiles() throws Exception {
		TestServer.start();
		// The stop file exists before the second server starts, so its first runs skip.
		File stop = write(new File("work/second/replication.stop"), "");
		// files a former run left in the job's working folder would be taken as downloaded
		File[] left = new File("work/second/replication").listFiles();
		for (int i = 0; null != left && i < left.length; i++) {
			left[i].delete();
		}
		// The second server starts only after its working folder has been emptied.
		TestServer.startSecond();

		File outbox = write(new File("work/outbox/report.txt"), "report");
		File local = write(new File("work/second/local/outbox/local.txt"), "local");
		File same = write(new File("work/outbox/same.txt"), "same");
		File sameTarget = write(new File("work/second/inbox/same.txt"), "same");
		// The target copy gets an old modification time; if the file were sent again, that time
		// would change.
		sameTarget.setLastModified(1000000000000L);
		// The wait lets several runs pass while the stop file is still present.
		Thread.sleep(6000);
		assertTrue("the pre-shell skips the runs", outbox.exists() && local.exists());

		stop.delete();
		waitFor(outbox, false);
		waitFor(local, false);
		assertEquals("report", new String(Files.readAllBytes(new File("work/second/inbox/report.txt").toPath())));
		assertTrue(new File("work/second/local/inbox/local.txt").exists());
		// same.txt leaves the outbox even though its content already matches the target.
		waitFor(same, false);
		assertEquals("an equal checksum is not sent again", 1000000000000L, sameTarget.lastModified());
		// and the same file again leaves the outbox too
		write(same, "same");
		waitFor(same, false);
	}

	@Test
	public void targetServerDownKeepsTheDocument() throws Exception {
		TestServer.start();
		File doc = write(new File("work/kept/kept.txt"), "kept");
		ReplicationJob job = new ReplicationJob();
		job.setWorkDir("work/replication-test");
		job.setSourceServer(TestServer.HOST);
		job.setSourcePort(TestServer.PORT);
		job.setSourceDir("${frmwk.work}/kept");
		job.setTargetServer(TestServer.HOST);
		// The source document must stay where it is when the target cannot take it.
		job.setTargetPort(9039);
		job.setTargetDir("work/nowhere");
		// doIt runs one replication pass in this thread, so the check right after it sees the
		// result.
		job.doIt();
		assertTrue(doc.exists());
		doc.delete();
	}
}
