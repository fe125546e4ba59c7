/*
 * Parses key text into key parameter objects; the text is a brace-wrapped list of comma-separated
 * "name":"value" pairs. Symmetric keys and private-usage keys are SM4-decrypted under a PBKDF2-SM3
 * key built from the password, salt and iteration count, while public-usage keys are only
 * Base64-decoded. Each parse then checks an SM2 signature over the fields before the key element
 * plus the plain key and the public key. It builds the parameter object with the key's SM3 digest
 * as its password and zeroes the plain bytes. toAsymmetricKey and toSymmetricKey separately turn
 * raw key bytes into library parameter objects.
 */
package com.icbc.hsm.software.security;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.DESParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.DESedeParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECConstants;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.KeyManagementInformation;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 解析工行标准密钥内容
 */
public class IcbcKeyParser {
	
	/**
	 * 拼接字符串元素
	 * @param key
	 * @param value
	 * @return "key":"value"
	 */
	private static String buildElement(String key, String value) {
		// Values are inserted unescaped; for example, buildElement("key", "AAA=") gives
		// "key":"AAA=", which matches the signed text only when neither part holds quotes.
		return "\""+key+"\":\""+value+"\"";
	}

	/**
	 * 解密key数据
	 * @param pwd 口令
	 * @param salt 随机数
	 * @param iterate 迭代次数
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private static byte[] decryptKey(byte[]	pwd, byte[] salt, int iterate, String key) throws Exception {
		// The wrap key comes from PBKDF2 with SM3 over the password and salt, and the ciphertext
		// arrives as Base64 text.
		byte[] pbeKey = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null,16, pwd, salt, iterate);
		return unwapKey(Base64.decode(key), pbeKey);
	}
	
	/**
	 * 将逗号分隔的"名":"值"元素解析为映射
	 * @param keystr
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, String> extractElement(String keystr) throws Exception {
		HashMap<String, String> elements = new HashMap<>();
        // Splitting on every comma and colon means no name or value may contain either character;
        // Base64 values use neither. A later duplicate name overwrites an earlier one.
        String[] keyParts = keystr.split(",");
        for(String element : keyParts) {
        	String[] parts = element.trim().split(":");
        	// An element without exactly one colon, such as the empty element between ",,", fails
        	// the whole parse.
        	if(parts.length != 2) {
        		throw new Exception("icbc key error");
        	}
        	// Quotes are removed wherever they appear; for example, "version":"V1" maps version to
        	// V1.
        	elements.put(parts[0].replaceAll("\"", ""), parts[1].replaceAll("\"", ""));
        }
        return elements;
	}
	
	/**
	 * 解析非对称密钥key
	 * @param key  工行标准key
	 * @param pwd  口令
	 * @return
	 * @throws Exception
	 */
	public static IcbcKeyParameter parseIcbcAsymmetricKey(String key, byte[] pwd) throws Exception {
		// A null password becomes an empty array, so key derivation still receives an array.
		if (pwd == null) {
			pwd = new byte[0];
		}
		
		String keystr = key.trim();
		// The text must be wrapped in braces, which are removed before splitting.
		if (keystr != null && keystr.startsWith("{") && keystr.endsWith("}")) {
			keystr = keystr.substring(1, keystr.length() - 1);
		}else {
			throw new Exception("icbc key error");
		}
		HashMap<String, String> elements = extractElement(keystr);
		
		// Only version V1 is accepted, compared case-insensitively; a missing version also fails.
		if(!"V1".equalsIgnoreCase(elements.get("version"))) {
			throw new Exception("icbc key error");
		}
		
		// Signed content is everything before the key element, so the key element must follow the
		// signed fields; without it indexOf returns -1 and substring throws.
		String rawkey = keystr.substring(0, keystr.indexOf(",\"key\""));		//验签内容
		String signature = elements.get("signature");		//签名
		String publickey = elements.get("publicKey");		//公钥
		String salt = elements.get("salt");					//随机数
		String iterate = elements.get("iterate");			//迭代次数
		String cipherkey = elements.get("key");				//密钥
		String info_str = elements.get("info");				//密钥管理信息
		String alg = elements.get("alg");					//算法类型
		String usage = elements.get("usage");				//密钥用途
		
		byte[] keydata = null;
		boolean encrypt_flag = false;
		// Private-side usages are stored encrypted and decrypted here; encrypt_flag records that
		// this path was taken.
		if("private".equalsIgnoreCase(usage) || 
				"sign".equalsIgnoreCase(usage) || "decrypt".equalsIgnoreCase(usage)) {
			//解密私钥
			keydata = decryptKey(pwd, Base64.decode(salt), Integer.parseInt(iterate), cipherkey);
			encrypt_flag = true;
		}else if("public".equalsIgnoreCase(usage) || 
				"verify".equalsIgnoreCase(usage) || "encrypt".equalsIgnoreCase(usage)) {
			// Public-side key data is only Base64-encoded, so salt and iterate are not read.
			keydata = Base64.decode(cipherkey);
		}else {
			throw new Exception("key usage error");
		}
		
		// The message holds the plain key re-encoded in Base64 rather than the ciphertext, so a
		// wrong password produces different bytes and fails verification.
		String verificationkey = rawkey + "," + buildElement("key", Base64.toBase64String(keydata)) + ","
				+ buildElement("publicKey", publickey);
		
		//验签
		if (!verify(publickey, verificationkey, signature)) {
			throw new Exception("verify key signature fail!");
		}
		
		// The SM3 digest of the plain key serves as the parameter object's password.
		byte[] icbc_pwd = MessageDigest.digest("SM3", keydata);
		
		IcbcKeyParameter para = IcbcAsymmetricKeyParameter.getInstance(alg, usage, encrypt_flag, 
				new KeyManagementInformation(new String(Base64.decode(info_str))), icbc_pwd, keydata);
		
		// Plain key bytes are zeroed once the parameter object has been built from them.
		Arrays.fill(keydata, (byte) 0);
		elements.clear();
		return para;
	}


	
	/**
	 * 解析工行标准密钥key 
	 * @param key  工行标准key
	 * @param pwd  口令
	 * @return
	 * @throws Exception
	 */
	public static IcbcKeyParameter parseIcbcKey(String key, byte[] pwd) throws Exception {
		IcbcKeyParameter symmetricKey = null, asymmetricKey = null;
		
		String keystr = key.trim();
		if (keystr != null && keystr.startsWith("{") && keystr.endsWith("}")) {
			keystr = keystr.substring(1, keystr.length() - 1);
		}else {
			throw new Exception("icbc key error");
		}
		HashMap<String, String> elements = extractElement(keystr);
		
		// The text is split here only to read alg; the chosen parser parses the original string
		// again.
		String alg = elements.get("alg");
		if(alg == null) {
			throw new Exception("icbc key error");
		}
		if ("DES".equalsIgnoreCase(alg) || 
			"DESede".equalsIgnoreCase(alg) || 
			"AES".equalsIgnoreCase(alg) || 
			"SM4".equalsIgnoreCase(alg) ||
			"HMAC".equalsIgnoreCase(alg)) {
			symmetricKey = parseIcbcSymmetricKey(key, pwd);
		} else if ("SM2".equalsIgnoreCase(alg) || 
					"RSA".equalsIgnoreCase(alg) ||
					"ECC".equalsIgnoreCase(alg)){
			asymmetricKey = parseIcbcAsymmetricKey(key, pwd);
		}  
		
		if(symmetricKey != null) {
			return symmetricKey;
		}
		
		if(asymmetricKey != null) {
			return asymmetricKey;
		}
		// An alg outside both lists gives null rather than an exception.
		return null;
	}
	
