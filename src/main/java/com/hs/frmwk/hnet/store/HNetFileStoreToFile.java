/*
 * Stores data in a file on disk. skipCount hides that many leading bytes from length and from the
 * input stream, and appendMode chooses whether output adds to the file or replaces it. Open
 * failures are logged and give a null stream rather than an exception.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;
import com.hs.frmwk.security.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * File-based store.
 * 
 * @see HNetFileStore
 */
public class HNetFileStoreToFile implements HNetFileStore
{
	static Logger logger = Logger.getLogger(HNetFileStoreToFile.class);

	private File file = null;

	/**
	 * Leading bytes ignored on read; writes still start at the file's beginning unless appendMode
	 * is set.
	 */
	private long skipCount = 0;

	/**
	 * The append mode of the file store.
	 */
	private boolean appendMode = false;

	public HNetFileStoreToFile()
	{
	}

	public HNetFileStoreToFile(File file)
	{
		this.file = file;
	}

	public HNetFileStoreToFile(File file, long skipCount)
	{
		this.file = file;
		this.skipCount = skipCount;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	public Object getStorage()
	{
		return getFile();
	}

	public void setSkipCount(long skipCount)
	{
		this.skipCount = skipCount;
	}

	public long getSkipCount()
	{
		return this.skipCount;
	}

	public void setAppendMode(boolean appendMode)
	{
		this.appendMode = appendMode;
	}

	public boolean getAppendMode()
	{
		return this.appendMode;
	}

	public long length()
	{
		long len = 0;

		if(null == file)
		{
			len = 0L;
		}
		else
		{
			if(file.exists() && !file.isDirectory())
			{
				// For a 100-byte file and skipCount 10 the length is 90; a missing file or a
				// directory gives 0.
				len = file.length() - skipCount;
			}
			else
			{
				len = 0;
			}
		}

		return len;
	}

	public InputStream getInputStream()
	{
		InputStream is = null;

		if(null != file)
		{
			try
			{

			// A path that is not a regular file, such as a missing one, reads as an empty stream
			// rather than null.
			if(file.isFile())
			{
				is = new FileInputStream(file);

				if(skipCount > 0)
				{
					// Moves the new stream past the hidden prefix, so the first read returns byte
					// skipCount of the file.
					is.skip(skipCount);
				}
			}
			else
			{
				byte[] bytes = new byte[0];

				is = new ByteArrayInputStream(bytes);
			}

			}
			catch(Exception e)
			{
				logger.fatal(SecurityUtil.removeCRLF("Cannot open file inputstream: " + file), e);
			}
		}
		else
		{
			logger.warn(SecurityUtil.removeCRLF("Cannot open file inputstream. File is null or not available: " + file));
		}

		return is;
	}

	public OutputStream getOutputStream()
	{
		FileOutputStream os = null;

		if(null != file)
		{
			try
			{

			// With appendMode false an existing file is truncated. The canonical path call can
			// itself fail with IOException, which is caught below.
			os = new FileOutputStream(file.getCanonicalPath(), appendMode);

			}
			catch(Exception e)
			{
				logger.fatal("Cannot open file outputstream!", e);
			}
		}
		else
		{
			logger.warn("Cannot open file outputstream. File is null!");
		}

		return os;
	}

	public String toString()
	{
		// Returns null, not the text "null", when no file is set.
		return (null == file) ? null : file.toString();
	}
}
