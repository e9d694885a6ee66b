/*
 * Round-trips query results through XmlRowSet's XML form and reads them back with its cursor. The
 * first test writes one H2 result set two ways, through the static XmlRowSet.writeXml and through
 * the piecewise XmlUtils calls, and expects both to read back with the same values, nulls and
 * markup-bearing text. The second reads hand-written XML through a status filter and rewrites only
 * the inserted rows. The third covers a column name holding markup characters, rewriting from a
 * moved cursor, and a failing writer reported as SQLException.
 */
package com.hs.frmwk.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class XmlRowSetTest {

	private static final String CMD = "SELECT * FROM T WHERE ID < 3";

	/**
	 * CREATE IF NOT EXISTS plus MERGE keyed on ID make this an upsert, so calling query twice on
	 * one connection still leaves exactly two rows, not four; the ORDER BY fixes the row order
	 * that assertRows expects.
	 */
	private static ResultSet query(Statement st) throws Exception {
		st.execute("CREATE TABLE IF NOT EXISTS T (ID INT, AMOUNT DECIMAL(10,2), DATA VARBINARY(8), TEXT VARCHAR(20))");
		st.execute("MERGE INTO T KEY (ID) VALUES (1, 12.50, X'00FF80', 'a<b &amp; c'), (2, NULL, NULL, '')");
		return st.executeQuery(CMD + " ORDER BY ID");
	}

	/**
	 * Expects exactly the two rows from query. Row 1 keeps the decimal scale 12.50, the three
	 * binary bytes and the text with '<' and "&amp;" unchanged. In row 2, SQL NULLs read back as
	 * null and the empty string stays empty rather than null.
	 */
	private static void assertRows(XmlRowSet rows) throws Exception {
		assertTrue(rows.next());
		assertEquals(new BigDecimal("12.50"), rows.getBigDecimal("AMOUNT"));
		assertArrayEquals(new byte[] {0, (byte) 0xFF, (byte) 0x80}, rows.getBytes("DATA"));
		assertEquals("a<b &amp; c", rows.getString("TEXT"));
		assertTrue(rows.next());
		assertNull(rows.getObject("AMOUNT"));
		assertNull(rows.getObject("DATA"));
		assertEquals("", rows.getString("TEXT"));
		assertFalse(rows.next());
	}

	@Test
	public void resultSetWrittenByBothWritersReadsBackTheSame() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:xmlrowset");
				Statement st = con.createStatement()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XmlRowSet.writeXml(out, query(st), CMD, "T", 0, RowSetRow.ROW_ALL, null);
			XmlRowSet rows = new XmlRowSet();
			rows.readXml(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(CMD, rows._command);
			assertEquals("T", rows._tableName);
			assertRows(rows);

			ResultSet rs = query(st);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// The same document is built step by step: prolog, rowset start, meta with a null
			// table name, one row per result row marked ROW_UNCHANGED, then the closing tags in
			// reverse order of opening.
			XmlUtils.writeXmlProlog(pw, "UTF-8");
			XmlUtils.startRowSet(pw);
			XmlUtils.writeMeta(pw, rs.getMetaData(), CMD, null);
			XmlUtils.startRows(pw);
			while (rs.next()) {
				XmlUtils.writeRow(pw, rs, RowSetRow.ROW_UNCHANGED);
			}
			XmlUtils.endRows(pw);
			XmlUtils.endRowSet(pw);
			rows = new XmlRowSet();
			rows.readXml(new StringReader(sw.toString()));
			assertEquals(CMD, rows._command);
			// writeMeta was given null for the table, so no table name is read back.
			assertNull(rows._tableName);
			assertRows(rows);
		}
	}

	@Test
	public void statusFilterKeepsOnlyTheRowsAskedFor() throws Exception {
		// Per the asserts below, s="2" reads as ROW_UPDATED and s="4" as ROW_INSERTED; the row
		// without s and the one with s="8" match neither bit of the filter and are dropped.
		String xml = "<?xml version=\"1.0\"?><rowset><meta><cmd>q</cmd><table>t</table><cols>"
				+ "<col><cls>java.lang.Integer</cls><nm>ID</nm></col><col><cls>java.lang.Byte</cls><nm>B</nm></col>"
				+ "</cols></meta><rows><r><c>1</c><c>1</c></r><r s=\"2\"><c>2</c><c>65</c></r>"
				+ "<r s=\"4\"><c>3</c><c>-7</c></r><r s=\"8\"><c>4</c><c>4</c></r></rows></rowset>";
		XmlRowSet rows = new XmlRowSet();
		// The mask ORs two status bits, so a row is kept when its status matches either of them.
		rows.readXml(new StringReader(xml), RowSetRow.ROW_UPDATED | RowSetRow.ROW_INSERTED);
		assertTrue(rows.next());
		assertEquals(RowSetRow.ROW_UPDATED, rows.getStatus());
		assertEquals(65, rows.getByte("B"));
		assertTrue(rows.next());
		assertEquals(-7, rows.getByte("B"));
		assertFalse(rows.next());

		// beforeFirst rewinds the cursor; writeXml with ROW_INSERTED then writes only the row with
		// ID 3, and reading that output back shows its status survives the trip.
		rows.beforeFirst();
		StringWriter out = new StringWriter();
		rows.writeXml(out, RowSetRow.ROW_INSERTED);
		XmlRowSet inserted = new XmlRowSet();
		inserted.readXml(new StringReader(out.toString()));
		assertTrue(inserted.next());
		assertEquals(3, inserted.getInt("ID"));
		assertEquals(RowSetRow.ROW_INSERTED, inserted.getStatus());
		assertFalse(inserted.next());

		try {
			// Truncated XML has to surface as SQLException, the same exception type the JDBC
			// getters use.
			new XmlRowSet().readXml(new StringReader("<rowset><meta><cmd>"));
			fail("unreadable rowset XML");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void markupInAColumnNameAMovedCursorAndAFailingWriter() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:xmlnames");
				Statement st = con.createStatement()) {
			// The quoted column name holds '<' and '&', so the writer has to escape it in the meta
			// section for the reader to recover it.
			st.execute("CREATE TABLE N (\"a<b&c\" INT)");
			st.execute("INSERT INTO N VALUES (1), (2)");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XmlRowSet.writeXml(out, st.executeQuery("SELECT * FROM N"), "q", "N", 0, RowSetRow.ROW_ALL, null);
			XmlRowSet rows = new XmlRowSet();
			rows.readXml(new ByteArrayInputStream(out.toByteArray()));
			assertTrue(rows.next());
			assertEquals(1, rows.getInt("a<b&c"));

			// rows already stands on its first row here, yet the copy yields both rows, so
			// writeXml(Writer) writes the whole set whatever the cursor position.
			StringWriter again = new StringWriter();
			rows.writeXml(again);
			XmlRowSet copy = new XmlRowSet();
			copy.readXml(new StringReader(again.toString()));
			assertTrue(copy.next());
			assertEquals(1, copy.getInt("a<b&c"));
			assertTrue(copy.next());

			try {
				// An unconnected PipedWriter throws IOException on write; writeXml is expected to
				// report that as SQLException.
				rows.writeXml(new PipedWriter());
				fail("an unconnected pipe");
			} catch (SQLException expected) {
			}
		}
	}
}
