/*
 * Marshals one string parameter to and from a byte stream in one of two layouts, chosen by length.
 * A negative length (the default) means a 4-byte count from NumberUtils followed by the string
 * bytes. A non-negative length means a fixed field of exactly that many bytes, zero-padded on
 * write and cut at the first zero byte on read. The cstyle flag adds a terminating zero byte to
 * the variable layout, and one extra byte of room to fixed lengths given at construction. marshal
 * and unmarshal encode and decode text with the static charset name shared by every instance, or
 * with the platform default when it is null or unsupported.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * UNSSP Data Buffer -- holding string length, and the string.
 */
public class StringHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(StringHolder.class);

	/* Holder's value */
	private String value = null;

	/**
	 * Raw bytes of the last variable-length field read by unmarshal, terminator included;
	 * getOriginalValueBytes serves them.
	 */
	private byte[] valueBytes = null;

	/* Buffer's length */
	private int length = -1;

	/* for C char (C-string) */
	private boolean cstyle;

	/**
	 * Static, so setting it changes the charset for every holder at once, including ones already
	 * built; null selects the platform default.
	 */
	private static String strEncode = null;

	public static void setEncodingType(String strNewEncode)
    {
       strEncode = strNewEncode;
    }

    private String getEncodingType()
    {
        return strEncode;
    }

	public StringHolder()
	{
	}

	public StringHolder(String value)
	{
		this.value = value;
	}

	public StringHolder(boolean cstyle)
	{
		this.cstyle = cstyle;
	}

	public StringHolder(String value, boolean cstyle)
	{
		this(value);
		this.cstyle = cstyle;
	}

	public StringHolder(int length)
	{
		this.length = length;
	}

	public StringHolder(int length, boolean cstyle)
	{
		this(length);
		this.cstyle = cstyle;

		// One byte is added for the terminator, so StringHolder(10, true) gives an 11-byte fixed
		// field in which a 10-byte string still fits with its zero.
		if(this.cstyle)
		{
			this.length++;
		}
	}

	public StringHolder(String value, int length)
	{
		this.value = value;
		this.length = length;
	}
	public StringHolder(String value, int length, boolean cstyle)
	{
		this(value, length);
		this.cstyle = cstyle;

		if(this.cstyle)
		{
			this.length++;
		}
	}

	public StringHolder(StringBuffer valueBuffer)
	{
		// The field length is the buffer's capacity, not its content length: new
		// StringBuffer("abc") has capacity 19 by default, so the field is 19 bytes, 16 of them
		// zero padding.
		length = valueBuffer.capacity();

		// The whole content is the value, and the capacity its fixed length (length >= #bytes
		// of the value when the capacity is above the content's length).
		value = valueBuffer.toString();
	}

	public StringHolder(StringBuffer valueBuffer, boolean cstyle)
	{
		this(valueBuffer);
		this.cstyle = cstyle;

		if(this.cstyle)
		{
			length++;
		}
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Decodes with the platform default charset, without consulting strEncode.
	 */
	public void setValue(byte[] bytes)
	{
		value = new String(bytes);
	}

	public void setCstyle(boolean cstyle)
	{
		this.cstyle = cstyle;
	}

	public boolean getCstyle()
	{
		return this.cstyle;
	}

	/**
	 * Returns null for a null or empty value, otherwise the encoded bytes. In cstyle it adds one
	 * more trailing byte, which stays zero because new arrays are zero-filled, so "ab" gives 3
	 * bytes ending in 0.
	 */
	public byte[] getValueBytes()
	{
		byte[] bytes = null;

		if((null != value) && !"".equals(value))
		{
			if(cstyle)
			{
				byte[] tempBytes = null;
			    if (getEncodingType() == null)
		        {
                    tempBytes = value.getBytes();
		        }
		        else
		        {
		            try {
		                tempBytes = value.getBytes(getEncodingType());
		            } catch (UnsupportedEncodingException e) {
		                e.printStackTrace();
		                tempBytes = value.getBytes();
		            }
		        }
				bytes = new byte[tempBytes.length + 1];

				// Fill in bytes.
				System.arraycopy(tempBytes, 0, bytes, 0, tempBytes.length);
			}
			else
			{
	            if (getEncodingType() == null)
	            {
	                bytes = value.getBytes();
	            }
	            else
	            {
	                try {
	                    bytes = value.getBytes(getEncodingType());
	                } catch (UnsupportedEncodingException e) {
	                    e.printStackTrace();
	                    bytes = value.getBytes();
	                }
	            }
			}
		}

		return bytes;
	}

	/**
	 * Holders match only when their lengths match and the other's value is non-null and equal, so
	 * two holders with null values are never equal.
	 */
	public boolean equals(Object o)
	{
		boolean same = false;

		if(o instanceof StringHolder)
		{
			StringHolder other = (StringHolder) o;

			if((other.length == this.length) && (null != other.value))
			{
				same = other.value.equals(this.value);
			}
		}

		return same;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public int getLength()
	{
		return length;
	}

	public void marshal(OutputStream out)
	{
		byte[] bytes;

		try
		{

		// In the variable layout the count written is the size of getValueBytes, so in cstyle it
		// covers the terminator: "ab" writes count 3 and then a, b, 0. A null or empty value
		// writes just a count of 0.
		if(length < 0)
		{
			if((null != value) && !"".equals(value))
			{
				// Get the value bytes length.
		        byte[] valueBytes = getValueBytes();

			    int valueByteLen = valueBytes.length;

				bytes = NumberUtils.toBase256Number((valueByteLen ), 4);
				// Output the value bytes length.
				out.write(bytes, 0, 4);

				// Output the complete bytes of the value.
				out.write(valueBytes, 0, valueByteLen);
			}
			else
			{
				bytes = NumberUtils.toBase256Number((0 ), 4);

				// Just output 0 int.
				out.write(bytes, 0, 4);
			}
		}
		else
		{
			// allocate the defined buffer length.
			byte[] allocateBuffer = new byte[length];
			// Copy the value bytes into the allocated buffer.
			byte[] srcBytes = null;
			// In the fixed layout a null value writes length zero bytes.
			if (null != value) {
				if (getEncodingType() == null)
	            {
	                srcBytes = value.getBytes();
	            }
	            else
	            {
	                try {
	                    srcBytes = value.getBytes(getEncodingType());
	                } catch (UnsupportedEncodingException e) {
	                    e.printStackTrace();
	                    srcBytes = value.getBytes();
	                }
	            } 
			}
			else {
				srcBytes = new byte[0];
			}
			// Copies at most length bytes, so a longer encoded value is cut off and a shorter one
			// is padded with zeros: "abc" in a 5-byte field goes out as a, b, c, 0, 0.
			System.arraycopy(srcBytes, 0, allocateBuffer, 0, Math.min(srcBytes.length, length));

			// Output entire allocated buffer.
			out.write(allocateBuffer, 0, length);
		}

		}
		catch(IOException e)
		{
			// IOException is rethrown as the unchecked HNetException.
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending string parameter", e);
		}
	}

	public void unmarshal(InputStream in)
	{
		byte[] bytes;
		byte data;
		int i, readLen;

		try
		{

		if(length < 0)
		{
			// get the length of string from the entry.
			bytes = new byte[4];

			readLen = IOUtils.read(in, bytes, 0, 4);
			if(readLen != 4)
			{
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter.");
			}

			// The received count replaces the negative length, so later marshal, unmarshal or
			// getByteLength calls on this holder take the fixed-length branch with that count.
			length = NumberUtils.toDecimalNumber(bytes);

			// get the content.
			if(length > 0)
			{
				// read the content.
				valueBytes = readBytes(in, length);

				// In cstyle the last received byte is taken as the terminator and left out of the
				// value, so a count of 3 for a, b, 0 yields "ab".
				if(cstyle)
				{
	                value = decode(valueBytes, length-1);
				}
				else
				{
	                value = decode(valueBytes, length);
				}
			}
			else
			{
				// Indicate an empty string.
				value = "";
			}
		}
		else
		{
			// get fixed length's bytes.
			bytes = new byte[length];

			// read the value from the entry
			readLen = IOUtils.read(in, bytes, 0, length);
			// A short read is an error, not a partial string.
			if(readLen != length)
			{
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter.");
			}

			// find the terminated '\0' of the string.
			for(i = 0; i != readLen; i++)
			{
				data = bytes[i];

				// i ends at the first zero byte, or at readLen when there is none; a field of a,
				// b, 0, x gives i = 2 and the value "ab".
				if(0 == data)
				{
					break;
				}
			}

			// set up the string parameter.
	        value = decode(bytes, i);
		}

		}
		catch(IOException e)
		{
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving string parameter", e);
		}
	}

	/**
	 * Reads exactly count bytes in chunks of at most 8192, so memory grows only as data arrives
	 * rather than being allocated from the count up front. Any short chunk ends the read with
	 * HNetException.
	 */
	private static byte[] readBytes(InputStream in, int count) throws IOException
	{
		byte[] chunk = new byte[Math.min(count, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = count;

		while(remaining > 0)
		{
			int toRead = Math.min(remaining, chunk.length);
			int readLen = IOUtils.read(in, chunk, 0, toRead);
			if(readLen != toRead)
			{
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter.");
			}

			buffer.write(chunk, 0, readLen);
			remaining -= readLen;
		}

		return buffer.toByteArray();
	}

	/**
	 * Decodes the first len bytes with strEncode, falling back to the platform default if that
	 * name is not supported.
	 */
	private String decode(byte[] bytes, int len)
	{
		if (getEncodingType() != null)
		{
			try {
				return new String(bytes, 0, len, getEncodingType());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return new String(bytes, 0, len);
	}

	/**
	 * Only variable-length unmarshal sets valueBytes, so otherwise null comes back. In cstyle a
	 * copy without the last byte is returned, else the internal array itself.
	 */
	public byte[] getOriginalValueBytes()
	{
		byte[] bytes = null;

		if(valueBytes != null)
		{
			if(cstyle)
			{
				// cut the last byte - '\0'
				bytes = new byte[valueBytes.length - 1];
				System.arraycopy(valueBytes, 0, bytes, 0, valueBytes.length - 1);
			}
			else
			{
				bytes = valueBytes;
			}
		}

		return bytes;
	}

	/**
	 * Predicts what marshal writes: 4 for the count plus the encoded size, plus 1 in cstyle for a
	 * non-empty value, so "ab" in cstyle gives 4 + 2 + 1 = 7. The fixed layout gives length.
	 */
	public int getByteLength()
	{
		int len = 0;

		if(length < 0)
		{
			len += 4;

			if(null != value)
			{
				// Get the value bytes length.
				byte[] tempBytes = null;
		        if (getEncodingType() == null)
		        {
                    tempBytes = value.getBytes();
		        }
		        else
		        {
		            try {
		                tempBytes = value.getBytes(getEncodingType());
		            } catch (UnsupportedEncodingException e) {
		                e.printStackTrace();
		                tempBytes = value.getBytes();
		            }
		        }

				len += tempBytes.length;
			}

			if(cstyle && (null != value) && !"".equals(value))
			{
				len += 1;
			}
		}
		else
		{
			len = length;
		}

		return len;
	}

	/**
	 * Capacity is another name for length; setting it to -1 returns the holder to the variable
	 * layout.
	 */
	public void setCapacity(int capacity)
	{
		setLength(capacity);
	}

	public int getCapacity()
	{
		return getLength();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		// Appends ",length=n" only for the fixed layout, e.g. "[abc,length=5]".
		sb.append(" [").append(getValue()).append(length >= 0 ? ",length=" + length : "").append("]");

		return sb.toString();
	}
}
