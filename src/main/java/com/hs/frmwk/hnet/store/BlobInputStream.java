/*
 * Reads a JDBC Blob as an InputStream by keeping a zero-based position and asking Blob.getBytes
 * for each requested range, then advancing past whatever comes back. The blob length is fetched
 * once at construction, and mark, reset and skip only move the position.
 */
package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobInputStream extends InputStream 
{
  private Blob blob = null;
  
  /** The length of the blob. */
  private long length = 0L;
  
  /** The position to be read. */
  private long pos = 0L;
  
  private long markedPos = 0L;

  public BlobInputStream(Blob blob) {
    this.blob = blob;
    
    // A SQLException becomes IllegalStateException, while any other failure leaves length at 0, so
    // reads report end of stream at once.
    try {
		length = this.blob.length();
	} catch (SQLException e) {
		throw new IllegalStateException("Cannot read blob length", e);
	} catch (Exception e) {}
  }

  public int available() throws IOException {
    return 0;
  }

  public void close() throws IOException {
  }

  public void mark(int readlimit) {
    markedPos = pos;
  }

  public boolean markSupported() {
    
    return true;
  }

  public int read() throws IOException {
    int b = -1;
    byte[] bytes = new byte[1];
    
    int readLen = read(bytes, 0, 1);
    if (readLen > 0) {
      // Masking turns byte 0xFF into 255 rather than -1, which read keeps for end of stream.
      b = bytes[0] & 0xFF;
    }
    
    return b;
  }

  public int read(byte[] b) throws IOException {
    
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int readLen = -1;
    
    try {
    	
		// At or past the end, a request for bytes gets -1; a zero-length request goes on to
		// getBytes.
		if (pos >= length && len > 0) {
			return -1;
		}
		// pos counts from 0, JDBC from 1
		byte[] bytes = blob.getBytes(pos + 1, len);
		if (null != bytes) {
			
			readLen = bytes.length;
			
			if (readLen > 0) {
				System.arraycopy(bytes, 0, b, off, readLen);
				
				pos += readLen;
			}
		}
		
		return readLen;
	} catch (SQLException e) {
		throw new IOException(e.getMessage());
	}
  }

  public void reset() throws IOException {
    
    pos = markedPos;
  }

  public long skip(long n) throws IOException {
    pos += n;
    
    // Clamps to the end: with length 10 and pos 8, skip(5) moves to 10 and returns 2.
    if (pos > length) {
    	n -= pos - length;
    	pos = length;
    }
    
    return n;
  }

}
