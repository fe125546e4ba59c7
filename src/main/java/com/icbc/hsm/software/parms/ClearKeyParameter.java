/*
 * Holds a key in memory. SM2 and RSA public keys are kept as given; every other key is masked by
 * XOR with a value derived from the key's own SM3 digest. The constructor computes the digest,
 * derives a mask of the same length through PBKDF2 with SM3 under a random salt for this instance,
 * and stores the masked bytes. getBCkey derives the same mask again, reusing the cached salt, then
 * unmasks and builds a Bouncy Castle key. getInstance checks the caller with CallerCheck whenever
 * IcbcEnvironment reports the ICBC key class as present.
 */
package com.icbc.hsm.software.parms;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.utils.CallerCheck;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.Arrays;

public class ClearKeyParameter implements HsmKeyParameter {

	/**
	 * Created on the first getPassword call and reused afterwards, so masking and unmasking see
	 * the same salt.
	 */
	private transient byte[] salt = null;

	private transient String algorithmType;  //算法类型 RSA 或 SM2 或 sm4
	private transient Long keyLengthInBit; //key长度
	private transient boolean isPrivate ;//TRUE 为私钥  FALSE 为公钥
	private transient byte[]  password;//密钥的SM3摘要，用于派生保护密钥

	private  transient byte[] key; //加密数据key

	private byte[] id;
	public  byte[] getId() {
		return this.id == null ? null : Arrays.copyOf(this.id, this.id.length);
	}
	public  void setId(byte[] data) {
		this.id = data == null ? null : Arrays.copyOf(data, data.length);
	}

	protected ClearKeyParameter() {
	}

	protected ClearKeyParameter(String algorithmType, boolean isPrivate,byte[] key) {
		this.algorithmType = algorithmType;
		// Bit length of the raw key. For example, a 16-byte SM4 key gives 128.
		this.keyLengthInBit = (long) (key.length * 8);
		this.isPrivate = isPrivate;
		try {
			this.password = MessageDigest.digest("SM3", key);
		} catch (Exception e) {
			// If hashing fails, the derivation uses an empty passphrase instead.
			this.password = new byte[0];
		}

		if (("SM2".equalsIgnoreCase(algorithmType) || "RSA".equalsIgnoreCase(algorithmType)) && !this.isPrivate) {
			this.key = Arrays.copyOf(key, key.length);
		} else {

			// The mask is asked for in key.length*8 bits, so it has exactly key.length bytes for
			// the byte-by-byte XOR.
			this.key = wapKey(key,getPassword(this.password,key.length*8));
		}

	}

	protected ClearKeyParameter(String tag, byte[] key) {
			// This form treats the key as not private. Only SM2 and RSA tags therefore skip
			// masking; other tags, such as SM4, are still masked.
			this(tag,false,key);
	}

	public static ClearKeyParameter getInstance(String algorithmType, boolean isPrivate,byte[] pubData) throws Exception {
		if (IcbcEnvironment.isICBCEnvironment()){
			// CallerCheck is consulted only when the ICBC class can be loaded. Otherwise any
			// caller gets an instance.
			if (!CallerCheck.check(ClearKeyParameter.class.getName())) {
				throw new Exception("clear key function not permit");
			}
		}
		return  new ClearKeyParameter(algorithmType, isPrivate,pubData);
	}

	public static ClearKeyParameter getInstance(String algorithm, byte[] pubData) throws Exception {

		return getInstance(algorithm, false ,pubData);
	}

	private byte[] getPassword(byte[] passPhrase,int bits){
		if (salt == null){
			salt = new byte[32];
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.nextBytes(salt);
		}

		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SM3Digest());

		// PBKDF2 with SM3, the cached salt and 16 iterations. The same passphrase and salt always
		// give the same output.
		generator.init(passPhrase,salt,16);

		KeyParameter paramter = (KeyParameter) generator.generateDerivedParameters(bits);

		return paramter.getKey();
	}

	private byte [] unwapKey(byte[] inData, byte[] password){
		int kl = key.length;
		byte [] enData = new byte[kl];
		for (int i =0 ; i < kl;i++){
			// Reverses wapKey: XOR with the same mask restores the original bytes.
			byte dd = (byte) ((int)key[i]^ password[i]&0xff);
			enData[i] = dd;
		}
		return enData;
	}

	private byte[] wapKey(byte[] inData, byte[] password){
		int kl = inData.length;
		byte [] enData = new byte[kl];
		for (int i =0 ; i < kl;i++){
			// & binds before ^, so each output byte is the input byte XOR the mask byte.
			byte dd = (byte) ((int)inData[i]^ password[i]&0xff);
			enData[i] = dd;
		}
		return enData;
	}

	@Override
	public String getAlgorithm() {
		return this.algorithmType;
	}


	/**
	 * 获取内部保存真实密钥值
	 * @return
	 */
	public CipherParameters getBCkey() throws Exception {
		// Rebuilds the mask from the stored digest and the cached salt, so it matches the mask
		// used in the constructor.
		byte[] passWord = getPassword(this.password,this.key.length*8);
		byte[] enData = this.key;

		byte[] inData = null;

		if (("SM2".equalsIgnoreCase(algorithmType) || "RSA".equalsIgnoreCase(algorithmType)) && !isPrivate) {
			inData = Arrays.copyOfRange(enData, 0, enData.length);
		} else {

			inData = unwapKey(enData, passWord);
		}
		// SM2 and RSA bytes go to Helper with the type from getKeyType. Any other algorithm
		// becomes a raw KeyParameter.
		if ("SM2".equalsIgnoreCase(algorithmType) || "RSA".equalsIgnoreCase(algorithmType)){
			return Helper.toAsymmetricKey(inData,getKeyType());

		}else {
			return new KeyParameter(inData);
		}
	}


	public int  getKeySize() {
		return this.keyLengthInBit.intValue();
	}

	/**
	 * Returns null for algorithms other than SM2 and RSA.
	 */
	public  String  getKeyType() {
		if ("SM2".equalsIgnoreCase(algorithmType)) {
			if (isPrivate) {
				return "SM2private";
			} else {
				return "SM2public";
			}
		} else if ("RSA".equalsIgnoreCase(algorithmType)) {
			if (isPrivate) {
				return "RSAprivate";
			} else {
				return "RSApublic";
			}
		}
		return null;
	}

	/**
	 * Only keys built with isPrivate false return a value: the hex of the stored bytes.
	 */
	public String getPublicKey(){
		if (!isPrivate){
			return Hex.toHexString(this.key);
		}
		return null;
	}


	/**
	 * @Description: 不返回任何密钥信息
	 */
	@Override
	public String toString() {
		return null;
	}

}
