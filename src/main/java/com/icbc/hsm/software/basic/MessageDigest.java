/*
 * Computes plain hashes and HMACs over byte arrays or input streams. Each of the four methods maps
 * the same names to a digest: MD5, SHA1, SHA224, SHA256, SHA384, SHA512, SM3, and SHA3- followed
 * by a bit length. The HMAC methods first convert the key with Helper.toBCkey and wrap the chosen
 * digest in HMac. The stream methods feed data in 4096-byte chunks. Output length equals the
 * digest size, e.g. 32 bytes for SHA256 or SM3.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.HMac;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;

import java.io.InputStream;

public class MessageDigest {

	/**
	 * The private constructor leaves only the static methods in use.
	 */
	private MessageDigest() {
	}

	public static byte[] digest(String algName, byte[] dat) throws Exception {
		Digest d;
		if ("MD5".equalsIgnoreCase(algName))
			d = new MD5Digest();
		else if ("SHA1".equalsIgnoreCase(algName))
			d = new SHA1Digest();
		else if ("SHA224".equalsIgnoreCase(algName))
			d = new SHA224Digest();
		else if ("SHA256".equalsIgnoreCase(algName))
			d = new SHA256Digest();
		else if ("SHA384".equalsIgnoreCase(algName))
			d = new SHA384Digest();
		else if ("SHA512".equalsIgnoreCase(algName))
			d = new SHA512Digest();
		else if ((algName != null) && (algName.startsWith("SHA3-"))) {
			// "SHA3-256" gives the substring "256" and a 256-bit SHA3 digest of 32 bytes. The
			// prefix test is case-sensitive, unlike the other names, so "sha3-256" is rejected. A
			// non-numeric suffix throws NumberFormatException.
			int bitLength = Integer.parseInt(algName.substring(5));
			d = new SHA3Digest(bitLength);
		} else if ("SM3".equalsIgnoreCase(algName))
			d = new SM3Digest();
		else {
			throw new ParmErrorException("Digest Algorithm Name error:"
					+ algName);
		}
		byte[] out = new byte[d.getDigestSize()];
		// A null array is treated as empty input, giving the hash of zero bytes rather than an
		// error.
		if (dat != null) {
			d.update(dat, 0, dat.length);
		}
		d.doFinal(out, 0);
		d.reset();
		return out;
	}

	public static byte[] hashingMAC(CipherParameters key, String algName,
			byte[] dat) throws Exception {
		key = Helper.toBCkey(key);

		Digest d;
		if ("MD5".equalsIgnoreCase(algName))
			d = new MD5Digest();
		else if ("SHA1".equalsIgnoreCase(algName))
			d = new SHA1Digest();
		else if ("SHA224".equalsIgnoreCase(algName))
			d = new SHA224Digest();
		else if ("SHA256".equalsIgnoreCase(algName))
			d = new SHA256Digest();
		else if ("SHA384".equalsIgnoreCase(algName))
			d = new SHA384Digest();
		else if ("SHA512".equalsIgnoreCase(algName))
			d = new SHA512Digest();
		else if ((algName != null) && (algName.startsWith("SHA3-"))) {
			int bitLength = Integer.parseInt(algName.substring(5));
			d = new SHA3Digest(bitLength);
		} else if ("SM3".equalsIgnoreCase(algName))
			d = new SM3Digest();
		else {
			throw new ParmErrorException("Digest Algorithm Name error:"
					+ algName);
		}
		// HMac output equals the underlying digest size, e.g. 64 bytes for SHA512. The key must be
		// set by init before any update.
		HMac hmac = new HMac(d);
		byte[] out = new byte[hmac.getMacSize()];

		hmac.init(key);
		// As in digest, null data yields the HMAC of an empty message.
		if (dat != null) {
			hmac.update(dat, 0, dat.length);
		}
		hmac.doFinal(out, 0);
		hmac.reset();
		return out;
	}

	public static byte[] streamDigest(String algName, InputStream strm)
			throws Exception {
		Digest d;
		if ("MD5".equalsIgnoreCase(algName))
			d = new MD5Digest();
		else if ("SHA1".equalsIgnoreCase(algName))
			d = new SHA1Digest();
		else if ("SHA224".equalsIgnoreCase(algName))
			d = new SHA224Digest();
		else if ("SHA256".equalsIgnoreCase(algName))
			d = new SHA256Digest();
		else if ("SHA384".equalsIgnoreCase(algName))
			d = new SHA384Digest();
		else if ("SHA512".equalsIgnoreCase(algName))
			d = new SHA512Digest();
		else if ((algName != null) && (algName.startsWith("SHA3-"))) {
			int bitLength = Integer.parseInt(algName.substring(5));
			d = new SHA3Digest(bitLength);
		} else if ("SM3".equalsIgnoreCase(algName))
			d = new SM3Digest();
		else {
			throw new ParmErrorException("Digest Algorithm Name error:"
					+ algName);
		}

		byte[] out = new byte[d.getDigestSize()];
		Long size = new Long(0);
		byte[] dat = new byte[4096];
		int cnt = 0;
		try {
			// The loop stops when read returns 0 or -1. On a read failure the digest is reset
			// before rethrowing, and the stream is not closed here.
			while ((cnt = strm.read(dat, 0, dat.length)) > 0) {
				d.update(dat, 0, cnt);
				size += cnt;
			}
		} catch (Exception e) {
			d.reset();
			throw e;
		}
		d.doFinal(out, 0);
		d.reset();
		return out;
	}

	public static byte[] streamHashingMAC(CipherParameters key, String algName,
			InputStream strm) throws Exception {
		key = Helper.toBCkey(key);

		Digest d;
		if ("MD5".equalsIgnoreCase(algName))
			d = new MD5Digest();
		else if ("SHA1".equalsIgnoreCase(algName))
			d = new SHA1Digest();
		else if ("SHA224".equalsIgnoreCase(algName))
			d = new SHA224Digest();
		else if ("SHA256".equalsIgnoreCase(algName))
			d = new SHA256Digest();
		else if ("SHA384".equalsIgnoreCase(algName))
			d = new SHA384Digest();
		else if ("SHA512".equalsIgnoreCase(algName))
			d = new SHA512Digest();
		else if ((algName != null) && (algName.startsWith("SHA3-"))) {
			int bitLength = Integer.parseInt(algName.substring(5));
			d = new SHA3Digest(bitLength);
		} else if ("SM3".equalsIgnoreCase(algName))
			d = new SM3Digest();
		else {
			throw new ParmErrorException("Digest Algorithm Name error:"
					+ algName);
		}
		HMac hmac = new HMac(d);
		byte[] out = new byte[hmac.getMacSize()];

		hmac.init(key);
		Long size = new Long(0);
		byte[] dat = new byte[4096];
		int cnt = 0;
		try {
			// This is the same chunked reading as streamDigest, but each chunk goes into the keyed
			// HMac initialised above.
			while ((cnt = strm.read(dat, 0, dat.length)) > 0) {
				hmac.update(dat, 0, cnt);
				size += cnt;
			}
		} catch (Exception e) {
			hmac.reset();
			throw e;
		}
		hmac.doFinal(out, 0);

		hmac.reset();
		return out;
	}
}
