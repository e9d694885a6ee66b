/*
 * Compares two Strings, ignoring case when built with true. Arguments that are not Strings fail
 * the cast, and a null first argument throws.
 */
package com.hs.frmwk.util.sort;

import java.io.Serializable;
import java.util.Comparator;

public class StringComparator implements Comparator, Serializable {
	private boolean ignoreCase = false;
	
	public StringComparator(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
	
	/**
	 * 비교
	 */
	public int compare(Object o1, Object o2) {
		if( ignoreCase ) {
			return ((String)o1).compareToIgnoreCase((String)o2);
		}
		else {
			return ((String)o1).compareTo((String)o2);
		}
	}
}
