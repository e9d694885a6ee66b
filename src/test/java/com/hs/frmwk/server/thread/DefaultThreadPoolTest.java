/*
 * Checks that a single-thread DefaultThreadPool keeps running jobs after one throws. The second
 * job counts down a latch the test waits on for up to 5 seconds.
 */
package com.hs.frmwk.server.thread;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DefaultThreadPoolTest {

	@Test
	public void aFailingJobLeavesItsThreadServing() throws Exception {
		DefaultThreadPool pool = new DefaultThreadPool();
		pool.setMaxThreads(1);
		pool.setMaxIdleTime(-1);
		pool.initialize();
		CountDownLatch done = new CountDownLatch(1);
		pool.invokeLater(() -> {
			throw new IllegalStateException("the job fails");
		});
		pool.invokeLater(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}
}
