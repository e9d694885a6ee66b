package com.hs.frmwk.server.thread;

/**
 * Gives the configured thread pools by name.
 */
public interface ThreadPoolProvider {

	/**
	 * @return the default pool
	 */
	public ThreadPool getDefaultPool();

	/**
	 * @param name the pool's name
	 * @return the pool, or null when none has that name
	 */
	public ThreadPool getPool(String name);
}
