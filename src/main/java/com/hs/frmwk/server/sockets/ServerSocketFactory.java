package com.hs.frmwk.server.sockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Makes the server sockets that the server listens on.
 */
public interface ServerSocketFactory {

	/**
	 * @param port the port
	 * @return a server socket bound to the port
	 * @throws IOException when it cannot be bound
	 */
	public ServerSocket createServerSocket(int port) throws IOException;

	/**
	 * @param port the port
	 * @param backlog the length of the accept queue
	 * @return a server socket bound to the port
	 * @throws IOException when it cannot be bound
	 */
	public ServerSocket createServerSocket(int port, int backlog) throws IOException;

	/**
	 * @param port the port
	 * @param backlog the length of the accept queue
	 * @param bindAddress the local address to bind to
	 * @return a server socket bound to the address and port
	 * @throws IOException when it cannot be bound
	 */
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress)
			throws IOException;
}