	/**
	 * 解析对称密钥key
	 * @param key  工行标准key
	 * @param pwd  口令
	 * @return
	 * @throws Exception
	 */
	public static IcbcKeyParameter parseIcbcSymmetricKey(String key, byte[] pwd) throws Exception {
		if (pwd == null) {
			pwd = new byte[0];
		}
		String keystr = key.trim();
		if (keystr != null && keystr.startsWith("{") && keystr.endsWith("}")) {
			keystr = keystr.substring(1, keystr.length() - 1);
		}else {
			throw new Exception("icbc key error");
		}
		HashMap<String, String> elements = extractElement(keystr);
		
		if(!"V1".equalsIgnoreCase(elements.get("version"))) {
			throw new Exception("icbc key error");
		}
		
		String rawkey = keystr.substring(0, keystr.indexOf(",\"key\""));		//验签内容
		String signature = elements.get("signature");		//签名
		String publickey = elements.get("publicKey");		//公钥
		String salt = elements.get("salt");					//随机数
		String iterate = elements.get("iterate");			//迭代次数
		String cipherkey = elements.get("key");				//密钥
		String info_str = elements.get("info");				//密钥管理信息
		String alg = elements.get("alg");					//算法类型
		String usage = elements.get("usage");				//密钥用途
		
		// Symmetric keys always take the decryption path, so each needs salt and iterate; a
		// missing iterate makes parseInt throw.
		byte[] keydata = decryptKey(pwd, Base64.decode(salt), Integer.parseInt(iterate), cipherkey);
		
		String verificationkey = rawkey + "," + buildElement("key", Base64.toBase64String(keydata)) + ","
				+ buildElement("publicKey", publickey);
		
		//验签
		if (!verify(publickey, verificationkey, signature)) {
			throw new Exception("verify key signature fail!");
		}
		
		byte[] icbc_pwd = MessageDigest.digest("SM3", keydata);
		
		IcbcKeyParameter para = IcbcSymmetricKeyParameter.getInstance(alg, usage, 
				new KeyManagementInformation(new String(Base64.decode(info_str))), icbc_pwd, keydata);
		
		Arrays.fill(keydata, (byte) 0);
		elements.clear();
		return para;
	}
	
