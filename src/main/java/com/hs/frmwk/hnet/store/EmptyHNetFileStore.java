/*
 * Offers no storage at all: length is zero, every input stream is empty, and every output stream
 * is a new in-memory buffer that the store does not keep, so written bytes are lost.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Empty file store.
 * 
 * @see HNetFileStore
 */
public class EmptyHNetFileStore implements HNetFileStore
{
	static Logger logger = Logger.getLogger(EmptyHNetFileStore.class);

	public Object getStorage()
	{
		return null;
	}

	public long length()
	{
		return 0L;
	}

	public InputStream getInputStream()
	{
		ByteArrayInputStream bais = null;

		try
		{

		byte[] bytes = new byte[0];

		bais = new ByteArrayInputStream(bytes);

		}
		catch(Exception e)
		{
		}

		return bais;
	}

	public OutputStream getOutputStream()
	{
		ByteArrayOutputStream baos = null;

		try
		{

		// Each call gives a separate buffer, unrelated to earlier ones.
		baos = new ByteArrayOutputStream();

		}
		catch(Exception e)
		{
		}

		return baos;
	}
}
