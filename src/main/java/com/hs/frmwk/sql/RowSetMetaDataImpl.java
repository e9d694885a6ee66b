/*
 * Holds per-column metadata for a row set in memory as a serializable javax.sql.RowSetMetaData.
 * Each column is one ColumnMetaData record in a zero-based array, while every getter and setter
 * takes the JDBC one-based index and subtracts one. The metadata is either copied in full from a
 * ResultSetMetaData at construction, or built by calling setColumnCount first and then the
 * per-column setters.
 */
package com.hs.frmwk.sql;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.RowSetMetaData;

public class RowSetMetaDataImpl implements RowSetMetaData, Serializable {

	/**
	 * Set together with the array by setColumnCount, so it matches the array length; it is zero
	 * and the array null until then.
	 */
	protected int _columnCount=0;
	/**
	 * Entry i describes column i + 1; after setColumnCount every entry is non-null.
	 */
	ColumnMetaData[] _columnMetaData=null;
	
	/**
	 * Leaves the array null, so any per-column getter or setter throws NullPointerException until
	 * setColumnCount is called.
	 */
	RowSetMetaDataImpl() {
		super();
		//we return a meta with column count = 0
	}
	
	/**
	 * Calls setColumnCount first so the array exists, then replaces each entry with a record
	 * copied property by property from the source. For example, a 3-column result fills entries 0
	 * to 2 from indexes 1 to 3. className is assigned directly rather than through setClassName,
	 * so clazz stays null. Any SQLException from the source aborts construction.
	 */
	RowSetMetaDataImpl(ResultSetMetaData rsMeta) throws SQLException {
		super();
		setColumnCount(rsMeta.getColumnCount());
		for(int i = 1; i <= _columnCount; i++) {
			ColumnMetaData cmd =  _columnMetaData[i - 1] = new ColumnMetaData();
			cmd.catalogName = rsMeta.getCatalogName(i);
			cmd.className = rsMeta.getColumnClassName(i);
			cmd.displaySize = rsMeta.getColumnDisplaySize(i);
			cmd.label = rsMeta.getColumnLabel(i);
			cmd.name = rsMeta.getColumnName(i);
			cmd.type = rsMeta.getColumnType(i);
			cmd.typeName = rsMeta.getColumnTypeName(i);
			cmd.precision = rsMeta.getPrecision(i);
			cmd.scale = rsMeta.getScale(i);
			cmd.schemaName = rsMeta.getSchemaName(i);
			cmd.tableName = rsMeta.getTableName(i);
			//Following properties are based on the support-state of DB product
			//So the behavior of them is same
			cmd.autoIncrement = rsMeta.isAutoIncrement(i);
			cmd.caseSensitive = rsMeta.isCaseSensitive(i);
			cmd.currency = rsMeta.isCurrency(i);
			cmd.definitelyWritable = rsMeta.isDefinitelyWritable(i);
			cmd.nullable = rsMeta.isNullable(i);
			cmd.readOnly = rsMeta.isReadOnly(i);
			cmd.searchable = rsMeta.isSearchable(i);
			cmd.signed = rsMeta.isSigned(i);
			cmd.writable = rsMeta.isWritable(i);
		}
	}
	
	/**
	 * Replaces every existing column record, so it must come before the per-column setters. Zero
	 * gives an empty array, and a negative count throws NegativeArraySizeException after
	 * _columnCount has already been changed.
	 */
	public void setColumnCount(int columnCount) throws SQLException {
		_columnCount = columnCount;
		_columnMetaData = new ColumnMetaData[_columnCount];
		// every column needs an entry so the setters below can be used
		for (int i = 0; i < _columnCount; i++) {
			_columnMetaData[i] = new ColumnMetaData();
		}
	}
	
	/**
	 * Like every per-column accessor, takes a one-based index: column 1 is entry 0. Index 0, or
	 * any index above the column count, throws ArrayIndexOutOfBoundsException rather than
	 * SQLException.
	 */
	public void setAutoIncrement(int columnIndex, boolean property)
			throws SQLException {
		_columnMetaData[columnIndex - 1].autoIncrement = property;
	}

	public void setCaseSensitive(int columnIndex, boolean property)
			throws SQLException {
		_columnMetaData[columnIndex - 1].caseSensitive = property;
	}

	public void setSearchable(int columnIndex, boolean property)
			throws SQLException {
		_columnMetaData[columnIndex - 1].searchable = property;
	}

	public void setCurrency(int columnIndex, boolean property)
			throws SQLException {
		_columnMetaData[columnIndex - 1].currency = property;
	}

	/**
	 * Stores the nullability code as given, without checking it against the ResultSetMetaData
	 * constants.
	 */
	public void setNullable(int columnIndex, int property) throws SQLException {
		_columnMetaData[columnIndex - 1].nullable = property;
	}

	public void setSigned(int columnIndex, boolean property)
			throws SQLException {
		_columnMetaData[columnIndex - 1].signed = property;
	}

