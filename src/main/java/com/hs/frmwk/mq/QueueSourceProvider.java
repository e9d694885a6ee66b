package com.hs.frmwk.mq;

/**
 * Gives the configured queue sources by name.
 */
public interface QueueSourceProvider {

	/**
	 * @return the default queue source
	 */
	public QueueSource getDefaultQueueSource();

	/**
	 * @param name the source's name
	 * @return the queue source, or null when none has that name
	 */
	public QueueSource getQueueSource(String name);
}
