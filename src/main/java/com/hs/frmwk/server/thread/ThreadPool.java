package com.hs.frmwk.server.thread;

import java.util.Iterator;

/**
 * Runs jobs on pooled threads.
 */
public interface ThreadPool {

	/**
	 * Queues a job to run on a pool thread.
	 * 
	 * @param runnable the job
	 */
	public void invokeLater(Runnable runnable);

	/**
	 * Same as {@link #invokeLater(Runnable)}.
	 * 
	 * @param runnable the job
	 */
	public void execute(Runnable runnable);

	/**
	 * @return the pool's threads, or null when the pool does not tell
	 */
	public Iterator threadIterator();

	/**
	 * @return the number of the pool's threads, or -1 when the pool does not tell
	 */
	public int threadCount();
}
