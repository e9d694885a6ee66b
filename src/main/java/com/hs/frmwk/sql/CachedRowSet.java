package com.hs.frmwk.sql;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * A disconnected, read-only and scrollable copy of a <tt>ResultSet</tt>: the rows are held in memory as
 * {@link com.hs.frmwk.sql.RowSetRow}s, so the set can be serialized and read without a connection.
 * The cursor starts before the first row. Streams, LOB locators, calendars and updates are not
 * supported and throw <tt>SQLFeatureNotSupportedException</tt>.
 */
public class CachedRowSet implements ResultSet, Serializable {
	/**
	 * SQL command the rows came from; written into the XML by {@link com.hs.frmwk.sql.XmlRowSet}.
	 */
	protected String _command = null;
	/**
	 * Table name the rows came from; written into the XML by {@link com.hs.frmwk.sql.XmlRowSet}.
	 */
	protected String _tableName = null;
	protected int _columnCount = 0;
	protected RowSetMetaDataImpl _metaData = null;
	/**
	 * Number of rows in _rows; whoever fills _rows keeps it equal to _rows.size().
	 */
	protected int _rowCount = 0;
	protected Vector<RowSetRow> _rows = null;
	/**
	 * The row under the cursor, null while the cursor is before the first or after the last row.
	 * XmlRowSet also uses it while it builds rows.
	 */
	protected RowSetRow _curRow = null;
	/**
	 * 1-based position of the cursor: 0 is before the first row, _rowCount + 1 after the last.
	 */
	private int _cursor = 0;
	private boolean _wasNull = false;

	/**
	 * Creates an empty row set with no columns and no rows.
	 */
	public CachedRowSet() {
		super();
	}

	/**
	 * Reads all remaining rows of <tt>rs</tt> and its metadata into this row set, replacing its
	 * content, and moves the cursor before the first row. <tt>rs</tt> is not closed. Blob and Clob
	 * values are copied into a byte array and a String, so no value refers to the connection.
	 *
	 * @param rs Source result set, positioned before the rows to copy.
	 */
	public void populate(ResultSet rs) throws SQLException {
		_metaData = new RowSetMetaDataImpl(rs.getMetaData());
		_columnCount = _metaData.getColumnCount();
		_rows = new Vector<RowSetRow>();
		while (rs.next()) {
			RowSetRow row = new RowSetRow(_columnCount);
			for (int i = 1; i <= _columnCount; i++) {
				Object v = rs.getObject(i);
				if (v instanceof Blob)
					v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
				else if (v instanceof Clob)
					v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
				row.setObject(i, v);
			}
			_rows.add(row);
		}
		_rowCount = _rows.size();
		moveTo(0);
	}

	/**
	 * Returns the status of the current row, one of the <tt>RowSetRow.ROW_XXXX</tt> values.
	 *
	 * @return Row status.
	 * @throws SQLException If the cursor is not on a row.
	 */
	public int getStatus() throws SQLException {
		return currentRow().getStatus();
	}

	/**
	 * Puts the cursor at pos, clamped to 0 .. _rowCount + 1, and tells whether it is on a row.
	 */
	private boolean moveTo(int pos) {
		_cursor = Math.max(0, Math.min(pos, _rowCount + 1));
		boolean onRow = _cursor >= 1 && _cursor <= _rowCount;
		_curRow = onRow ? _rows.get(_cursor - 1) : null;
		return onRow;
	}

	private RowSetRow currentRow() throws SQLException {
		if (_cursor < 1 || _cursor > _rowCount)
			throw new SQLException("No current row");
		return _rows.get(_cursor - 1);
	}

	private Object value(int columnIndex) throws SQLException {
		Object v = currentRow().getObject(columnIndex);
		_wasNull = (null == v);
		return v;
	}