	/**
	 * 生成非对称密钥
	 * @param keydata key数据
	 * @param type  类型  SM2private,SM2public,RSAprivate,RSApublic
	 * @return
	 * @throws Exception 
	 */
	public static AsymmetricKeyParameter toAsymmetricKey(byte[] keydata, String type) throws Exception {
		//生成曲线
		X9ECParameters ecParams = null;
		
		if("SM2private".equalsIgnoreCase(type)) {
			ecParams = GMNamedCurves.getByName("sm2p256v1");
			ECCurve ecc_curve = ecParams.getCurve();
		    ECPoint ecc_point_g = ecParams.getG();
		    ECDomainParameters dp_sm2 = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_curve.getOrder());
		    
		    // The private scalar d is the key bytes read as an unsigned big-endian integer.
		    BigInteger d = new BigInteger(1, keydata);
		    return new ECPrivateKeyParameters(d, dp_sm2);
		}else if("SM2public".equalsIgnoreCase(type)) {
			ecParams = GMNamedCurves.getByName("sm2p256v1");
			ECCurve ecc_curve = ecParams.getCurve();
		    ECPoint ecc_point_g = ecParams.getG();

		    ECDomainParameters dp_sm2 = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_curve.getOrder());
		    
		    String keyData = Hex.toHexString(keydata);
		    // Only the uncompressed form 04, X, Y is accepted; a 65-byte point gives 130 hex
		    // characters, X is characters 2 to 65 and Y is the rest.
		    if(!keyData.startsWith("04")) {
		    	throw new Exception("key data error!");
		    }
		    String x = keyData.substring(2, 64+2);
		    String y = keyData.substring(64+2);
		    ECPoint pointQ = ecc_curve.createPoint(new BigInteger(x, 16), new BigInteger(y, 16));		    
		    
