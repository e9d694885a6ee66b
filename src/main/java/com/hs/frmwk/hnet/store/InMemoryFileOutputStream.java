/*
 * Writes into an InMemoryFile's array at its own position and moves the file's size forward when a
 * write ends past the content. If a write would pass the size, the array is grown through
 * allocateMore before copying. Several streams may share one file, since the size lives in the
 * file.
 */
package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.OutputStream;

public class InMemoryFileOutputStream extends OutputStream {

	private InMemoryFile	imf = null;
	private long			pos = 0;

	private byte[]			oneBytes = new byte[1];
	
	public InMemoryFileOutputStream(InMemoryFile imf) throws IOException {
		this(imf, false);
	}
	
	/**
	 * Without appendMode, the content starts empty. With it, writing starts after the current
	 * content.
	 */
	public InMemoryFileOutputStream(InMemoryFile imf, final boolean appendMode) throws IOException {
		this.imf = imf;
		if (appendMode) {
			this.imf.allocateMore(4096);
			this.pos = this.imf.size;
		} else {
			// The old array is kept as capacity; only the size is reset, so later writes overwrite
			// the old content from the start.
			this.imf.size = 0;
		}
	}
	
	public void close() throws IOException {
		
	}
	
	public void flush() throws IOException {
		
	}
	
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		
		// Room is counted up to size, not up to the array's length, so any write that extends the
		// content grows the array. On a new empty file, writing 10 bytes calls allocateMore(10)
		// and makes a 4096-byte array; the next 10-byte write finds no room again and grows it to
		// 4106.
		int availableLen = (int) (this.imf.size - this.pos);
		if (len > availableLen) {
			this.imf.allocateMore(len - availableLen);
		}
				
		System.arraycopy(b, off, this.imf.data, (int) this.pos, len);
		
		this.pos += len;
		// size grows only when the write ends past the current content.
		if (this.pos > this.imf.size) {
			this.imf.size = this.pos;
		}
	}
	
	public void write(int b) throws IOException {
		
		// The cast keeps only the low 8 bits of b.
		this.oneBytes[0] = (byte)b;
		write(this.oneBytes, 0, 1);	
	}

}
