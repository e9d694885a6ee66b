/*
 * Stand-in for the HC20 compressor's input stream. HC20 is the format of an outside native
 * compressor and is not public; this stand-in keeps the callers' stream API and reads what
 * HC20OutputStream writes, with java.util.zip (GZIP, inflate).
 */
package com.hs.frmwk.util.hcomp;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decompressing input stream over what {@link HC20OutputStream} wrote.
 */
public class HC20InputStream extends GZIPInputStream {

	/**
	 * @param in   the compressed stream.
	 * @param size the buffer size.
	 */
	public HC20InputStream(InputStream in, int size) throws IOException {
		super(in, size);
	}
}
