/*
 * Makes BouncyCastle's Strings.fromByteArray available under the project's own package; UrlBase64
 * uses it to turn encoded bytes into text.
 */
package com.icbc.hsm.utils.encoders;

/**
 * String helpers the project calls; BouncyCastle's Strings is final, so these hand on to it.
 */
public final class Strings {

	private Strings() {
	}

	/** One character per byte (ISO-8859-1). */
	public static String fromByteArray(byte[] bytes) {
		return com.icbc.bcprov.org.bouncycastle.util.Strings.fromByteArray(bytes);
	}
}
