/*
 * Derives key bytes from a password and salt with PBKDF2, using the digest named by digestName as
 * the pseudo-random function. The digest name is validated first, then the length, then the PBE
 * algorithm name, so a bad digest name is reported before the other errors. The generator is
 * initialised with password, salt and iteration count before the key is drawn from it.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.PBEParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.exception.ParmErrorException;

public class PBEkeyGenerate {
	
	private PBEkeyGenerate() {
	}
	
	public static byte[] generatePBEKey(String keyAlgName,String digestName,String usage,int keyByteLength,byte[] passWord,byte[] salt,int rounds) throws Exception{
		PBEParametersGenerator generator;
		Digest digest;
		if ("MD5".equalsIgnoreCase(digestName))
			digest = new MD5Digest();
		else if ("SHA1".equalsIgnoreCase(digestName))
			digest = new SHA1Digest();
		else if ("SHA224".equalsIgnoreCase(digestName))
			digest = new SHA224Digest();
		else if ("SHA256".equalsIgnoreCase(digestName))
			digest = new SHA256Digest();
		else if ("SHA384".equalsIgnoreCase(digestName))
			digest = new SHA384Digest();
		else if ("SHA512".equalsIgnoreCase(digestName))
			digest = new SHA512Digest();
		else if ((digestName != null) && (digestName.startsWith("SHA3-"))) {
			int bitLength = Integer.parseInt(digestName.substring(5));
			digest = new SHA3Digest(bitLength);
		} else if ("SM3".equalsIgnoreCase(digestName))
			digest = new SM3Digest();
		else {
			throw new ParmErrorException("Digest Algorithm Name error:" + digestName);
		}
		
		// Zero or negative lengths are rejected. A length of 32 asks for 256 bits and returns a
		// 32-byte key.
		if(keyByteLength<=0){
			throw new ParmErrorException("keySize error:" + keyByteLength);
		}
		
		// PBKDF2 is the only accepted algorithm name. PKCS5S2ParametersGenerator implements PKCS
		// #5 v2 key derivation over the chosen digest.
		if("PBKDF2".equalsIgnoreCase(keyAlgName)){
			generator = new PKCS5S2ParametersGenerator(digest);
		}else{
			throw new ParmErrorException("PBE Algorithm Name error:" + keyAlgName);
		}
		generator.init(passWord, salt, rounds); 
		boolean bMAC=false;
		// usage "MAC" selects generateDerivedMacParameters, and any other value selects
		// generateDerivedParameters. Both return a KeyParameter of nkeybits bits with no IV.
		if ("MAC".equalsIgnoreCase(usage)) {
			bMAC = true;
		}
		KeyParameter keyparm;
		// keyByteLength is a byte count: 16 becomes 128 bits and yields a 16-byte key.
		int nkeybits = keyByteLength* 8;
		if (bMAC)
			keyparm = (KeyParameter) generator
					.generateDerivedMacParameters(nkeybits);
		else
			keyparm = (KeyParameter) generator
					.generateDerivedParameters(nkeybits);
		return keyparm.getKey();
	}
	
	
}
