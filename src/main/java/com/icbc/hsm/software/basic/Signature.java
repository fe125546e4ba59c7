/*
 * Signs and verifies byte arrays with SM2 over SM3, or with RSA over MD5 or a SHA digest, picking
 * the BouncyCastle signer from the algorithm name. Both sign and verify go through buildSigner. It
 * turns the project key into a BouncyCastle key with Helper.toBCkey, attaches an SM2 signer ID
 * when the key carries one, and initialises the signer for the direction asked. The whole data
 * array is then fed in one update. Each call builds its own signer, so calls share no state.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.utils.Helper;

/**
 * 数字签名、验签(SM3withSM2, MD5/SHA1/SHA224/SHA256/SHA384/SHA512withRSA)
 */
public class Signature {

	private Signature() {
	}

	public static byte[] sign(String alg, CipherParameters key, byte[] data) throws Exception {
		// A new signer is built for every call, and the whole array goes in at once; a null data
		// array fails at data.length.
		Signer signer = buildSigner(alg, true, key);
		signer.update(data, 0, data.length);
		return signer.generateSignature();
	}

	public static boolean verify(String alg, CipherParameters key, byte[] data, byte[] sig) throws Exception {
		Signer signer = buildSigner(alg, false, key);
		signer.update(data, 0, data.length);
		// An unknown algorithm name or an unusable key throws from buildSigner before any data is
		// read; otherwise the signer's verdict is returned as is.
		return signer.verifySignature(sig);
	}

	/**
	 * SM2 的签名者ID取自 ParametersWithID 或密钥对象的 getId()，都没有时为 SM2Signer 默认的 1234567812345678
	 */
	private static Signer buildSigner(String alg, boolean forSigning, CipherParameters key) throws Exception {
		Signer signer;
		CipherParameters bcKey = Helper.toBCkey(key);
		// The name match ignores case, so "sm3withsm2" also selects SM2. The ID is read from the
		// original key, not from bcKey, because only the project key types offer getId.
		if ("SM3withSM2".equalsIgnoreCase(alg)) {
			byte[] id = null;
			if (key instanceof ClearKeyParameter) {
				id = ((ClearKeyParameter) key).getId();
			} else if (key instanceof IcbcAsymmetricKeyParameter) {
				id = ((IcbcAsymmetricKeyParameter) key).getId();
			}
			if (id != null) {
				// Wrapping the key in ParametersWithID is how SM2Signer gets a signer ID other
				// than its default.
				bcKey = new ParametersWithID(bcKey, id);
			}
			signer = new SM2Signer();
		} else if (alg != null && alg.toUpperCase().endsWith("WITHRSA")) {
			// Strips the seven-character "withRSA" suffix: "SHA256withRSA" leaves "SHA256", which
			// rsaDigest maps to SHA256Digest. Because the test upper-cases first, "sha1WithRsa" is
			// accepted too.
			signer = new RSADigestSigner(rsaDigest(alg.substring(0, alg.length() - 7)));
		} else {
			throw new ParmErrorException("Signature Algorithm Name error:" + alg);
		}
		signer.init(forSigning, bcKey);
		return signer;
	}

	/**
	 * Names are compared ignoring case, and only these six are known; a spelling such as "SHA-256"
	 * with a hyphen throws ParmErrorException.
	 */
	private static Digest rsaDigest(String name) throws ParmErrorException {
		if ("MD5".equalsIgnoreCase(name))
			return new MD5Digest();
		if ("SHA1".equalsIgnoreCase(name))
			return new SHA1Digest();
		if ("SHA224".equalsIgnoreCase(name))
			return new SHA224Digest();
		if ("SHA256".equalsIgnoreCase(name))
			return new SHA256Digest();
		if ("SHA384".equalsIgnoreCase(name))
			return new SHA384Digest();
		if ("SHA512".equalsIgnoreCase(name))
			return new SHA512Digest();
		throw new ParmErrorException("Signature Digest Name error:" + name);
	}
}
