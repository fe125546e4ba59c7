/*
 * Static helpers that pick a digest by name and return either a plain hash or an HMAC over a byte
 * array or an InputStream. Each call builds its own digest, so nothing is shared between calls.
 * Names are matched case-insensitively, except the "SHA3-" prefix, whose suffix is read as the bit
 * length. The stream variants read fixed-size blocks and leave the stream open. The overload
 * taking z is the one Hash uses to prepend an SM3 Z value.
 */
package com.icbc.hsm.extend.alg;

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

import java.io.InputStream;

public class MessageDigest {

	private MessageDigest() {

	}

	/**
	 * A null mess gives the digest of empty input; an unknown or null name throws before any
	 * hashing.
	 */
	public static byte[] digest(String algorithm, byte[] mess) throws Exception{
		Digest digest;
		if ("MD5".equalsIgnoreCase(algorithm)) {
			digest = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			digest = new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			digest = new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			digest = new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			digest = new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			digest = new SHA512Digest();
		} else if (algorithm != null && algorithm.startsWith("SHA3-")) {
			// "SHA3-256" gives 256; a non-numeric suffix throws NumberFormatException, and a
			// length SHA3Digest does not support makes its constructor throw.
			int bitlen = Integer.parseInt(algorithm.substring(5));
			digest = new SHA3Digest(bitlen);
		} else if ("SM3".equalsIgnoreCase(algorithm)) {
			digest = new SM3Digest();
		} else {
			throw new Exception("Digest Algorithm Name error:" + algorithm);
		}
		// Sized from the chosen digest, e.g. 32 bytes for SHA256 or SM3 and 64 for SHA512.
		byte[] hashValue = new byte[digest.getDigestSize()];
		if(mess != null)
			digest.update(mess, 0, mess.length);
		digest.doFinal(hashValue, 0);
		digest.reset();
		return hashValue;
	}

	/**
	 * The key parameters go straight to HMac.init; a null mess yields the MAC of empty input.
	 */
	public static byte[] hashingMAC(CipherParameters keyParam,String algorithm,byte[] mess) throws Exception{
		Digest digest;
		if ("MD5".equalsIgnoreCase(algorithm)) {
			digest = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			digest = new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			digest = new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			digest = new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			digest = new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			digest = new SHA512Digest();
		} else if (algorithm != null && algorithm.startsWith("SHA3-")) {
			int bitlen = Integer.parseInt(algorithm.substring(5));
			digest = new SHA3Digest(bitlen);
		} else if ("SM3".equalsIgnoreCase(algorithm)) {
			digest = new SM3Digest();
		} else {
			throw new Exception("Digest Algorithm Name error:" + algorithm);
		}
		// HMac wraps the selected digest, so the MAC size equals that digest's output size.
		HMac mac = new HMac(digest);
		byte[] hashValue = new byte[mac.getMacSize()];
		// The key must be set before update, or the input would not be keyed.
		mac.init(keyParam);
		if(mess != null)
			mac.update(mess, 0, mess.length);
		mac.doFinal(hashValue, 0);
		mac.reset();
		return hashValue;
	}

	/**
	 * Accepts the same names as digest and hashes the stream in 4096-byte blocks, so memory use
	 * does not grow with the stream length.
	 */
	public static byte[] streamDigest(String algorithm, InputStream is) throws Exception{
		Digest digest;
		if ("MD5".equalsIgnoreCase(algorithm)) {
			digest = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			digest = new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			digest = new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			digest = new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			digest = new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			digest = new SHA512Digest();
		} else if (algorithm != null && algorithm.startsWith("SHA3-")) {
			int bitlen = Integer.parseInt(algorithm.substring(5));
			digest = new SHA3Digest(bitlen);
		} else if ("SM3".equalsIgnoreCase(algorithm)) {
			digest = new SM3Digest();
		} else {
			throw new Exception("Digest Algorithm Name error:" + algorithm);
		}

		byte[] hashValue = new byte[digest.getDigestSize()];
		/**
		 * 设定流读取字节数
		 */
		byte[] buff = new byte[4096];
		Long rlen = new Long(0);
		int count = 0;
		try {
			// The loop ends at the first read that returns 0 or -1.
			while ((count = is.read(buff, 0, buff.length)) > 0) {
				digest.update(buff, 0, count);
				rlen += count;
			}
		} catch (Exception e) {
			// Clears any partial state, then rethrows the same exception.
			digest.reset();
			throw e;
		}

		digest.doFinal(hashValue, 0);
		digest.reset();
		return hashValue;
	}

	//生成带z值的sm3摘要值
	public static byte[] streamDigest(String algorithm, InputStream is,byte[] z) throws Exception{
		Digest digest;
		// Only SM3 is accepted here; any other name throws.
		if ("SM3".equalsIgnoreCase(algorithm)) {
			digest = new SM3Digest();
		} else {
			throw new Exception("Digest Algorithm Name error:" + algorithm);
		}

		byte[] hashValue = new byte[digest.getDigestSize()];
		/**
		 * 设定流读取字节数
		 */
		byte[] buff = new byte[8192];
		Long rlen = new Long(0);
		int count = 0;
		// Z is absorbed before any message bytes, so the result equals what Hash's byte-array
		// overload computes when its algorithm is SM3. A null z throws NullPointerException.
		digest.update(z,0,z.length);
		try {
			while ((count = is.read(buff, 0, buff.length)) > 0) {
				digest.update(buff, 0, count);
				rlen += count;
			}
		} catch (Exception e) {
			digest.reset();
			throw e;
		}

		digest.doFinal(hashValue, 0);
		digest.reset();
		return hashValue;
	}


	/**
	 * Same name handling as hashingMAC, applied to a stream read in 4096-byte blocks.
	 */
	public static byte[] streamHashingMAC(CipherParameters keyParam,String algorithm, InputStream is) throws Exception{
		Digest digest;
		if ("MD5".equalsIgnoreCase(algorithm)) {
			digest = new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			digest = new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			digest = new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			digest = new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			digest = new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			digest = new SHA512Digest();
		} else if (algorithm != null && algorithm.startsWith("SHA3-")) {
			int bitlen = Integer.parseInt(algorithm.substring(5));
			digest = new SHA3Digest(bitlen);
		} else if ("SM3".equalsIgnoreCase(algorithm)) {
			digest = new SM3Digest();
		} else {
			throw new Exception("Digest Algorithm Name error:" + algorithm);
		}
		HMac mac = new HMac(digest);
		byte[] hashValue = new byte[mac.getMacSize()];
		// The key is set before streaming starts, so every block read below is keyed.
		mac.init(keyParam);
		/**
		 * 设定流读取字节数
		 */
		byte[] buff = new byte[4096];
		Long rlen = new Long(0);
		int count = 0;
		try {
			while ((count = is.read(buff, 0, buff.length)) > 0) {
				mac.update(buff, 0, count);
				rlen += count;
			}
		} catch (Exception e) {
			// On a read failure the MAC is reset, dropping buffered input, before the exception
			// propagates.
			mac.reset();
			throw e;
		}

		// After doFinal, reset returns the MAC to its keyed starting state; the object is
		// discarded afterwards.
		mac.doFinal(hashValue, 0);
		mac.reset();
		return hashValue;
	}


}
