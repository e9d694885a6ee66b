package com.hs.frmwk.hnet.util;

import java.io.File;
import java.util.zip.Checksum;

/**
 * A checksum that can also be fed from a file or a region of it.
 */
public interface DataChecksum extends Checksum {

	/**
	 * Adds the whole file.
	 * 
	 * @param file the file
	 */
	public void update(File file);

	/**
	 * Adds the file from an offset to its end.
	 * 
	 * @param file the file
	 * @param off the offset
	 */
	public void update(File file, long off);

	/**
	 * Adds len bytes of the file from an offset; a negative len reads to the end.
	 * 
	 * @param file the file
	 * @param off the offset
	 * @param len the number of bytes
	 */
	public void update(File file, long off, long len);
}
