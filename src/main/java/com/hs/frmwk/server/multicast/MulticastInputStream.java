package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementing DataInput
 * that reads a multicast message from a file 
 * in the multicast message directory
 * containing any attachment files
 * 
 *
 */
public class MulticastInputStream extends InputStream implements DataInput {

	private File messageFile = null;
	private boolean buffered = true;
	private boolean dataInput = true;
	
	/**
	 * Points at the message file first, then at the attachment opened by
	 * switchToAttachmentInputStream.
	 */
	private InputStream in = null;
	private File[] attachFiles = null;
	private int attachSizeReadCount = 0;
	private int attachCount = 0;
	/**
	 * -1 while the message file is being read; otherwise the index into attachFiles of the open
	 * attachment.
	 */
	private int attachIndex = -1;
	private boolean attachSizeRead = false;
	/**
	 * The four-byte size prefix that read(byte[], int, int) serves before the attachment's own
	 * bytes.
	 */
	private byte[] attachSizeBytes = null;
	
	/**
	 * the underlying stream is buffered
	 * and is DataInput
	 * @param messageFile the file contains the multicast message
	 * @throws IOException
	 */
	public MulticastInputStream(File messageFile)
		throws IOException
	{
		this(messageFile, true, true);
	}
	
	/**
	 * creates a multicast message stream
	 * @param messageFile the file holds the multicast raw message
	 * @param buffered if true, the underlying stream is buffered
	 * @param dataInput if true, the underlying stream is DataInput
	 * @throws IOException
	 */
	public MulticastInputStream(File messageFile, boolean buffered, boolean dataInput)
		throws IOException
	{
		this.messageFile = messageFile;
		this.buffered = buffered;
		this.dataInput = dataInput;
		
		// The same four wrapping choices are made again for the attachment in
		// switchToAttachmentInputStream.
		if (buffered && dataInput)
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(this.messageFile), HNetConstants.BUFFER_LEN));
		else if (buffered)
			in = new BufferedInputStream(new FileInputStream(this.messageFile), HNetConstants.BUFFER_LEN);
		else if (dataInput)
			in = new DataInputStream(new FileInputStream(this.messageFile));
		else
			in = new FileInputStream(this.messageFile);
		
		// check if any attachment file does exist
		File attachDir = new File(this.messageFile.getParentFile(), this.messageFile.getName() + ".d");
		if (attachDir.isDirectory()) {
			attachFiles = attachDir.listFiles();
		}
		attachCount = null == attachFiles ? 0 : attachFiles.length;
	}

	/**
	 * returns the file that contains the multicast message
	 * @return the file that contains the multicast message
	 */
	public File getMessageFile() {
		return messageFile;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int readLen = read(b);
		
		// Masking to 0..255 keeps a 0xFF byte from being taken as the -1 end-of-stream value.
		return readLen < 1 ? -1 : (b[0] & 0xff);
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Stream layout: the message bytes, then the attachment as four size bytes followed by its
	 * contents.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int readLen = -1;
		
		if (-1 == attachIndex) {
			// still reading message file
			readLen = in.read(b, off, len);
			// The call that reaches the end of the message returns -1 even when it opens an
			// attachment; the attachment bytes come from the next call.
			if (-1 == readLen) {
				// no more data available
				// may have attachments
				switchToAttachmentInputStream();
			}
		}
		else if (attachIndex < attachCount) {
			// reading any of attachment files
			if (!attachSizeRead) {
				// still reading the attachment size
				int size = Math.min(len, 4 - attachSizeReadCount);
				System.arraycopy(attachSizeBytes, attachSizeReadCount, b, off, size);
				readLen = size;
				
				if (len > size) {
					// fill the remaining bytes
					byte[] temp = new byte[len - size];
					int tempReadLen = in.read(temp, 0, len - size);
					// An empty attachment has no bytes after its size.
					if (tempReadLen > 0) {
						System.arraycopy(temp, 0, b, off + size, tempReadLen);
						readLen = size + tempReadLen;
					}
				}
				attachSizeReadCount += size;
				// After four prefix bytes, later calls read straight from the attachment.
				if (attachSizeReadCount > 3)
					attachSizeRead = true;
			}
			else {
				// attachment size is read
				// just read
				readLen = in.read(b, off, len);
				// As at the end of the message, the next call reads the next attachment.
				if (-1 == readLen) {
					switchToAttachmentInputStream();
				}
			}
		}
		
		return readLen;
	}

	public long skip(long n) throws IOException {
		return 0;
	}

	public int available() throws IOException {
		return 0;
	}

	public void close() throws IOException {
		in.close();
	}

	public void mark(int readlimit) {
	}

	public void reset() throws IOException {
	}

	public boolean markSupported() {
		return false;
	}

	/**
	 * The DataInput methods read the current underlying stream directly, without the prefix or the
	 * switch done by read(byte[], int, int). They throw IllegalStateException when the stream was
	 * built with dataInput false.
	 */
	public void readFully(byte[] b) throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		((DataInput)in).readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		((DataInput)in).readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).skipBytes(n);
	}

	public boolean readBoolean() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readBoolean();
	}

	public byte readByte() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readByte();
	}

	public int readUnsignedByte() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readUnsignedByte();
	}

	public short readShort() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readShort();
	}

	public int readUnsignedShort() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readUnsignedShort();
	}

	public char readChar() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readChar();
	}

	public int readInt() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readInt();
	}

	public long readLong() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readLong();
	}

	public float readFloat() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readFloat();
	}

	public double readDouble() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readDouble();
	}

	public String readLine() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readLine();
	}

	public String readUTF() throws IOException {
		if (!dataInput)
			throw new IllegalStateException("Does not include data input stream.");
		return ((DataInput)in).readUTF();
	}
	
	/**
	 * The pre-increment moves the index from -1 to 0 on the first call. When no attachment is
	 * left, nothing changes and in stays at its end.
	 */
	private void switchToAttachmentInputStream() throws IOException {
		if (++attachIndex < attachCount) {
			try { in.close(); } catch (IOException e) {}
			
			File attach = attachFiles[attachIndex];
			
			// convert attachment file size to Base256 int(4) byte array
			attachSizeBytes = NumberUtils.toBase256Number(attach.length(), 4);
			
			if (buffered && dataInput)
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(attach), HNetConstants.BUFFER_LEN));
			else if (buffered)
				in = new BufferedInputStream(new FileInputStream(attach), HNetConstants.BUFFER_LEN);
			else if (dataInput)
				in = new DataInputStream(new FileInputStream(attach));
			else
				in = new FileInputStream(attach);

			// Reset so the new attachment's prefix is served from its first byte.
			attachSizeRead = false;
			attachSizeReadCount = 0;
		}
	}
}
