package com.hs.frmwk.hnet.util;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the plain client sockets of the TCP connection sources.
 */
public class SocketFactory {

	private static final SocketFactory instance = new SocketFactory();

	/**
	 * @return the shared factory
	 */
	public static SocketFactory getInstance() {
		return instance;
	}

	/**
	 * Opens a socket connected to the host and port.
	 * 
	 * @param host the host
	 * @param port the port
	 * @return the connected socket
	 * @throws IOException when it cannot connect
	 */
	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}
}
