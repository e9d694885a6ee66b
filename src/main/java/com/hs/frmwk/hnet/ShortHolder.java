/*
 * Holds one short that is sent and received as exactly two base-256 bytes; unlike IntHolder and
 * LongHolder, it has no memory-copy option. Unmarshal reads both bytes, rejects a short read with
 * HNetException, and narrows the decoded int to short.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ShortHolder implements HNetMarshal {
	static Logger logger = Logger.getLogger(ShortHolder.class);

	private short value = 0;

	public ShortHolder() {

	}

	public ShortHolder(short value) {
		this.value = value;
	}

	public void setValue(short value) {
		this.value = value;
	}

	public short getValue() {
		return value;
	}

	public void marshal(OutputStream out) {
		try {
			out.write(NumberUtils.toBase256Number(value, 2));
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during sending short parameter", e);
		}
	}

	public void unmarshal(InputStream in) {
		try {
			byte[] bytes = new byte[2];
			// Fewer than two bytes is an error, and the current value is kept.
			int readLen = IOUtils.read(in, bytes, 0, 2);
			if (readLen != 2) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"Cannot receive short parameter.");
			}
			// The cast keeps only the low 16 bits of the decoded int.
			value = (short) NumberUtils.toDecimalNumber(bytes);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during receiving short parameter", e);
		}
	}

	public int getByteLength() {
		return 2;
	}

	/**
	 * The width is fixed at two bytes, so the requested capacity is ignored and getCapacity
	 * reports 2.
	 */
	public void setCapacity(int capacity) {
	}

	public int getCapacity() {
		return 2;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString())
		.append(" [")
		.append(this.getValue())
		.append("]");
		return sb.toString();
	}

}
