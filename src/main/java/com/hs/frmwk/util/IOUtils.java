package com.hs.frmwk.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static file helpers: temporary files and reading a zip entry.
 */
public class IOUtils {

	private IOUtils() {
	}

	/**
	 * Creates a new empty temporary file. A prefix that names a path puts the file into that
	 * path's folder, with the path's last name as the prefix; a plain prefix puts it into the
	 * system temp folder.
	 *
	 * @param prefix the name prefix or a path, at least three characters in its last name
	 * @param suffix the name suffix; null gives ".tmp"
	 * @return the new file
	 * @throws IOException if the file cannot be created
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		File path = new File(prefix);
		return File.createTempFile(path.getName(), suffix, path.getParentFile());
	}

	/**
	 * Creates a new empty temporary file in a folder.
	 *
	 * @param prefix the name prefix, at least three characters
	 * @param suffix the name suffix; null gives ".tmp"
	 * @param dir the folder; null gives the system temp folder
	 * @return the new file
	 * @throws IOException if the file cannot be created
	 */
	public static File createTempFile(String prefix, String suffix, File dir) throws IOException {
		return File.createTempFile(prefix, suffix, dir);
	}

	/**
	 * Opens an entry of a zip file. The zip file stays open until the returned stream is closed.
	 *
	 * @param zip the zip file
	 * @param entry the entry name
	 * @param mode the <code>ZipFile</code> open mode, e.g. <code>ZipFile.OPEN_READ</code> (1)
	 * @return the entry's content
	 * @throws IOException if the zip cannot be read or has no such entry
	 */
	public static InputStream getZipEntryInputStream(File zip, String entry, int mode)
			throws IOException {
		final ZipFile zipFile = new ZipFile(zip, mode);
		ZipEntry zipEntry = zipFile.getEntry(entry);
		if (null == zipEntry) {
			zipFile.close();
			throw new FileNotFoundException(entry + " in " + zip);
		}
		return new FilterInputStream(zipFile.getInputStream(zipEntry)) {
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					zipFile.close();
				}
			}
		};
	}
}
