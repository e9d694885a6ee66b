package com.hs.frmwk.server.sockets;

/**
 * Gives server socket factories by name (the server asks for "plain").
 */
public interface SocketManager {

	/**
	 * @param name the factory's name
	 * @return the factory
	 * @throws Exception when no factory has that name
	 */
	public ServerSocketFactory getServerSocketFactory(String name) throws Exception;
}
