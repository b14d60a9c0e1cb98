/*
 * Static helpers for the BLE protocol: byte and hex conversions for logs and checks, a CRC-16 over
 * file data, the varint length field of E2 frames, and date, time zone and coordinate formatting.
 * Each method works only on its arguments and keeps no state.
 */
package com.zalvelio.sportwatch.ble.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class BleUtils {
	/**
	 * Text of the first len bytes, for comparing with command echoes such as "STARGETOK".
	 */
	public static String byteArrayToString(byte[] data, int len) {
		return byteArrayToString(data, 0, len);
	}

	/**
	 * Text of len bytes from offset; the zero padding after the text is left out.
	 */
	public static String byteArrayToString(byte[] data, int offset, int len) {
		// Trailing zeros are dropped one by one. An all-zero range gives an empty string, and
		// zeros inside the text stay.
		while (len > 0 && data[offset + len - 1] == 0) {
			len--;
		}
		// Decoded with the platform default charset.
		return new String(data, offset, len);
	}

	/**
	 * Keeps the low 8 bits, so -5 gives 0xFB.
	 */
	public static byte int2Byte(int value) {
		return (byte) value;
	}

	/**
	 * Unsigned value of the byte, 0 to 255.
	 */
	public static int byteToHexInt(byte b) {
		return b & 0xff;
	}

	/**
	 * Two lower-case hex digits: 0xFF gives "ff", 0x05 gives "05".
	 */
	public static String byteToHexString(byte b) {
		String hex = Integer.toHexString(b & 0xff);
		// Integer.toHexString drops leading zeros, so a single digit is padded.
		return hex.length() < 2 ? "0" + hex : hex;
	}

	/**
	 * Lower-case and without separators; an empty array gives an empty string.
	 */
	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(byteToHexString(b));
		}
		return sb.toString();
	}

	/**
	 * Upper-case hex of the first len bytes, separated by spaces: "43 08 FF".
	 */
	public static String byteArrayToStringForPrint(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// Masking first stops a negative byte such as -1 from printing as FFFFFFFF.
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * True when the bytes starting at offset spell text. False when data is too short to hold it.
	 */
	public static boolean byteContainText(byte[] data, String text, int offset) {
		// Both sides are compared as bytes in the default charset, so the result for non-ASCII
		// text depends on that charset.
		byte[] textBytes = text.getBytes();
		if (data.length < offset + textBytes.length) {
			return false;
		}
		for (int i = 0; i < textBytes.length; i++) {
			if (data[offset + i] != textBytes[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty array counts as all zero.
	 */
	public static boolean isAllZeroBytes(byte[] data) {
		for (byte b : data) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A new zero-filled 20-byte request buffer on every call, so actions on different threads
	 * never share one.
	 */
	public static byte[] getByte() {
		return new byte[20];
	}

	/**
	 * CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflection, no final xor).
	 */
	public static short genCrc(byte[] data) {
		// The check string 123456789 gives 0x29B1. An empty array leaves 0xFFFF, which is returned
		// as -1.
		int crc = 0xffff;
		for (byte b : data) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				// The int is never masked inside the loop. Bits pushed above bit 15 are never
				// shifted back down or tested, so only the low 16 bits kept at the end matter.
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}

	/**
	 * The same CRC as genCrc, unsigned: 0 to 65535.
	 */
	public static int genCrcInt(byte[] data) {
		return genCrc(data) & 0xffff;
	}

	/**
	 * Length field of an E2 frame as a base-128 varint: 7 bits per byte, low group first, the
	 * high bit set on every byte but the last. 12 gives one byte, 300 gives AC 02.
	 */
	public static byte[] e2LenToByteArray(int len) {
		// Five groups of 7 bits cover all 32 bits. The unsigned shift makes a negative length end
		// after five bytes instead of looping.
		byte[] buf = new byte[5];
		int size = 0;
		while ((len & ~0x7f) != 0) {
			buf[size++] = (byte) ((len & 0x7f) | 0x80);
			len >>>= 7;
		}
		buf[size++] = (byte) len;
		return Arrays.copyOf(buf, size);
	}

	/**
	 * Reads the varint written by e2LenToByteArray from the start of data and returns the length.
	 * outLen[0] receives the number of bytes the field used, or -1 (and the result is -1) when no
	 * final byte appears within the first 5 bytes.
	 */
	public static int getE2LenFromByteArray(byte[] data, int[] outLen) {
		int result = 0;
		for (int i = 0; i < data.length && i < 5; i++) {
			// For AC 02: 0x2C plus 2 shifted left by 7 gives 300, and outLen[0] becomes 2.
			result |= (data[i] & 0x7f) << (7 * i);
			if ((data[i] & 0x80) == 0) {
				outLen[0] = i + 1;
				return result;
			}
		}
		outLen[0] = -1;
		return -1;
	}

	/**
	 * Date of a watch file name: 24, 3, 7 read as "240307".
	 */
	public static SimpleDateFormat getFormatter() {
		return getFormatter("yyMMdd");
	}

	/**
	 * A new instance on every call, because SimpleDateFormat is not thread-safe.
	 */
	public static SimpleDateFormat getFormatter(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US);
	}

	/**
	 * The phone's current UTC offset in minutes, daylight saving included: UTC+8 gives 480.
	 */
	public static int getTimeZoneInt() {
		// Taken at the current instant, so daylight saving counts; UTC+5:30 gives 330.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
	}

	/**
	 * Rounds to 8 decimal places. Throws if the formatted text cannot be parsed back.
	 */
	public static double formatGPSLocusLatLng(double value) {
		// Always prints eight decimals with DecimalFormat's default half-even rounding, so
		// 22.123456789 becomes 22.12345679. The decimal separator comes from the default locale.
		DecimalFormat decimalFormat = new DecimalFormat("###.00000000");
		return Double.parseDouble(decimalFormat.format(value));
	}

	public static boolean isSupportBle(Context context) {
		// A null context reports no BLE support instead of failing.
		if (context == null) {
			return false;
		}
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
}
