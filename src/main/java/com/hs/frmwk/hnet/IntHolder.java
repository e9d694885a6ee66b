/*
 * Holds one mutable int that is sent and received as exactly four bytes through the HNetMarshal
 * contract. The memoryCopy flag picks the NumberUtils pair used by both marshal and unmarshal, so
 * the sending and receiving holders must be built with the same flag. Stream failures and short
 * reads surface as the unchecked HNetException instead of IOException.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class IntHolder implements HNetMarshal {

	static Logger logger = Logger.getLogger(IntHolder.class);
	
	private int value = 0;
	/**
	 * When true, the copyMemory encoding is used instead of base-256 in both directions; only the
	 * constructors set it, so it cannot change after construction.
	 */
	private boolean memoryCopy = false;
	
	public IntHolder() {
		
	}
	
	public IntHolder(boolean memoryCopy) {
		this();
		this.memoryCopy = memoryCopy;
	}

	public IntHolder(int value) {
		this.value = value;
	}
	
	public IntHolder(int value, boolean memoryCopy) {
		this(value);
		this.memoryCopy = memoryCopy;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Returns the value after the change; like the other inc and dec methods, it wraps silently
	 * past Integer.MAX_VALUE or Integer.MIN_VALUE, as Java int arithmetic does.
	 */
	public int inc() {
		this.value ++;
		return value;
	}

	public int inc(int value) {
		this.value += value;
		return this.value;
	}

	public int dec() {
		this.value --;
		return value;
	}

	public int dec(int value) {
		this.value -= value;
		return this.value;
	}

	public void marshal(OutputStream out) {
		try {
			if( ! memoryCopy ) {
				out.write(NumberUtils.toBase256Number(value, 4));
			} else {
				out.write(NumberUtils.copyMemoryToBytes(value, 4));
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during sending int parameter", e);
		}
	}

	public void unmarshal(InputStream in) {
		try {
			byte[] bytes = new byte[4];
			// A read of fewer than four bytes is rejected before decoding, so the current value is
			// replaced only when all four bytes arrived.
			int readLen = IOUtils.read(in, bytes, 0, 4);
			if (readLen != 4) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"Cannot receive int parameter.");
			}
			if( ! memoryCopy ) {
				value = NumberUtils.toDecimalNumber(bytes);
			} else {
				value = NumberUtils.copyMemoryToInt(bytes);
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during receiving int parameter", e);
		}
	}

	public int getByteLength() {
		return 4;
	}

	/**
	 * The width is fixed at four bytes, so the requested capacity is dropped and getCapacity
	 * always reports 4.
	 */
	public void setCapacity(int capacity) {
	}

	public int getCapacity() {
		return 4;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString())
			.append(" [")
			.append(this.getValue())
			.append("]");
		return sb.toString();
	}
	
}
