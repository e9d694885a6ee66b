package com.hs.frmwk.server.sockets;

import com.hs.frmwk.AbstractAvalonComponent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The SOCKETS block: serves a factory of plain server sockets under the name "plain".
 */
public class DefaultSocketManager extends AbstractAvalonComponent implements SocketManager {

	private final ServerSocketFactory plainFactory = new ServerSocketFactory() {
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port);
		}

		public ServerSocket createServerSocket(int port, int backlog) throws IOException {
			return new ServerSocket(port, backlog);
		}

		public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress)
				throws IOException {
			return new ServerSocket(port, backlog, bindAddress);
		}
	};

	/**
	 * @see com.hs.frmwk.server.sockets.SocketManager#getServerSocketFactory(java.lang.String)
	 */
	public ServerSocketFactory getServerSocketFactory(String name) throws Exception {
		if (!"plain".equals(name)) {
			throw new Exception("No server socket factory: " + name);
		}
		return plainFactory;
	}
}
