package com.hs.frmwk.hnet.transport;

/**
 * Told how many bytes a transfer has moved.
 */
public interface HNetProgressListener {

	/**
	 * @param bytes the number of bytes moved since the last call
	 */
	public void progressed(int bytes);
}
