package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Boolean parameter holder.
 * 
 * This default implementation serialize the boolean parameter into 2 bytes -- 0 False, 1 True.
 * This can be changed by calling setByteSize(int) with another positive value.
 */
public class BooleanHolder implements HNetMarshal {
	static Logger logger = Logger.getLogger(BooleanHolder.class);
	
	private boolean value = false;
	/**
	 * Number of bytes on the wire. It is always positive, and both sides must use the same size or
	 * every later parameter is read at the wrong offset.
	 */
	private int byteSize = 2;

	/**
	 * Constructor with default byte size = 2 (2 bytes -- 0 for False, 1 for True).
	 */
	public BooleanHolder() {
	}

	/**
	 * Contructor.
	 * 
	 * @param byteSize
	 */
	public BooleanHolder(int byteSize) {
		if(byteSize <= 0)
			throw new IllegalArgumentException("Invalid byte size: " + byteSize);
		this.byteSize = byteSize;
	}
	
	/**
	 * Constructor with default byte size = 2 (2 bytes -- 0 for False, 1 for True)
	 * 
	 * @param value
	 */
	public BooleanHolder(boolean value) {
		this.value = value;
	}

	/**
	 * Constructor.
	 * 
	 * @param value
	 * @param byteSize
	 */
	public BooleanHolder(boolean value, int byteSize) {
		this(value);
		// Checked after this(value), so an invalid size throws before the object can be used.
		if(byteSize <= 0)
			throw new IllegalArgumentException("Invalid byte size: " + byteSize);
		this.byteSize = byteSize;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(boolean value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public boolean getValue() {
		return value;
	}

	/**
	 * @param byteSize a positive byte size
	 */
	public void setByteSize(int byteSize) {
		if(byteSize <= 0)
			throw new IllegalArgumentException("Invalid byte size: " + byteSize);
		this.byteSize = byteSize;
	}

	/**
	 * @return the byteSize
	 */
	public int getByteSize() {
		return byteSize;
	}

	/**
	 * This implementation convert the boolean value to a N-byte array with value of 0 or 1. (N = byteSize)
	 */
	public void marshal(OutputStream out) {
		try {
			// With the default size of 2, true is written as the 2-byte base-256 form of 1 and
			// false as two zero bytes.
			out.write(value ? NumberUtils.toBase256Number(1, byteSize) : NumberUtils.toBase256Number(0, byteSize));
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending boolean parameter", e);
		}
	}

	/**
	 * This implementation read N bytes and convert the corresponding integer value to boolean.
	 */
	public void unmarshal(InputStream in) {
		try {
			byte[] bytes = new byte[byteSize];
			int readLen = IOUtils.read(in, bytes, 0, byteSize);
			// A short read means the stream ended early, so raise code 35 instead of decoding a
			// partial value.
			if(readLen != byteSize)
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive boolean parameter.");
			
			int n = NumberUtils.toDecimalNumber(bytes);
			// Any non-zero value reads as true, so a peer sending 2 or 255 still gives true.
			value = (0 != n);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving boolean parameter", e);
		}
	}

	/**
	 * Return the byte size.
	 */
	public int getByteLength() {
		return byteSize;
	}

	/**
	 * Not used in fixed-size HNetMarshal.
	 */
	public void setCapacity(int capacity) {
	}

	/**
	 * Return the byte size.
	 */
	public int getCapacity() {
		return byteSize;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(" [")
		  .append(getValue()).append("]");
		return sb.toString();
	}
}
