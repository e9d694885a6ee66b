/*
 * Wraps an embedded HSQLDB database stored as files under one base path. Loading the class
 * registers the HSQLDB JDBC driver. The constructor turns the path into a jdbc:hsqldb: URL, and
 * getConnection opens connections on it as sa with an empty password. archive packs the
 * .properties, .script and optional .data files into one path.dbr jar and can delete the
 * originals; getArchiveFile returns the file named by the last archive call.
 */
package com.hs.frmwk.sql;

import com.hs.frmwk.util.ArchiveUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.jar.JarOutputStream;

import org.apache.log4j.Logger;

public class LocalDatabase {
	static Logger logger = Logger.getLogger(LocalDatabase.class);

	public static final String JDBC_DRIVER_NAME = "org.hsqldb.jdbcDriver";
	public static final String JDBC_URI_PREFIX = "jdbc:hsqldb:";

	private static final String ARCHIVE_EXT = ".dbr";

	private static final String SCRIPT_EXT = ".script";

	private static final String PROP_EXT = ".properties";

	private static final String DATA_EXT = ".data";

	static {
		// A registration failure is only logged at fatal level; the class still loads and no
		// exception reaches the caller.
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Class driverClazz = cl.loadClass(JDBC_DRIVER_NAME);
			DriverManager.registerDriver((Driver) driverClazz.newInstance());
		} catch (Exception e) {
			logger.fatal("Cannot register jdbc driver: " + e.getMessage());
		}
	}

	private String path = ".";

	private Connection cn = null;

	private boolean started = false;

	private String connString = null;

	private String user = "sa";

	private String password = "";

	private File archiveFile = null;

	public LocalDatabase() {
		this(".");
	}

	/**
	 * Example: path "data/app" gives the URL jdbc:hsqldb:data/app, and archive then reads
	 * data/app.properties and data/app.script and writes data/app.dbr.
	 */
	public LocalDatabase(String path) {
		if (path.endsWith(ARCHIVE_EXT)) {
		}
		this.path = path;
		connString = new StringBuffer(JDBC_URI_PREFIX).append(this.path)
				.toString();
	}

	/**
	 * Opens a new connection on every call; the caller must close it.
	 */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(connString, user, password);
	}

	public void archive(boolean deleteFiles) throws IOException {
		// Assigned before any writing, so getArchiveFile names this file even when archiving
		// fails.
		archiveFile = new File(path + ARCHIVE_EXT);
		File propFile = new File(path + PROP_EXT);
		File scriptFile = new File(path + SCRIPT_EXT);
		File dataFile = new File(path + DATA_EXT);

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		JarOutputStream jos = null;

		try {
			fos = new FileOutputStream(archiveFile);
			bos = new BufferedOutputStream(fos);
			jos = new JarOutputStream(bos);

			ArchiveUtils.archiveFile(jos, propFile.getName(), propFile);
			ArchiveUtils.archiveFile(jos, scriptFile.getName(), scriptFile);
			// Optional: the .data entry, and later its deletion, are skipped when no such file
			// exists.
			if (dataFile.isFile()) {
				ArchiveUtils.archiveFile(jos, dataFile.getName(), dataFile);
			}
			jos.close();
			// Runs only after every entry was written and the jar was closed; an IOException
			// skips it and leaves the source files in place.
			if (deleteFiles) {
				if (dataFile.isFile()) {
					dataFile.delete();
				}
				scriptFile.delete();
				propFile.delete();
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			// Closes outermost first and ignores close errors, so the IOException rethrown above
			// is the one the caller sees.
			if (null != jos) {
				try {
					jos.close();
				} catch (Exception e) {
				}
			}
			if (null != bos) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public File getArchiveFile() {
		return archiveFile;
	}
}
