/*
 * Static helpers that write and read 16- and 32-bit values at an index of a byte array. The index
 * plus the value's width must fit inside the array, or Java throws ArrayIndexOutOfBoundsException.
 */
package com.zalvelio.sportwatch.ble.util;

/**
 * Plain methods use big-endian order (high byte first); the Reverse methods use little-endian
 * order. Each get reads back what the matching put wrote at the same index.
 */
public class ByteUtil {
	/**
	 * 0x1234 becomes 12 34; putShortReverse writes 34 12.
	 */
	public static void putShort(byte[] b, short s, int index) {
		b[index] = (byte) (s >> 8);
		b[index + 1] = (byte) s;
	}

	public static short getShort(byte[] b, int index) {
		// Signed: FF FF reads back as -1, while getIntFrom2Byte gives 65535 for the same bytes.
		return (short) (((b[index] & 0xff) << 8) | (b[index + 1] & 0xff));
	}

	public static void putShortReverse(byte[] b, short s, int index) {
		b[index] = (byte) s;
		b[index + 1] = (byte) (s >> 8);
	}

	public static short getShortReverse(byte[] b, int index) {
		return (short) (((b[index + 1] & 0xff) << 8) | (b[index] & 0xff));
	}

	/**
	 * 1100 becomes 00 00 04 4C.
	 */
	public static void putInt(byte[] b, int x, int index) {
		b[index] = (byte) (x >> 24);
		b[index + 1] = (byte) (x >> 16);
		b[index + 2] = (byte) (x >> 8);
		b[index + 3] = (byte) x;
	}

	public static int getInt(byte[] b, int index) {
		return ((b[index] & 0xff) << 24) | ((b[index + 1] & 0xff) << 16)
				| ((b[index + 2] & 0xff) << 8) | (b[index + 3] & 0xff);
	}

	public static void putIntReverse(byte[] b, int x, int index) {
		b[index] = (byte) x;
		b[index + 1] = (byte) (x >> 8);
		b[index + 2] = (byte) (x >> 16);
		b[index + 3] = (byte) (x >> 24);
	}

	public static int getIntReverse(byte[] b, int index) {
		return ((b[index + 3] & 0xff) << 24) | ((b[index + 2] & 0xff) << 16)
				| ((b[index + 1] & 0xff) << 8) | (b[index] & 0xff);
	}

	/**
	 * Only the low 16 bits of x are written, high byte first.
	 */
	public static void putIntTo2Byte(byte[] b, int x, int index) {
		// 70000 is 0x11170, so 11 70 is written and the top bits are lost.
		putShort(b, (short) x, index);
	}

	/**
	 * Unsigned, 0 to 65535.
	 */
	public static int getIntFrom2Byte(byte[] b, int index) {
		return getShort(b, index) & 0xffff;
	}

	/**
	 * The same unsigned 16 bits as getIntFrom2Byte, returned as a char.
	 */
	public static char getChar(byte[] b, int index) {
		return (char) (((b[index] & 0xff) << 8) | (b[index + 1] & 0xff));
	}

	/**
	 * The zero padding after the text is left out, as in BleUtils.byteArrayToString.
	 */
	public static String getString(byte[] b) {
		// Covers the whole array, decoded with the platform default charset.
		return BleUtils.byteArrayToString(b, b.length);
	}
}
