package com.hs.frmwk.util.sort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

/**
 * Rows of column values, sorted by several columns in priority order. The row count is read from
 * rows.size(), since rows may also change through rowIterator.
 */
public class SortTable implements Serializable {
	private int rowCount = 0;
	private int columnCount = 0;
	
	private ArrayList rows = new ArrayList();
	
	private Comparator[] columnComparators = null;
	
	public SortTable(int columnCount) {
		this.columnCount = columnCount;
		// Comparators start as null, and then SortTableRowComparator falls back to Comparable.
		columnComparators = new Comparator[this.columnCount];
	}
	
	/**
	 * 컬럼의 비교자를 설정한다.
	 * @param columnIndex
	 * @param comparator
	 */
	public void setColumnComparator(int columnIndex, Comparator comparator) {
		columnComparators[columnIndex] = comparator;
	}
	
	/**
	 * 줄 수 반환
	 */
	public int getRowCount() {
		return rows.size();
	}
	
	/**
	 * 지정된 줄부터 반복자를 만들어 반환한다.
	 * @param rowIndex
	 * @return
	 */
	public ListIterator rowIterator(int rowIndex) {
		return rows.listIterator(rowIndex);
	}
	
	/**
	 * 해당 줄을 반환한다.
	 */
	public SortTableRow getRow(int rowIndex) {
		return (SortTableRow)rows.get(rowIndex);
	}
	
	/**
	 * 줄을 추가한다.
	 * @param columns
	 */
	public void addRow(Object[] columns) {
		// The array is kept as given, not copied, so later changes to it show in the table. Its
		// length is not checked against columnCount.
		rows.add(new SortTableRow(columns));
		++rowCount;
	}
	
	/**
	 * 해당 줄을 삭제한다.
	 * @param rowIndex
	 */
	public void removeRow(int rowIndex) {
		rows.remove(rowIndex);
		--rowCount;
	}
	
	/**
	 * 모든 줄을 지운다.
	 *
	 */
	public void removeAllRows() {
		rows.clear();
		rowCount = 0;
	}
	
	/**
	 * 테이블을 지정된 columnIndexes 의 순서에 따라 정렬한다.
	 * @param columnIndexes 어떤 컬럼을 기준으로 어떤 순서로 정렬 할 것인가를 순서대로 담은 배열
	 */
	public void sort(int[] columnIndexes) {
		// Collections.sort is stable, so rows equal on all listed columns keep their relative
		// order.
		Collections.sort(rows, new SortTableRowComparator(columnIndexes, columnComparators));
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for( int i=0; i!=rows.size(); i++ ) {
			sb.append(getRow(i).toString()).append('\n');
		}
		return sb.toString();
	}
}