	public void setColumnDisplaySize(int columnIndex, int size)
			throws SQLException {
		_columnMetaData[columnIndex - 1].displaySize = size;
	}

	public void setColumnLabel(int columnIndex, String label)
			throws SQLException {
		_columnMetaData[columnIndex - 1].label = label;
	}

	public void setColumnName(int columnIndex, String columnName)
			throws SQLException {
		_columnMetaData[columnIndex - 1].name = columnName;
	}

	public void setSchemaName(int columnIndex, String schemaName)
			throws SQLException {
		_columnMetaData[columnIndex - 1].schemaName = schemaName;
	}

	public void setPrecision(int columnIndex, int precision)
			throws SQLException {
		_columnMetaData[columnIndex - 1].precision = precision;
	}

	public void setScale(int columnIndex, int scale) throws SQLException {
		_columnMetaData[columnIndex - 1].scale = scale;
	}

	public void setTableName(int columnIndex, String tableName)
			throws SQLException {
		_columnMetaData[columnIndex - 1].tableName = tableName;
	}

	public void setCatalogName(int columnIndex, String catalogName)
			throws SQLException {
		_columnMetaData[columnIndex - 1].catalogName = catalogName;
	}

	/**
	 * Stores the java.sql.Types code unchecked; the default 0 equals Types.NULL.
	 */
	public void setColumnType(int columnIndex, int SQLType)
			throws SQLException {
		_columnMetaData[columnIndex - 1].type = SQLType;
	}

	public void setColumnTypeName(int columnIndex, String typeName)
			throws SQLException {
		_columnMetaData[columnIndex - 1].typeName = typeName;
	}

	/**
	 * Returns the count from the last setColumnCount call, or 0 for metadata built with no
	 * columns.
	 */
	public int getColumnCount() throws SQLException {
		return _columnCount;
	}

	public boolean isAutoIncrement(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].autoIncrement;
	}

	public boolean isCaseSensitive(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].caseSensitive;
	}

	public boolean isSearchable(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].searchable;
	}

	public boolean isCurrency(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].currency;
	}

	public int isNullable(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].nullable;
	}

	public boolean isSigned(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].signed;
	}

	public int getColumnDisplaySize(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].displaySize;
	}

	public String getColumnLabel(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].label;
	}

	public String getColumnName(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].name;
	}

	public String getSchemaName(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].schemaName;
	}

	public int getPrecision(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].precision;
	}

	public int getScale(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].scale;
	}

	public String getTableName(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].tableName;
	}

	public String getCatalogName(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].catalogName;
	}

	public int getColumnType(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].type;
	}

	public String getColumnTypeName(int columnIndex)
			throws SQLException {
		return _columnMetaData[columnIndex - 1].typeName;
	}

	/**
	 * readOnly, writable and definitelyWritable have no setters, so they stay false unless copied
	 * from a ResultSetMetaData.
	 */
	public boolean isReadOnly(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].readOnly;
	}

	public boolean isWritable(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].writable;
	}

	public boolean isDefinitelyWritable(int columnIndex)
			throws SQLException {
		return _columnMetaData[columnIndex - 1].definitelyWritable;
	}

	/**
	 * Null unless the copying constructor or ColumnMetaData.setClassName filled it.
	 */
	public String getColumnClassName(int columnIndex) throws SQLException {
		return _columnMetaData[columnIndex - 1].className;
	}

	/**
	 * Throws UnsupportedOperationException for every argument, as unwrap does, so callers cannot
	 * probe this metadata for wrapped interfaces.
	 */
	public boolean isWrapperFor(Class clazz) {
		throw new UnsupportedOperationException();
	}

	public Object unwrap(Class clazz) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * One column's properties. Fields default to null, 0 or false, and getters return these
	 * defaults for any column that was never set or copied.
	 */
	static class ColumnMetaData implements Serializable {
		String catalogName = null;
		String className = null;
		/**
		 * Transient, so it is null after deserialization even when className survives; only
		 * setClassName fills it.
		 */
		transient Class clazz = null;
		int displaySize = 0;
		String label = null;
		String name = null;
		int type = 0;
		String typeName = null;
		int precision = 0;
		int scale = 0;
		String schemaName = null;
		String tableName = null;
		boolean autoIncrement = false;
		boolean caseSensitive = false;
		boolean currency = false;
		boolean definitelyWritable = false;
		int nullable = 0;
		boolean readOnly = false;
		boolean searchable = false;
		boolean signed = false;
		boolean writable = false;
		
		public ColumnMetaData() {
		}
		
		/**
		 * Stores the name and then resolves it without initializing the class. If resolution
		 * fails, the name is kept and clazz keeps its previous value.
		 */
		public void setClassName(String name) { 
			this.className = name;
			try {
				// Class.forName also resolves array names such as "[B", which loadClass does not.
				clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			} catch (Exception e) {
			}
		}
	}
}
