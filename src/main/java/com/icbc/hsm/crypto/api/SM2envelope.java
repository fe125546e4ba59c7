/*
 * Builds and opens SM2/SM4 digital envelopes through HsmSM2APIs and HsmSM4APIs. To seal, a fresh
 * SM4 key is generated and wrapped under the recipient's SM2 public key, and the payload is
 * SM4-encrypted. IcbcAsn1 then packs the wrapped key, the ciphertext, an optional IV and the
 * recipient certificate's issuer and serial into one ASN.1 structure, and wapAndSign also signs
 * the result with SM2. To open, the structure is parsed, the wrapped SM4 key is imported with the
 * private key, and the ciphertext is decrypted. Static methods throw on failure, while instance
 * methods return a map whose returnCode is "0000", "9997" for local input or parse errors, or the
 * code the API call returned.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.extend.IcbcAsn1;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no fields besides the logger, and every method builds its own API objects, so calls do not
 * share state and the instance methods need no setup.
 */
public class SM2envelope {

	private static Logger logger = LoggerFactory.getLogger(SM2envelope.class);

	/**
	 * The certificate text goes to IcbcAsn1.getPublicKeyFromCert, and the public key string it
	 * returns is split into hex X and Y halves and imported through sm2PubKeyImport.
	 */
	public static String getPublicKeyFromCert(String certStr) throws Exception {

		String publicKey = IcbcAsn1.getPublicKeyFromCert(certStr);

		// Only the last 128 hex characters are used, as two 64-character halves. For a
		// 130-character key string, x = substring(2, 66) and y = substring(66, 130); any leading
		// prefix is ignored.
		String x = publicKey.substring(publicKey.length() - 64 - 64, publicKey.length() - 64);
		String y = publicKey.substring(publicKey.length() - 64, publicKey.length());

		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		String[] importPublicKeyResult = sm2Apis.sm2PubKeyImport("0", x, y);

		// Element 0 of every API result array is the return code, checked with isReturnCodeNormal
		// before any other element is read.
		if (!AbstractHsmCmd.isReturnCodeNormal(importPublicKeyResult[0])) {

			logger.error("import public key fail,return code: [{}] \n extract public key info: [{}] \n public key data: X= [{}] Y= [{}] ",
					importPublicKeyResult[0], publicKey, x, y);

			throw new Exception("SMKeyGenerate生成SM4随机密钥失败，返回码：" + importPublicKeyResult[0]);
		}

		// Element 1 of the import result is what the SM2 methods below take as their public key
		// argument.
		return importPublicKeyResult[1];
	}

	/**
	 * Byte-array variant for certificates that may be text (PEM or Base64) or raw binary; it
	 * always ends up passing text to the String overload.
	 */
	public static String getPublicKeyFromCert(byte[] certByte) throws Exception {
		String publicKey = null;

		// Decodes with the platform default charset, which only matters for the printable test
		// below.
		String certStr = new String(certByte);
		
		/*
		 * =====加密证书非文本处理=====
		 */
		boolean isStrPrintableWhiteSpace = certStr.matches("[\\p{Graph}\\p{Space}]+");
		// The POSIX classes match only printable ASCII and whitespace, so binary DER bytes fail
		// the test and are Base64-encoded. An empty array also fails, because "+" needs at least
		// one character.
		if (!isStrPrintableWhiteSpace) {
			certStr = Base64.toBase64String(certByte);
		}
		/*
		 * ********加密证书非文本处理========
		 */

		publicKey = SM2envelope.getPublicKeyFromCert(certStr);

		return publicKey;
	}

