/*
 * Checks that LocalDatabase files on a temporary path can be filled, shut down and packed into one
 * .dbr archive that holds only local.properties and local.script, with the loose script file gone
 * afterwards. It also checks that a LocalDatabase opened on an extracted copy of that archive
 * still returns the stored row.
 */
package com.hs.frmwk.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.util.ArchiveUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class LocalDatabaseTest {

	@Test
	public void createsADatabaseAndArchivesIt() throws Exception {
		File dir = Files.createTempDirectory("localdb").toFile();
		String path = new File(dir, "local").getPath();
		LocalDatabase db = new LocalDatabase(path);
		try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE NOTE (ID INT, TEXT VARCHAR(20))");
			st.execute("INSERT INTO NOTE VALUES (1, 'kept')");
			// Shutting the database down before archiving lets the files packed next hold the new
			// table and row, which the read-back below relies on.
			st.execute("SHUTDOWN");
		}
		db.archive(true);
		File archive = db.getArchiveFile();
		assertEquals(new File(path + ".dbr"), archive);
		assertEquals(new HashSet(Arrays.asList("local.properties", "local.script")),
				new HashSet(ArchiveUtils.getEntryNames(archive)));
		assertFalse(new File(path + ".script").exists());

		File back = new File(dir, "back");
		ArchiveUtils.extractAllFiles(archive, back);
		// The extracted files keep the base name local, so a LocalDatabase on back/local opens
		// them; the SELECT then proves the row came through the archive.
		try (Connection con = new LocalDatabase(new File(back, "local").getPath()).getConnection();
				Statement st = con.createStatement()) {
			java.sql.ResultSet rs = st.executeQuery("SELECT TEXT FROM NOTE");
			assertTrue(rs.next());
			assertEquals("kept", rs.getString(1));
			st.execute("SHUTDOWN");
		}
	}
}
