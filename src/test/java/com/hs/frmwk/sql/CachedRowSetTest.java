/*
 * Tests CachedRowSet filled from an in-memory H2 query. It covers typed getters by index and by
 * column name in any case, with conversions and null tracking; cursor movement over three rows;
 * and Java serialization of rows and metadata. load builds the table afresh on each call, so each
 * test gets its own row set.
 */
package com.hs.frmwk.sql;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

public class CachedRowSetTest {

	/** Three rows (ID 1..3) of typed columns; row 2 holds nulls. */
	private static CachedRowSet load() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:crs");
				Statement st = con.createStatement()) {
			st.execute("CREATE TABLE T (ID INT, NAME VARCHAR(20), AMOUNT DECIMAL(10,2), BIG BIGINT, TS TIMESTAMP, DATA VARBINARY(8))");
			st.execute("INSERT INTO T VALUES (1, 'one', 12.50, 10000000000, TIMESTAMP '2020-01-02 03:04:05', X'0102')");
			st.execute("INSERT INTO T VALUES (2, NULL, NULL, NULL, NULL, NULL)");
			st.execute("INSERT INTO T VALUES (3, '33', 3, 3, TIMESTAMP '2021-01-01 00:00:00', X'03')");
			CachedRowSet crs = new CachedRowSet();
			// The result is read while the connection is open, then try-with-resources closes it,
			// so the tests work only on the cached rows. The in-memory database goes away with its
			// last connection, which lets the next load create T again.
			crs.populate(st.executeQuery("SELECT * FROM T ORDER BY ID"));
			return crs;
		}
	}

	@Test
	public void readsByIndexAndNameWithConversionsAndNulls() throws Exception {
		CachedRowSet crs = load();
		assertEquals(6, crs.getMetaData().getColumnCount());
		assertTrue(crs.next());
		assertEquals(RowSetRow.ROW_UNCHANGED, crs.getStatus());
		assertEquals(1, crs.getInt(1));
		assertEquals("one", crs.getString("name"));
		// Column names match regardless of case, as "name" and "Amount" show.
		assertEquals(new BigDecimal("12.50"), crs.getBigDecimal("Amount"));
		assertEquals(10000000000L, crs.getLong("BIG"));
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), crs.getTimestamp(5));
		assertArrayEquals(new byte[] {1, 2}, crs.getBytes("DATA"));
		assertFalse(crs.wasNull());
		assertTrue(crs.next());
		assertNull(crs.getString(2));
		assertTrue(crs.wasNull());
		// The NULL amount reads as 0 with wasNull true. wasNull follows the last getter, so
		// reading ID clears it.
		assertEquals(0, crs.getInt("AMOUNT"));
		assertTrue(crs.wasNull());
		assertEquals(2, crs.getInt("ID"));
		assertFalse(crs.wasNull());
		assertTrue(crs.next());
		// The string '33' converts to the int 33, and the BIGINT 3 to the string "3".
		assertEquals(33, crs.getInt("NAME"));
		assertEquals("3", crs.getString("BIG"));
		assertFalse(crs.next());
		try {
			crs.findColumn("NOPE");
			fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void cursorPositions() throws Exception {
		CachedRowSet crs = load();
		assertTrue(crs.isBeforeFirst());
		assertEquals(0, crs.getRow());
		try {
			crs.getObject(1);
			fail("no current row before the first");
		} catch (SQLException expected) {
		}
		// absolute(-1) is the last row. From row 3, relative(-2) reaches row 1, and previous from
		// the first row goes before the first and returns false. absolute(9) lands after the last
		// row, and previous from there reaches row 3.
		assertTrue(crs.absolute(-1));
		assertTrue(crs.isLast());
		assertEquals(3, crs.getInt(1));
		assertTrue(crs.relative(-2));
		assertTrue(crs.isFirst());
		assertFalse(crs.previous());
		assertTrue(crs.isBeforeFirst());
		assertFalse(crs.absolute(9));
		assertTrue(crs.isAfterLast());
		assertTrue(crs.previous());
		assertEquals(3, crs.getRow());
		crs.beforeFirst();
		assertTrue(crs.next());
		assertEquals(1, crs.getInt(1));
	}

	@Test
	public void serializationKeepsRowsAndMetaData() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(load());
		}
		// Rows are read back from the written bytes. Column names and typed values from the last
		// row must survive the round trip.
		CachedRowSet crs = (CachedRowSet) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
		assertEquals("TS", crs.getMetaData().getColumnName(5));
		assertTrue(crs.last());
		assertEquals("33", crs.getString("name"));
		assertEquals(Timestamp.valueOf("2021-01-01 00:00:00"), crs.getTimestamp("TS"));
	}
}
