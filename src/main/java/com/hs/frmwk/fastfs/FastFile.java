package com.hs.frmwk.fastfs;

import java.io.File;

/**
 * A file of a {@link FastFileSystem}, named by its path inside the file system's folder.
 */
public class FastFile extends File {

	private final String relPath;

	/**
	 * @param dir the file system's folder
	 * @param relPath the path inside it
	 */
	public FastFile(File dir, String relPath) {
		super(dir, relPath);
		this.relPath = relPath;
	}

	/**
	 * Returns the file itself as a <code>java.io.File</code>.
	 *
	 * @return this file
	 */
	public File getFile() {
		return this;
	}

	/**
	 * Returns the path inside the file system's folder; for a file directly in it, its name.
	 *
	 * @return the relative path
	 */
	public String getRelPath() {
		return relPath;
	}
}
