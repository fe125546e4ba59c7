/*
 * Static string validators built on precompiled regular expressions, plus hex conversion, XOR,
 * padding and a small JSON value lookup. The validators treat null as invalid and match the whole
 * string. The hex output is always upper case. IBM3624offset uses these checks on card numbers,
 * zones, pinblocks and offsets before anything is sent.
 */
package com.icbc.hsm.utils.encoders;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * Field checks and hex helpers shared by the HSM and verify clients.
 */
public final class GF {

	/**
	 * Each pattern is compiled once; Pattern is immutable, so the shared static instances are fine
	 * across threads.
	 */
	private static final Pattern NUMBER = Pattern.compile("[0-9]+");
	private static final Pattern HEX = Pattern.compile("[0-9A-Fa-f]+");
	/**
	 * This pattern matches the empty string, which is why verifyBase64 tests the length on its
	 * own.
	 */
	private static final Pattern BASE64 = Pattern.compile("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");
	/**
	 * Allows zero to two trailing dots as padding; verifyUrlBase64 adds the multiple-of-four
	 * length rule.
	 */
	private static final Pattern URL_BASE64 = Pattern.compile("[A-Za-z0-9_\\-]+\\.{0,2}");
	private static final Pattern LETTER_DIGIT = Pattern.compile("[A-Za-z0-9]+");

	private GF() {
	}

	/** Digits only, not empty. */
	public static boolean verifyNumber(String s) {
		return s != null && NUMBER.matcher(s).matches();
	}

	/** Digits only, exactly len of them. */
	public static boolean verifyNumber(String s, int len) {
		// matches() needs the whole string, so "123a" fails. The content check comes first, so
		// null never reaches s.length().
		return verifyNumber(s) && s.length() == len;
	}

	/** Hex digits only, not empty. */
	public static boolean verifyHex(String s) {
		return s != null && HEX.matcher(s).matches();
	}

	/** Hex digits only, exactly len of them. */
	public static boolean verifyHex(String s, int len) {
		return verifyHex(s) && s.length() == len;
	}

	/** Standard Base64 text, not empty. */
	public static boolean verifyBase64(String s) {
		return s != null && s.length() > 0 && BASE64.matcher(s).matches();
	}

	/** URL-safe Base64 text ('-', '_', '.' padding), not empty. */
	public static boolean verifyUrlBase64(String s) {
		// An empty string passes the length test but fails the pattern, whose '+' needs at least
		// one character.
		return s != null && s.length() % 4 == 0 && URL_BASE64.matcher(s).matches();
	}

	/** Letters and digits only, not empty. */
	public static boolean verifyLetterDigit(String s) {
		return s != null && LETTER_DIGIT.matcher(s).matches();
	}

	/** Null, empty or only white space. */
	public static boolean isBlank(String s) {
		// trim() also strips control characters below space, so "\t\n" counts as blank.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isBlank(byte[] b) {
		return b == null || b.length == 0;
	}

	/** Upper-case hex of the bytes. */
	public static String C2XS(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	/** Upper-case hex of the text's bytes in charset (null: the platform's). */
	public static String C2XS(String s, String charset) {
		try {
			// When charset is null, getBytes uses the platform default, so the hex can differ from
			// machine to machine.
			return C2XS(charset == null ? s.getBytes() : s.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			// A bad charset name is turned into an unchecked IllegalArgumentException, so callers
			// need not declare it.
			throw new IllegalArgumentException(e);
		}
	}

	/** The text whose bytes in charset (null: the platform's) the hex gives. */
	public static String X2CS(String hex, String charset) {
		byte[] b = X2CB(hex);
		try {
			return charset == null ? new String(b) : new String(b, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The bytes of a hex text; an odd length is read with a leading 0. */
	public static byte[] X2CB(String hex) {
		// Example: "ABC" becomes "0ABC" and decodes to {0x0A, 0xBC}.
		return Hex.decode(hex.length() % 2 == 0 ? hex : "0" + hex);
	}

	/** XOR of two hex texts of the same length, as upper-case hex (type 2: hex in, hex out). */
	public static String XOR(int type, String a, String b) {
		// Both texts go through X2CB, so an odd length gains a leading 0 before the XOR.
		return C2XS(bytesXor(X2CB(a), X2CB(b)));
	}

	/** XOR of two hex texts of the same length. */
	public static byte[] XOR(String a, String b) throws Exception {
		// Validates both texts first, so bad input throws a checked Exception before any decoding
		// happens.
		if (!verifyHex(a) || !verifyHex(b) || a.length() != b.length()) {
			throw new Exception("XOR needs two hex strings of the same length");
		}
		return bytesXor(X2CB(a), X2CB(b));
	}

	/**
	 * XOR of two byte arrays. When the lengths differ, the answer has the longer length: the
	 * shorter array is XORed into the start of the longer and the rest is kept.
	 */
	public static byte[] bytesXor(byte[] a, byte[] b) {
		byte[] longer = a.length >= b.length ? a : b;
		byte[] shorter = longer == a ? b : a;
		// Cloning leaves both inputs untouched. Example: {0x0F, 0xF0, 0x11} XOR {0xFF} gives
		// {0xF0, 0xF0, 0x11}.
		byte[] out = longer.clone();
		for (int i = 0; i < shorter.length; i++) {
			out[i] = (byte) (out[i] ^ shorter[i]);
		}
		return out;
	}

	/** s followed by repeats of pad up to len characters; a longer s is kept whole. */
	public static String padStringAfter(String s, String pad, int len) {
		if (s.length() >= len) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s);
		// Whole pad strings are appended, which can overshoot len, so the result is cut back. For
		// example, "12" padded with "AB" to 5 grows to "12ABAB" and returns "12ABA".
		while (sb.length() < len) {
			sb.append(pad);
		}
		return sb.substring(0, len);
	}

	/** The value of key in a flat JSON text ("key":"value" or "key":value), or null. */
	public static String keyToValue(String json, String key) {
		if (json == null || key == null) {
			return null;
		}
		int k = json.indexOf("\"" + key + "\"");
		if (k < 0) {
			return null;
		}
		// Starts searching just past the quoted key; the + 2 skips its two quote marks.
		int colon = json.indexOf(':', k + key.length() + 2);
		if (colon < 0) {
			return null;
		}
		int i = colon + 1;
		while (i < json.length() && json.charAt(i) == ' ') {
			i++;
		}
		if (i < json.length() && json.charAt(i) == '"') {
			// Example: in {"a":"x","b":5}, key "a" returns x, the text up to the next quote
			// character.
			int end = json.indexOf('"', i + 1);
			return end < 0 ? null : json.substring(i + 1, end);
		}
		int end = i;
		// An unquoted value ends at the next comma or closing brace. Key "b" in {"a":"x","b": 5}
		// gives "5" after trimming; a literal null gives Java null.
		while (end < json.length() && json.charAt(end) != ',' && json.charAt(end) != '}') {
			end++;
		}
		String v = json.substring(i, end).trim();
		return v.length() == 0 || "null".equals(v) ? null : v;
	}
}
