/*
 * Reverses the order of a wrapped comparator, for example turning an ascending sort into a
 * descending one. The wrapped comparator may also be set later through setComparator.
 */
package com.hs.frmwk.util.sort;

import java.io.Serializable;
import java.util.Comparator;

public class ReverseComparator implements Comparator, Serializable {
	private Comparator comp = null;

	public ReverseComparator() {
	}
	
	public ReverseComparator(Comparator comp) {
		this.comp = comp;
	}
	
	public void setComparator(Comparator comp) {
		this.comp = comp;
	}
	
	public Comparator getComparator() {
		return comp;
	}
	
	/**
	 * 비교
	 */
	public int compare(Object o1, Object o2) {
		// A wrapped result of 3 becomes -3 here; with no comparator set, every pair counts as
		// equal.
		if( null != comp ) {
			return -1 * comp.compare(o1, o2);
		}
		return 0;
	}
	
	/**
	 * 동일한가
	 */
	public boolean equals(Object o) {
		boolean same = false;
		
		// Equal only when both wrap equal comparators. If neither has one, they are equal.
		if( o instanceof ReverseComparator ) {
			ReverseComparator rc = (ReverseComparator)o;
			try {
				same = (null == comp) ? (null == rc.getComparator()) : comp.equals(rc.getComparator());
			}
			catch(Exception e) {}
		}
		
		return same;
	}
}
