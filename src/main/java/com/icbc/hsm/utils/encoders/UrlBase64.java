/*
 * Adds a String-returning helper to BouncyCastle's URL-safe Base64 encoder; the encoded bytes are
 * ASCII, so the one-char-per-byte conversion is exact.
 */
package com.icbc.hsm.utils.encoders;

/**
 * URL-safe Base64 encoder under the name the project imports; the work is BouncyCastle's.
 */
public class UrlBase64 extends com.icbc.bcprov.org.bouncycastle.util.encoders.UrlBase64 {

	public static String toBase64String(byte[] data) {
		return Strings.fromByteArray(encode(data));
	}
}
