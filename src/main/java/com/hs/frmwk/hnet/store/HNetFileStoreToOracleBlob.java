/*
 * Adapts an Oracle BLOB to the store interface, using the driver's own binary input and output
 * streams. Before a stream is handed out, a closed BLOB is opened first: read-only for input,
 * read-write for output. An already open BLOB is used in whatever mode it has, and a missing blob
 * or any failure is logged and gives null.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

/**
 * Oracle blob store.
 * 
 * @see HNetFileStore
 * @see oracle.sql.BLOB
 */
public class HNetFileStoreToOracleBlob implements HNetFileStore
{
	static Logger logger = Logger.getLogger(HNetFileStoreToOracleBlob.class);

	private BLOB blob = null;

	public HNetFileStoreToOracleBlob()
	{
	}

	public HNetFileStoreToOracleBlob(Object blob)
	{
		// The argument is cast, so anything other than an Oracle BLOB throws ClassCastException.
		this.blob = (BLOB) blob;
	}

	public void setBlob(Object blob)
	{
		this.blob = (BLOB) blob;
	}

	public Object getStorage()
	{
		return this.blob;
	}

	public long length()
	{
		if(null == blob)
		{
			return 0L;
		}

		try
		{

		return blob.length();

		}
		catch(Exception e)
		{
			return 0L;
		}
	}

	public InputStream getInputStream()
	{
		InputStream is = null;

		if(null != blob)
		{
			try
			{
				if(!blob.isOpen())
				{
					logger.warn("The blob has been closed!");

					// Opened read-only here, so a later getOutputStream finds the blob already
					// open and skips its read-write open.
					blob.open(BLOB.MODE_READONLY);
				}
				else
				{
					logger.debug("The blob has been opened!");
				}

				is = blob.getBinaryStream();
			}
			catch(Exception e)
			{
				logger.fatal("Cannot open blob inputstream!", e);
			}
		}
		else
		{
			logger.warn("Cannot open blob inputstream. Blob is null!");
		}

		return is;
	}

	public OutputStream getOutputStream()
	{
		OutputStream os = null;

		if(null != blob)
		{
			try
			{
				if(!blob.isOpen())
				{
					logger.warn("The blob has been closed!");

					blob.open(BLOB.MODE_READWRITE);
				}
				else
				{
					logger.debug("The blob has been opened!");
				}

				os = blob.getBinaryOutputStream();
			}
			catch(Exception e)
			{
				logger.fatal("Cannot open blob outputstream!", e);
			}
		}
		else
		{
			logger.warn("Cannot open blob outputstream. Blob is null!");
		}

		return os;
	}

}
