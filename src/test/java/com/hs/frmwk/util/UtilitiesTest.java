/*
 * Exercises a spread of framework utilities, each test on its own temporary files. Covered are
 * archiving and extracting a tree, path sanitising, file listing by glob, awk and Perl5 patterns
 * with count-limited filters, properties with and without an encoding, string padding by
 * PrintfFormat, quicksort and table sorting, a list pool, HSFileUtils.unmagic, log4j setup and
 * per-thread attributes. The write, read and tree helpers build the files a.txt, b.log and
 * sub/c.txt that several tests list or archive. The log4j test puts the root logger's appenders
 * and level back in a finally block, so later tests log as before.
 */
package com.hs.frmwk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.security.SecurityUtil;
import com.hs.frmwk.util.hcomp.HSFileUtils;
import com.hs.frmwk.util.io.LimitedGlobFilenameFilter;
import com.hs.frmwk.util.io.LimitedPerl5FilenameFilter;
import com.hs.frmwk.util.pool.ArrayListPool;
import com.hs.frmwk.util.sort.DoubleComparator;
import com.hs.frmwk.util.sort.QSortAlgorithm;
import com.hs.frmwk.util.sort.ReverseComparator;
import com.hs.frmwk.util.sort.SortTable;
import com.hs.frmwk.util.sort.StringComparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Test;

public class UtilitiesTest {

