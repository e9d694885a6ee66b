package com.hs.frmwk.server;

/**
 * Constants that the server and its clients share.
 */
public interface ServerConstants {

	/**
	 * The mark the server sends first on every connection; a client checks it before a call.
	 */
	public static final byte[] VALID_SERVER_MARKS = { (byte) 'H' };
}
