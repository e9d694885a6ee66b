package com.hs.frmwk.adapters.rmengine;

import java.io.Serializable;

/**
 * An {@link RMTransport} kept as a host and a port.
 */
public class RMTransportImpl implements RMTransport, Serializable {

	private String server = null;
	private int port = 0;

	/**
	 * @param server the engine's host
	 */
	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	/**
	 * @param port the engine's port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}
}
