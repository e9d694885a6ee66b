package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Writes into a JDBC blob from its first byte, through the stream of
 * {@link Blob#setBinaryStream(long)}: some drivers (H2) take only one
 * {@link Blob#setBytes(long, byte[], int, int)} per blob, but any number of bytes through that
 * stream. The blob holds the bytes once this stream is closed.
 */
public class BlobOutputStream extends OutputStream
{
	/** The blob written to. */
	private Blob blob = null;

	/** The blob's own stream, opened at the first write. */
	private OutputStream out = null;

	public BlobOutputStream(Blob blob)
	{
		this.blob = blob;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		try
		{
			if(null == out)
			{
				// JDBC counts from 1
				out = blob.setBinaryStream(1);
			}
			out.write(b, off, len);
		}
		catch(SQLException e)
		{
			throw new IOException("Cannot write binary stream: " + e.getMessage());
		}
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void flush() throws IOException
	{
		if(null != out)
		{
			out.flush();
		}
	}

	public void close() throws IOException
	{
		if(null != out)
		{
			out.close();
			out = null;
		}
	}
}