	/**
	 * 用公钥验签和解密
	 * 
	 * @param envelopeData
	 * @param signData
	 * @param peerPublicKey
	 * @param privateKey
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<byte[]> verifyAndUnwap(byte[] envelopeData, byte[] signData, String peerPublicKey,
			String privateKey) throws Exception {

		// Checks the SM2 signature first and only then opens the envelope. On success it returns a
		// two-element list: the ASCII bytes of "0000" and the decrypted payload.
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();

		// Both inputs arrive Base64-encoded, but only the signature is decoded before
		// verification.
		byte[] signDataDecode = Base64.decode(signData);
		byte[] envelopeDataDecode = Base64.decode(envelopeData);

		String UserID = "31323334353637383132333435363738";
		String modid = "1";
		// The signature is checked over envelopeData as received, that is, over the Base64 text
		// and not the decoded DER. This matches wapAndSign, which signs the Base64 bytes it
		// returns. The user ID and modid must equal the values used when signing.
		String[] verifyResult = sm2Apis.sm2Verify(peerPublicKey, modid, Hex.decode(UserID), envelopeData,
				signDataDecode);

		if (!AbstractHsmCmd.isReturnCodeNormal(verifyResult[0])) {
			// Envelopes under 8192 bytes are dumped in hex; larger ones log only their length, to
			// keep log lines bounded.
			if (envelopeData.length < 8 * 1024) {
				logger.error("verify signature fail! [{}] \n using public key: [{}] \n input signature in HEX: [{}] \n signed data in HEX: [{}] "
						,verifyResult[0],peerPublicKey, Hex.toHexString(signDataDecode), Hex.toHexString(envelopeData));
			} else {
				logger.error("verify signature fail! [{}] \n using public key: [{}] \n input signature in HEX: [{}] \n signed data length: [{}] "
						,verifyResult[0],peerPublicKey, Hex.toHexString(signDataDecode), envelopeData.length);
			}

			throw new Exception("verify signature fail! " + verifyResult[0]);
		}
		
		if(logger.isDebugEnabled())
			logger.debug("signature verify passed!");
			

		// An empty decode result is rejected before parsing, because parseEnvelope is only reached
		// with some bytes.
		if (envelopeDataDecode == null || envelopeDataDecode.length == 0) {
			logger.error("null data!");
			throw new Exception("null data!");
		}
		IcbcAsn1 envelopedData = IcbcAsn1.parseEnvelope(envelopeDataDecode);
		if (null == envelopedData) {
			logger.error("parse envelope data fail!");
			throw new Exception("parse envelope data fail!");
		}
		// The wrapped key and the ciphertext both come back as hex strings from the parsed
		// envelope.
		String encryptedKeyASN = IcbcAsn1.getEncryptedKey(envelopedData);
		String encryptedDataHex = IcbcAsn1.getEncryptedData(envelopedData);
		byte[] encryptedDataByte = Hex.decode(encryptedDataHex);

		// The private key unwraps the ASN.1-encoded SM4 key. Element 1 of the result is then used
		// as the key argument for SM4 decryption.
		String[] sm4KeyHsmIdResult = sm2Apis.sm4KeyImport(privateKey, "0040", Hex.decode(encryptedKeyASN));

		if (!AbstractHsmCmd.isReturnCodeNormal(sm4KeyHsmIdResult[0])) {
			logger.error("decrypting fail, return code: [{}] \n using SM2 data key: [{}] \n encrypted SM4 key content(ASN1): [{}] "
					,sm4KeyHsmIdResult[0],privateKey, encryptedKeyASN);
			
			throw new Exception("using privateKey to decrypted data fail, return code: " + sm4KeyHsmIdResult[0]);
		}

		String sm4HsmId = sm4KeyHsmIdResult[1];
		
		// Decrypts with ECB and ignores any IV in the envelope, so this path only fits envelopes
		// sealed by wapAndSign or wap. unWap handles CBC envelopes.
		String[] decipherECBResult = sm4Apis.decipherECB(sm4HsmId, encryptedDataByte);

		if (!AbstractHsmCmd.isReturnCodeNormal(decipherECBResult[0])) {
			logger.error("decipherECB using SM4 random key fail,return code: [{}] \n using SM4 data key: [{}] "
					,decipherECBResult[0], sm4HsmId);
			
			throw new Exception("decipherECB using SM4 random key fail,return code: " + decipherECBResult[0]);
		}
		
		// The plaintext hex is element 2. A normal return code with a null element is still
		// treated as failure.
		String clearDataHex = decipherECBResult[2];
		if (clearDataHex == null) {
			throw new Exception("decipherECB using SM4 random key fail,return code: " + decipherECBResult[0]);
		}
		// The threshold counts hex characters, so payloads under 4096 bytes are logged in full.
		if(clearDataHex.length() < 8*1024){
			if(logger.isDebugEnabled())
				logger.debug("input data length: [{}] \n result(decrypted) data length: [{}] \n result(decrypted) data in hex: [{}] "
						,encryptedDataByte.length,clearDataHex.length(),clearDataHex);
		}else{
			if(logger.isDebugEnabled())
				logger.debug("input data length: [{}] \n result(decrypted) data length: [{}] "
						,encryptedDataByte.length,clearDataHex.length());
		}
		
		byte[] decznipByte = Hex.decode(clearDataHex);
		
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		// "0000" as bytes mirrors the success code that callers read from element 0.
		result.add("0000".getBytes());
		result.add(decznipByte);

		return result;
	}

	/**
	 * 
	 * @param zipData 返回结果的zip
	 * @param publickey  公钥
	 * @param cert  对方的证书
	 * @param privateKey  我们的私钥
	 * @return
	 */
	public static ArrayList<byte[]> wapAndSign(byte[] zipData, String publickey, String cert, String privateKey)
			throws Exception {

		// Seals zipData for the holder of cert and signs it with privateKey, returning "0000", the
		// Base64 envelope and the Base64 signature. The publickey argument wraps the SM4 key while
		// cert only names the recipient, so the caller must pass the key that belongs to that
		// certificate.
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		
		/*
		 * ======生成SM4密钥======
		 */
		String[] sm4KeyGenerateResult = sm2Apis.sm4KeyGenerate(publickey, "0040");
		
		// Element 1 is the SM4 key used for encryption. Element 2 is the same key wrapped under
		// publickey in ASN.1 form, and this second value is what goes into the envelope.
		if (!AbstractHsmCmd.isReturnCodeNormal(sm4KeyGenerateResult[0])) {
			logger.error("generating SM4 random key fail, return code: [{}] ",sm4KeyGenerateResult[0]);
			
			throw new Exception("generating SM4 random key fail, return code: " + sm4KeyGenerateResult[0]);
		}
		
		String sm4Key = sm4KeyGenerateResult[1];
		String asn1Sm4Key = sm4KeyGenerateResult[2];
		if(logger.isDebugEnabled())
			logger.debug("SM4 data encrypt key: [{}] \n SM4 data key encrypted by public key: [{}] "
				,sm4Key,asn1Sm4Key);
		/*
		 * ====生成SM4密钥DONE======
		 */

		/*
		 * =====加密数据======
		 */
		String[] encipherECBResult = sm4Apis.encipherECB(sm4Key, zipData);
		
		// ECB with no IV; buildEnvelopedData later receives null for the IV, so unWap will take
		// its no-IV branch.
		if (!AbstractHsmCmd.isReturnCodeNormal(encipherECBResult[0])) {
			logger.error("encipherECB using random SM4 key failed, return code: [{}] "
					,encipherECBResult[0]);
			
			throw new Exception("encipherECB using random SM4 key failed, return code: " + encipherECBResult[0]);
		}
		
		// Ciphertext hex is in element 2, the same layout as the decrypt result.
		String encryptedDataHex = encipherECBResult[2];
		if (encryptedDataHex == null) {
			throw new Exception("encipherECB failed using SM4 random key, return code: " + encipherECBResult[0]);
		}
		// Above 8192 hex characters only the first 8192 are logged, which is the first 4096 bytes
		// of ciphertext.
		if(encryptedDataHex.length() < 8*1024){
			if(logger.isDebugEnabled())
				logger.debug("input data length: [{}] nencrypted data length:  [{}] \n encrypted data content in hex: [{}] "
						,zipData.length,encryptedDataHex.length(),encryptedDataHex);
		}else{
			if(logger.isDebugEnabled())
				logger.debug("input data length: [{}] nencrypted data length:  [{}] \n encrypted data content in hex( only first 4k): [{}] "
						,zipData.length,encryptedDataHex.length(),encryptedDataHex.substring(0,8*1024));
		}
		/*
		 * ======加密DONE=======
		 */

		/*
		 * =====填充asn.1======
		 */
		IcbcAsn1 asn1 = IcbcAsn1.parseCert(cert);

		// The recipient certificate is parsed only to copy its issuer and serial-number structures
		// into the envelope.
		if (asn1 == null) {
			logger.error("parse certificate failed!");
			
			throw new Exception("parse certificate failed!");
		}
		// alldata is the whole enveloped-data structure in hex; the null last argument means no IV
		// is recorded.
		String signedData = IcbcAsn1
				.buildEnvelopedData(IcbcAsn1.getIssuerStruct(asn1), IcbcAsn1.getSerialNumberStruct(asn1), asn1Sm4Key,
						encryptedDataHex, null)
				.alldata;
		// The returned envelope is Base64 of the DER bytes, and the signature below covers exactly
		// these Base64 bytes.
		byte[] signedDataByte = Base64.encode(Hex.decode(signedData));
		/*
		 * ======填充DONE======
		 */

		/*
		 * ======签名======
		 */
		
		String modid = "1";
		String UserID = "31323334353637383132333435363738";
		// Recomputes the same Base64 encoding rather than reusing signedDataByte; both are built
		// from signedData, so the signed bytes equal the bytes returned.
		String[] signResult = sm2Apis.sm2Sign(privateKey, modid, Hex.decode(UserID), Base64.encode(Hex.decode(signedData)));

		if (!AbstractHsmCmd.isReturnCodeNormal(signResult[0])) {
			logger.error("SM2sign fail, return code: [{}] ",signResult[0]);
			
			throw new Exception("SM2sign fail, return code:" + signResult[0]);
		}

		String signedDataHex = signResult[1];
		// The signature comes back as hex and is returned as Base64, the form verifyAndUnwap
		// decodes with Base64.decode.
		byte[] signDataByte = Base64.encode(Hex.decode(signedDataHex));
		
		if(logger.isDebugEnabled())
			logger.debug("SM2signature in HEX: [{}] ",signedDataHex);
		
		if (signedDataByte.length < 2 * 1024) {
			
			if(logger.isDebugEnabled())
				logger.debug("SM2signature in HEX: [{}] ",Hex.toHexString(signedDataByte));
		}
		/*
		 * ======签名DONE======
		 */

		ArrayList<byte[]> result = new ArrayList<byte[]>();
		// Result order is fixed: code, envelope, signature.
		result.add("0000".getBytes());
		result.add(signedDataByte);
		result.add(signDataByte);
		return result;
	}

