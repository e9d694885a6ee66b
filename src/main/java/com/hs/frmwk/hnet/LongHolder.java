/*
 * Holds one long that is sent and received as exactly eight bytes. Like IntHolder, the
 * constructor-only memoryCopy flag chooses base-256 or memory-copy encoding, and sender and
 * receiver must agree on it. Unmarshal reads all eight bytes before replacing the value, and any
 * stream failure is wrapped in HNetException.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class LongHolder implements HNetMarshal {

	static Logger logger = Logger.getLogger(LongHolder.class);
	
	private long value = 0;
	/**
	 * Chooses the copyMemory conversions over base-256 for both marshal and unmarshal.
	 */
	private boolean memoryCopy = false;
	
	public LongHolder() {
		
	}
	
	public LongHolder(boolean memoryCopy) {
		this();
		this.memoryCopy = memoryCopy;
	}
	

	public LongHolder(long value) {
		this.value = value;
	}

	public LongHolder(long value, boolean memoryCopy) {
		this(value);
		this.memoryCopy = memoryCopy;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void marshal(OutputStream out) {
		try {
			if( ! memoryCopy ) {
				out.write(NumberUtils.toBase256Number(value, 8));
			} else {
				out.write(NumberUtils.copyMemoryToBytes(value, 8));
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during sending long parameter", e);
		}
	}

	public void unmarshal(InputStream in) {
		try {
			byte[] bytes = new byte[8];
			// Fewer than eight bytes ends the read with CANNOT_RECEIVE_PARAMS and leaves the
			// previous value unchanged.
			int readLen = IOUtils.read(in, bytes, 0, 8);
			if (readLen != 8) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"Cannot receive long parameter.");
			}
			if( ! memoryCopy ) {
				value = NumberUtils.toDecimalNumberLong(bytes);
			} else {
				value = NumberUtils.copyMemoryToLong(bytes);
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during receiving long parameter", e);
		}
	}

	public int getByteLength() {
		return 8;
	}

	/**
	 * The width never changes, so the argument is ignored and getCapacity reports 8.
	 */
	public void setCapacity(int capacity) {
	}

	public int getCapacity() {
		return 8;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString())
			.append(" [")
			.append(this.getValue())
			.append("]");
		return sb.toString();
	}
	
}
