/*
 * Hashes the string's UTF-8 bytes with MD5, writes each byte as two lowercase hex digits, and
 * returns characters 8 to 23 of the 32-character result; a missing MD5 provider becomes an
 * IllegalStateException.
 */
package common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JMD5 {

	/**
	 * 16位MD5：32位小写十六进制MD5的第8到第24个字符
	 */
	public static String md516(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes(StandardCharsets.UTF_8));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
			return hex.substring(8, 24);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
