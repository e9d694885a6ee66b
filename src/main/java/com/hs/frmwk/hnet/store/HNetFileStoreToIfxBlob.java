/*
 * Adapts an Informix IfxBblob to the store interface. Reads use the driver's getBinaryStream,
 * while writes go through IfxBlobOutputStream, which buffers bytes and puts them into the blob on
 * flush or close. With no blob, length is 0 and the stream getters return null; other failures are
 * logged the same way.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;
import com.informix.jdbc.IfxBblob;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Informix blob store.
 * 
 * @see HNetFileStore
 * @see com.informix.jdbc.IfxBblob
 */
public class HNetFileStoreToIfxBlob implements HNetFileStore
{
	static Logger logger = Logger.getLogger(HNetFileStoreToIfxBlob.class);

	private IfxBblob blob = null;

	public HNetFileStoreToIfxBlob()
	{
	}

	public HNetFileStoreToIfxBlob(Object blob)
	{
		// The argument is cast, so anything other than an IfxBblob throws ClassCastException; null
		// is accepted.
		this.blob = (IfxBblob) blob;
	}

	public void setBlob(Object blob)
	{
		this.blob = (IfxBblob) blob;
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
				os = new IfxBlobOutputStream(blob);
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
