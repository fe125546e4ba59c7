/*
 * Small byte-array helpers for null or all-zero checks and hex text.
 */
package com.zf.safe.utils;

public class Utils {

	/** true for null, empty or all-zero data. */
	public static boolean byteArrayIsNull(byte[] data) {
		if (data == null) {
			return true;
		}
		// An empty array never enters the loop, so it also counts as null.
		for (byte b : data) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	public static String bytesToHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// This writes upper-case hex, unlike MD5Utils: {0x0A, (byte) 0xFF} gives "0AFF".
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
