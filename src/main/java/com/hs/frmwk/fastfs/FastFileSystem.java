package com.hs.frmwk.fastfs;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * A folder whose files are handed out as {@link FastFile}s.
 */
public class FastFileSystem {

	private final File dir;

	/**
	 * @param dir the folder; it need not exist yet
	 */
	public FastFileSystem(File dir) {
		this.dir = dir;
	}

	/**
	 * Creates a new empty file in the folder, named prefix, a unique run of digits, then suffix.
	 *
	 * @param prefix the name prefix, at least three characters
	 * @param suffix the name suffix; null gives ".tmp"
	 * @return the new file
	 * @throws IOException if the file cannot be created
	 */
	public FastFile createTempFile(String prefix, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix, dir);
		return new FastFile(dir, file.getName());
	}

	/**
	 * Lists the files and folders directly in the folder, in no set order.
	 *
	 * @return the files; null if the folder cannot be listed
	 */
	public FastFile[] list() {
		return list(null);
	}

	/**
	 * Lists the files and folders directly in the folder whose names the filter accepts.
	 *
	 * @param filter the filter; null accepts all
	 * @return the files; null if the folder cannot be listed
	 */
	public FastFile[] list(FilenameFilter filter) {
		String[] names = dir.list(filter);
		if (null == names) {
			return null;
		}
		FastFile[] files = new FastFile[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new FastFile(dir, names[i]);
		}
		return files;
	}
}
