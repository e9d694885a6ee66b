/*
 * Stand-in for the HC20 compressor's output stream. HC20 is the format of an outside native
 * compressor and is not public; this stand-in keeps the callers' stream API and compresses with
 * java.util.zip (GZIP, deflate), so its output is not HC20 and only HC20InputStream reads it.
 */
package com.hs.frmwk.util.hcomp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compressing output stream: write, then finish() or close().
 */
public class HC20OutputStream extends GZIPOutputStream {

	/**
	 * @param out  the stream that receives the compressed bytes.
	 * @param size the buffer size.
	 */
	public HC20OutputStream(OutputStream out, int size) throws IOException {
		super(out, size);
	}
}