	/**
	 * Same text-or-binary certificate handling as the byte[] getPublicKeyFromCert, then delegates
	 * to the String overload.
	 */
	public static ArrayList<byte[]> wapAndSign(byte[] zipData, String publickey, byte[] cert, String privateKey)
			throws Exception {
		ArrayList<byte[]> codeList = null;

		String certStr = new String(cert);
		
		/*
		 * =====加密证书非文本处理=====
		 */
		boolean isStrPrintableWhiteSpace = certStr.matches("[\\p{Graph}\\p{Space}]+");
		if (!isStrPrintableWhiteSpace) {
			certStr = Base64.toBase64String(cert);
		}
		/*
		 * ********加密证书非文本处理========
		 */
		codeList = SM2envelope.wapAndSign(zipData, publickey, certStr, privateKey);

		return codeList;
	}
	
	/**
	 * Returns a map with returnCode, errorMessage and serialNumber, where serialNumber is the raw
	 * asn1data found at a fixed child path of the parsed envelope.
	 */
	public HashMap<String,String> getDataFromEnvelope(byte[] zipData){
		
		HashMap<String, String> result = new HashMap<String, String>();
		String returnCode = "9997", errorMessage = null, infoData = null;
		
		// Empty or null input returns "9997" at once, with serialNumber left null.
		if(zipData == null || zipData.length == 0){
			errorMessage = "input data is null";
			logger.error(errorMessage);
			
			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			result.put("serialNumber", infoData);
			return result;
		}
		
		try {
			IcbcAsn1 envelopedData = IcbcAsn1.parseEnvelope(zipData); 
			// Follows child indices 1, 0, 1, 0, 1, 1. If any level is missing or parseEnvelope
			// returns null, the resulting runtime exception is caught below and returnCode stays
			// "9997".
			infoData = envelopedData
						.childenList.get(1)
						.childenList.get(0)
						.childenList.get(1)
						.childenList.get(0)
						.childenList.get(1)
						.childenList.get(1)
						.asn1data;
					
			returnCode = "0000";
			errorMessage = null;
			
		} catch (Exception e) {
			// The whole input is hex-dumped into the message, with no size limit here.
			errorMessage = "parse envelope data fail! envolopeData hexString  is : " + Hex.toHexString(zipData);
			logger.error(errorMessage);
		}
		
		result.put("returnCode", returnCode);
		result.put("errorMessage", errorMessage);
		result.put("serialNumber", infoData);
		return result;
	}

