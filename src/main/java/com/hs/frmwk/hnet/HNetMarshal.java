package com.hs.frmwk.hnet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A parameter that travels on the HNet wire: it writes itself to a stream and reads itself back.
 * Failures are reported as the unchecked {@link HNetException}.
 */
public interface HNetMarshal {

	/**
	 * Writes this value to the stream.
	 * 
	 * @param out the stream to write to
	 */
	public void marshal(OutputStream out);

	/**
	 * Reads this value from the stream.
	 * 
	 * @param in the stream to read from
	 */
	public void unmarshal(InputStream in);

	/**
	 * @return the number of bytes that {@link #marshal(OutputStream)} writes
	 */
	public int getByteLength();

	/**
	 * Sets the fixed capacity of this value, where it has one.
	 * 
	 * @param capacity the capacity
	 */
	public void setCapacity(int capacity);

	/**
	 * @return the fixed capacity of this value, where it has one
	 */
	public int getCapacity();
}
