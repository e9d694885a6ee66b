package com.hs.frmwk.hnet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Char parameter holder, default to 2 bytes of length.
 */
public class CharHolder implements HNetMarshal {
	private char value = 0;
	/**
	 * Constructor.
	 */
	public CharHolder() {
	}

	/**
	 * Constructor
	 * 
	 * @param value
	 */
	public CharHolder(char value) {
		this.value = value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(char value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public char getValue() {
		return value;
	}

	/**
	 * Always write 2 bytes to output stream.
	 */
	public void marshal(OutputStream out) {
		// The stream must implement DataOutput, or a ClassCastException is thrown and not caught
		// here. writeChar sends the high byte first.
		try {
			((DataOutput)out).writeChar(value);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending char parameter", e);
		}
	}

	/**
	 * Always read 2 bytes from input stream.
	 */
	public void unmarshal(InputStream in) {
		try {
			// The stream must implement DataInput. readChar throws EOFException when fewer than 2
			// bytes remain, and that becomes code 35.
			value = ((DataInput)in).readChar();
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving char parameter", e);
		}
	}

	/**
	 * Always return 2.
	 */
	public int getByteLength() {
		return 2;
	}

	/**
	 * Not used in fixed-size HNetMarshal.
	 */
	public void setCapacity(int capacity) {
	}

	/**
	 * Always return 2.
	 */
	public int getCapacity() {
		return 2;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(" [")
		  .append(getValue()).append("]");
		return sb.toString();
	}
}
