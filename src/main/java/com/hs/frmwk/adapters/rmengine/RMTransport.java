package com.hs.frmwk.adapters.rmengine;

/**
 * The address of one RM engine that mails are handed to.
 */
public interface RMTransport {

	/**
	 * @return the engine's host
	 */
	public String getServer();

	/**
	 * @return the engine's port
	 */
	public int getPort();
}
