package com.hs.frmwk.hnet.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Number conversions of the HNet wire: base 256 with the most significant byte first, the
 * little-endian memory-copy layout, and right-aligned ASCII decimals.
 */
public class NumberUtils {

	private static final Random random = new SecureRandom();

	private NumberUtils() {
	}

	/**
	 * Writes a number in n bytes, most significant byte first, in two's complement.
	 *
	 * @param v the number
	 * @param n the byte count, at most 8
	 * @return the n bytes
	 */
	public static byte[] toBase256Number(long v, int n) {
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			bytes[n - 1 - i] = (byte) (v >> (8 * i));
		}
		return bytes;
	}

	/**
	 * Reads a number written by {@link #toBase256Number(long, int)}: most significant byte first,
	 * the first byte's sign extends, so four bytes read as a signed int.
	 *
	 * @param bytes the bytes
	 * @return the number; for more than four bytes, its low 32 bits
	 */
	public static int toDecimalNumber(byte[] bytes) {
		return (int) toDecimalNumberLong(bytes);
	}

	/**
	 * Reads a number of up to eight bytes, most significant byte first, the first byte's sign
	 * extending.
	 *
	 * @param bytes the bytes
	 * @return the number
	 */
	public static long toDecimalNumberLong(byte[] bytes) {
		if (0 == bytes.length) {
			return 0;
		}
		long v = bytes[0];
		for (int i = 1; i < bytes.length; i++) {
			v = (v << 8) | (bytes[i] & 0xff);
		}
		return v;
	}

	/**
	 * Writes a number in n bytes in the native memory layout, least significant byte first.
	 *
	 * @param v the number
	 * @param n the byte count, at most 8
	 * @return the n bytes
	 */
	public static byte[] copyMemoryToBytes(long v, int n) {
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			bytes[i] = (byte) (v >> (8 * i));
		}
		return bytes;
	}

	/**
	 * Reads an int from the native memory layout, least significant byte first. Only the first
	 * four bytes count.
	 *
	 * @param bytes the bytes
	 * @return the int
	 */
	public static int copyMemoryToInt(byte[] bytes) {
		int v = 0;
		for (int i = Math.min(4, bytes.length) - 1; i >= 0; i--) {
			v = (v << 8) | (bytes[i] & 0xff);
		}
		return v;
	}

	/**
	 * Reads a long from the native memory layout, least significant byte first, as written by
	 * {@link #copyMemoryToBytes(long, int)} with eight bytes. Only the first eight bytes count.
	 *
	 * @param bytes the bytes
	 * @return the long
	 */
	public static long copyMemoryToLong(byte[] bytes) {
		long v = 0;
		for (int i = Math.min(8, bytes.length) - 1; i >= 0; i--) {
			v = (v << 8) | (bytes[i] & 0xff);
		}
		return v;
	}

	/**
	 * Reads an int as unsigned.
	 *
	 * @param i the int
	 * @return its value from 0 to 2^32 - 1
	 */
	public static long getSafeLong(int i) {
		return i & 0xffffffffL;
	}

	/**
	 * Writes a number as ASCII decimal digits right-aligned in n bytes, padded on the left, e.g.
	 * 0 in five bytes padded with spaces is <code>"    0"</code>.
	 *
	 * @param v the number
	 * @param n the byte count
	 * @param pad the pad byte
	 * @return the n bytes
	 */
	public static byte[] intToAsciiBytes(int v, int n, byte pad) {
		byte[] digits = Integer.toString(v).getBytes();
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			int d = digits.length - n + i;
			bytes[i] = d >= 0 ? digits[d] : pad;
		}
		return bytes;
	}

	/**
	 * Reads ASCII decimal digits, ignoring spaces and NUL bytes.
	 *
	 * @param bytes the bytes
	 * @return the number; 0 when there is no digit
	 */
	public static int asciiBytesToInt(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			if (' ' != bytes[i] && 0 != bytes[i]) {
				sb.append((char) bytes[i]);
			}
		}
		return 0 == sb.length() ? 0 : Integer.parseInt(sb.toString());
	}

	/**
	 * Returns a random non-negative number.
	 *
	 * @param bits the number of random bits
	 * @return a number from 0 to 2^bits - 1
	 */
	public static BigInteger getRandomAsBigInteger(int bits) {
		return new BigInteger(bits, random);
	}
}
