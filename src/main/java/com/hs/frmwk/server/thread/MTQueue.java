package com.hs.frmwk.server.thread;

import java.util.LinkedList;

/**
 * A first in, first out queue shared between threads.
 */
public class MTQueue {

	private final LinkedList list = new LinkedList();

	/**
	 * Adds an object at the end and wakes one waiting {@link #remove()}.
	 * 
	 * @param o the object
	 */
	public synchronized void add(Object o) {
		list.addLast(o);
		notify();
	}

	/**
	 * Adds an object at the end without waking anyone.
	 * 
	 * @param o the object
	 */
	public synchronized void addNoNotify(Object o) {
		list.addLast(o);
	}

	/**
	 * Takes the first object, waiting until there is one.
	 * 
	 * @return the first object, or null when the wait is interrupted
	 */
	public synchronized Object remove() {
		while (list.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		return list.removeFirst();
	}

	/**
	 * @return the first object, or null when the queue is empty
	 */
	public synchronized Object removeNoWait() {
		return list.isEmpty() ? null : list.removeFirst();
	}

	/**
	 * Removes an object wherever it stands.
	 * 
	 * @param o the object
	 * @return true when it was in the queue
	 */
	public synchronized boolean removeFromQueue(Object o) {
		return list.remove(o);
	}

	/**
	 * @return the number of queued objects
	 */
	public synchronized int size() {
		return list.size();
	}

	/**
	 * @return the number of queued objects
	 */
	public int getCount() {
		return size();
	}
}
