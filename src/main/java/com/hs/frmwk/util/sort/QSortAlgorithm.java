/*
 * Recursive quicksort routines that sort in place in ascending order. They cover primitive arrays,
 * String arrays and lists, and Object arrays and lists with a Comparator. Every variant takes
 * inclusive bounds, so a whole array is sorted with sort(a, 0, a.length - 1), and an empty array
 * passes hi0 = -1 and is left alone. Each call partitions around the middle element's value, then
 * recurses on the part left of hi and the part right of lo.
 */
package com.hs.frmwk.util.sort;

import java.util.Comparator;
import java.util.List;

public class QSortAlgorithm {
	
	/**
	 * Quick Sort - int
	 */
	public static void sort( int[] a, int lo0, int hi0) throws Exception {
		int lo = lo0;
		int hi = hi0;
		
		// A range of zero or one element is already sorted, so the call returns at once.
		if (hi0 > lo0) {
			// The pivot is copied by value, so later swaps that move its slot do not change it.
			int mid = a[(lo0 + hi0) / 2];
			
			// Partition trace for {3, 1, 2} with bounds 0 and 2: the pivot is 1, lo stops at the
			// 3, and hi moves from 2 down to 1. Swapping gives {1, 3, 2} with lo 1 and hi 0, which
			// ends the loop. The recursion then sorts indexes 1..2 with pivot 3 and swaps them
			// into {1, 2, 3}.
			while (lo <= hi) {
				// The lo < hi0 and hi > lo0 guards keep both scans inside the range. Elements
				// equal to the pivot stop both scans and get swapped, which spreads duplicates
				// across both halves.
				while ((lo < hi0) && (a[lo] < mid)) {
					++lo;
				}
				while ((hi > lo0) && (a[hi] > mid)) {
					--hi;
				}
				// After a swap, both indexes step past the exchanged pair. Once lo passes hi,
				// everything before lo is no greater than the pivot and everything after hi is no
				// smaller.
				if (lo <= hi) {
					int T = a[lo];
					a[lo] = a[hi];
					a[hi] = T;
					++lo;
					--hi;
				}
			}
			
			// Each side is recursed into only when it holds at least two elements.
			if (lo0 < hi) {
				sort(a, lo0, hi);
			}
			if (lo < hi0) {
				sort(a, lo, hi0);
			}
		}
	}

	/**
	 * Quick Sort - char
	 */
	public static void sort(char[] a, int lo0, int hi0) throws Exception {
		int lo = lo0;
		int hi = hi0;
		
		if (hi0 > lo0) {
			char mid = a[(lo0 + hi0) / 2];
			
			while (lo <= hi) {
				while ((lo < hi0) && (a[lo] < mid)) {
					++lo;
				}
				while ((hi > lo0) && (a[hi] > mid)) {
					--hi;
				}
				if (lo <= hi) {
					char T = a[lo];
					a[lo] = a[hi];
					a[hi] = T;
					++lo;
					--hi;
				}
			}
			
			if (lo0 < hi) {
				sort(a, lo0, hi);
			}
			if (lo < hi0) {
				sort(a, lo, hi0);
			}
		}
	}

	/**
	 * Quick Sort - byte
	 */
	public static void sort(byte[] a, int lo0, int hi0) throws Exception {
		int lo = lo0;
		int hi = hi0;
		
		if (hi0 > lo0) {
			byte mid = a[(lo0 + hi0) / 2];
			
			while (lo <= hi) {
				while ((lo < hi0) && (a[lo] < mid)) {
					++lo;
				}
				while ((hi > lo0) && (a[hi] > mid)) {
					--hi;
				}
				if (lo <= hi) {
					byte T = a[lo];
					a[lo] = a[hi];
					a[hi] = T;
					++lo;
					--hi;
				}
			}
			
			if (lo0 < hi) {
				sort(a, lo0, hi);
			}
			if (lo < hi0) {
				sort(a, lo, hi0);
			}
		}
	}

	/**
	 * Quick Sort - float
	 */
	public static void sort(float[] a, int lo0, int hi0) throws Exception {
		int lo = lo0;
		int hi = hi0;
		
		if (hi0 > lo0) {
			float mid = a[(lo0 + hi0) / 2];
			
			while (lo <= hi) {
				while ((lo < hi0) && (a[lo] < mid)) {
					++lo;
				}
				while ((hi > lo0) && (a[hi] > mid)) {
					--hi;
				}
				if (lo <= hi) {
					float T = a[lo];
					a[lo] = a[hi];
					a[hi] = T;
					++lo;
					--hi;
				}
			}
			
			if (lo0 < hi) {
				sort(a, lo0, hi);
			}
			if (lo < hi0) {
				sort(a, lo, hi0);
			}
		}
	}

	/**
	 * Quick Sort - double
	 */
	public static void sort(double[] a, int lo0, int hi0) throws Exception {
		int lo = lo0;
		int hi = hi0;
		
		if (hi0 > lo0) {
			double mid = a[(lo0 + hi0) / 2];
			
			while (lo <= hi) {
				while ((lo < hi0) && (a[lo] < mid)) {
					++lo;
				}
				while ((hi > lo0) && (a[hi] > mid)) {
					--hi;
				}
				if (lo <= hi) {
					double T = a[lo];
					a[lo] = a[hi];
					a[hi] = T;
					++lo;
					--hi;
				}
			}
			
			if (lo0 < hi) {
				sort(a, lo0, hi);
			}
			if (lo < hi0) {
				sort(a, lo, hi0);
			}
		}
	}
	
