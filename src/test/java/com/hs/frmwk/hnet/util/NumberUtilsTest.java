/*
 * Pins the byte orders and text forms of the NumberUtils conversions: base 256 puts the most
 * significant byte first, memory copies put the least significant byte first, and ASCII numbers
 * are padded on the left.
 */
package com.hs.frmwk.hnet.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberUtilsTest {

	@Test
	public void base256RoundTripsMostSignificantByteFirst() {
		assertArrayEquals(new byte[] {0x01, 0x02}, NumberUtils.toBase256Number(0x0102, 2));
		// 3001 is 11 × 256 + 185, which gives the bytes 0x0b and 0xb9 after two leading zeros.
		assertArrayEquals(new byte[] {0, 0, 0x0b, (byte) 0xb9}, NumberUtils.toBase256Number(3001, 4));
		int[] ns = {2, 4, 5};
		int[] values = {0, 1, 300, -1, -300, 32767, -32768};
		for (int n : ns) {
			for (int v : values) {
				// Every value, negative ones included, must come back from its 2-, 4- and 5-byte
				// forms. 32767 and -32768 are the ends of the 2-byte range.
				assertEquals(v, NumberUtils.toDecimalNumber(NumberUtils.toBase256Number(v, n)));
			}
		}
		assertEquals(Integer.MIN_VALUE, NumberUtils.toDecimalNumber(NumberUtils.toBase256Number(Integer.MIN_VALUE, 4)));
		// -2 in four bytes is two's complement: all ones except the lowest bit.
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe},
				NumberUtils.toBase256Number(-2, 4));
		long[] longs = {0, 5000000000L, -5000000000L, Long.MAX_VALUE, Long.MIN_VALUE};
		for (long v : longs) {
			assertEquals(v, NumberUtils.toDecimalNumberLong(NumberUtils.toBase256Number(v, 8)));
		}
	}

	@Test
	public void memoryCopyIsLittleEndian() {
		assertArrayEquals(new byte[] {0x04, 0x03, 0x02, 0x01}, NumberUtils.copyMemoryToBytes(0x01020304, 4));
		assertEquals(-7, NumberUtils.copyMemoryToInt(NumberUtils.copyMemoryToBytes(-7, 4)));
		// A value that fits in an int survives an 8-byte copy read back as an int.
		assertEquals(123456, NumberUtils.copyMemoryToInt(NumberUtils.copyMemoryToBytes(123456L, 8)));
	}

	@Test
	public void asciiBytesArePaddedOnTheLeft() {
		// Byte 32 is the ASCII space, which fills the unused places to the left of the digits up
		// to a width of 5.
		assertEquals("    0", new String(NumberUtils.intToAsciiBytes(0, 5, (byte) 32)));
		assertEquals(" 4096", new String(NumberUtils.intToAsciiBytes(4096, 5, (byte) 32)));
		assertEquals(4096, NumberUtils.asciiBytesToInt(" 4096".getBytes()));
		// Zero bytes after the digits do not change the parsed value.
		assertEquals(886, NumberUtils.asciiBytesToInt(new byte[] {'8', '8', '6', 0, 0}));
	}

	@Test
	public void unsignedAndRandomAreNonNegative() {
		// -1 read as an unsigned 32-bit value is 2^32 - 1.
		assertEquals(4294967295L, NumberUtils.getSafeLong(-1));
		assertTrue(NumberUtils.getRandomAsBigInteger(45).signum() >= 0);
	}
}
