package com.hs.frmwk.hnet.store;

import com.informix.jdbc.IfxBblob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Informix blob outputstream.
 * 
 * <br>
 * Caches the content in memory and writes it to the blob when flushed, closed,
 * or when the cached content grows beyond 100k.
 */
public class IfxBlobOutputStream extends OutputStream
{
	public static final int BUFFER_LEN = 4 * 1024;

	/** The blob holding the input and output stream. */
	private IfxBblob blob = null;

	/** The position to write bytes; JDBC counts from 1. */
	private long pos = 1;

	/** The length of the blob */
	private long length = 0;

	private ByteArrayOutputStream bufferStream = null;

	public IfxBlobOutputStream(IfxBblob blob)
	{
		this.blob = blob;
		this.bufferStream = new ByteArrayOutputStream(BUFFER_LEN);

		try
		{
			this.length = this.blob.length();
		}
		catch(Exception e)
		{
		}
	}

	public void close() throws IOException
	{
		try
		{

		try
		{
			if(bufferStream.size() > 0)
			{
				flush();
			}
		}
		finally
		{
			blob.close();
		}

		}
		catch(SQLException e)
		{
			throw new IOException("Cannot close blob column: " + e.getMessage());
		}
	}

	public void flush() throws IOException
	{
		int length = bufferStream.size();

		if(length > 0)
		{
			try
			{
				byte[] bytes = bufferStream.toByteArray();

				blob.setBytes(pos, bytes);

				pos += length;

				try
				{
					bufferStream.close();
					bufferStream = null;
				}
				catch(Exception e)
				{
				}

				bufferStream = new ByteArrayOutputStream(BUFFER_LEN);

			}
			catch(SQLException e)
			{
				throw new IOException("Cannot write binary stream: " + e.getMessage());
			}
		}
	}

	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		bufferStream.write(b, off, len);

		if(bufferStream.size() > 102400)
		{
			flush();
		}
	}

	public void write(int b) throws IOException
	{
		bufferStream.write(b);
	}
}
