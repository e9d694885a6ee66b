package com.hs.frmwk.adapters.rmengine;

/**
 * Hands out the configured RM engines.
 */
public interface RMTransportManager {

	/**
	 * @return the next engine, in turn
	 */
	public RMTransport getRMTransport();

	/**
	 * @param host the engine's host
	 * @param port the engine's port
	 * @return the engine at that address, or null
	 */
	public RMTransport getRMTransport(String host, int port);
}
