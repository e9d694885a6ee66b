/*
 * Holds one row of column values for SortTable, which compares rows through getColumn. The column
 * count is fixed when the row is built.
 */
package com.hs.frmwk.util.sort;

import java.io.Serializable;

public class SortTableRow implements Serializable {
	private int columnCount = 0;
	
	private Object[] columns = null;
	
	public SortTableRow(int columnCount) {
		columns = new Object[columnCount];
		this.columnCount = columnCount;
	}
	public SortTableRow(Object[] columns) {
		// The array is kept by reference rather than copied, so later changes the caller makes to
		// it show up in this row.
		this.columns = columns;
		this.columnCount = this.columns.length;
	}
	
	/**
	 * 해당 열에 값을 설정한다.
	 * @param columnIndex
	 * @param column
	 */
	public void setColumn(int columnIndex, Object column) {
		columns[columnIndex] = column;
	}
	
	/**
	 * 해당 열을 반환한다.
	 * @param columnIndex
	 * @return
	 */
	public Object getColumn(int columnIndex) {
		return columns[columnIndex];
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for( int i=0; i!=columnCount; i++ ) {
			if( 0 != i ) sb.append('\t');
			// Cells are separated by tabs, and null cells print as "(null)".
			sb.append(null != columns[i] ? columns[i].toString() : "(null)");
		}
		return sb.toString();
	}
}