	/**
	 * Opens an envelope without checking any signature and returns the plaintext as hex under
	 * clearDataHex. Failures return the local "9997" or the API's return code, never an exception.
	 */
	public HashMap<String, String> unWap(byte[] zipData, String privateKey) {

		HashMap<String, String> result = new HashMap<String, String>();
		
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		
		if(zipData == null || zipData.length == 0){
			String errorMessage = "input data is null";
			logger.error(errorMessage);
			
			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}
		
		IcbcAsn1 envelopedData = null;
		try {
			// parseEnvelope can fail either by throwing or by returning null, so both outcomes are
			// handled separately below.
			envelopedData = IcbcAsn1.parseEnvelope(zipData);
		} catch (Exception e) {
			String errorMessage = "parse envelope data fail!: " + zipData;
			logger.error(errorMessage);
			
			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}
		
		if (null == envelopedData) {
			String errorMessage = "parse envelope data fail!: " + zipData;
			logger.error(errorMessage);
			
			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}
		
		String encryptedKeyASN = IcbcAsn1.getEncryptedKey(envelopedData);
		String encryptedDataHex = IcbcAsn1.getEncryptedData(envelopedData);
		// A null IV marks an envelope built without one (wap, wapAndSign); wapCBC always stores
		// one.
		String ivData = IcbcAsn1.getEncryptedIV(envelopedData);
		byte[] encryptedDataByte = Hex.decode(encryptedDataHex);		

		// Same key unwrap as verifyAndUnwap: element 1 of the result is the key argument for
		// decryption.
		String[] sm4KeyHsmIdResult = sm2Apis.sm4KeyImport(privateKey, "0040", Hex.decode(encryptedKeyASN));

		if (!AbstractHsmCmd.isReturnCodeNormal(sm4KeyHsmIdResult[0])) {
			logger.error("decrypting fail, return code: [{}] \n using SM2 data key: [{}] \n encrypted SM4 key content(ASN1): [{}] "
					,sm4KeyHsmIdResult[0],privateKey, encryptedKeyASN);
			
			String returnCode = sm4KeyHsmIdResult[0];
			String errorMessage = "sing privateKey to decrypted data fail, return code: " + sm4KeyHsmIdResult[0];
			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}

		String sm4HsmId = sm4KeyHsmIdResult[1];
		String[] decipherECBResult ;
		String mode;
		String padding = "2";
		// The mode follows the presence of an IV: "0" without one and "1" with one, the value
		// wapCBC encrypts with. Padding "2" is passed in both cases.
		if (ivData == null){
			mode = "0";
			//无IV
			decipherECBResult = sm4Apis.decipherSM4(sm4HsmId, encryptedDataByte, mode, padding, null);
		}else{
			//有IV
			mode = "1";
			decipherECBResult = sm4Apis.decipherSM4(sm4HsmId, encryptedDataByte, mode, padding, ivData);
		}


		if (!AbstractHsmCmd.isReturnCodeNormal(decipherECBResult[0])) {
			logger.error("decipher using SM4 random key fail,return code: [{}] \n using SM4 data key: [{}] "
					,decipherECBResult[0], sm4HsmId);
			
			String returnCode = decipherECBResult[0];
			String errorMessage = "decipher using SM4 random key fail,return code: " + decipherECBResult[0];
			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}
		
		// The plaintext hex is element 2; a normal code with null data is still reported as
		// failure.
		String clearDataHex = decipherECBResult[2];
		if (clearDataHex == null) {
			String returnCode = decipherECBResult[0];
			String errorMessage = "decipher using SM4 random key fail,return code: " + decipherECBResult[0];
			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}
		if(clearDataHex.length() < 8*1024){
			if(logger.isDebugEnabled())
				logger.debug("input data length: [{}] \n result(decrypted) data length: [{}] \n result(decrypted) data in hex: [{}] "
						,encryptedDataByte.length,clearDataHex.length(),clearDataHex);
		}else{
			if(logger.isDebugEnabled())
				logger.debug("input data length: [{}] \n result(decrypted) data length: [{}] "
						,encryptedDataByte.length,clearDataHex.length());
		}

		// errorMessage is put explicitly as null so the key is present on success as well.
		result.put("returnCode", "0000");
		result.put("clearDataHex", clearDataHex);
		result.put("errorMessage", null);
		return result;
	}
	
