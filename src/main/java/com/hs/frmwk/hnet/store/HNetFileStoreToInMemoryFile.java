/*
 * Backs the store with an InMemoryFile, reading through InMemoryFileInputStream and writing
 * through InMemoryFileOutputStream. As in the file store, skipCount hides leading bytes from
 * length and reads, and appendMode is passed to each new output stream. Without a file, length is
 * 0 and the stream getters log a warning and return null.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * In-memory store.
 * 
 * @see HNetFileStore
 * @see InMemoryFile
 */
public class HNetFileStoreToInMemoryFile implements HNetFileStore
{
	static Logger logger = Logger.getLogger(HNetFileStoreToInMemoryFile.class);

	private InMemoryFile file = null;

	private long skipCount = 0;

	/**
	 * The append mode of the file store.
	 */
	private boolean appendMode = false;

	public HNetFileStoreToInMemoryFile()
	{
	}

	public HNetFileStoreToInMemoryFile(InMemoryFile file)
	{
		this.file = file;
	}

	public HNetFileStoreToInMemoryFile(InMemoryFile file, long skipCount)
	{
		this.file = file;
		this.skipCount = skipCount;
	}

	public void setInMemoryFile(InMemoryFile file)
	{
		this.file = file;
	}

	public InMemoryFile getInMemoryFile()
	{
		return file;
	}

	public Object getStorage()
	{
		return getInMemoryFile();
	}

	public void setSkipCount(long skipCount)
	{
		this.skipCount = skipCount;
	}

	public long getSkipCount()
	{
		return skipCount;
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
		if(null == file)
		{
			return 0L;
		}
		else
		{
			// A 50-byte file with skipCount 8 reports 42.
			return (file.length() - skipCount);
		}

	}

	public InputStream getInputStream()
	{
		InputStream is = null;

		if(null != file)
		{
			try
			{
				is = new InMemoryFileInputStream(file);

				if(skipCount > 0)
				{
					// Skips the hidden prefix, so reading starts at byte skipCount.
					is.skip(skipCount);
				}
			}
			catch(Exception e)
			{
				logger.fatal("Cannot open in-memory file inputstream!", e);
			}
		}
		else
		{
			logger.warn("Cannot open in-memory file inputstream. File is null!");
		}

		return is;
	}

	public OutputStream getOutputStream()
	{
		OutputStream os = null;

		if(null != file)
		{
			try
			{
				// skipCount plays no part in writing; only appendMode is passed on.
				os = new InMemoryFileOutputStream(file, appendMode);
			}
			catch(Exception e)
			{
				logger.fatal("Cannot open in-memory file outputstream!", e);
			}
		}
		else
		{
			logger.warn("Cannot open in-memory file outputstream. File is null!");
		}

		return os;
	}
}
