/*
 * Holds a symmetric key only in wrapped form. The constructor derives an SM4 key from a password
 * using PBKDF2 over SM3 and a random salt, encrypts the raw key with SM4 and PKCS7 padding, and
 * keeps the ciphertext in parameters. getBCkey later derives the same SM4 key again from the
 * stored password and salt and decrypts. It accepts the result only if the result's SM3 digest
 * equals the stored password. The salt is created on the first derivation and reused afterwards,
 * so construction must run before getBCkey, and every field is transient, so none is written by
 * Java serialization.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;

import java.security.SecureRandom;
import java.util.Arrays;

public class IcbcSymmetricKeyParameter extends IcbcKeyParameter {
	
	private transient byte[] 				salt;				//盐值
	private transient String 				algorithmType;		//算法类型
	private transient Long 					keyLengthInBit;		//密钥长度(比特)
	private transient String 				keyUsage;			//密钥用途
	private transient KeyManagementInformation keyInfo;			//密钥信息	
	/**
	 * Stored copy of the password; getBCkey requires it to equal the SM3 digest of the plain key.
	 */
	private transient byte[]				password;			//解密口令
	
	private transient CipherParameters parameters;				//加密后的密钥
	
	/**
	 * 构造对称密钥对象，密钥用口令派生的密钥加密后保存
	 */
	private IcbcSymmetricKeyParameter(String algorithmType, String keyUsage, KeyManagementInformation keyInfo, byte[] password, byte[] key){
		
		this.algorithmType = algorithmType;
		// Bit length comes from the byte length; for example, a 16-byte SM4 key gives 128.
		this.keyLengthInBit = (long) (key.length*8);
		this.keyUsage = keyUsage;
		this.keyInfo = keyInfo;
		
		// With no password, the SM3 digest of the key becomes the password, which is exactly what
		// getBCkey compares against, so keys built through the package constructors pass that
		// check.
		if (password == null) {
			SM3Digest digest = new SM3Digest();
			digest.update(key, 0, key.length);
			password = new byte[digest.getDigestSize()];
			digest.doFinal(password, 0);
		}
		// Copied so that later changes to the caller's array do not alter the stored password.
		this.password = new byte[password.length];
		System.arraycopy(password, 0, this.password, 0, password.length);
		
	    // 128 bits gives a 16-byte wrap key, the SM4 key size.
	    byte pwd[] = getPassword(password,128);
	    byte wkey[] = wapKey(key,pwd);
	    this.parameters = new KeyParameter(wkey);

	}
	
	IcbcSymmetricKeyParameter(String algorithmType, String keyUsage, byte[] key) {
		this(algorithmType, keyUsage, null, null, key);
	}
	
	IcbcSymmetricKeyParameter(byte[] key) {
		this(null, null, null, null, key);
	}
	
	/**
	 * 生成IcbcSymmetricKeyParameter对象
	 * @param algorithmType		算法类型
	 * @param keyUsage			密钥用法
	 * @param keyInfo			密钥信息
	 * @param password			口令
	 * @param key				密钥
	 * @return
	 */
	public static IcbcSymmetricKeyParameter getInstance(String algorithmType, String keyUsage, KeyManagementInformation keyInfo, byte[] password, byte[] key) {
		return new IcbcSymmetricKeyParameter(algorithmType, keyUsage, keyInfo, password, key);
	}
	
	/**
	 * 由口令派生密钥
	 * @param password  口令
	 * @param keylength  密钥长度(比特)
	 * @return
	 */
	private byte[] getPassword(byte[] password,int keylength)
    {	
		
		SecureRandom random;
		// Only the first call creates the salt; later calls reuse it, so the same password yields
		// the same derived key.
		if(salt == null) {
            random = new SecureRandom();
            salt = new byte[32];
            random.nextBytes(salt);
		}
		// PBKDF2 with SM3, 16 iterations and the stored 32-byte salt; keylength is in bits, so 128
		// yields 16 bytes.
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SM3Digest());
		gen.init(password,salt,16);
		CipherParameters params = gen.generateDerivedParameters(keylength);
		
		return ((KeyParameter) params).getKey();
    }
	
	private byte[] unwapKey(byte[] key,byte[] wky){
		
		PaddedBufferedBlockCipher cipher=null;
	    byte[] result= new byte[2];
	    cipher = new PaddedBufferedBlockCipher(
                new SM4Engine(), new PKCS7Padding());
		CipherParameters params = new KeyParameter(wky);
		cipher.init(false, params);
	
		// In decrypt mode the output size equals the input length, for example 32 bytes for a
		// wrapped 16-byte key, while doFinal strips the padding and reports 16, so the array is
		// trimmed below.
		byte out[] = new byte[cipher.getOutputSize(key.length)];
	    byte[] realResult = new byte[cipher.getOutputSize(key.length)];

		
		
		try{
		
			int off0 = cipher.processBytes(key, 0, key.length, out, 0);

			try {
				int off1 = cipher.doFinal(out, off0);
		        result = out;
		        if((off0+off1)<realResult.length){
			        realResult = new byte[off0+off1];
			        System.arraycopy(result, 0, realResult, 0, realResult.length);
			        result = realResult;
		        }
				
			} catch (Exception e1) {
		        // On a cipher or padding failure the zero-filled buffer is returned, and its
		        // digest then does not match the password in getBCkey.
		        result = realResult;
		        return result;
			}
		}catch(Exception e){
	        result = realResult;
	        return result;
		}
	try{
		cipher.reset();
		return result;
	}catch(Exception e1){
		return result;
	}
		
	}

	private byte[] wapKey(byte[] key,byte[]  wky){
	
	PaddedBufferedBlockCipher cipher=null;       
	byte[] result;
    cipher = new PaddedBufferedBlockCipher(
            new SM4Engine(), new PKCS7Padding());
		CipherParameters params = new KeyParameter(wky);
		cipher.init(true, params);
		// Encryption adds a full padding block when the input is block-aligned, so a 16-byte key
		// becomes 32 bytes and no trimming happens.
		byte out[] = new byte[cipher.getOutputSize(key.length)];
		byte[] realResult = new byte[cipher.getOutputSize(key.length)];
	try{
		int off0 = cipher.processBytes(key, 0, key.length, out, 0);
		int off1 = cipher.doFinal(out, off0);
        result = out;
        if((off0+off1)<realResult.length){
	        realResult = new byte[off0+off1];
	        System.arraycopy(result, 0, realResult, 0, realResult.length);
	        result = realResult;
        }
		cipher.reset();
		key = result;
	}catch(Exception e){
		//加密失败时返回原数据
	}
	return key;
		
}
	
	
	/**
	 * 获取算法类型
	 */
	@Override
	public String getAlgorithm() {
		return algorithmType;
	}

	/**
	 * 获取解密后密钥
	 */
	public CipherParameters getBCkey() throws Exception {
		// Same password and stored salt as in the constructor, so this reproduces the wrap key.
		byte[] pwd = getPassword(password,128);
		
		byte[] key = unwapKey(((KeyParameter)parameters).getKey(),pwd);
		
		byte[] tmp = MessageDigest.digest("SM3", key);

		// The password is the SM3 digest of the plain key, both on the null-password path and as
		// IcbcKeyParser supplies it, so a wrong unwrap result fails here.
		if (!Arrays.equals(tmp, password)) {
			throw new Exception("icbc key error!");
		}
		
		
		return new KeyParameter(key);
	}

	/**
	 * 不输出密钥明文
	 */
	@Override
	public byte[] getEncoded() {
		return null;
	}
	
	public String getExpired() {
		return keyInfo.getExpiredDate();
	}

	public IcbcKeyParameter getInstance(byte[] enc) {
		return null;
	}

	public int getKeySize() {
		return keyLengthInBit.intValue();
	}

	public String getUsage() {
		return keyUsage;
	}

	@Override
	public String toString() {
		return null;
	}
}
