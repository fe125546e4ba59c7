/*
 * Hashes text by MD5 over its UTF-8 bytes and renders the 16-byte digest as 32 lower-case hex
 * characters.
 */
package com.zf.safe.utils;

import java.security.MessageDigest;
import java.util.Base64;

/**
 * The request signs: MD5 as lower-case hex. Plain Java, so the service side can check a sign with
 * the same code.
 */
public class MD5Utils {

	public static String getMD5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/** MD5 of the Base64 text of data (the stamp image hash). */
	public static String getMD5FromBase64Temp(byte[] data) {
		return getMD5(Base64.getEncoder().encodeToString(data));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask turns each byte into 0..255, so (byte) -1 prints as ff and (byte) 10 as 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
