package com.hs.frmwk.hnet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the contents of an {@link HNetFile} are kept: a file, memory or a database blob.
 */
public interface HNetFileStore {

	/**
	 * @return the object that holds the contents (a file, a blob ...)
	 */
	public Object getStorage();

	/**
	 * @return the length of the contents in bytes
	 */
	public long length();

	/**
	 * @return a stream that reads the contents
	 */
	public InputStream getInputStream();

	/**
	 * @return a stream that writes the contents
	 */
	public OutputStream getOutputStream();
}