	/**
	 * Seals zipData for the certificate holder without signing and returns the envelope as hex
	 * under envelopedDataHex. The public key is taken from the same certificate, so the wrapped
	 * key and the named recipient always match.
	 */
	public HashMap<String,String> wap(byte[] zipData,byte[] cert) {
		HashMap<String, String> result = new HashMap<String, String>();
		
		// Only nulls are rejected here; unlike wapCBC, an empty zipData array goes on to
		// encryption.
		if(zipData == null || cert == null){
			String errorMessage = "input data is null, zipData : "+zipData+" cert: "+cert;
			
			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}
	
		String publicKey = null;
		try {
			// Any exception while reading or importing the public key becomes a "9997" result
			// rather than propagating.
			publicKey = SM2envelope.getPublicKeyFromCert(cert);
		} catch (Exception e) {
			String errorMessage = "import sm2 publickey from cert exception,cert:\n"+cert+"exception:\n"+e;

			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}


		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		
		/*
		 * ======生成SM4密钥======
		 */
		String[] sm4KeyGenerateResult = sm2Apis.sm4KeyGenerate(publicKey, "0040");
		
		if (!AbstractHsmCmd.isReturnCodeNormal(sm4KeyGenerateResult[0])) {
			logger.error("generating SM4 random key fail, return code: [{}] ",sm4KeyGenerateResult[0]);
			
			String returnCode = sm4KeyGenerateResult[0];
			String errorMessage = "generating SM4 random key fail, return code: " + returnCode;
			
			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}
		
		String sm4Key = sm4KeyGenerateResult[1];
		String asn1Sm4Key = sm4KeyGenerateResult[2];
		if(logger.isDebugEnabled())
			logger.debug("SM4 data encrypt key: [{}] \n SM4 data key encrypted by public key: [{}] "
				,sm4Key,asn1Sm4Key);
		/*
		 * ====生成SM4密钥DONE======
		 */

		/*
		 * =====加密数据======
		 */
		String[] encipherECBResult = sm4Apis.encipherECB(sm4Key, zipData);
		
		if (!AbstractHsmCmd.isReturnCodeNormal(encipherECBResult[0])) {
			logger.error("encipherECB using random SM4 key failed, return code: [{}] "
					,encipherECBResult[0]);
			
			String returnCode = encipherECBResult[0];
			String errorMessage = "encipherECB using random SM4 key failed, return code " + returnCode;
			
			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}
		
		String encryptedDataHex = encipherECBResult[2];
		if (encryptedDataHex == null) {
			String returnCode = encipherECBResult[0];
			String errorMessage = "encipherECB failed using SM4 random key, return code " + returnCode;
			
			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}
			
		if(encryptedDataHex.length() < 8*1024){
			if(logger.isDebugEnabled())
				logger.debug("input data length: [{}] nencrypted data length:  [{}] \n encrypted data content in hex: [{}] "
						,zipData.length,encryptedDataHex.length(),encryptedDataHex);
		}else{
			if(logger.isDebugEnabled())
				logger.debug("input data length: [{}] nencrypted data length:  [{}] \n encrypted data content in hex( only first 4k): [{}] "
						,zipData.length,encryptedDataHex.length(),encryptedDataHex.substring(0,8*1024));
		}	
		/*
		 * ======加密DONE=======
		 */
		
		String certStr = new String(cert);
		// parseCert needs text, so binary certificates are Base64-encoded here again after
		// getPublicKeyFromCert already did the same internally.
		if (!certStr.matches("[\\p{Graph}\\p{Space}]+")) {
			certStr = Base64.toBase64String(cert);
		}
		/*
		 * =====填充asn.1======
		 */
		IcbcAsn1 asn1 = null;
		try {
			asn1 = IcbcAsn1.parseCert(certStr);
		} catch (Exception e) {
			String errorMessage = "parse certificate failed! cert:\n" + cert + "exception:\n" + e;
			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}

		if (null == asn1) {
			logger.error("parse certificate failed!");
			
			String errorMessage = "parse certificate failed! certStr:\n"+certStr;
			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}
		// Returns hex, unlike wapAndSign, which returns Base64 of the same DER.
		String signedData = IcbcAsn1.buildEnvelopedData(IcbcAsn1.getIssuerStruct(asn1),
				IcbcAsn1.getSerialNumberStruct(asn1), asn1Sm4Key, encryptedDataHex, null).alldata;

		result.put("returnCode", "0000");
		result.put("envelopedDataHex", signedData);
		result.put("errorMessage", null);
		
		return result;
	}

