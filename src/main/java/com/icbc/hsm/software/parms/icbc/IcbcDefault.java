/*
 * Derives a single 512-bit value at class load using PBKDF2 over SM3, with the fixed text as both
 * passphrase and salt and 16 iterations. Every run therefore yields the same 64 bytes.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.bcprov.org.bouncycastle.crypto.PBEParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;

public class IcbcDefault {

	private static byte[] defaultPassPhrase;

	static {
		SM3Digest sm3Digest = new SM3Digest();
		PBEParametersGenerator generator = new PKCS5S2ParametersGenerator(sm3Digest);
		generator.init("ICBCdefault".getBytes(), "ICBCdefault".getBytes(), 16);
		KeyParameter paramter = (KeyParameter) generator.generateDerivedMacParameters(512);
		defaultPassPhrase = paramter.getKey();
	}

	public static byte[] get() {
		// Returns the shared array itself, not a copy.
		return defaultPassPhrase;
	}
}