		    return new ECPublicKeyParameters(pointQ, dp_sm2);
		}else if("RSAprivate".equalsIgnoreCase(type)) {
			// The bytes must be a DER-encoded PKCS#1 RSAPrivateKey, and all CRT fields are taken
			// from it.
			RSAPrivateKey key = RSAPrivateKey.getInstance(keydata);
			return new RSAPrivateCrtKeyParameters(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(),
					 key.getPrime1(), key.getPrime2(),  key.getExponent1(),  key.getExponent2(),  key.getCoefficient());
		
		}else if("RSApublic".equalsIgnoreCase(type)) {
			// The bytes must be a DER-encoded PKCS#1 RSAPublicKey; false marks the parameters as
			// public.
			RSAPublicKey key = RSAPublicKey.getInstance(keydata);
			return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
		}
		
		throw new Exception("key type not support! " + type);
	}
	
	/**
	 * 生成对称密钥
	 * @param keydata key数据
	 * @param type	AES DES SM4
	 * @return
	 * @throws Exception 
	 */
	public static KeyParameter toSymmetricKey(byte[] keydata, String type) throws Exception {
		if(keydata == null) {
			throw new Exception("key data null error!");
		}
		
		// DES accepts 8 bytes for single DES and 16 or 24 bytes for DESede; for example, 24 bytes
		// give DESedeParameters.
		if("DES".equalsIgnoreCase(type)) {
			if(keydata.length == 8) {
				return new DESParameters(keydata);
			}else if(keydata.length == 16 || keydata.length == 24) {
				return new DESedeParameters(keydata);
			}else {
				throw new Exception("key data length error!");
			}
		}else if("AES".equalsIgnoreCase(type)) {
			if(keydata.length == 16 || keydata.length == 24 || keydata.length == 32) {
				return new KeyParameter(keydata);
			}else {
				throw new Exception("key data length error!");
			}
		}else if("SM4".equalsIgnoreCase(type)) {
			if(keydata.length == 16) {
				return new KeyParameter(keydata);
			}else {
				throw new Exception("key data length error!");
			}
		}
		
		// Any other type, HMAC included, ends here.
		throw new Exception("key type not support! " + type);
	}
	
	/**
	 * 解密key数据
	 * @param key
	 * @param wrapKey
	 * @return
	 */
	private static byte[] unwapKey(byte[] key, byte[] wrapKey) {
        PaddedBufferedBlockCipher cipher=null;
        byte[] result= new byte[2];
        cipher = new PaddedBufferedBlockCipher(
                new SM4Engine(), new PKCS7Padding());
        KeyParameter params = new KeyParameter(wrapKey);
        cipher.init(false, params);

        // Same sizing and trimming as the symmetric key class: 32 ciphertext bytes allocate 32 and
        // are cut to the unpadded length.
        byte out[] = new byte[cipher.getOutputSize(key.length)];
        byte[] realResult = new byte[cipher.getOutputSize(key.length)];
        int off0;
        try {
            off0 = cipher.processBytes(key, 0, key.length, out, 0);
            try {
                int off1 = cipher.doFinal(out, off0);
                result = out;
                if(off0+off1<realResult.length){
                    realResult = new byte[off0+off1];
                    System.arraycopy(result, 0, realResult, 0, realResult.length);
                    result = realResult;
                }
            } catch (Exception e1) {
                // On failure the zero-filled buffer of full output size comes back, and the
                // signature check in the callers then rejects it.
                result = realResult;
                return result;
            }
        } catch (Exception e) {
            result = realResult;
            return result;
        }
        try {
            cipher.reset();
            return result;
        } catch (Exception e1) {
            return result;
        }
    }
	
	/**
	 * 验签
	 * @param publickey 公钥
	 * @param message 数据
	 * @param signature 签名
	 * @return true成功   false失败
	 * @throws Exception 
	 */
	private static boolean verify(String publickey, String message, String signature) throws Exception {
		String key = Hex.toHexString(Base64.decode(publickey));
		// The public key must be a Base64 65-byte uncompressed point, that is, hex starting with
		// 04 and 130 characters long.
		if(key == null || !key.startsWith("04") || key.length() != 130) {
			throw new Exception("publicKey error");
		}
		
		// 设置基本参数
		BigInteger sm2p256v1_p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
				16);
		BigInteger sm2p256v1_a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
				16);
		BigInteger sm2p256v1_b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
				16);
		BigInteger sm2p256v1_n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
				16);
		BigInteger sm2p256v1_h = ECConstants.ONE;
		BigInteger sm2p256v1_gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
				16);
		BigInteger sm2p256v1_gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",
				16);

		// The SM2 curve is built here from explicit parameters, not from the GMNamedCurves entry
		// used in toAsymmetricKey.
		ECCurve sm2p256v1_curve = new ECCurve.Fp(sm2p256v1_p, sm2p256v1_a, sm2p256v1_b, sm2p256v1_n, sm2p256v1_h);
		ECPoint sm2p256v1_G = sm2p256v1_curve.createPoint(sm2p256v1_gx, sm2p256v1_gy);
		ECDomainParameters ecc_sm2 = new ECDomainParameters(sm2p256v1_curve, sm2p256v1_G, sm2p256v1_n);

		// X is hex characters 2 to 65 and Y is characters 66 to 129.
		ECPoint q = sm2p256v1_curve.createPoint(new BigInteger(key.substring(2, 66), 16),
				new BigInteger(key.substring(66, 130), 16));
		ECPublicKeyParameters publickeyParameter = new ECPublicKeyParameters(q, ecc_sm2);

		SM2Signer sm2Verifier = new SM2Signer();
		// No user ID is passed, so the signer's default ID enters the digest.
		sm2Verifier.init(false, publickeyParameter);
		// The message is hashed as the string's bytes in the platform default charset.
		byte[] binsign = message.getBytes();
		sm2Verifier.update(binsign, 0, binsign.length);
		// A failed check returns false, and both parsers turn that into an exception.
		return sm2Verifier.verifySignature(Base64.decode(signature));
	}
}
