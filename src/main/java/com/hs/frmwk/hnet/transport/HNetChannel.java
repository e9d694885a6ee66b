package com.hs.frmwk.hnet.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The medium that an {@link HNetTransport} reads and writes: a socket, a file, memory or a queue.
 * Channels may be chained with {@link #setNext(HNetChannel)}.
 */
public interface HNetChannel {

	/**
	 * @return a stream that reads from the channel
	 */
	public InputStream getInputStream();

	/**
	 * @return a stream that writes to the channel
	 */
	public OutputStream getOutputStream();

	/**
	 * @return the object under the channel (a socket, a file ...)
	 */
	public Object getChannelSource();

	/**
	 * @param next the following channel in the chain
	 */
	public void setNext(HNetChannel next);

	/**
	 * @return the following channel in the chain, or null
	 */
	public HNetChannel getNext();

	/**
	 * Marks the channel as dirty, so that its source is really closed, not reused.
	 * 
	 * @param dirty true when the channel must not be reused
	 */
	public void setDirty(boolean dirty);
}
