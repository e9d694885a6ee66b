/*
 * Drives FileWatcher on temporary folders with consumers that return fixed codes or the number
 * written in each file. The first test combines a case-insensitive glob filter with a chain of
 * consumers where only the last code counts. In it, 0 moves a file to the success folder, 4 to the
 * failure folder, and 5 leaves it in place to be offered again. The second test checks that a file
 * kept by 5 in one target does not stop files in a later target from being processed.
 */
package com.hs.frmwk.adapters.appinteg.watchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.WatchersTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class FileWatcherTest {

	/** Returns a fixed code, or with -1 the number the file holds, and counts the files seen. */
	static class CodeConsumer implements Consumer {
		final int code;
		final Map<String, Integer> seen = new ConcurrentHashMap<String, Integer>();

		CodeConsumer(int code) {
			this.code = code;
		}

		public void initialize() {
		}

		public int consume(ConsumeContext context, Object stuffs) {
			File file = new File(String.valueOf(stuffs));
			// Counts calls per file name, so the test can see a file offered more than once.
			seen.merge(file.getName(), 1, Integer::sum);
			try {
				// With code -1 the file's text is the code, e.g. "4" gives 4; text that is not a
				// number ends in IllegalStateException.
				return code >= 0 ? code : Integer.parseInt(new String(Files.readAllBytes(file.toPath())));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void lastCodeDecidesFiveKeepsTheFileAndTheFilterSelects() throws Exception {
		File dir = Files.createTempDirectory("filewatcher").toFile();
		File in = new File(dir, "in");
		in.mkdirs();
		// The glob *.txt with the case-insensitive option is expected to take D.TXT and skip
		// e.dat.
		for (String[] f : new String[][] {{"a.txt", "0"}, {"b.txt", "4"}, {"c.txt", "5"}, {"D.TXT", "0"}, {"e.dat", "0"}}) {
			Files.write(new File(in, f[0]).toPath(), f[1].getBytes());
		}
		CodeConsumer last = new CodeConsumer(-1);
		FileWatcher watcher = new FileWatcher();
		watcher.setTarget(in.getPath());
		watcher.setDeleteAfterSuccess(false);
		watcher.setSuccessDir(new File(dir, "ok").getPath());
		watcher.setFailureDir(new File(dir, "ko").getPath());
		watcher.setWatchInterval(20);
		watcher.setUseFileNameFilter(true);
		watcher.setFileNameFilterType("glob");
		watcher.setFileNameFilterRegex("*.txt");
		watcher.setFileNameFilterOption("case-insensitive");
		// The first consumer always returns 3; the expected moves follow only the file's own code
		// from the last consumer.
		watcher.setConsumers(Arrays.asList(new CodeConsumer(3), last));
		watcher.start();
		try {
			// Seeing c.txt more than once shows that code 5 kept it for another round.
			WatchersTest.waitFor(() -> new File(dir, "ok/a.txt").exists() && new File(dir, "ko/b.txt").exists()
					&& new File(dir, "ok/D.TXT").exists() && last.seen.getOrDefault("c.txt", 0) > 1);
		} finally {
			watcher.stop();
			// c.txt is still in the folder after stop, so it is deleted to leave only e.dat for
			// the listing check.
			new File(in, "c.txt").delete();
		}
		assertEquals(Arrays.asList("e.dat"), Arrays.asList(in.list()));
		assertFalse(last.seen.containsKey("e.dat"));
		assertEquals(1, (int) last.seen.get("a.txt"));
		// Only b.txt reaches the failure folder.
		assertEquals(1, new File(dir, "ko").list().length);
	}

	@Test
	public void aFileKeptByFiveLeavesTheNextTargetServed() throws Exception {
		File dir = Files.createTempDirectory("filewatcher").toFile();
		File first = new File(dir, "first");
		first.mkdirs();
		Files.write(new File(first, "c.txt").toPath(), "5".getBytes());
		File second = new File(dir, "second");
		second.mkdirs();
		Files.write(new File(second, "a.txt").toPath(), "0".getBytes());
		FileWatcher watcher = new FileWatcher();
		// Targets are comma-separated; first holds a file kept by 5 on every round, and the wait
		// expects a.txt in second to reach ok regardless.
		watcher.setTarget(first.getPath() + "," + second.getPath());
		watcher.setDeleteAfterSuccess(false);
		watcher.setSuccessDir(new File(dir, "ok").getPath());
		watcher.setWatchInterval(20);
		watcher.setConsumers(Arrays.asList(new CodeConsumer(-1)));
		watcher.start();
		try {
			WatchersTest.waitFor(() -> new File(dir, "ok/a.txt").exists());
		} finally {
			watcher.stop();
			new File(first, "c.txt").delete();
		}
	}
}
