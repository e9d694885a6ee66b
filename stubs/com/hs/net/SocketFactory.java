/*
 * Stand-in for the outside socket-pool library com.hs.net (not served by any registry).
 * Written from the callers in this tree; it is not the library's code.
 */
package com.hs.net;

import com.hs.net.sopool.PoolableSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Client pool of {@link PoolableSocket}s, one pool per known destination. The destinations are
 * read from the system property {@value #DESTINATIONS_PROPERTY}, a comma list of
 * <code>host:port</code> (none when unset). A new pooled socket reads the server's one mark byte
 * and sends the header <code>"9999"</code> plus a mark byte 0, which turns the server side into
 * its pooled loop: from then on each request is a plain header and body, with no server mark.
 * Closing a pooled socket with real close mode off puts it back in the pool; with real close mode
 * on (set after an error) it really closes and leaves the pool.
 */
public class SocketFactory {

	/**
	 * System property naming the pooled destinations, e.g. "127.0.0.1:9030,127.0.0.1:9031".
	 */
	public static final String DESTINATIONS_PROPERTY = "com.hs.net.destinations";

	private static final byte[] POOLING_HEADER = { '9', '9', '9', '9', 0 };

	private static SocketFactory instance = new SocketFactory();

	private final Map idle = new HashMap();

	private SocketFactory() {
	}

	/**
	 * @return the process-wide factory.
	 */
	public static SocketFactory getInstance() {
		return instance;
	}

	/**
	 * @return true when host:port is listed in the destinations property.
	 */
	public boolean containsDestination(String host, int port) {
		String list = System.getProperty(DESTINATIONS_PROPERTY);
		if (null == list) {
			return false;
		}
		String[] dests = list.split(",");
		for (int i = 0; i < dests.length; i++) {
			if (dests[i].trim().equals(host + ":" + port)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False: closing a pooled socket's streams does not close the connection, and the server
	 * sends no mark per request, so callers treat the connection as pooled.
	 */
	public boolean isStreamClosable() {
		return false;
	}

	/**
	 * An idle pooled socket for host:port, or a new one that has entered the server's pooled
	 * mode. The socket is returned with real close mode off.
	 *
	 * @throws IOException when host:port is not a known destination or cannot be reached.
	 */
	public Socket createSocket(String host, int port) throws IOException {
		if (!containsDestination(host, port)) {
			throw new IOException("Not a pooled destination: " + host + ":" + port);
		}
		final LinkedList pool = getPool(host + ":" + port);
		synchronized (pool) {
			// A socket closed for real while it waited in the pool is dropped.
			while (!pool.isEmpty()) {
				PoolableSocket soc = (PoolableSocket) pool.removeFirst();
				if (!soc.isClosed()) {
					soc.setRealCloseMode(false);
					return soc;
				}
			}
		}
		PoolableSocket soc = new PoolableSocket() {
			protected void release() {
				synchronized (pool) {
					if (!pool.contains(this)) {
						pool.addLast(this);
					}
				}
			}
		};
		try {
			soc.connect(new InetSocketAddress(host, port));
			InputStream in = soc.getInputStream();
			if (-1 == in.read()) {
				throw new IOException("No server mark from " + host + ":" + port);
			}
			OutputStream out = soc.getOutputStream();
			out.write(POOLING_HEADER, 0, POOLING_HEADER.length);
			out.flush();
		} catch (IOException e) {
			soc.close();
			throw e;
		}
		soc.setRealCloseMode(false);
		return soc;
	}

	private synchronized LinkedList getPool(String dest) {
		LinkedList pool = (LinkedList) idle.get(dest);
		if (null == pool) {
			pool = new LinkedList();
			idle.put(dest, pool);
		}
		return pool;
	}
}
