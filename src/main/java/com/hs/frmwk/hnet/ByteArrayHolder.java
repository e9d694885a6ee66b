package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Byte array parameter holder.
 * 
 * <br/>This implementation default to byte length of N+4, 
 * where N is actual length of the byte[], and 4 is the N in Base-256 representation. 
 * If the length is fixed in advance, you can call setLength(int) to set a fixed length to achieve alignable structure. 
 * In this case, the length of serialized byte[] is fixed length. 
 * If N < fixed length (setLength), the byte[] will be zero padded to fixed length.
 * If N > fixed length (setLength), only the first fixed length bytes will be written. 
 * 
 * <br/> This implementation can hold an optional null byte in both cases of transmission. However, this option must be consistent
 *        between two sides. This implementation will remove the last byte from byte[] when receiving in this case.
 */
public class ByteArrayHolder implements HNetMarshal {
	static Logger logger = Logger.getLogger(ByteArrayHolder.class);
	
	private byte[] value = new byte[0];
	/**
	 * A negative value selects the 4-byte length prefix. Zero or more selects fixed-length mode
	 * with no prefix.
	 */
	private int length = -1;
	private boolean appendNullByte = false;

	/**
	 * Constructor.
	 */
	public ByteArrayHolder() {
		this(null, -1);
	}

	/**
	 * Constructor.
	 * 
	 * @param appendNullByte
	 */
	public ByteArrayHolder(boolean appendNullByte) {
		this();
		this.appendNullByte = appendNullByte;
	}

	/**
	 * Constructor.
	 * 
	 * @param value
	 */
	public ByteArrayHolder(byte[] value) {
		this(value, -1);
	}

	/**
	 * Constructor.
	 * 
	 * @param value
	 * @param appendNullByte
	 */
	public ByteArrayHolder(byte[] value, boolean appendNullByte) {
		this(value);
		this.appendNullByte = appendNullByte;
	}

	/**
	 * Constructor.
	 * 
	 * @param length
	 */
	public ByteArrayHolder(int length) {
		this(null, length);
	}

	/**
	 * Constructor.
	 * 
	 * @param length
	 * @param appendNullByte
	 */
	public ByteArrayHolder(int length, boolean appendNullByte) {
		this(length);
		this.appendNullByte = appendNullByte;
	}

	/**
	 * Constructor.
	 * 
	 * @param value
	 * @param length
	 */
	public ByteArrayHolder(byte[] value, int length) {
		// A null value is replaced by an empty array, so value is never null after construction.
		if(null != value)
			this.value = value;
		else if(this.value.length > 0)
			this.value = new byte[0];
		
		this.length = length;
	}

	/**
	 * Constructor.
	 * 
	 * @param value
	 * @param length
	 * @param appendNullByte
	 */
	public ByteArrayHolder(byte[] value, int length, boolean appendNullByte) {
		this(value, length);
		this.appendNullByte = appendNullByte;
	}

	/**
	 * @param length the length to set. If length < 0, serialize the byte[] with four bytes length as a prefix. 
	 *  Otherwise, serialize the byte[] with "length" bytes exactly without length prefix.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @return the length. 
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(byte[] value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public byte[] getValue() {
		return value;
	}

	/**
	 * @param appendNullByte the appendNullByte to set
	 */
	public void setAppendNullByte(boolean appendNullByte) {
		this.appendNullByte = appendNullByte;
	}

	/**
	 * @return the appendNullByte
	 */
	public boolean getAppendNullByte() {
		return appendNullByte;
	}

