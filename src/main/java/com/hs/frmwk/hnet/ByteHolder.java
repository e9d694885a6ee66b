package com.hs.frmwk.hnet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * byte parameter holder, default to 1 byte of length.
 */
public class ByteHolder implements HNetMarshal {
	private byte value = 0;

	/**
	 * Constructor.
	 */
	public ByteHolder() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param value
	 */
	public ByteHolder(byte value) {
		this.value = value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(byte value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * Always write 1 byte to output stream.
	 */
	public void marshal(OutputStream out) {
		try {
			// OutputStream.write(int) sends only the low 8 bits, so a negative byte goes out in
			// unsigned form, for example -1 as 0xFF.
			out.write(value);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending byte parameter", e);
		}
	}

	/**
	 * Always read 1 byte from input stream.
	 */
	public void unmarshal(InputStream in) {
		try {
			// read() returns -1 at end of stream, which is reported as an error rather than
			// being taken as 0xFF.
			int b = in.read();
			if (b < 0) {
				throw new EOFException("End of stream before byte parameter");
			}
			value = (byte)b;
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving byte parameter", e);
		}
	}

	/**
	 * Always return 1.
	 */
	public int getByteLength() {
		return 1;
	}

	/**
	 * Not used in fixed-size HNetMarshal.
	 */
	public void setCapacity(int capacity) {
	}

	/**
	 * Always return 1.
	 */
	public int getCapacity() {
		return 1;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(" [byte#")
		  .append(getValue()).append("]");
		return sb.toString();
	}
}
