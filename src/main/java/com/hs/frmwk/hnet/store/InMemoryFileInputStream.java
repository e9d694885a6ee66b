/*
 * Reads an InMemoryFile's content from its own position up to the file's current size. The size is
 * read again on every call, so bytes appended by a writer after this stream was made can still be
 * read. mark and reset save and restore the position, and close does nothing.
 */
package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.InputStream;

public class InMemoryFileInputStream extends InputStream {

	private InMemoryFile	imf = null;
	private long			pos = 0;
	/**
	 * Starts at 0, so reset without an earlier mark rewinds to the start.
	 */
	private long			markedPos = 0;
	
	private byte[]			oneBytes = new byte[1];
	
	public InMemoryFileInputStream(InMemoryFile imf) {
		this.imf = imf;
	}
	
	public int available() throws IOException {
		return (int) (this.imf.size - this.pos);
	}

	public void close() throws IOException {
		
	}
	
	public void mark(int readlimit) {
		this.markedPos = this.pos;
	}
	
	public boolean markSupported() {
		return true;
	}
	
	public int read() throws IOException {
		
		// Goes through the bulk read; the 0xFF mask turns the signed byte into 0..255, so only end
		// of content gives -1.
		int readLen = read(this.oneBytes, 0, 1);
		if (-1 != readLen) {
			return this.oneBytes[0] & 0xFF;
		}
		return -1;
	}
	
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		
		// Copies whichever is smaller, len or the bytes left. For example, size 10, pos 8 and len
		// 5 copy 2 bytes and leave pos at 10.
		int availableLen = Math.min(len, (int) (this.imf.size - this.pos));
		if (availableLen > 0) {
			
			System.arraycopy(this.imf.data, (int) this.pos, b, off, availableLen);
			this.pos += availableLen;
			
			return availableLen;
		}
		
		return -1;
	}
	
	public void reset() throws IOException {
		this.pos = this.markedPos;
	}
	
	/**
	 * Clamped to the bytes left, so pos never passes size.
	 */
	public long skip(long n) throws IOException {
		long skipped = Math.min(n, this.imf.size - this.pos);
		this.pos += skipped;
		return skipped;
	}

}