	/**
	 * Numeric view of a non-null value: numbers as they are, booleans as 1 or 0, text parsed.
	 */
	private static Number number(Object v) throws SQLException {
		if (v instanceof Number)
			return (Number) v;
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue() ? 1 : 0;
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Not a number: " + v);
		}
	}

	private static SQLException cannotConvert(Object v, String type) {
		return new SQLException("Cannot convert " + v.getClass().getName() + " to " + type);
	}

	private static SQLFeatureNotSupportedException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by CachedRowSet");
	}

	public boolean next() throws SQLException {
		return moveTo(_cursor + 1);
	}

	public boolean previous() throws SQLException {
		return moveTo(_cursor - 1);
	}

	public boolean first() throws SQLException {
		return moveTo(1);
	}

	public boolean last() throws SQLException {
		return moveTo(_rowCount);
	}

	public void beforeFirst() throws SQLException {
		moveTo(0);
	}

	public void afterLast() throws SQLException {
		moveTo(_rowCount + 1);
	}

	/**
	 * Moves to row <tt>row</tt>; a negative value counts from the end (-1 is the last row), 0 goes
	 * before the first row.
	 */
	public boolean absolute(int row) throws SQLException {
		return moveTo(row >= 0 ? row : _rowCount + 1 + row);
	}

	public boolean relative(int rows) throws SQLException {
		return moveTo(_cursor + rows);
	}

	public boolean isBeforeFirst() throws SQLException {
		return 0 == _cursor && _rowCount > 0;
	}

	public boolean isAfterLast() throws SQLException {
		return _rowCount + 1 == _cursor && _rowCount > 0;
	}

	public boolean isFirst() throws SQLException {
		return 1 == _cursor && _rowCount > 0;
	}

	public boolean isLast() throws SQLException {
		return _rowCount == _cursor && _rowCount > 0;
	}

	/**
	 * Returns the 1-based number of the current row, 0 when the cursor is not on a row.
	 */
	public int getRow() throws SQLException {
		return (_cursor >= 1 && _cursor <= _rowCount) ? _cursor : 0;
	}

	public boolean wasNull() throws SQLException {
		return _wasNull;
	}

	/**
	 * Finds a column by its name or label, ignoring case.
	 *
	 * @throws SQLException If no column has that name.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		for (int i = 1; i <= _columnCount; i++) {
			if (columnLabel.equalsIgnoreCase(_metaData.getColumnName(i))
					|| columnLabel.equalsIgnoreCase(_metaData.getColumnLabel(i)))
				return i;
		}
		throw new SQLException("Invalid column name: " + columnLabel);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return _metaData;
	}

	public Object getObject(int columnIndex) throws SQLException {
		return value(columnIndex);
	}

	public String getString(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		return null == v ? null : v.toString();
	}

	/**
	 * Numbers other than 0 are true; text is true when it is "true" or "1".
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		if (null == v)
			return false;
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue();
		if (v instanceof Number)
			return 0 != ((Number) v).doubleValue();
		String s = v.toString().trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public byte getByte(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		return null == v ? 0 : number(v).byteValue();
	}

	public short getShort(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		return null == v ? 0 : number(v).shortValue();
	}

	public int getInt(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		return null == v ? 0 : number(v).intValue();
	}

	public long getLong(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		return null == v ? 0 : number(v).longValue();
	}

	public float getFloat(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		return null == v ? 0 : number(v).floatValue();
	}

	public double getDouble(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		return null == v ? 0 : number(v).doubleValue();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		if (null == v)
			return null;
		Number n = number(v);
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		if (null == v || v instanceof byte[])
			return (byte[]) v;
		throw cannotConvert(v, "byte[]");
	}

	public Date getDate(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		if (null == v || v instanceof Date)
			return (Date) v;
		if (v instanceof java.util.Date)
			return new Date(((java.util.Date) v).getTime());
		if (v instanceof String)
			return Date.valueOf(((String) v).trim());
		throw cannotConvert(v, "Date");
	}

	public Time getTime(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		if (null == v || v instanceof Time)
			return (Time) v;
		if (v instanceof java.util.Date)
			return new Time(((java.util.Date) v).getTime());
		if (v instanceof String)
			return Time.valueOf(((String) v).trim());
		throw cannotConvert(v, "Time");
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		Object v = value(columnIndex);
		if (null == v || v instanceof Timestamp)
			return (Timestamp) v;
		if (v instanceof java.util.Date)
			return new Timestamp(((java.util.Date) v).getTime());
		if (v instanceof String)
			return Timestamp.valueOf(((String) v).trim());
		throw cannotConvert(v, "Timestamp");
	}

	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	public boolean rowUpdated() throws SQLException {
		return currentRow().isUpdated();
	}

	public boolean rowInserted() throws SQLException {
		return currentRow().isInserted();
	}

	public boolean rowDeleted() throws SQLException {
		return currentRow().isDeleted();
	}

	/**
	 * Holds no connection, so there is nothing to release; the rows stay readable.
	 */
	public void close() throws SQLException {
	}

	public boolean isClosed() throws SQLException {
		return false;
	}

	public int getType() throws SQLException {
		return TYPE_SCROLL_INSENSITIVE;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	/**
	 * Returns null: the row set is not tied to a statement.
	 */
	public Statement getStatement() throws SQLException {
		return null;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	// Not used in this tree: the methods below throw SQLFeatureNotSupportedException.

	public BigDecimal getBigDecimal(int columnIndex, int x) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String columnLabel, int x) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { throw unsupported(); }
	public String getCursorName() throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	public void setFetchDirection(int value) throws SQLException { throw unsupported(); }
	public int getFetchDirection() throws SQLException { throw unsupported(); }
	public void setFetchSize(int value) throws SQLException { throw unsupported(); }
	public int getFetchSize() throws SQLException { throw unsupported(); }
	public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
	public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
	public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
	public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported(); }
	public void updateObject(int columnIndex, Object x, int length) throws SQLException { throw unsupported(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
	public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
	public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
	public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
	public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
	public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw unsupported(); }
	public void updateObject(String columnLabel, Object x, int length) throws SQLException { throw unsupported(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
	public void insertRow() throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	public Object getObject(int columnIndex, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
	public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
	public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
	public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
	public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
	public Object getObject(String columnLabel, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
	public Ref getRef(String columnLabel) throws SQLException { throw unsupported(); }
	public Blob getBlob(String columnLabel) throws SQLException { throw unsupported(); }
	public Clob getClob(String columnLabel) throws SQLException { throw unsupported(); }
	public Array getArray(String columnLabel) throws SQLException { throw unsupported(); }
	public Date getDate(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
	public Date getDate(String columnLabel, Calendar x) throws SQLException { throw unsupported(); }
	public Time getTime(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
	public Time getTime(String columnLabel, Calendar x) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String columnLabel, Calendar x) throws SQLException { throw unsupported(); }
	public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
	public URL getURL(String columnLabel) throws SQLException { throw unsupported(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
	public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
	public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw unsupported(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
	public int getHoldability() throws SQLException { throw unsupported(); }
	public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported(); }
	public void updateNString(String columnLabel, String x) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, NClob x) throws SQLException { throw unsupported(); }
	public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw unsupported(); }
	public String getNString(int columnIndex) throws SQLException { throw unsupported(); }
	public String getNString(String columnLabel) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
	public <T> T getObject(int columnIndex, Class<T> x) throws SQLException { throw unsupported(); }
	public <T> T getObject(String columnLabel, Class<T> x) throws SQLException { throw unsupported(); }
}
