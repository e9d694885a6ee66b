/*
 * Tests MTQueue: FIFO order with and without notify, removal from the middle, a non-waiting remove
 * that returns null when empty, and a blocking remove that returns once another thread adds.
 */
package com.hs.frmwk.server.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MTQueueTest {

	@Test
	public void keepsOrderAndRemovesFromAnyPlace() {
		MTQueue q = new MTQueue();
		q.add("a");
		q.addNoNotify("b");
		q.add("c");
		// Removing "b" from the middle leaves "a" and "c" in their order.
		q.removeFromQueue("b");
		assertEquals(2, q.getCount());
		assertEquals("a", q.remove());
		assertEquals("c", q.removeNoWait());
		assertNull(q.removeNoWait());
	}

	/**
	 * The timeout fails the test if remove is never woken by the late add.
	 */
	@Test(timeout = 10000)
	public void removeWaitsForAnAdd() throws Exception {
		final MTQueue q = new MTQueue();
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				q.add("late");
			}
		};
		t.start();
		assertEquals("late", q.remove());
	}
}