	/**
	 * Quick Sort - String
	 */
	public static void sort(String[] a, int lo0, int hi0, boolean ignoreCase) throws Exception {
		// Elements in the range must be non-null, because each comparison calls a method on them.
		// ignoreCase is checked once per call and selects the whole partition loop.
		int lo = lo0;
		int hi = hi0;
		
		if (hi0 > lo0) {
			String mid = a[(lo0 + hi0) / 2];
			
			if (ignoreCase) {
				while (lo <= hi) {
					while ((lo < hi0) && (a[lo].compareToIgnoreCase(mid) < 0)) {
						++lo;
					}
					while ((hi > lo0) && (a[hi].compareToIgnoreCase(mid) > 0)) {
						--hi;
					}
					if (lo <= hi) {
						String T = a[lo];
						a[lo] = a[hi];
						a[hi] = T;
						++lo;
						--hi;
					}
				}
			}
			else {
				while (lo <= hi) {
					while ((lo < hi0) && (a[lo].compareTo(mid) < 0)) {
						++lo;
					}
					while ((hi > lo0) && (a[hi].compareTo(mid) > 0)) {
						--hi;
					}
					if (lo <= hi) {
						String T = a[lo];
						a[lo] = a[hi];
						a[hi] = T;
						++lo;
						--hi;
					}
				}
			}
			
			if (lo0 < hi) {
				sort(a, lo0, hi, ignoreCase);
			}
			if (lo < hi0) {
				sort(a, lo, hi0, ignoreCase);
			}
		}
	}

	/**
	 * Quick Sort - String
	 */
	public static void sort(List stringList, int lo0, int hi0, boolean ignoreCase) throws Exception {
		// Works like the String array version but reads and writes through get and set. The list
		// must therefore support set and hold only Strings within the range.
		int lo = lo0;
		int hi = hi0;
		
		if (hi0 > lo0) {
			String mid = (String)stringList.get((lo0 + hi0) / 2);
			
			if (ignoreCase) {
				while (lo <= hi) {
					while ((lo < hi0) && (((String)stringList.get(lo)).compareToIgnoreCase(mid) < 0)) {
						++lo;
					}
					while ((hi > lo0) && (((String)stringList.get(hi)).compareToIgnoreCase(mid) > 0)) {
						--hi;
					}
					if (lo <= hi) {
						String T = (String)stringList.get(lo);
						stringList.set(lo, stringList.get(hi));
						stringList.set(hi, T);
						++lo;
						--hi;
					}
				}
			}
			else {
				while (lo <= hi) {
					while ((lo < hi0) && (((String)stringList.get(lo)).compareTo(mid) < 0)) {
						++lo;
					}
					while ((hi > lo0) && (((String)stringList.get(hi)).compareTo(mid) > 0)) {
						--hi;
					}
					if (lo <= hi) {
						String T = (String)stringList.get(lo);
						stringList.set(lo, stringList.get(hi));
						stringList.set(hi, T);
						++lo;
						--hi;
					}
				}
			}
			
			if (lo0 < hi) {
				sort(stringList, lo0, hi, ignoreCase);
			}
			if (lo < hi0) {
				sort(stringList, lo, hi0, ignoreCase);
			}
		}
	}

	/**
	 * Quick Sort - Object
	 */
	public static void sort( Object[] a, int lo0, int hi0, Comparator comparator) throws Exception {
		// Order comes entirely from the comparator, which must be non-null whenever the range has
		// two or more elements.
		int lo = lo0;
		int hi = hi0;
		
		if (hi0 > lo0) {
			Object mid = a[(lo0 + hi0) / 2];
			
			while (lo <= hi) {
				while ((lo < hi0) && (comparator.compare(a[lo], mid) < 0)) {
					++lo;
				}
				while ((hi > lo0) && (comparator.compare(a[hi], mid) > 0)) {
					--hi;
				}
				if (lo <= hi) {
					Object T = a[lo];
					a[lo] = a[hi];
					a[hi] = T;
					++lo;
					--hi;
				}
			}
			
			if (lo0 < hi) {
				sort(a, lo0, hi, comparator);
			}
			if (lo < hi0) {
				sort(a, lo, hi0, comparator);
			}
		}
	}

	/**
	 * Quick Sort - List (Object)
	 */
	public static void sort( List list, int lo0, int hi0, Comparator comparator) throws Exception {
		int lo = lo0;
		int hi = hi0;
		
		if (hi0 > lo0) {
			Object mid = list.get((lo0 + hi0) / 2);
			
			while (lo <= hi) {
				while ((lo < hi0) && (comparator.compare(list.get(lo), mid) < 0)) {
					++lo;
				}
				while ((hi > lo0) && (comparator.compare(list.get(hi), mid) > 0)) {
					--hi;
				}
				if (lo <= hi) {
					Object T = list.get(lo);
					list.set(lo, list.get(hi));
					list.set(hi, T);
					++lo;
					--hi;
				}
			}
			
			if (lo0 < hi) {
				sort(list, lo0, hi, comparator);
			}
			if (lo < hi0) {
				sort(list, lo, hi0, comparator);
			}
		}
	}
}
