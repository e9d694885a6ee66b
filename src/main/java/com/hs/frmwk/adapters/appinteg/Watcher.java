package com.hs.frmwk.adapters.appinteg;

import java.util.List;

/**
 * Watches for work (files, a time table, messages) and hands each piece to its consumers.
 */
public interface Watcher {

	/**
	 * @param name the watcher's name
	 */
	public void setName(String name);

	/**
	 * @return the watcher's name
	 */
	public String getName();

	/**
	 * @param millis the time between two looks for work
	 */
	public void setWatchInterval(long millis);

	/**
	 * @return the time between two looks for work
	 */
	public long getWatchInterval();

	/**
	 * @param consumers the {@link Consumer}s, in the order they run
	 */
	public void setConsumers(List consumers);

	/**
	 * @return the {@link Consumer}s
	 */
	public List getConsumers();

	/**
	 * Starts watching.
	 * 
	 * @throws AppIntegrationException when the watcher cannot start
	 */
	public void start() throws AppIntegrationException;

	/**
	 * Stops watching.
	 * 
	 * @throws AppIntegrationException when the watcher cannot stop
	 */
	public void stop() throws AppIntegrationException;
}
