package com.hs.frmwk.server;

/**
 * Prepares the process before the server starts: properties, folders, naming and the shell.
 */
public interface ServerInitializer {

	/**
	 * Runs the preparation.
	 */
	public void initServer();
}