	static File write(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static File tree() throws Exception {
		File dir = Files.createTempDirectory("utils").toFile();
		write(dir, "a.txt", "A");
		write(dir, "b.log", "B");
		write(dir, "sub/c.txt", "C");
		return dir;
	}

	/**
	 * Compares listings without regard to order.
	 */
	static HashSet<String> set(Object[] a) {
		return new HashSet(Arrays.asList(a));
	}

	@Test
	public void archiveKeepsTreeAndRefusesEntriesOutsideTarget() throws Exception {
		File dir = tree();
		File jar = new File(dir.getParentFile(), dir.getName() + ".jar");
		ArchiveUtils.archiveAllFiles(jar, dir, true);
		// Entry names are relative to dir and use '/' for the sub folder.
		assertEquals(set(new String[] {"a.txt", "b.log", "sub/c.txt"}), set(ArchiveUtils.getEntryNames(jar).toArray()));
		File out = Files.createTempDirectory("extract").toFile();
		ArchiveUtils.extractAllFiles(jar, out);
		assertEquals("C", read(new File(out, "sub/c.txt")));
		try {
			// An entry name that climbs out of the target must be refused with IOException rather
			// than written outside it.
			ArchiveUtils.extractFile(jar, "../a.txt", out);
			fail();
		} catch (IOException expected) {
		}
		jar.delete();
	}

	@Test
	public void sanitizedPathsStayInsideTheirFolder() {
		// Per these cases, ".." segments and a leading slash or drive prefix are dropped, while
		// ".." inside a file name is kept.
		assertEquals("work/etc/passwd", SecurityUtil.sanitizePath("/work/../../etc/passwd"));
		assertEquals("x", SecurityUtil.sanitizePath("C:\\..\\x"));
		assertEquals("in/a..b.txt", SecurityUtil.sanitizePath("in/a..b.txt"));
	}

	@Test
	public void fileListingsAndLimitedFilters() throws Exception {
		File dir = tree();
		// With the second argument true the sub folder is searched too, so c.txt matches; a last
		// argument of true gives bare names, while false on the Perl5 call gives canonical paths.
		assertEquals(set(new String[] {"a.txt", "c.txt"}),
				set(FileSystemUtils.getFileNameArrayByGlob(dir.getPath(), true, "*.txt", true)));
		assertArrayEquals(new String[] {"a.txt"}, FileSystemUtils.getFileNameArrayByGlob(dir.getPath(), false, "*.txt", true));
		assertArrayEquals(new String[] {"b.log"}, FileSystemUtils.getFileNameArrayByAwk(dir.getPath(), true, ".*\\.log", 0, true));
		assertArrayEquals(new String[] {new File(dir, "sub/c.txt").getCanonicalPath()},
				FileSystemUtils.getFileNameArrayByPerl5(dir.getPath(), true, "c\\..*", 0, false));
		assertEquals(new File(dir, "a.txt").getCanonicalFile().toURI().toURL(), FileSystemUtils.getFileUrlArrayByGlob(dir.getPath(), false, "a*")[0]);

		// With limits 0 and 1 the glob filter accepts one name and then none until initialize
		// resets it; with limits 0 and 0 the Perl5 filter accepts all three entries, a.txt, b.log
		// and sub.
		LimitedGlobFilenameFilter glob = new LimitedGlobFilenameFilter("*.*", 0, 1);
		assertEquals(1, dir.list(glob).length);
		assertEquals(0, dir.list(glob).length);
		glob.initialize();
		assertEquals(1, dir.list(glob).length);
		assertEquals(3, dir.list(new LimitedPerl5FilenameFilter(".*", 0, 0)).length);
	}

	@Test
	public void propUtilsReadsFilesWithOrWithoutEncoding() throws Exception {
		File f = write(Files.createTempDirectory("props").toFile(), "p.properties", "k = v=1\n#x=2\nn=42\nb=yes\n");
		PropUtils plain = new PropUtils(f.getPath());
		assertEquals("v=1", plain.getProperty("k"));
		// Read without an encoding, "#x=2" is a comment line; read with UTF-8 the same line yields
		// the key #x, as the later assert shows.
		assertNull(plain.getProperty("#x"));
		assertEquals(42, plain.getIntProperty("n"));
		// k holds "v=1", which is not a number, so the default 7 comes back.
		assertEquals(7, plain.getIntProperty("k", 7));
		assertTrue(plain.getBooleanProperty("b"));
		PropUtils encoded = new PropUtils(f.getPath(), "UTF-8");
		assertEquals("v=1", encoded.getProperty("k"));
		assertEquals("2", encoded.getProperty("#x"));
		// A missing file gives the supplied default rather than an error.
		assertEquals("d", new PropUtils("/nonexistent/p.properties").getProperty("k", "d"));
	}

	@Test
	public void printfFormatPadsStringsOnly() throws Exception {
		// Per the asserts, a two-letter string is padded on the left to five characters, a
		// seven-letter one passes unchanged, and parseObject strips the padding again.
		PrintfFormat f = new PrintfFormat(String.class, 5.9f);
		assertEquals("   ab", f.format("ab"));
		assertEquals("abcdefg", f.format("abcdefg"));
		assertEquals("ab", f.parseObject("   ab"));
		try {
			new PrintfFormat(Integer.class, 5).format(Integer.valueOf(3));
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void sortsOrderArraysListsAndTables() throws Exception {
		int[] ints = {5, 3, 9, 1, 3};
		QSortAlgorithm.sort(ints, 0, ints.length - 1);
		assertArrayEquals(new int[] {1, 3, 3, 5, 9}, ints);
		String[] strings = {"b", "C", "a"};
		// True sorts without regard to case, giving a, b, C; false sorts by character code, where
		// 'C' comes before 'a'.
		QSortAlgorithm.sort(strings, 0, 2, true);
		assertArrayEquals(new String[] {"a", "b", "C"}, strings);
		QSortAlgorithm.sort(strings, 0, 2, false);
		assertArrayEquals(new String[] {"C", "a", "b"}, strings);
		ArrayList list = new ArrayList(Arrays.asList(new Double[] {1.5, -2.0, 3.0}));
		// Reversing DoubleComparator sorts the Doubles in descending order.
		QSortAlgorithm.sort(list, 0, 2, new ReverseComparator(new DoubleComparator()));
		assertEquals(Arrays.asList(new Double[] {3.0, 1.5, -2.0}), list);

		SortTable t = new SortTable(2);
		t.addRow(new Object[] {"b", 2});
		t.addRow(new Object[] {"a", 3});
		t.addRow(new Object[] {"b", 1});
		// Sorting on column 0 and then column 1 orders the two "b" rows by their numbers; toString
		// joins cells with tabs and rows with line feeds.
		t.sort(new int[] {0, 1});
		assertEquals("a\t3\nb\t1\nb\t2\n", t.toString());
		// Only column 0's comparator changes, so the letters go descending while the numbers
		// within "b" stay ascending.
		t.setColumnComparator(0, new ReverseComparator(new StringComparator(false)));
		t.sort(new int[] {0, 1});
		assertEquals("b\t1\nb\t2\na\t3\n", t.toString());
	}

	@Test
	public void poolFromPropertiesFailsWhenExhaustedAndClearsReturns() throws Exception {
		ArrayListPool pool = new ArrayListPool();
		Properties props = new Properties();
		props.setProperty("maxActive", "1");
		props.setProperty("maxIdle", "1");
		props.setProperty("exhaustedActionOption", "fail");
		// With one active object allowed and the fail action, a second borrow throws
		// NoSuchElementException instead of waiting.
		pool.configure(props);
		ArrayList l = (ArrayList) pool.borrowObject();
		l.add("x");
		try {
			pool.borrowObject();
			fail();
		} catch (NoSuchElementException expected) {
		}
		pool.returnObject(l);
		// The returned list comes back as the same instance and empty.
		assertTrue(l == pool.borrowObject() && l.isEmpty());
	}

	@Test
	public void unmagicSkipsHeaderAndTurnsHwnIntoHwp() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(HSFileUtils.HEADER_MAGIC.getBytes());
		// a header of 6,000 bytes after its size (6,002 = 114 + 23 * 256), more than a buffer holds
		b.write(new byte[] {114, 23});
		b.write(new byte[6000]);
		// The filler is sized so that, with the 23 magic bytes and two data bytes, the block is
		// HWN_MAGIC_LEN long, followed by a four-byte tail.
		b.write(HSFileUtils.HWN_MAGIC.getBytes());
		b.write(new byte[] {1, 2});
		byte[] block = new byte[HSFileUtils.HWN_MAGIC_LEN - 25];
		Arrays.fill(block, (byte) 0x5A);
		b.write(block);
		b.write("tail".getBytes());
		File dir = Files.createTempDirectory("hwn").toFile();
		File src = new File(dir, "a.hwn");
		Files.write(src.toPath(), b.toByteArray());
		File dest = new File(dir, "a.hwp");
		HSFileUtils.unmagic(src, dest);
		byte[] out = Files.readAllBytes(dest.toPath());
		// The header, its size bytes and the leading magic are gone; what is left is the block of
		// HWN_MAGIC_LEN bytes plus the tail.
		assertEquals(HSFileUtils.HWN_MAGIC_LEN + 4, out.length);
		assertEquals(HSFileUtils.HWP97_MAGIC, new String(out, 0, 23));
		// The magic becomes the HWP97 one, the two data bytes pass through, and the first filler
		// byte goes in as 0x5A and comes out as 0xA5.
		assertArrayEquals(new byte[] {1, 2, (byte) 0xA5}, Arrays.copyOfRange(out, 23, 26));
		assertEquals("tail", new String(out, HSFileUtils.HWN_MAGIC_LEN, 4));

		write(dir, "p.txt", "plain");
		// A file without the leading magic is copied as it is.
		HSFileUtils.unmagic(new File(dir, "p.txt"), dest);
		assertEquals("plain", read(dest));
	}

	@Test
	public void logConfigAndThreadContext() throws Exception {
		File log = File.createTempFile("log4j", ".log");
		log.deleteOnExit();
		Logger root = Logger.getRootLogger();
		// The root appenders and level are saved here so the finally block can restore them after
		// configure.
		java.util.List appenders = java.util.Collections.list(root.getAllAppenders());
		org.apache.log4j.Level level = root.getLevel();
		Log4jConfigUtils.configure("warn", "%p %m%n", log.getPath(), false);
		try {
			Logger.getLogger("utilities.test").info("hidden");
			Logger.getLogger("utilities.test").warn("shown");
			// At level warn the info message is dropped and the warning is written as "WARN
			// shown".
			assertTrue(read(log).contains("WARN shown\n") && !read(log).contains("hidden"));
		} finally {
			root.removeAllAppenders();
			for (Object a : appenders) {
				root.addAppender((org.apache.log4j.Appender) a);
			}
			root.setLevel(level);
		}

		CurrentThreadContext.setAttribute("k", "v");
		assertEquals("v", CurrentThreadContext.getAttribute("k"));
		final Object[] other = new Object[1];
		// Another thread sees null for the same key, so the attributes are held per thread.
		Thread t = new Thread() {
			public void run() {
				other[0] = CurrentThreadContext.getAttribute("k");
			}
		};
		t.start();
		t.join();
		assertNull(other[0]);
		// Setting null clears the key for this thread.
		CurrentThreadContext.setAttribute("k", null);
		assertNull(CurrentThreadContext.getAttribute("k"));

	}
}
