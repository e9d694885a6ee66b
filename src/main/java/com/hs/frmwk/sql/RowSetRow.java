package com.hs.frmwk.sql;

import java.io.Serializable;
import java.sql.SQLException;

/** 
 * Represents a row in the {@link com.hs.frmwk.sql.CachedRowSet}. 
 *
 */
public class RowSetRow implements Serializable {
  /**
   * Row status - not modified.
   */
  public static final int ROW_UNCHANGED = 1;
  /**
   * Row status - updated.
   */
  public static final int ROW_UPDATED = 2;
  /**
   * Row status - new.
   */
  public static final int ROW_INSERTED = 4;
  /**
   * Row status - deleted.
   */
  public static final int ROW_DELETED = 8;
  /**
   * All statuses.
   */
  public static final int ROW_ALL = 0xf;

  protected int _columnCount = 0;
  protected Object[] _fields = null;
  /**
   * Holds one ROW_ flag, or any combination of them through setStatus. The is* tests check single
   * bits with a mask, except isUnchanged, which needs an exact match.
   */
  protected int _status = ROW_UNCHANGED;

  /**
   * Leaves _fields null and the column count at 0, so every setObject and getObject call fails the
   * index check on this row.
   */
  public RowSetRow() {
    super();
  }

  /** 
   * Create an instance and reserve resources for the specified number of columns.
   * @param columnCount Number of columns in the row. 
   */
  public RowSetRow(int columnCount) {
    // A negative count makes the array allocation throw NegativeArraySizeException.
    _columnCount = columnCount;
    _fields = new Object[_columnCount];
  }

  /** 
   * Creates and returns a copy of this {@link com.hs.frmwk.sql.RowSetRow}.
   * @return A clone of this instance.
   */
  public RowSetRow cloneRow() {
    // Shallow copy: field values are shared references, so a mutable value such as a byte array is
    // seen by both rows.
    RowSetRow clone = new RowSetRow(_columnCount);
    for (int i = 0; i < clone._columnCount; i++)
      clone._fields[i] = _fields[i];
    clone._status = _status;
    return clone;
  }

  /** 
   * Sets object to the specified column. Column indices are 1-based. 
   * @param columnIndex A column index.
   * @param o Object. 
   */  
  public void setObject(int columnIndex, Object o) throws SQLException {
    if (columnIndex < 1 || columnIndex > _columnCount)
      throw new SQLException("Invalid column index");
    _fields[columnIndex - 1] = o;
  }

  /** 
   * Gets object from the specified column. Column indices are 1-based.
   * @param columnIndex A column index.
   * @return Object retrieved from the current row. 
   */  
  public Object getObject(int columnIndex) throws SQLException {
    if (columnIndex < 1 || columnIndex > _columnCount)
      throw new SQLException("Invalid column index");
    return _fields[columnIndex - 1];
  }

  /** 
   * Did the current row change its status to updated?
   * @return True if it did.
   */    
  public boolean isUpdated() {
    return ROW_UPDATED == (ROW_UPDATED & _status); 
  }

  /** 
   * Did the current row change its status to inserted?
   * @return True if it did.
   */    
  public boolean isInserted() {
    return ROW_INSERTED == (ROW_INSERTED & _status); 
  }

  /** 
   * Did the current row change its status to deleted?
   * @return True if it did.
   */    
  public boolean isDeleted() {
    return ROW_DELETED == (ROW_DELETED & _status); 
  }

  /** 
   * Is the current row in unchanged status?
   * @return True if it is.
   */    
  public boolean isUnchanged() {
    // Exact comparison: a combined status such as 3 (unchanged plus updated) is not unchanged,
    // while isUpdated on it is true.
    return ROW_UNCHANGED == _status; 
  }

  /** 
   * Returns this row status. Values returned are ROW_XXXXX.
   * @return Row status.
   */    
  public int getStatus() {
    return _status;
  }

  /** 
   * Sets this row status. Values are ROW_XXXXX.
   */    
  public void setStatus(int status) {
    _status = status;
  }
  
  /** 
   * Sets the updated status.
   * @param b If true, the row is set to updated, otherwise the status is left unchanged.
   */
  public void setUpdated(boolean b) {
    // Replaces the whole status instead of adding a bit, so calling this after setInserted(true)
    // leaves only ROW_UPDATED.
    if (b)
      _status = ROW_UPDATED;
  }  

  /** 
   * Sets the inserted status.
   * @param b If true, the row is set to inserted, otherwise the status is left unchanged.
   */
  public void setInserted(boolean b) {
    if (b)
      _status = ROW_INSERTED;
  }
  
  /** 
   * Sets the deleted status.
   * @param b If true, the row is set to deleted, otherwise the status is left unchanged.
   */
  public void setDeleted(boolean b) {
    if (b)
      _status = ROW_DELETED;
  }

  /** 
   * Sets the unchanged status.
   * @param b If true, the row is set to unchanged, otherwise the status is left as it is.
   */
  public void setUnchanged(boolean b) {
    if (b)
      _status = ROW_UNCHANGED;
  }

  /** 
   * Returns this row column count.
   * @return Column count.
   */    
  public int getColumnCount() {
    return _columnCount;
  }  
}
