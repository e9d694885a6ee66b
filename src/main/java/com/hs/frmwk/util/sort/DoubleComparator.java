/*
 * Orders Double values in natural ascending order; an argument of any other type fails the cast.
 */
package com.hs.frmwk.util.sort;

import java.io.Serializable;
import java.util.Comparator;

public class DoubleComparator implements Comparator, Serializable {
	public DoubleComparator() {
	}
	
	/**
	 * 비교
	 */
	public int compare(Object o1, Object o2) {
		return ((Double)o1).compareTo((Double)o2);
	}
}
