/*
 * Orders File objects by last-modified time, oldest first, and returns only -1, 0 or 1. Any
 * exception, such as one from a non-File argument, yields 0, and a file that does not exist reads
 * as time 0.
 */
package com.hs.frmwk.util.sort;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

public class FileDateComparator implements Comparator, Serializable {
	public FileDateComparator() {
	}
	
	/**
	 * 비교
	 */
	public int compare(Object o1, Object o2) {
		int compared = 0;
		try {
			File f1 = (File)o1;
			File f2 = (File)o2;
			long lmd1 = f1.lastModified();
			long lmd2 = f2.lastModified();
			if( lmd1 < lmd2 ) {
				compared = -1;
			}
			else if( lmd1 == lmd2 ) {
				compared = 0;
			}
			else {
				compared = 1;
			}
		}
		catch( Exception e ) {}
		return compared;
	}
	
	public boolean equals(Object obj) {
		return (obj instanceof FileDateComparator);
	}
}
