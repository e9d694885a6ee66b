package com.hs.frmwk.util.sort;

import java.util.Comparator;

/**
 * Compares rows column by column in the order of columnIndexes, and the first non-zero result
 * decides.
 */
class SortTableRowComparator implements Comparator {
	private int[] columnIndexes = null;
	private Comparator[] columnComparators = null;

	/**
	 * 정렬 기준 컬럼 순서와 컬럼별 비교자로 생성한다.
	 * 
	 * @param columnIndexes
	 * @param columnComparators
	 */
	public SortTableRowComparator(int[] columnIndexes, Comparator[] columnComparators) {
		this.columnIndexes = columnIndexes;
		this.columnComparators = columnComparators;
	}
	
	/**
	 * 비교
	 */
	public int compare(Object o1, Object o2) {
		int compRet = 0;
		SortTableRow row1 = (SortTableRow)o1;
		SortTableRow row2 = (SortTableRow)o2;
		
		// An empty columnIndexes array makes every row equal.
		int columnCount = columnIndexes.length;
		for( int i=0; i!=columnCount; i++ ) {
			// Each index must be below every row's column count.
			Object val1 = row1.getColumn(columnIndexes[i]);
			Object val2 = row2.getColumn(columnIndexes[i]);
			
			// Comparator 가 있다면 이것으로 검사한다.
			Comparator comparator = columnComparators[columnIndexes[i]];
			if( null != comparator ) {
				compRet = comparator.compare(val1, val2);
			}
			// Comparator 가 없지만 Comparable 이 있다면 이것으로 검사한다.
			// A null value sorts before any non-null value.
			else if( null == val1 || null == val2 ) {
				compRet = (null == val1) ? ((null == val2) ? 0 : -1) : 1;
			}
			else if( (val1 instanceof Comparable) && (val2 instanceof Comparable) ){
				compRet = ((Comparable)val1).compareTo(val2);
			}
			// 둘 다 그런 인터페이스가 없다면 체크할 길이 없으니 그냥 동일한 데이터로 간주한다.
			else {
				// Nulls are handled above, so only non-null values that are not Comparable reach here.
				compRet = 0;
			}

			if( 0 != compRet ) return compRet;
		}
		
		return compRet;
	}
}
