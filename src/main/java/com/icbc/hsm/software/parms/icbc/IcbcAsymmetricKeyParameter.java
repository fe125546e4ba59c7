/*
 * Holds an SM2 or RSA key together with its SM3 digest, usage and management information. Public
 * keys are stored as given. Private keys are encrypted with SM4 and PKCS7 padding under a 128-bit
 * key, which PBKDF2 with SM3 derives from the digest and a random salt for this instance. getBCkey
 * derives that key again, decrypts, checks the result's SM3 digest against the stored one, and,
 * for RSA keys with usage "Public", unwraps a SubjectPublicKeyInfo before Helper builds the key
 * object. The salt must stay the same between the constructor and getBCkey, and getPassword keeps
 * it that way by caching it.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1BitString;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Encodable;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class IcbcAsymmetricKeyParameter extends IcbcKeyParameter {

	/**
	 * Filled on the first getPassword call. Later calls reuse it, so the derived SM4 key stays the
	 * same.
	 */
	private transient byte[] salt = null;

	private transient String algorithmType;  //算法类型 RSA 或 SM2 或 sm4
	private transient Long keyLengthInBit; //key长度
	private transient String keyUsage;//密钥用途，如 Public
	private transient KeyManagementInformation keyInfo; //密钥管理信息
	private transient boolean isPrivate ;//TRUE 为私钥  FALSE 为公钥
	/**
	 * Used both to derive the SM4 key and as the expected digest of the decrypted key in getBCkey.
	 */
	private transient byte[]  password;//密钥的SM3摘要，用于派生保护密钥及校验

	private  transient byte[] AsymmetricKey; //加密数据key
	private byte[] id;
	public  byte[] getId() {
		return this.id == null ? null : Arrays.copyOf(this.id, this.id.length);
	}
	public  void setId(byte[] data) {
		this.id = data == null ? null : Arrays.copyOf(data, data.length);
	}


	private IcbcAsymmetricKeyParameter(String algorithmType, String keyUsage,boolean isPrivate, KeyManagementInformation keyInfo, byte[] passwd,byte[] pubData) {
		super();
		this.algorithmType = algorithmType;
		// Based on the data as passed in, not the encrypted size. For example, a 32-byte private
		// key gives 256.
		this.keyLengthInBit = (long) (pubData.length * 8);
		this.keyUsage = keyUsage;
		this.keyInfo = keyInfo;
		this.isPrivate = isPrivate;
		// Copied so that later changes to the caller's array do not affect derivation or the
		// digest check.
		this.password = new byte[passwd.length];

		System.arraycopy(passwd, 0, this.password, 0, passwd.length);
		if (!isPrivate) {
			this.AsymmetricKey = Arrays.copyOf(pubData, pubData.length);
		} else {
			// 128 bits gives a 16-byte key, which is the key size SM4 uses.
			this.AsymmetricKey = wapKey(pubData,getPassword(passwd,128));
		}

		if ("SM2".equalsIgnoreCase(this.algorithmType)){
			// SM2 keys get a fixed default id, which setId stores as a copy.
			setId(Hex.decode("31323334353637383132333435363738"));
		}

	}

	/**
	 * Description 获取对象
	 * @param algoType 			算法类型
	 * @param keyUsage			密钥用途
	 * @param isPrivate		    是否为私钥
	 * @param info				密钥管理信息
	 * @param passwd    		密钥的SM3摘要
	 * @param pubData      		公钥或私钥数据
	 * @return
	 */
	public static IcbcAsymmetricKeyParameter getInstance(String algoType, String keyUsage, boolean isPrivate, KeyManagementInformation info, byte[] passwd,
														 byte[] pubData) {
		return new IcbcAsymmetricKeyParameter(algoType,keyUsage,isPrivate, info, passwd,pubData);
	}

	private byte[] getPassword(byte[] passPhrase,int bits){
		if (salt == null){
			salt = new byte[32];
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.nextBytes(salt);
		}

		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SM3Digest());

		generator.init(passPhrase,salt,16);

		KeyParameter paramter = (KeyParameter) generator.generateDerivedParameters(bits);

		return paramter.getKey();
	}

	/**
	 * 从SubjectPublicKeyInfo结构中取出PKCS#1格式的RSA公钥，否则原样返回
	 */
	private static byte[] getRSAPublicKeyPkcs1(byte [] pubData){

		try {

			// Expects SEQUENCE { SEQUENCE { OID, ... }, BIT STRING }. Only when the inner first
			// element is the rsaEncryption OID are the bit-string bytes returned.
			ASN1Sequence asn1Object = (ASN1Sequence) ASN1Sequence.fromByteArray(pubData);
			if (asn1Object.size() == 2){

				ASN1Encodable encodable = asn1Object.getObjectAt(0);
				if (encodable instanceof ASN1Sequence) {
					ASN1Sequence sequence = (ASN1Sequence) encodable;

					if (sequence.getObjectAt(0).equals(PKCSObjectIdentifiers.rsaEncryption)&&asn1Object.getObjectAt(1) instanceof ASN1BitString){
						ASN1BitString bitString = (ASN1BitString) asn1Object.getObjectAt(1);

						return bitString.getOctets();
					}
				}

			}
		} catch (IOException e) {
		}

		// Parse errors and any other layout return the input unchanged. A PKCS#1 key, whose first
		// element is an INTEGER, passes straight through.
		return pubData;
	}

	private byte [] unwapKey(byte[] inData, byte[] password){
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(),new PKCS7Padding());
		cipher.init(false,new KeyParameter(password));

		// When decrypting, getOutputSize does not subtract padding: 48 encrypted bytes give 48
		// here, while a 32-byte key comes out. The trim below handles that difference.
		int maxLength = cipher.getOutputSize(inData.length);
		byte [] tmpData = new byte[maxLength];

		byte[] retData =  new byte[ maxLength ];
		try{
			int inputLen =  cipher.processBytes(inData,0,inData.length	,tmpData,0);
			int outputLen = cipher.doFinal(tmpData,inputLen);

			// When fewer bytes were produced than the buffer holds, only the produced bytes are
			// copied out.
			if ( (inputLen+outputLen)  < retData.length ){
				retData =  new byte[  inputLen+outputLen] ;
				System.arraycopy(tmpData,0,retData,0,inputLen+outputLen);
			}else{
				retData = tmpData;
			}
		}catch (Exception e){

		}
		// Reset runs even after a failure, and its own errors are ignored.
		try{ cipher.reset(); }catch (Exception e){}

		return retData;
	}

	private byte[] wapKey(byte[] inData, byte[] password){
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(),new PKCS7Padding());

		cipher.init(true,new KeyParameter(password));
		// Encryption always adds padding: a 32-byte key needs 48 bytes, and a 48-byte key needs
		// 64.
		int maxLength = cipher.getOutputSize(inData.length);
		byte [] tmpData = new byte[maxLength];

		byte[] retData =  new byte[ maxLength ];

		try{
			int inputLen =  cipher.processBytes(inData,0,inData.length	,tmpData,0);
			int outputLen = cipher.doFinal(tmpData,inputLen);
			if ( (inputLen+outputLen)  < retData.length ){
				retData =  new byte[  inputLen+outputLen] ;
				System.arraycopy(tmpData,0,retData,0,inputLen+outputLen);
			}else{
				retData = tmpData;
			}
			cipher.reset();
		}catch (Exception e){
			return inData;
		}

		return retData;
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
		// Uses the same passphrase and cached salt as the constructor, so this reproduces the
		// encryption key.
		byte[] passWord = getPassword(this.password,128);
		byte[] enData = this.AsymmetricKey;

		byte[] inData = null;

		if (isPrivate){
			inData = unwapKey(enData, passWord);
		}else {
			inData = Arrays.copyOfRange(enData,0,enData.length);
		}

		//校验密钥摘要
		if (!Arrays.equals(MessageDigest.digest("SM3",inData),this.password)){
			// Thrown when the SM3 digest of the recovered bytes differs from the digest given at
			// construction. For public keys this checks the stored data directly.
			throw new Exception("icbc key error!");
		}
		// keyUsage must not be null here. Only RSA keys with usage "Public" (any case) are
		// unwrapped to PKCS#1.
		if (keyUsage.equalsIgnoreCase("Public") && algorithmType.equalsIgnoreCase("RSA")){
			inData = getRSAPublicKeyPkcs1(inData);
		}

		return Helper.toAsymmetricKey(inData,getKeyType());
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	/**
	 * 获取有效期
	 * @return
	 */
	public String getExpired(){
		// Reads from the management information passed at construction.
		return keyInfo.getExpiredDate();
	}

	public IcbcKeyParameter getInstance(byte[] data) {
		return null;
	}

	public int  getKeySize() {
		return this.keyLengthInBit.intValue();
	}

	/**
	 * Returns null for algorithms other than SM2 and RSA. getBCkey passes this value to
	 * Helper.toAsymmetricKey.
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

	public String getPublicKey(){
		if (!isPrivate){
			// Only public keys expose their stored bytes, as hex. Private keys give null.
			return Hex.toHexString(this.AsymmetricKey);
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

	/**
	 * 获取秘钥用途
	 * @return
	 */
	public String getUsage(){
		return keyUsage;
	}

}
