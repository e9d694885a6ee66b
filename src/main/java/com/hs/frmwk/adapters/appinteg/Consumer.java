package com.hs.frmwk.adapters.appinteg;

/**
 * Does the work that a {@link Watcher} found.
 */
public interface Consumer {

	/**
	 * Prepares the consumer once its properties are set.
	 */
	public void initialize();

	/**
	 * Handles one piece of work.
	 * 
	 * @param context values the watcher shares with its consumers
	 * @param stuffs the work: a file, a message ...
	 * @return the return code; the watcher decides by it what becomes of the work
	 * @throws AppIntegrationException when the work fails
	 */
	public int consume(ConsumeContext context, Object stuffs) throws AppIntegrationException;
}