	/**
	 * CBC variant of wap. It encrypts with mode "1" and a 16-byte IV, and stores the IV in the
	 * envelope so that unWap can read it back with getEncryptedIV.
	 */
	public HashMap<String, String> wapCBC(byte[] zipData, byte[] cert, byte[] iv) {
		HashMap<String, String> result = new HashMap<String, String>();

		// Unlike wap, an empty zipData is also rejected with "9997".
		if (zipData == null || cert == null || zipData.length==0) {
			String errorMessage = "input data is null, zipData : " + zipData + " cert: " + cert;

			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}

		String publicKey = null;
		try {
			publicKey = SM2envelope.getPublicKeyFromCert(cert);
		} catch (Exception e) {
			String errorMessage = "import sm2 publickey from cert exception,cert:\n" + cert + "exception:\n" + e;

			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}

		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();

		/*
		 * ======生成SM4密钥======
		 */
		String[] sm4KeyGenerateResult = sm2Apis.sm4KeyGenerate(publicKey, "0040");

		if (!AbstractHsmCmd.isReturnCodeNormal(sm4KeyGenerateResult[0])) {
			logger.error("generating SM4 random key fail, return code: [{}] ", sm4KeyGenerateResult[0]);

			String returnCode = sm4KeyGenerateResult[0];
			String errorMessage = "generating SM4 random key fail, return code: " + returnCode;

			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}

		String sm4Key = sm4KeyGenerateResult[1];
		String asn1Sm4Key = sm4KeyGenerateResult[2];
		if (logger.isDebugEnabled())
			logger.debug("SM4 data encrypt key: [{}] \n SM4 data key encrypted by public key: [{}] ", sm4Key,
					asn1Sm4Key);
		/*
		 * ====生成SM4密钥DONE======
		 */

		/*
		 * =====加密数据======
		 */
		String[] encipherCBCResult;
		String ivData = "";
		String mode = "1";
		String padding = "2";
		// A null iv gets 16 fresh random bytes, which become 32 hex characters. A 16-byte iv is
		// used as given, and any other length is rejected before encryption.
		if (iv == null) {
			// 如果iv为空，生成随机数
			SecureRandom rand = new SecureRandom();
			byte[] ivByte = new byte[16];
			rand.nextBytes(ivByte);
			ivData = Hex.toHexString(ivByte);
		}else if(iv.length == 16){
			ivData = Hex.toHexString(iv);
		} else {
			result.put("returnCode", "9997");
			result.put("errorMessage", "encipherCBC iv is error！");
			return result;
		}
		// Encrypts with the same mode and padding values that unWap uses for envelopes that carry
		// an IV.
		encipherCBCResult = sm4Apis.encipherSM4(sm4Key, zipData, mode, padding, ivData);
		if (!AbstractHsmCmd.isReturnCodeNormal(encipherCBCResult[0])) {
			logger.error("encipherCBC using random SM4 key failed, return code: [{}] ", encipherCBCResult[0]);

			String returnCode = encipherCBCResult[0];
			String errorMessage = "encipherCBC using random SM4 key failed, return code " + returnCode;

			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}

		// Ciphertext hex is element 2, the same layout as the ECB results.
		String encryptedDataHex = encipherCBCResult[2];
		if (encryptedDataHex == null) {
			String returnCode = encipherCBCResult[0];
			String errorMessage = "encipherCBC failed using SM4 random key, return code " + returnCode;

			result.put("returnCode", returnCode);
			result.put("errorMessage", errorMessage);
			return result;
		}

		// Large ciphertext is truncated in the debug log to 8192 hex characters, that is, 4096
		// bytes.
		if (encryptedDataHex.length() < 8 * 1024) {
			if (logger.isDebugEnabled())
				logger.debug("input data length: [{}] encrypted data length:  [{}] \n encrypted data content in hex: [{}] ",
						zipData.length, encryptedDataHex.length(), encryptedDataHex);
		} else {
			if (logger.isDebugEnabled())
				logger.debug(
						"input data length: [{}] encrypted data length:  [{}] \n encrypted data content in hex( only first 4k): [{}] ",
						zipData.length, encryptedDataHex.length(), encryptedDataHex.substring(0, 8 * 1024));
		}
		/*
		 * ======加密DONE=======
		 */

		String certStr = new String(cert);
		// Same printable-text test as elsewhere: binary DER is Base64-encoded before parseCert.
		if (!certStr.matches("[\\p{Graph}\\p{Space}]+")) {
			certStr = Base64.toBase64String(cert);
		}
		/*
		 * =====填充asn.1======
		 */
		IcbcAsn1 asn1 = null;
		try {
			asn1 = IcbcAsn1.parseCert(certStr);
		} catch (Exception e) {
			String errorMessage = "parse certificate failed! cert:\n" + cert + "exception:\n" + e;
			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}

		if (null == asn1) {
			logger.error("parse certificate failed!");

			String errorMessage = "parse certificate failed! certStr:\n" + certStr;
			result.put("returnCode", "9997");
			result.put("errorMessage", errorMessage);
			return result;
		}
		// ivData is written into the envelope as hex, and it is the only per-call value a receiver
		// needs besides the wrapped key.
		String signedData = IcbcAsn1.buildEnvelopedData(IcbcAsn1.getIssuerStruct(asn1),
				IcbcAsn1.getSerialNumberStruct(asn1), asn1Sm4Key, encryptedDataHex, ivData).alldata;

		result.put("returnCode", "0000");
		result.put("envelopedDataHex", signedData);
		result.put("errorMessage", null);

		return result;
	}
	
}
