package com.hs.frmwk.naming;

import java.util.Iterator;

import javax.naming.NamingEnumeration;

/**
 * A NamingEnumeration over the elements of an iterator.
 */
public class NamingEnumerationFromIterator implements NamingEnumeration {
	private Iterator iterator;

	public NamingEnumerationFromIterator(Iterator iterator) {
		this.iterator = iterator;
	}

	/**
	 * Whether the iterator has more elements.
	 */
	public boolean hasMore() {
		return iterator.hasNext();
	}

	/**
	 * The iterator's next element.
	 */
	public Object next() {
		return iterator.next();
	}

	/**
	 * Same as <code>hasMore</code>.
	 */
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	/**
	 * Same as <code>next</code>.
	 */
	public Object nextElement() {
		return iterator.next();
	}

	/**
	 * Does nothing.
	 */
	public void close() {
	}
}
