/*
 * Checks the blob's length and BitLen, then copies out the low 32 bytes of each 64-byte coordinate
 * field.
 */
package com.zf.safe.utils;

/**
 * SM2 public keys as the shield exports them (ECCPUBLICKEYBLOB: 4-byte little-endian BitLen, X[64],
 * Y[64], the values right-aligned).
 */
public class SMUtils {

	/** The blob's key as raw X||Y (64 bytes, as CertManage and the service take it), or null. */
	public static byte[] convertPublicKeyToASN1(byte[] blob) {
		// 132 is 4 + 64 + 64 bytes, the smallest blob that holds BitLen, X and Y.
		if (blob == null || blob.length < 132) {
			return null;
		}
		// The value is assembled little-endian: bytes 00 01 00 00 give 256, the only size
		// accepted.
		int bitLen = (blob[0] & 0xff) | (blob[1] & 0xff) << 8 | (blob[2] & 0xff) << 16 | (blob[3] & 0xff) << 24;
		if (bitLen != 256) {
			return null;
		}
		byte[] xy = new byte[64];
		// The values are right-aligned in 64-byte fields, so X starts at 4 + 32 = 36 and Y at 4 +
		// 64 + 32 = 100.
		System.arraycopy(blob, 4 + 32, xy, 0, 32);
		System.arraycopy(blob, 4 + 64 + 32, xy, 32, 32);
		return xy;
	}
}
