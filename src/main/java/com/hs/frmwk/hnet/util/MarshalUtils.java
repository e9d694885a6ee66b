/*
 * Encodes and decodes values for fixed-width binary parameters, and turns every IOException into
 * an HNetException. Send failures use CANNOT_SEND_PARAMS and receive failures use
 * CANNOT_RECEIVE_PARAMS. Each marshal method returns its fixed field width or the length it was
 * given, not a count measured from the stream. Each unmarshal method needs the whole field:
 * IOUtils.read keeps reading until the count is met or the stream ends, so a short count means the
 * stream ended early. The char methods cast their stream, so callers must pass a DataOutputStream
 * or DataInputStream; toByteArray and fromByteArray wrap their buffers to meet that.
 */
package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * It includes utilities for marshal and unmarshal
 * 
 */
public class MarshalUtils {
	static Logger logger = Logger.getLogger(MarshalUtils.class);
	
	/**
	 * A boolean goes out as a 2-byte number, 1 for true and 0 for false.
	 */
	public static int marshal(OutputStream out, boolean value) {
		try {
			out.write(value ? NumberUtils.toBase256Number(1, 2) :
					NumberUtils.toBase256Number(0, 2));
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling boolean parameter", e);
		}
		return 2;
	}
	
	/**
	 * Any nonzero 2-byte value decodes to true, not only 1.
	 */
	public static boolean unmarshalBoolean(InputStream in) {
		boolean value = false;
		try {
			byte[] bytes = new byte[2];
			int readLen = IOUtils.read(in, bytes, 0, 2);
			// This check fires only when the stream ends before 2 bytes arrive, so no IOException
			// cause is attached.
			if (readLen != 2) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling boolean parameter");
			}
			value = 0 != NumberUtils.toDecimalNumber(bytes);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling boolean parameter", e);
		}
		return value;
	}
	
	public static int marshal(OutputStream out, byte value) {
		try {
			// write(int) sends only the low 8 bits of the value.
			out.write(value);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling byte parameter", e);
		}
		return 1;
	}
	
	public static byte unmarshalByte(InputStream in) {
		byte value = 0;
		try {
			int read = in.read();
			if (read == -1) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling byte parameter");
			}
			// read() returns 0 to 255, and the cast gives the signed byte, so 200 becomes -56.
			value = (byte) read;
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling byte parameter", e);
		}
		return value;
	}
	
	public static int marshal(OutputStream out, byte[] value) {
		try {
			out.write(value);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling byteArray parameter", e);
		}
		// The return is the array length, which is the number of bytes handed to the stream.
		return value.length;
	}
	
	public static int marshal(OutputStream out, byte[] value, int off, int len) {
		try {
			out.write(value, off, len);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling byteArray parameter", e);
		}
		// Returns len as passed, without checking it against the array bounds first.
		return len;
	}
	
	public static byte[] unmarshalByteArray(InputStream in, int length) {
		// The array is sized before reading, so a length of 0 returns an empty array and reads
		// nothing.
		byte[] value = new byte[length];
		try {
			int readLen = IOUtils.read(in, value, 0, length); 
			if (readLen != length) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling byteArray parameter");
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling byteArray parameter", e);
		}
		return value;
	}
	
	/**
	 * Fills the caller's array from offset, and throws unless exactly len bytes arrive.
	 */
	public static void unmarshalByteArray(InputStream in, byte[] value, int offset, int len) {
		try {
			int readLen = IOUtils.read(in, value, offset, len); 
			if (readLen != len) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling byteArray parameter");
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling byteArray parameter", e);
		}
	}
	
	public static int marshal(OutputStream out, char value) {
		try {
			((DataOutputStream) out).writeChar(value);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling char parameter", e);
		}
		return 2;
	}
	
	public static char unmarshalChar(InputStream in) {
		char value = 0;
		try {
			// DataInputStream.readChar throws EOFException, an IOException, when fewer than 2
			// bytes remain, so that case is wrapped as well.
			value= ((DataInputStream) in).readChar();
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling char parameter", e);
		}
		return value;
	}
	
	
	/**
	 * A command id takes a 5-byte field: 4 formatted characters, then a zero byte.
	 */
	public static int marshalCommandId(OutputStream out, int commandId) {
		try {
			byte[] bytes = new byte[5];
			String commandDigits = CommandIdFormatter.format(commandId);
			// Only the first 4 bytes of the formatted text are copied. If it encodes to fewer than
			// 4 bytes, arraycopy throws IndexOutOfBoundsException, and that is not wrapped.
			System.arraycopy(
					commandDigits.getBytes(),
					0, bytes, 0, 4);
			bytes[4] = 0;
			out.write(bytes, 0, 5);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling commandId parameter", e);
		} catch (NumberFormatException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"NumberFormatException during marshaling commandId parameter", e);
		}
		return 5;
	}
	
	public static int unmarshalCommandId(InputStream in) {
		int commandId = 0;
		try {
			byte[] bytes = new byte[5];
			int readLen = IOUtils.read(in, bytes, 0, 5); 
			if (readLen != 5) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling commandId parameter");
			}
			// All 5 bytes are consumed, but only the first 4 are parsed. The trailing byte is not
			// checked.
			commandId = CommandIdFormatter.parse(new String(bytes, 0, 4)); 
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling commandId parameter", e);
		} catch (NumberFormatException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"Cannot parse command id.", e);
		}
		return commandId;
	}
	
	public static int marshal(OutputStream out, int value) {
		try {
			// Always 4 bytes on the wire, whatever the magnitude of value.
			out.write(NumberUtils.toBase256Number(value, 4));
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling int parameter", e);
		}
		return 4;
	}
	
	public static int unmarshalInt(InputStream in) {
		int value = 0;
		try {
			byte[] bytes = new byte[4];
			int readLen = IOUtils.read(in, bytes, 0, 4); 
			if (readLen != 4) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling int parameter");
			}
			value = NumberUtils.toDecimalNumber(bytes);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling int parameter", e);
		}
		return value;
	}
	
	public static int marshal(OutputStream out, long value) {
		try {
			// Always 8 bytes on the wire.
			out.write(NumberUtils.toBase256Number(value, 8));
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling long parameter", e);
		}
		return 8;
	}
	
	public static long unmarshalLong(InputStream in) {
		long value = 0;
		try {
			byte[] bytes = new byte[8];
			int readLen = IOUtils.read(in, bytes, 0, 8); 
			if (readLen != 8) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling long parameter");
			}
			value = NumberUtils.toDecimalNumberLong(bytes);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling long parameter", e);
		}
		return value;
	}
	
	public static int marshal(OutputStream out, short value) {
		try {
			out.write(NumberUtils.toBase256Number(value, 2));
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling short parameter", e);
		}
		return 2;
	}
	
	public static short unmarshalShort(InputStream in) {
		short value = 0;
		try {
			byte[] bytes = new byte[2];
			int readLen = IOUtils.read(in, bytes, 0, 2); 
			if (readLen != 2) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling short parameter");
			}
			// The decoded int is narrowed to short, which keeps its low 16 bits.
			value = (short) NumberUtils.toDecimalNumber(bytes);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling short parameter", e);
		}
		return value;
	}
	
	/**
	 * Writes a fixed-width field of exactly length bytes. For example, "AB" with length 5 sends
	 * 'A','B',0,0,0. A string whose bytes are longer than length is cut off with no zero
	 * terminator, and null sends all zeros.
	 */
	public static int marshal(OutputStream out, String value, int length) {
		try {
			byte[] bytes = new byte[length];
			// getBytes() with no argument uses the platform default charset, so both ends must
			// agree on it.
			byte[] srcBytes = null != value ? value.getBytes() : new byte[0];
			System.arraycopy(srcBytes, 0, bytes, 0,
					Math.min(length, srcBytes.length));
			out.write(bytes, 0, length);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshaling string parameter", e);
		}
		return length;
	}
	
	public static String unmarshalString(InputStream in, int length) {
		String value = null;
		try {
			byte[] bytes = new byte[length];
			int readLen = IOUtils.read(in, bytes, 0, length);
			if (readLen != length) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"IOException during unmarshaling string parameter");
			}
			// The string ends at the first zero byte, or takes the whole field if there is none.
			// For example, 'A','B',0,0,0 gives "AB".
			int i = 0;
			for (; i != readLen; i++) {
				if (0 == bytes[i]) {
					break;
				}
			}
			value = new String (bytes, 0, i);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshaling string parameter", e);
		}
		return value;
	}
	
	public static int marshal(OutputStream out, HNetMarshal hnm) {
		hnm.marshal(out);
		// Returns what the object reports as its length, not a count of the bytes it actually
		// wrote.
		return hnm.getByteLength();
	}
	
	public static int unmarshal(InputStream in, HNetMarshal hnm) {
		hnm.unmarshal(in);
		return hnm.getByteLength();
	}
	
	public static byte[] toByteArray(HNetMarshal hnm) {
		byte[] bytes = null;
		ByteArrayOutputStream baos = null;
		try {
			// BUFFER_LEN only sets the starting capacity, and the buffer grows if it needs to.
			baos = new ByteArrayOutputStream(HNetConstants.BUFFER_LEN);
			// a DataOutput, as the holders that cast to it need
			DataOutputStream dos = new DataOutputStream(baos);
			hnm.marshal(dos);
			// Flushes so that anything held in the DataOutputStream reaches baos before the bytes
			// are copied out.
			dos.flush();
			bytes = baos.toByteArray();
		} catch (Exception e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during marshal HNetMarshal parameter", e);
		} finally {
			if (null != baos) {
				try {
					// Closing a ByteArrayOutputStream has no effect on its data, so any failure
					// here is ignored.
					baos.close();
				} catch (Exception e) { }
			}
		}
		return bytes;
	}
	
	public static void fromByteArray(HNetMarshal hnm, byte[] bytes) {
		ByteArrayInputStream bais = null;
		try {
			// A null array makes the ByteArrayInputStream constructor throw NullPointerException.
			// The catch below reports that as CANNOT_RECEIVE_PARAMS.
			bais = new ByteArrayInputStream(bytes);
			// Bytes left over after hnm.unmarshal returns are not checked and are ignored. The
			// holders that cast to DataInput get one.
			hnm.unmarshal(new DataInputStream(bais));
		} catch (Exception e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during unmarshal HNetMarshal parameter", e);
		} finally {
			if (null != bais) {
				try {
					bais.close();
				} catch (Exception e) { }
			}
		}
	}
}