	/**
	 * If length < 0, serialize the byte[] with four bytes length as a prefix. 
	 * Otherwise, serialize the byte[] with "length" bytes exactly without length prefix.
	 */
	public void marshal(OutputStream out) {
		try {
			if(length < 0) {
				if(appendNullByte) {
					// The prefix counts the trailing null byte: 3 data bytes are sent as prefix 4,
					// the 3 bytes, then a 0, 8 bytes in all.
					byte[] lenBytes = NumberUtils.toBase256Number(value.length + 1, 4);
					out.write(lenBytes, 0, 4);
				} else {
					byte[] lenBytes = NumberUtils.toBase256Number(value.length, 4);
					out.write(lenBytes, 0, 4);
				}
				out.write(value);
			} else {
				// Fixed mode pads or truncates. With length 8, a 5-byte value is followed by 3
				// zeros, and a 10-byte value sends only its first 8 bytes.
				int remSize = length - value.length;
				if(remSize > 0) {
					out.write(value);
					byte[] remBytes = new byte[remSize];
					out.write(remBytes);
				} else {
					out.write(value, 0, length);
				}
			}
			
			// In fixed mode the null byte comes after the length bytes and is not counted in
			// length.
			if(appendNullByte)
				out.write(0);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending byteArray parameter", e);
		}
	}

	/**
	 * If length < 0, reading four bytes at first as actual length, and then reading actual length of bytes of byte[].
	 * Otherwise read "length" bytes exactly without reading length.
	 */
	public void unmarshal(InputStream in) {
		try {
			int readLen = 0;
			if(length < 0) {
				byte[] lenBytes = new byte[4];
				readLen = IOUtils.read(in, lenBytes, 0, 4);
				if(readLen != 4)
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive byteArray parameter (case 1): Read length (" + readLen + ") is not 4.");
				
				// From here on, length holds the received count, so later marshal or unmarshal
				// calls on this holder use fixed-length mode.
				length = NumberUtils.toDecimalNumber(lenBytes);
				// Drop the null byte from the count. A prefix of 0 then gives -1 and is rejected
				// below.
				if(appendNullByte)
					length--;
				if(length < 0)
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive byteArray parameter (case 1): Invalid length (" + length + ").");
				// Read in chunks instead of allocating the claimed length at once. A stream that
				// ends early yields fewer bytes and fails the count check below.
				value = readBytes(in, length);
				readLen = value.length;
			} else {
				// Fixed mode reads into the current value array, made length bytes long when it is
				// shorter.
				if(value.length < length)
					value = new byte[length];
				readLen = IOUtils.read(in, value, 0, length);
			}

			// The trailing null byte is consumed and discarded without checking its value.
			if(appendNullByte && in.read() < 0)
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive byteArray parameter: missing null byte.");
			
			if(readLen != length)
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, 
						"Cannot receive byteArray parameter (case 2): Read length (" + readLen + ") is not " + length + ".");

		} catch (Exception e) {
			// This catches Exception, so the HNetExceptions thrown above reach the caller wrapped
			// in another code 35 HNetException.
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving byteArray parameter", e);
		}
	}

	/**
	 * Returns at most len bytes, or fewer if the stream ends first.
	 */
	private static byte[] readBytes(InputStream in, int len) throws IOException {
		// Initial capacity is capped at BUFFER_LEN (4096), so a large claimed length does not
		// preallocate that much memory.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, HNetConstants.BUFFER_LEN));
		byte[] chunk = new byte[HNetConstants.BUFFER_LEN];
		int remaining = len;
		while(remaining > 0) {
			int n = IOUtils.read(in, chunk, 0, Math.min(remaining, chunk.length));
			if(n <= 0)
				break;
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	public int getByteLength() {
		// In prefix mode with a null byte, 10 data bytes give 10 + 4 + 1 = 15.
		int len = (length < 0) ? value.length : length;
		if(length < 0)
			len += 4;
		if(appendNullByte)
			len += 1;
		return len;
	}

	/**
	 * Simply call setLength(capacity).
	 */
	public void setCapacity(int capacity) {
		// A negative capacity switches back to the length prefix.
		setLength(capacity);
	}

	/**
	 * Simply call getLength().
	 */
	public int getCapacity() {
		return getLength();
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(" [")
		  .append(null != getValue() ? new String(getValue()) : "null").append("]");
		return sb.toString();
	}
}
