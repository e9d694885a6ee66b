/*
 * Stand-in for the outside socket-pool library com.hs.net (not served by any registry).
 * Written from the callers in this tree; it is not the library's code.
 */
package com.hs.net.sopool;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket that can stay open across close calls. While real close mode is off, close,
 * shutdownInput and shutdownOutput (and closing its streams) leave the connection open, and
 * close hands the socket to {@link #release()} instead. Real close mode is on by default, so
 * the socket behaves as a plain one until it is turned off.
 */
public class PoolableSocket extends Socket {

	private volatile boolean realCloseMode = true;

	/**
	 * An unconnected socket, for a server socket's accept or a later connect.
	 */
	protected PoolableSocket() {
		super();
	}

	/**
	 * Turns real close mode on (close really closes) or off (close keeps the connection).
	 */
	public void setRealCloseMode(boolean realCloseMode) {
		this.realCloseMode = realCloseMode;
	}

	/**
	 * @return true when close really closes the connection.
	 */
	public boolean getRealCloseMode() {
		return realCloseMode;
	}

	/**
	 * Closes the connection in real close mode; otherwise calls {@link #release()}.
	 */
	public synchronized void close() throws IOException {
		if (realCloseMode) {
			super.close();
		} else {
			release();
		}
	}

	/**
	 * Shuts the input down only in real close mode.
	 */
	public void shutdownInput() throws IOException {
		if (realCloseMode) {
			super.shutdownInput();
		}
	}

	/**
	 * Shuts the output down only in real close mode.
	 */
	public void shutdownOutput() throws IOException {
		if (realCloseMode) {
			super.shutdownOutput();
		}
	}

	/**
	 * The socket's input; closing it closes the connection only in real close mode.
	 */
	public InputStream getInputStream() throws IOException {
		return new FilterInputStream(super.getInputStream()) {
			public void close() throws IOException {
				if (realCloseMode) {
					super.close();
				}
			}
		};
	}

	/**
	 * The socket's output; closing it flushes, and closes the connection only in real close mode.
	 */
	public OutputStream getOutputStream() throws IOException {
		return new FilterOutputStream(super.getOutputStream()) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				if (realCloseMode) {
					super.close();
				} else {
					out.flush();
				}
			}
		};
	}

	/**
	 * Called by close while real close mode is off. The connection stays open here; a pool
	 * overrides this to take the socket back.
	 */
	protected void release() {
	}
}
