package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetProgressListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for the byte-level wire format: raw stream copies, little-endian unsigned reads and
 * zero-terminated fixed-size string fields.
 */
public class IOUtils {
	private static final int BUFFER_LEN = 4096;
	
	/**
	 * method copy
	 * 
	 * @param in InputStream
	 * @param out OutputStream
	 * @return copied length
	 * @throws IOException
	 */
	public static int copy(InputStream in, OutputStream out)
			throws IOException {
		int readLen = 0;
		byte[] bytes = new byte[BUFFER_LEN];
		// Reads until end of stream and flushes or closes neither stream.
		for (int curRead = in.read(bytes, 0, BUFFER_LEN); -1 != curRead;
				curRead = in.read(bytes, 0, BUFFER_LEN)) {
			readLen += curRead;
			out.write(bytes, 0, curRead);
		}
		return readLen;
	}
	
	/**
	 * method read
	 * 
	 * @param in InputStream
	 * @param bytes byte[]
	 * @param offset int
	 * @param len int
	 * @return read length
	 * @throws IOException
	 */
	public static int read(InputStream in, byte[] bytes, int offset, int len)
			throws IOException {
		int readLen = 0, curRead = 0;
		// Loops because a single read may return fewer bytes than asked. Fewer than len comes back
		// only at end of stream, and len 0 returns 0 without touching the stream.
		while (readLen < len) {
			curRead = in.read(bytes, offset + readLen, Math.min(BUFFER_LEN, len - readLen));
			if (-1 == curRead) {
				break;
			}
			readLen += curRead;
		}
		return readLen;
	}
	
	/**
	 * method readUInt
	 * 
	 * @param in InputStream
	 * @return long value
	 * @throws IOException
	 */
	public static long readUInt(InputStream in)
			throws IOException {
		long s = readUShort(in);
		// Little-endian: the low half comes first. Bytes 01 02 03 04 give 0x04030201. The long
		// cast keeps values from 0x80000000 up positive, where an int shift would make them
		// negative.
		return (((long) readUShort(in)) << 16) | s;
	}
	
	/**
	 * method readUShort
	 * 
	 * @param in InputStream
	 * @return int value
	 * @throws IOException
	 */
	public static int readUShort(InputStream in)
			throws IOException {
		int b = readUByte(in);
		// Bytes 0x34 then 0x12 give 0x1234. Both reads throw EOFException at end of stream, so a
		// partial value is never returned.
		return (readUByte(in) << 8) | b;
	}
	
