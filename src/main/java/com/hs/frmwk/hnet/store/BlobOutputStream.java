package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Writes into a JDBC blob with {@link Blob#setBytes(long, byte[], int, int)}, from its first byte.
 */
public class BlobOutputStream extends OutputStream
{
	/** The blob written to. */
	private Blob blob = null;

	/** The position of the next byte; JDBC counts from 1. */
	private long pos = 1;

	public BlobOutputStream(Blob blob)
	{
		this.blob = blob;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		try
		{
			blob.setBytes(pos, b, off, len);
			pos += len;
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
}
