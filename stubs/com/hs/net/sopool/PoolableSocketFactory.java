/*
 * Stand-in for the outside socket-pool library com.hs.net (not served by any registry).
 * Written from the callers in this tree; it is not the library's code.
 */
package com.hs.net.sopool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes server sockets whose accept() returns {@link PoolableSocket}s (real close mode on).
 */
public class PoolableSocketFactory {

	/**
	 * A server socket on the port, on all addresses.
	 */
	public ServerSocket createServerSocket(int port) throws IOException {
		return new PoolableServerSocket(port, 50, null);
	}

	/**
	 * A server socket on the port with the given backlog, on all addresses.
	 */
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new PoolableServerSocket(port, backlog, null);
	}

	/**
	 * A server socket on the port with the given backlog, bound to the address.
	 */
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		return new PoolableServerSocket(port, backlog, bindAddr);
	}

	private static class PoolableServerSocket extends ServerSocket {
		PoolableServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
			super(port, backlog, bindAddr);
		}

		public Socket accept() throws IOException {
			PoolableSocket soc = new PoolableSocket();
			implAccept(soc);
			return soc;
		}
	}
}