	/**
	 * method readUByte
	 * 
	 * @param in InputStream
	 * @return int value
	 * @throws IOException
	 */
	public static int readUByte(InputStream in)
			throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}
	
	/**
	 * method writeCStyleString
	 * 
	 * @param out OutputStream
	 * @param s String
	 * @param size int
	 * @return written length
	 * @throws IOException
	 */
	public static int writeCStyleString(OutputStream out, String s, int size)
			throws IOException {
		byte[] buffer = new byte[size];
		byte[] sbytes = s.getBytes();
		// s must encode to fewer than size bytes, so the terminator fits; otherwise the copy or
		// the terminator store throws ArrayIndexOutOfBoundsException. Bytes after the terminator
		// stay zero, and the return value excludes the padding.
		int sbytesLen = sbytes.length;
		System.arraycopy(sbytes, 0, buffer, 0, sbytesLen);
		buffer[sbytesLen] = 0; // null-terminated
		out.write(buffer, 0, size);
		return sbytesLen;
	}
	
	/**
	 * method readCStyleString
	 * 
	 * @param in InputStream
	 * @param size int
	 * @return String
	 * @throws IOException
	 */
	public static String readCStyleString(InputStream in, int size)
			throws IOException {
		byte[] buffer = new byte[size];
		int readLen = in.read(buffer, 0, size);
		if (-1 == readLen) {
			return null;
		}
		readLen += read(in, buffer, readLen, size - readLen);
		int i = 0;
		for ( ; i < readLen; i++) {
			if (0 == buffer[i]) {
				break;
			}
		}
		return new String(buffer, 0, i);
	}
	
	/**
	 * method writeOutFromInput
	 * 
	 * @param out OutputStream
	 * @param in InputStream
	 * @param len int
	 * @return written length
	 * @throws IOException
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in, int len)
			throws IOException {
		return writeOutFromInput(out, in, len, false);
	}

	/**
	 * method writeOutFromInput
	 * 
	 * @param out OutputStream
	 * @param in InputStream
	 * @param len int
	 * @param autoFlush boolean
	 * @return written length
	 * @throws IOException
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in, int len, boolean autoFlush)
			throws IOException {
		return writeOutFromInput(out, in, len, autoFlush, null);
	}

	/**
	 * method writeOutFromInput
	 * 
	 * @param out OutputStream
	 * @param in InputStream
	 * @param len int
	 * @param autoFlush boolean
	 * @param gzippedHolder BooleanHolder whose value will indicate whether gzip-transferred or not
	 * @return written length
	 * @throws IOException
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in,
			int len, boolean autoFlush, BooleanHolder gzippedHolder) throws IOException {
		long readLen = 0;
		long totalLen = NumberUtils.getSafeLong(len);
		int curRead = 0;
		byte[] bytes = new byte[BUFFER_LEN];
		boolean isFirst = true;
		if (autoFlush) {
			while (readLen < totalLen) {
				// Never asks for more than the bytes still owed, so data past len stays in the
				// stream for the next reader.
				curRead = in.read(bytes, 0, Math.min(BUFFER_LEN, (int) (totalLen - readLen)));
				if (-1 == curRead) {
					break;
				}
				// Only the first chunk is checked for the gzip header. If len is 0 or the stream
				// is already at its end, the holder is left unchanged.
				if (null != gzippedHolder && isFirst) {
					isFirst = false;
					gzippedHolder.setValue(FileUtils.startsWith(bytes, HNetConstants.GZIP_MAGIC_BYTES));
				}
				out.write(bytes, 0, curRead);
				readLen += curRead;
				// Flushing after each chunk lets the receiver see data while the copy continues,
				// at the cost of one flush per chunk of up to 4096 bytes.
				out.flush();
			}
		} else {
			while (readLen < totalLen) {
				curRead = in.read(bytes, 0, Math.min(BUFFER_LEN, (int) (totalLen - readLen)));
				if (-1 == curRead) {
					break;
				}
				if (null != gzippedHolder && isFirst) {
					isFirst = false;
					gzippedHolder.setValue(FileUtils.startsWith(bytes, HNetConstants.GZIP_MAGIC_BYTES));
				}
				out.write(bytes, 0, curRead);
				readLen += curRead;
			}
		}
		return (int) readLen;
	}
	
	/**
	 * method writeOutFromInput
	 * 
	 * @param out OutputStream
	 * @param in InputStream
	 * @param len int
	 * @param listener ProgressListener
	 * @return written length
	 * @throws IOException
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in, int len, HNetProgressListener listener)
			throws IOException {
		return writeOutFromInput(out, in, len, listener, false);
	}
	
	/**
	 * method writeOutFromInput
	 * 
	 * @param out OutputStream
	 * @param in InputStream
	 * @param len int
	 * @param listener ProgressListener
	 * @param autoFlush boolean
	 * @return written length
	 * @throws IOException
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in, int len, HNetProgressListener listener, boolean autoFlush)
			throws IOException {
		return writeOutFromInput(out, in, len, listener, autoFlush, null);
	}
	/**
	 * method writeOutFromInput
	 * 
	 * @param out OutputStream
	 * @param in InputStream
	 * @param len int
	 * @param listener ProgressListener
	 * @param autoFlush boolean
	 * @param  gzippedHolder BooleanHolder whose value will indicate whether gzip-transferred or not
	 * @return written length
	 * @throws IOException
	 */
	public static int writeOutFromInput(OutputStream out, InputStream in,
			int len, HNetProgressListener listener, boolean autoFlush, BooleanHolder gzippedHolder)
			throws IOException {
		// A null listener falls back to the overload without progress reporting, so callers may
		// always pass one.
		if (null == listener) {
			return writeOutFromInput(out, in, len, autoFlush, gzippedHolder);
		} else {
			long readLen = 0;
			long totalLen = NumberUtils.getSafeLong(len);
			int curRead = 0;
			byte[] bytes = new byte[BUFFER_LEN];
			boolean isFirst = true;
			if (autoFlush) {
				while (readLen < totalLen) {
					curRead = in.read(bytes, 0, Math.min(BUFFER_LEN, (int) (totalLen - readLen)));
					if (-1 == curRead) {
						break;
					}
					if (null != gzippedHolder && isFirst) {
						isFirst = false;
						gzippedHolder.setValue(FileUtils.startsWith(bytes, HNetConstants.GZIP_MAGIC_BYTES));
					}
					out.write(bytes, 0, curRead);
					readLen += curRead;
					out.flush();
					// The listener gets each chunk's byte count, not a running total, and only
					// after that chunk has been written.
					listener.progressed(curRead);
				}
			} else {
				while (readLen < totalLen) {
					curRead = in.read(bytes, 0, Math.min(BUFFER_LEN, (int) (totalLen - readLen)));
					if (-1 == curRead) {
						break;
					}
					if (null != gzippedHolder && isFirst) {
						isFirst = false;
						gzippedHolder.setValue(FileUtils.startsWith(bytes, HNetConstants.GZIP_MAGIC_BYTES));
					}
					out.write(bytes, 0, curRead);
					readLen += curRead;
					listener.progressed(curRead);
				}
			}
			return (int) readLen;
		}
	}
	
	
}
