package com.hs.frmwk.server.commands;

/**
 * Maps a command id to the service that serves it.
 */
public interface CommandServiceSelector {

	/**
	 * @param commandId the command id
	 * @return the service, or null for an unknown id
	 */
	public CommandService selectService(int commandId);
}
