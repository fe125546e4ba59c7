/*
 * Wraps the SM2, SM3 and SM4 operations of a hardware security module behind methods that return
 * String arrays, with the response code in slot 0 and results in the later slots. Most public
 * methods follow one path: build a command object, call its init, send it through the inherited
 * CryptoRequest, copy getErrorCode into slot 0, and fill the result slots only when
 * isReturnCodeNormal reports success. Encryption, verification and hashing first ask
 * HsmConnectionPool whether the server is available, and when it is not they compute the result in
 * software. Large inputs to signing, verification and hashing are either digested in software
 * first or sent to the module in chained blocks, carrying an intermediate vector between calls.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.SM2_DEC;
import com.icbc.hsm.crypto.commands.SM2_DG2;
import com.icbc.hsm.crypto.commands.SM2_DSG;
import com.icbc.hsm.crypto.commands.SM2_DSV;
import com.icbc.hsm.crypto.commands.SM2_DV2;
import com.icbc.hsm.crypto.commands.SM2_ENC;
import com.icbc.hsm.crypto.commands.SM2_KGL;
import com.icbc.hsm.crypto.commands.SM2_KIM;
import com.icbc.hsm.crypto.commands.SM2_KPG;
import com.icbc.hsm.crypto.commands.SM2_PCG;
import com.icbc.hsm.crypto.commands.SM2_PKX;
import com.icbc.hsm.crypto.commands.SM2_STL;
import com.icbc.hsm.crypto.commands.SM3_OWH;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.extend.SM2Compat;
import com.icbc.hsm.extend.alg.AsymmetricCipher;
import com.icbc.hsm.extend.alg.Hash;
import com.icbc.hsm.extend.alg.MessageDigest;
import com.icbc.hsm.extend.alg.Signature;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * SM2国密接口实现类
 */
public class HsmSM2APIs extends HsmPoolPolicy {

	/**
	 * 软件SM2加密
	 * 
	 * @param dek SM2公钥
	 * @param chainMode 工作模式
	 * @return encryptionResult 加密结果
	 */
	private static byte[] sm2EncryptionBasicBySoft(String dek, String chainMode, byte[] data) {
		// Of the hex key string, characters 16 to 79 are read as the public X coordinate and 80 to
		// 143 as Y, 64 hex digits (32 bytes) each; the first 16 characters and anything after 143
		// are not used here.
		BigInteger x = new BigInteger(dek.substring(16,  80), 16); //公钥X
		BigInteger y = new BigInteger(dek.substring(80, 144), 16); //公钥Y
		// 国密SM2公开密钥
		CipherParameters publicKey = Signature.getPublicKey(x, y, null);
		//执行SM2加密
		byte[] encryptionResult = null;
		
		try {
			// Any failure in the software cipher is swallowed and turned into a null result, which
			// encipherSM2 treats as a signal to fall back to the module.
			encryptionResult = AsymmetricCipher.sm2Encryption(publicKey, chainMode, data);
		} catch (Exception e) {
			encryptionResult = null;
		}

		return encryptionResult;
	}

	/**
	 * 执行SM2签名
	 * 
	 * @param dek SM2私钥
	 * @param hashFlag HASH标识
	 *                 0-原始数据
	 *                 1-原始数据的hash结果
	 *                 2-包含了ID的hash结果
	 * @param id 用户ID
	 * @param hashOrRawData 签名数据原文或者hash结果
	 * @return sm2Signature 国密SM2签名值
	 */
	private String[] sm2SignBasic(String dek, String hashFlag, byte[] id, byte[] hashOrRawData) {
		// Slot 0 starts at "9999" so a caller still sees a failure code if no request completes;
		// slot 1 holds the hex signature.
		String []rspData = new String[2];
		rspData[0] = "9999";

		SM2_DSG methodSM2_DSG = new SM2_DSG();
		// Flag "2" needs a non-empty ID and passes it to the command; flags "0" and "1" pass no
		// ID; any other flag returns "9997" without contacting the module.
		if ("2".equalsIgnoreCase(hashFlag)) {
			if (id != null && id.length != 0) {
				methodSM2_DSG.init(null, dek, hashFlag, id, hashOrRawData);
			} else {
				rspData[0] = "9997";
				logger.error("sm2SignBasic: ID can't be null! ");
				return rspData;
			}
		} else if ("0".equalsIgnoreCase(hashFlag) || "1".equalsIgnoreCase(hashFlag)) {
			methodSM2_DSG.init(null, dek, hashFlag, null, hashOrRawData);
		} else {
			rspData[0] = "9997";
			logger.error("sm2SignBasic: HASH type error! 上送的是散列标识HASHflag [{}] ", hashFlag);
			return rspData;
		}

		byte []genSignature = null;
		// The loop ends only when b is true. It starts true, so a module error on the first
		// attempt (null signature) ends the loop at once and slot 0 keeps that error code.
		boolean b = true;
		int times = 0;
		// 签名值不符合ASN1格式时重新生成，最多6次
		do {
			// Each pass sends the same initialised command again, so a new signature is requested
			// from the module each time.
			CryptoRequest(methodSM2_DSG);
			rspData[0] = methodSM2_DSG.getErrorCode();
			
			if (methodSM2_DSG.isReturnCodeNormal()) {
				rspData[1] = methodSM2_DSG.getSignature();
				genSignature = Hex.decode(rspData[1]);
			}
			else {
				genSignature = null;
			}
	
			if (genSignature != null) {
				// A signature that fails the ASN.1 compatibility check clears both slots and
				// forces another pass; a passing one sets b back to true and ends the loop.
				if (!SM2Compat.validateICBCAsn1(genSignature)) {
					b = false;
					logger.debug("sm2SignBasic: " + "generate SM2 signature [{}] not compact with ASN1, regenerate [{}]", rspData[1], times);
					rspData[0] = null;
					rspData[1] = null;
				} else {
					b = true;
				}
			}

			times++;
			// Caps the loop at six attempts: after the sixth pass times is 6, b is forced true,
			// and if that last signature also failed the check both slots are returned as null.
			if (times > 5) b = true;

		} while (!b);

		return rspData;
	}

	/**
	 * 执行SM2验签
	 * 
	 * @param dek SM2公钥
	 * @param hashFlag HASH标识
	 *                 0-原始数据
	 *                 1-原始数据的hash结果
	 *                 2-包含了ID的hash结果
	 * @param id 属性字段
	 * @param hashOrRawData 签名数据原文或者hash结果
	 * @param sm2Signature 签名
	 * @return rspCode[0]
	 */
	private String[] sm2VerifyBasic(String dek, String hashFlag, byte[] id, byte[] hashOrRawData, byte[] sm2Signature) {
		// The signature is first reshaped into the form the module expects; when reformatBcAsn1
		// yields null the caller's bytes are sent unchanged.
		byte []genSignature = SM2Compat.reformatBcAsn1(sm2Signature);
		if (genSignature == null) {
			genSignature = sm2Signature;
		}

		// Only logs when reformatting actually produced different bytes, and only when debug
		// logging is on.
		if (logger.isDebugEnabled()) {
			if (!Arrays.equals(sm2Signature, genSignature)) {
				String bgenSignature = null;
				if (genSignature != null)
					bgenSignature = Hex.toHexString(genSignature);

				logger.debug("sm2VerifyBasic: reformat SM2 signature to [{}] ", bgenSignature);
			}
		}

		// A one-element array: verification yields only a response code, "9999" until the module
		// answers.
		String []rspData = {"9999"};
		SM2_DSV methodSM2_DSV = new SM2_DSV();

		// The same flag and ID rules as signing: flag "2" requires a non-empty ID, "0" and "1"
		// send none, anything else returns "9997" without a request.
		if ("2".equalsIgnoreCase(hashFlag)) {
			if (id != null && id.length != 0) {
				methodSM2_DSV.init(null, dek, hashFlag, id, hashOrRawData, genSignature);
			} else {
				rspData[0] = "9997";
				logger.error("sm2VerifyBasic: ID can't be null! ");
				return rspData;
			}
		} else if ("0".equalsIgnoreCase(hashFlag) || "1".equalsIgnoreCase(hashFlag)) {
			methodSM2_DSV.init(null, dek, hashFlag, null, hashOrRawData, genSignature);
		} else {
			rspData[0] = "9997";
			logger.error("sm2VerifyBasic: HASH type error! 上送的是散列标识HASHflag [{}] ", hashFlag);
			return rspData;
		}

		// The module's error code is the whole verification result; a normal code means the
		// signature matched.
		CryptoRequest(methodSM2_DSV);
		rspData[0] = methodSM2_DSV.getErrorCode();
		
		return rspData;
	}

	/**
	 * sm2验签基础方法(软件方式验证)
	 *
	 * @param dek  验签公钥
	 * @param hashFlag hast标志
	 *                   1.放原始数据,不进行hash计算
	 *                   2.放已经计算得到hash的散列
	 *                   3.包含了id的hash结果
	 * @param id 用户ID
	 * @param hashOrRawData 签名数据原文或者hash结果
	 * @param sm2Signature 签名值
	 * @return boolean
	 */
	private boolean sm2VerifyBasicBySoft(String dek, String hashFlag, byte[] id, byte[] hashOrRawData, byte[] sm2Signature) {
		// Reads X and Y from the same character ranges as the software encryption path, so the key
		// must be at least 144 hex characters long.
		BigInteger x = new BigInteger(dek.substring(16,  80), 16);
		BigInteger y = new BigInteger(dek.substring(80, 144), 16);

		boolean yes = false;
		// The ID is bound into the public key parameters here, so it takes part in the SM3withSM2
		// digest.
		CipherParameters publicKey = Signature.getPublicKey(x, y, id);
		String sigAlgo;
		// Flag "0" verifies the data as given with no digest step; every other flag requires a
		// non-null ID and digests with SM3 first, and a null ID returns false.
		if ("0".equalsIgnoreCase(hashFlag)) {
			sigAlgo = "NoneWithSM2";
		}
		else if (id == null) {
			return false;
		}
		else {
			sigAlgo = "SM3withSM2";
		}
		
		try {
			// Any exception during software verification counts as a failed verification rather
			// than propagating.
			yes = Signature.verify(sigAlgo, publicKey, hashOrRawData, sm2Signature);
		} catch (Exception e) {
			yes = false;
		}
		
		return yes;
	}

	/**
	 * SM3Hash基础方法
	 * @param hashFlag HASH标识
	 * 				0-原始数据
	 * 				1-原始数据的hash结果
	 * 				2-包含了ID的hash结果
	 * @param key 签名用的私钥信息
	 * @param id 属性字段
	 * @param inVector 中间值，初始为空
	 * @param rawData 计算数据原文
	 * @return rspData 响应码，hash结果值
	 */
	private String[] sm3HashBasic(String hashFlag, String key, byte[] id, byte[] inVector, byte[] rawData) {
		// Three slots: response code, hash value in hex, and the intermediate vector in hex that
		// the next chained block must pass back as inVector.
		String[] rspData = new String[3];
		rspData[0] = "9999";
		SM3_OWH methodSM3_OWH = new SM3_OWH();
		// A null inVector starts a fresh digest; passing the vector returned by the previous call
		// continues the same digest over the next block.
		methodSM3_OWH.init(null, hashFlag, key, id, inVector, rawData);
		
		CryptoRequest(methodSM3_OWH);
		
		rspData[0] = methodSM3_OWH.getErrorCode();
		// Hash and vector are only filled on success, so callers must check slot 0 before decoding
		// slot 2.
		if (methodSM3_OWH.isReturnCodeNormal()) {
			rspData[1] = methodSM3_OWH.getHASH();
			rspData[2] = methodSM3_OWH.getVector();
		}
		
		return rspData;
	}

	/**
	 * SM3Hash基础方法(软件方式)
	 * hashFlag: HASH_FLAG_NONE 0-原始数据
	 *           HASH_FLAG_RAW 1-原始数据的hash结果
	 *           HASH_FLAG_ID 2-包含了ID的hash结果
	 * @param key 签名用的私钥信息
	 * @param id 属性字段
	 * @param rawData 计算数据原文
	 * @return rspData 响应码，hash结果值
	 */
	private String[] sm3HashBasicBySoft(String hashFlag, String key, byte[] id, byte[] rawData) {
		byte[] hash = null;

		Hash methodSM3 = Hash.getInstance("SM3");

		// Flag "0" hashes the raw bytes alone; any other flag, "1" as well as "2", takes the ID
		// path, which mixes in the ID and the public key coordinates from Hash.getXY.
		if ("0".equalsIgnoreCase(hashFlag)) {
			try {
				hash = methodSM3.GenerateHash(rawData);
			}
			catch (Exception e) {
				logger.error("Hash.getInstance(\"SM3\") to GenerateHash(data) fail!", e);
			}
		}
		else {
			// If the coordinates cannot be taken from the key, no hash is computed and the method
			// reports "8999".
			String xy = Hash.getXY(key);
			if (xy != null) {
				try {
					hash = methodSM3.GenerateHash(rawData, id, xy);
				} catch (Exception e) {
					logger.error("Hash.getInstance(\"SM3\") to GenerateHash(data, ID, xy) fail!", e);
				}
			}
		}

		// Returns "0000" with the hex hash on success and "8999" with a null hash on any failure;
		// there is no vector slot, unlike the module version.
		String[] rspData = new String[2];
		if (hash != null) {
			rspData[0] = "0000";
			rspData[1] = Hex.toHexString(hash);
		}
		else {
			rspData[0] = "8999";
			rspData[1] = null;
		}
		
		return rspData;
	}

	/**
	 * sm2解密接口
	 * @param dek 模拟dek
	 * @param chainMode 工作模式
	 * @param encryptedData 加密数据
	 * @return rspData 解密后的数据[0]:响应码 [1]:解密后的数据长度 [2]:解密后的数据
	 */
	public String[] decipherSM2(String dek, String chainMode, byte[] encryptedData) throws ParmErrorException {

		// Slot 1 holds the plaintext length in bytes as a decimal string and slot 2 the plaintext
		// in hex.
		String []rspData = new String[3];
		rspData[0] = "9999";

		// The key must be exactly 216 hex digits; a bad key, a chain mode other than "1" or "2",
		// or empty ciphertext throws ParmErrorException before any request is made.
		if (!dek.matches("\\p{XDigit}{216}")) {
			throw new ParmErrorException("Modulus: encipherSM2(SM2_DEC) Code: 9998  Reason: dek error " + dek);
		}
		else if (!"1".equalsIgnoreCase(chainMode) && !"2".equalsIgnoreCase(chainMode)) {
			throw new ParmErrorException("Module: encipherSM2(SM2_DEC) Code: 9998  Reason: chainMode error " + chainMode);
		}
		else if (encryptedData == null || encryptedData.length == 0) {
			throw new ParmErrorException("Module: encipherSM2(SM2_DEC) Code: 9998  Reason: encryption data is NULL");
		}

		// Decryption has no software fallback and always goes to the module.
		SM2_DEC methodSM2_DEC = new SM2_DEC();

		methodSM2_DEC.init(null, dek, chainMode, encryptedData);
		CryptoRequest(methodSM2_DEC);
		rspData[0] = methodSM2_DEC.getErrorCode();
 
        if (methodSM2_DEC.isReturnCodeNormal()) {
        	byte []outData = methodSM2_DEC.getOutData();
			rspData[1] = Integer.toString(outData.length);
			rspData[2] = Hex.toHexString(outData);
        }
        
		return rspData;
	}

	/**
	 * sm2加密接口
	 * @param dek 对称密钥
	 * @param chainMode 工作模式
	 * @param rawData 明文数据
	 * @return rspData 加密后的密文信息[0]:响应码 [1]:加密后数据的长度 [2]:加密后的数据 
	 */
	public String[] encipherSM2(String dek, String chainMode, byte[] rawData) throws ParmErrorException {

		String []rspData = new String[3];
		rspData[0] = "9999";

		// The public key must be exactly 152 hex digits, of which the software path reads
		// characters 16 to 143.
		if (!dek.matches("\\p{XDigit}{152}")) {
			throw new ParmErrorException("Modulus: encipherSM2(SM2_ENC) Code: 9998  Reason: dek error " + dek);
		}
		else if (!"1".equalsIgnoreCase(chainMode) && !"2".equalsIgnoreCase(chainMode)) {
			throw new ParmErrorException("Module: encipherSM2(SM2_ENC) Code: 9998  Reason: chainMode error " + chainMode);
		}
		else if (rawData == null || rawData.length == 0) {
			throw new ParmErrorException("Module: encipherSM2(SM2_ENC) Code: 9998  Reason: encryption data is NULL");
		}

		//服务暂时不可用或服务器处于休眠状态
		if (!HsmConnectionPool.getInstance().isServerAvailable()) {
			// When the module is unavailable the software result is returned directly; if software
			// encryption fails or yields nothing, execution falls through and tries the module
			// anyway.
			byte[] encryptedData = sm2EncryptionBasicBySoft(dek, chainMode, rawData);
			if (encryptedData != null && encryptedData.length > 0) {
				rspData[0] = "0000";
				rspData[1] = Integer.toString(encryptedData.length);
				rspData[2] = Hex.toHexString(encryptedData);
				return rspData;
			}
		}

		SM2_ENC methodSM2_ENC = new SM2_ENC();

		methodSM2_ENC.init(null, dek, chainMode, rawData);
		CryptoRequest(methodSM2_ENC);
		rspData[0] = methodSM2_ENC.getErrorCode();
		
		// Slot 1 is the ciphertext length in bytes and slot 2 the ciphertext in hex, the same
		// layout as the software branch.
		if (methodSM2_ENC.isReturnCodeNormal()) {
			byte[] outData = methodSM2_ENC.getOutData();
			rspData[1] = Integer.toString(outData.length);
			rspData[2] = Hex.toHexString(outData);
		}
		
		return rspData;
	}

	/**
	 * 从证书信封中提取加密密钥及摘要算法
	 *
	 * @param pack 证书信封
	 * @param dgstPrivateKey 摘要算法
	 * @return rspData
	 */
	public String[] extractPubKeyFrom903PACK(byte[] pack, byte[] dgstPrivateKey) {
		// Slot 1 receives the SM2 public key extracted by the module, and only on a normal return
		// code.
		String []rspData = new String[2];
		rspData[0] = "9999";

		SM2_PKX methodSM2_PKX = new SM2_PKX();
		methodSM2_PKX.init(null, pack, dgstPrivateKey);
		CryptoRequest(methodSM2_PKX);

		rspData[0] = methodSM2_PKX.getErrorCode();
		
		if (methodSM2_PKX.isReturnCodeNormal()) {
			rspData[1] = methodSM2_PKX.getSM2PubKey();
		}
		
		return rspData;
	}

	/**
	 * 生成903证书信封
	 *
	 * @param selectedPubCipherKey 公钥密文(902加密密钥工作密钥)
	 * @param attachedData 附加数据(专用密钥、签名算法标识、有效期等以及服务信息)
	 * @param sm2Signature SM2签名值
	 * @return rspData
	 */
	public String[] generate903PACK(String selectedPubCipherKey, byte[] attachedData, byte[] sm2Signature) {
		// Slot 1 receives the envelope produced by the module from the key, attached data and
		// signature, and only on success.
		String []rspData = new String[2];
		rspData[0] = "9999";

		SM2_PCG methodSM2_PCG = new SM2_PCG();
		methodSM2_PCG.init(null, selectedPubCipherKey, attachedData, sm2Signature);
		CryptoRequest(methodSM2_PCG);

		rspData[0] = methodSM2_PCG.getErrorCode();
		
		if (methodSM2_PCG.isReturnCodeNormal()) {
			rspData[1] = methodSM2_PCG.getP7B();
		}
		
		return rspData;
	}

	/**
     * 计算文件摘要值(SM3算法)
     *
     * @param sourcePath 源文件路径
     * @return hashValue[0]响应码,[1]hash结果
     */
    public String[] hashFile(String sourcePath) {
        // Slot 0 is "0000" or "9999" and slot 1 the final SM3 hash in hex; no other codes are
        // produced.
        String []hashValue = new String[2];

        if (!Util4file.checkFileReadAccess(sourcePath)) {
            logger.error("source file error! 上送的是源文件sourcePath [{}] ", sourcePath);
            hashValue[0] = "9999";
            return hashValue;
        }

		long totalSize = 0;
        int readSize = 0;
        // The block size is 7168 bytes, and the stream buffer is bs << 5, that is 7168 × 32 =
        // 229376 bytes.
        int bs = 7168;
        
		File f = new File(sourcePath);
		totalSize = f.length();
        
        BufferedInputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(f), bs << 5);
        } catch (Exception e) {
            logger.error("open file exception!", e);
            hashValue[0] = "9999";
            return hashValue;
        }
        
        byte[] calcHash = null;
        byte[] inVector = null;
        String sourceHash = null;
        
        //服务暂时不可用或服务器处于休眠状态
        if (!HsmConnectionPool.getInstance().isServerAvailable()) {
            try {
                // With the module unavailable, the whole stream is digested in software; if that
                // throws, the method falls through to the block-by-block module path.
                calcHash = MessageDigest.streamDigest("SM3", in);
                hashValue[0] = "0000";
                hashValue[1] = Hex.toHexString(calcHash);
                return hashValue;
            } catch (Exception e) {
            	calcHash = null;
            }
        }
        
        byte []fileData = new byte[bs];
        int blockSize = fileData.length;
        long blockCount = 1;
        
        try {
			do {
	            // Each pass reads up to one block into the shared fileData buffer.
	            readSize = in.read(fileData, 0, blockSize);
	            
	            // 在文件中间的文件块
	            if (readSize == blockSize && in.available() > 0) {
	    			// A full block with more data behind it is sent whole and chained: the
	    			// returned vector becomes the inVector of the next block, and any failure here
	    			// aborts with "9999".
	    			String []inputHashValue = sm3HashBasic("0", null, null, inVector, fileData);
	    			if ("0000".equalsIgnoreCase(inputHashValue[0])) {
	    				sourceHash = inputHashValue[1];
	    				inVector = Hex.decode(inputHashValue[2]);
	    			} else {
	    				logger.error("hash file block error! [{}]", inputHashValue[0]);
	    				hashValue[0] = "9999";
	    				return hashValue;
	    			}
	            }
	            // 读取字节数小于block的长度，或文件尾的字节
	            else {
	            	// A short or final block is copied to an array of exactly readSize bytes so
	            	// the module hashes no stale bytes from the previous block.
	            	byte[] lastBlock = new byte[readSize];
	    			System.arraycopy(fileData, 0, lastBlock, 0, lastBlock.length);
	    			
	    			String []inputHashValue = sm3HashBasic("0", null, null, inVector, lastBlock);
	    			if ("0000".equalsIgnoreCase(inputHashValue[0])) {
	    				sourceHash = inputHashValue[1];
	    				inVector = Hex.decode(inputHashValue[2]);
	    			}
	            }
	            // Logs progress every 500 blocks, about every 500 × 7168 = 3,584,000 bytes;
	            // blockSize * blockCount is computed as a long because blockCount is a long.
	            if (blockCount % 500 == 0) {
	                logger.info("[{}] process data(byte): [{}] of total: [{}] ",
	                        Util.getDateTime(),
	                        blockSize * blockCount,
	                        totalSize);
	            }
	            blockCount++;
	        } while (in.available() > 0);
		}
		catch (Exception e) {
            logger.error("hash file exception!", e);
            hashValue[0] = "9999";
            return hashValue;
		}
		finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.error(" file close exception!", e);
			}
		}

        // The result is the hash from the last successful block call; if none succeeded the method
        // reports "9999".
        if (sourceHash != null) {
            hashValue[0] = "0000";
            hashValue[1] = sourceHash;
        } else {
            hashValue[0] = "9999";
        }

        return hashValue;
    }

	/**
	 * 产生分离P7格式证书签名数据
	 *
	 * @param dek 签名密钥
	 * @param origData 原文数据
	 * @param sm2CertificateData cf格式证书
	 * @return rspData
	 */
	public String[] sm2DetachSign(String dek, byte[] origData, byte[] sm2CertificateData) {
		// Slot 1 holds the detached signature produced by the module from the key, the original
		// data and the certificate, filled only on success.
		String []rspData = new String[2];
		rspData[0] = "9999";

		SM2_DG2 methodSM2_DG2 = new SM2_DG2();
		methodSM2_DG2.init(null, dek, origData, sm2CertificateData);
		CryptoRequest(methodSM2_DG2);
		
		rspData[0] = methodSM2_DG2.getErrorCode();
		
		if (methodSM2_DG2.isReturnCodeNormal()) {
			rspData[1] = methodSM2_DG2.getP7B();
		}
		
		return rspData;
	}

	/**
	 * 分离P7签名数据验证
	 *
	 * @param origData 原文数据
	 * @param pkcs7Signature P7签名数据
	 * @return rspData
	 */
	public String[] sm2DetachVerify(byte[] origData, byte[] pkcs7Signature) {
		// On success slot 1 holds the SM2 public key the module reports for the verified
		// signature.
		String []rspData = new String[2];
		rspData[0] = "9999";

		SM2_DV2 methodSM2_DV2 = new SM2_DV2();
		methodSM2_DV2.init(null, origData, pkcs7Signature);
		CryptoRequest(methodSM2_DV2);
		
		rspData[0] = methodSM2_DV2.getErrorCode();
		
		if (methodSM2_DV2.isReturnCodeNormal()) {
			rspData[1] = methodSM2_DV2.getSM2PubKey();
		}
		
		return rspData;
	}
	/**
	 * 生成sm2密钥对
	 * @param keyFlag SM2密钥生成标识 1:仅生成公钥密文； 3:生成公钥、私钥密文
	 * @return rspData
	 */
	public String[] sm2KeyPairGenerate(String keyFlag) {
		// Slot 1 receives the public key and slot 2 the private key as returned by the module,
		// both only on success.
		String []rspData = new String[3];
		rspData[0] = "9999";

		SM2_KPG methodSM2_KPG = new SM2_KPG();
		methodSM2_KPG.init(null, keyFlag);
		CryptoRequest(methodSM2_KPG);

		rspData[0] = methodSM2_KPG.getErrorCode();
		
		if (methodSM2_KPG.isReturnCodeNormal()) {
			rspData[1] = methodSM2_KPG.getPublicKey();
			rspData[2] = methodSM2_KPG.getPrivateKey();
		}
		
		return rspData;
	}

	/**
	 * 导入公钥证书
	 * @param keyFlag 密钥标识
	 * @param dakName 公钥区域标识
	 * @param signCert 签名证书    
	 * @return rspData
	 */
	public String[] sm2PubKeyImport(String keyFlag, String dakName, String signCert) {
		// On success slot 1 holds the SM2 public key returned after the certificate is imported
		// under the given area name.
		String []rspData = new String[2];
		rspData[0] = "9999";

		SM2_KIM methodSM2_KIM = new SM2_KIM();
		methodSM2_KIM.init(null, keyFlag, dakName, signCert);
		CryptoRequest(methodSM2_KIM);
		
		rspData[0] = methodSM2_KIM.getErrorCode();
		
		if (methodSM2_KIM.isReturnCodeNormal()) {
			rspData[1] = methodSM2_KIM.getSM2publicKey();
		}
		
		return rspData;
	}

	 /**
     * sm2签名(SM2签名算法)
     * 
	 * @param dek SM2私钥
     * @param sourceFile 源文件
     * @param destinationFile 签名数据存储文件(Base64)
     * @return true|false
     */
	public boolean sm2Sign(String dek, File sourceFile, File destinationFile) {
		// Returns false on every failure path, each of which is logged, and true only after the
		// Base64 signature has been written.
		boolean success = false;
		BufferedInputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(sourceFile), 131072);
		} catch (Exception e) {
			logger.error("open file exception!", e);
			return success;
		}

		Hash methodSM3 = Hash.getInstance("SM3");
		// A fixed ID, decoded from hex, is mixed into the file digest together with the key
		// coordinates.
		byte[] id = Hex.decode("31323334353637383132333435363738");
		
		byte[] hash = null;
		try {
			// The whole file is digested in software from the stream, so only the resulting hash
			// is sent to the module.
			hash = methodSM3.GenerateHash(in, id, Hash.getXY(dek));
		} catch (Exception e) {
			logger.error("digest file exception!", e);
			return success;
		}
        
		BufferedOutputStream out = null;
		
		// The precomputed digest is signed with flag "0", so the module signs it as given without
		// hashing it again.
		String []rspData = sm2SignBasic(dek, "0", null, hash);
        if (!AbstractHsmCmd.isReturnCodeNormal(rspData[0])) {
			String errorMsg = "generate signature error! " + rspData[0];
			logger.error(errorMsg);
			try {
				in.close();
			} catch (Exception e) {
			}
			return success;
		}
        
        // The hash variable is reused for the output: the hex signature is decoded to bytes and
        // Base64-encoded before writing.
        hash = Base64.encode(Hex.decode(rspData[1]));
        try {
        	// Opening the stream creates or truncates the destination file; the 0x1000 value is a
        	// 4096-byte write buffer.
        	out = new BufferedOutputStream(new FileOutputStream(destinationFile), 0x1000);
        	out.write(hash);
        	success = true;
        } catch (Exception e) {
        	logger.error("open file exception!", e);
        	success = false;
        } finally {
        	if (out != null) {
        		try {
        			out.close();
				} catch (IOException e) {
				}
        	}
        }
        
        try {
        	in.close();
        } catch (Exception e) {
        }
        
		return success;
	}
	
	 /**
     * sm2签名(SM2签名算法)
     * 
	 * @param dek SM2私钥
     * @param sourcePath 源文件路径
     * @param destinationPath 签名数据存储路径(Base64)
     * @return true|false
     */
	public boolean sm2Sign(String dek, String sourcePath, String destinationPath) {
		boolean success = false;
		// The source must be readable; a destination that does not exist yet is accepted, while an
		// existing one must be writable.
		if (!Util4file.checkFileReadAccess(sourcePath)) {
			logger.error("source file can't read! sourcePath [{}] ", sourcePath);
			return success;
		}

		if (Util4file.checkFileExists(destinationPath)) {
			if (!Util4file.checkFileWriteAccess(destinationPath)) {
				logger.error("destination file error! destinationPath [{}] ", destinationPath);
				return success;
			}
		}

        File f;
        File destinationFile;
        try {
        	f = new File(sourcePath);
        	destinationFile = new File(destinationPath);
        } catch (Exception e) {
            logger.error("create file instance error! files: [{}] [{}]", sourcePath, destinationPath);
            return success;
        }

        // Delegates to the File overload, which does the hashing, signing and writing.
        return sm2Sign(dek, f, destinationFile);
	}

	/**
	 * sm2计算签名
	 *
	 * @param dek SM2私钥
	 * @param hashFlag HASH标识
	 * @param id 用户ID
	 * @param hashOrRawData 签名数据原文或者hash结果
	 * @return rspData[0]:响应码 [1]:签名值
	 */
	public String[] sm2Sign(String dek, String hashFlag, byte[] id, byte []hashOrRawData) {
		String rspData[] = new String[2];
		
		//签名数据为空
		if (hashOrRawData == null || hashOrRawData.length == 0) {
			// Empty or null data returns only "9999" in slot 0, with no request to the module.
			rspData[0] = "9999";
			return rspData;
		}

		// Flag "0" signs the bytes as given through the module, on a copy of the caller's array.
		if ("0".equalsIgnoreCase(hashFlag)) {
			byte []hashOrRawDataWithoutID = new byte[hashOrRawData.length];
			System.arraycopy(hashOrRawData, 0, hashOrRawDataWithoutID, 0, hashOrRawData.length);
			rspData = sm2SignBasic(dek, "0", null, hashOrRawDataWithoutID);
			return rspData;
		}
		
		//HASH
		if (hashOrRawData.length >= 6144) {
			String rspHashValue[] = null;
			// Data of 6144 bytes or more is digested in software first: plain SM3 when there is no
			// ID, otherwise SM3 over the ID, key coordinates and data; for example 10000 bytes
			// with an ID become one 32-byte digest.
			if (id == null || id.length == 0) {
				rspHashValue = sm3HashBasicBySoft("0", dek, id, hashOrRawData);
			} else {
				rspHashValue = sm3HashBasicBySoft("2", dek, id, hashOrRawData);
			}

			if (!"0000".equalsIgnoreCase(rspHashValue[0])) {
				rspData[0] = rspHashValue[0];
				return rspData;
			}

			// 重新取得data
			byte[] hashDataWithoutId = Hex.decode(rspHashValue[1]);

			// The software digest is then signed with flag "0" so the module does not hash it
			// again.
			rspData = sm2SignBasic(dek, "0", null, hashDataWithoutId);
		} else {
			// Shorter data goes to the module on a copy; without an ID flag "1" is used, with an
			// ID flag "2" so the module can include it.
			byte []hashOrRawDataWithId = new byte[hashOrRawData.length];
			System.arraycopy(hashOrRawData, 0, hashOrRawDataWithId, 0, hashOrRawData.length);
			if (id == null || id.length == 0) {
				rspData = sm2SignBasic(dek, "1", id, hashOrRawDataWithId);
			} else {
				rspData = sm2SignBasic(dek, "2", id, hashOrRawDataWithId);
			}
		}
		
		return rspData;
	}

	/**
	 * sm2验签
	 * 
	 * @param key 公钥数据(16进制公钥)
	 * @param hashFlag hash标识
	 * 						0-原始数据
	 * 						1-分步hash至ID
	 * 						2-分步hash至P,Q和ID
	 * @param id 摘要明文
	 * @param hashOrRawData 验签明文
	 * @param sm2Signature sm2签名
	 * @return rspData[0]:响应码
	 */
	public String[] sm2Verify(String key, String hashFlag, byte[] id, byte[] hashOrRawData, byte[] sm2Signature) {
		// Verification returns only a response code, in a one-element array.
		String[] rspData = new String[1];
		
		//参数错误
		if (hashOrRawData == null || hashOrRawData.length == 0 || sm2Signature == null || sm2Signature.length == 0) {
			rspData[0] = "9999";
			return rspData;
		}
		
		//服务暂时不可用或服务器处于休眠状态
		if (!HsmConnectionPool.getInstance().isServerAvailable()) {
			// A successful software verification while the module is unavailable returns "0000" at
			// once; a software failure still goes on to try the module.
			if (sm2VerifyBasicBySoft(key, hashFlag, id, hashOrRawData, sm2Signature)) {
				rspData[0] = "0000";
				return rspData;
			}
		}

		// For flag "0" the data goes to the module unchanged as raw data, with no ID.
		String hashFlagNone = "0"; //0-原始数据

		if (hashFlagNone.equalsIgnoreCase(hashFlag)) {
			byte []hashOrRawDataWithoutID = new byte[hashOrRawData.length];
			System.arraycopy(hashOrRawData, 0, hashOrRawDataWithoutID, 0, hashOrRawData.length);
			rspData = sm2VerifyBasic(key, hashFlagNone, null, hashOrRawDataWithoutID, sm2Signature);
		} else {
			// At 6144 bytes or more the data is digested in software and the digest is verified
			// with flag "0"; the ID case passes flag "1", which the software hash treats like any
			// non-"0" flag and so still includes the ID.
			if (hashOrRawData.length >= 6144) {
				String rspHashValue[] = null;
				if (id == null || id.length == 0) {
					rspHashValue = sm3HashBasicBySoft(hashFlagNone, key, id, hashOrRawData);
				} else {
					rspHashValue = sm3HashBasicBySoft("1", key, id, hashOrRawData);
				}

				if (!"0000".equalsIgnoreCase(rspHashValue[0])) {
					rspData[0] = rspHashValue[0];
				} else {
					// 重新取得data
					rspData = sm2VerifyBasic(key, hashFlagNone, null, Hex.decode(rspHashValue[1]), sm2Signature);
				}
			} else {
				// Shorter data is checked by the module on a copy, with flag "1" when there is no
				// ID and flag "2" when there is one.
				byte []hashOrRawDataWithID = new byte[hashOrRawData.length];
				System.arraycopy(hashOrRawData, 0, hashOrRawDataWithID, 0, hashOrRawData.length);
				if (id == null || id.length == 0) {
					rspData = sm2VerifyBasic(key, "1", id, hashOrRawDataWithID, sm2Signature);
				} else {
					rspData = sm2VerifyBasic(key, "2", id, hashOrRawDataWithID, sm2Signature);
				}
			}
		}

		//服务暂时不可用或服务器处于休眠状态
		if (!AbstractHsmCmd.isReturnCodeNormal(rspData[0])) {
			// A module failure while the module is unavailable gets one more software
			// verification, and its success overrides the failure code.
			if (!HsmConnectionPool.getInstance().isServerAvailable()) {
				if (sm2VerifyBasicBySoft(key, hashFlag, id, hashOrRawData, sm2Signature)) {
					rspData[0] = "0000";
				}
			}
		}

		return rspData;
	}

	/**
     * hash(SM3 hash算法)
     * 
	 * @param hashFlag 0-原始数据
	 * 				1-原始数据的hash结果
	 * 				2-包含了ID的hash结果
	 * @param dek 签名密钥
	 * @param id 属性字段
	 * @param hashOrRawData 待计算的数据
     * @return  响应代码和hash后的数据
     */
    public String[] sm3Hash(String hashFlag, String dek, byte []id, byte []hashOrRawData) {

		// Returns "9999" in a one-element array for empty input; otherwise the array has two
		// slots, code and hex hash.
		String []rspData;
		//数据为空
		if (hashOrRawData == null || hashOrRawData.length == 0) {
			rspData = new String[1];
			rspData[0] = "9999";
			return rspData;
		}

		//服务暂时不可用或服务器处于休眠状态
		if (!HsmConnectionPool.getInstance().isServerAvailable()) {
			// The software result is returned only on "0000"; on failure the module path is still
			// tried.
			rspData = sm3HashBasicBySoft(hashFlag, dek, id, hashOrRawData);

			if ("0000".equalsIgnoreCase(rspData[0])) {
				return rspData;
			}
		}

		// The module receives the input in 6000-byte pieces, each chained through the intermediate
		// vector.
		byte[] data = new byte[6000];

		rspData = null;
		byte []inVector = null; //中间值

		int end; //当前数据块的结束位置
		// 除最后一块外，按块分步计算
		for (end = data.length; end < hashOrRawData.length; end += data.length) {
			System.arraycopy(hashOrRawData, end - data.length, data, 0, data.length);

			rspData = sm3HashBasic(hashFlag, dek, id, inVector, data);
			if (!AbstractHsmCmd.isReturnCodeNormal(rspData[0])) {
				break;
			}

			// Carries the intermediate vector into the next block; a failure breaks out before
			// this, leaving end below the input length.
			inVector = Hex.decode(rspData[2]);
		}

		// 最后一块数据
		if ((rspData == null || AbstractHsmCmd.isReturnCodeNormal(rspData[0])) && end >= hashOrRawData.length) {
			// The last block is n = length - (end - 6000) bytes starting at end - 6000; for 14000
			// bytes and end 18000 that gives 2000 bytes from offset 12000, and for 12000 bytes a
			// full 6000-byte block from offset 6000.
			int n = hashOrRawData.length - end + data.length;
			byte[] lastBlock = new byte[n];
			System.arraycopy(hashOrRawData, end - data.length, lastBlock, 0, n);

			rspData = sm3HashBasic(hashFlag, dek, id, inVector, lastBlock);
		}

		// If the module path failed and the module is still unavailable, the whole input is hashed
		// in software again, and a successful result replaces the module error.
		if (!AbstractHsmCmd.isReturnCodeNormal(rspData[0]) && !HsmConnectionPool.getInstance().isServerAvailable()) {
			String[] softData = sm3HashBasicBySoft(hashFlag, dek, id, hashOrRawData);
			if ("0000".equalsIgnoreCase(softData[0])) {
				return softData;
			}
		}

        // Drops the vector slot so the caller receives only the code and the hash.
        return new String[]{rspData[0], rspData[1]};
    }

	/**
	 * sm4生成密钥(SM4加密算法)
	 * 
	 * @param keyFlag sm4密钥生成标识
	 * 			B0:加密或解密运算中产生MAC运算的密钥生成;
	 *          S0:用于生成加密密钥
	 *          40:KEK密钥生成
	 *          60:DEK密钥生成
	 * @param dek KEK密钥密文
	 * @return rspData
	 */
	public String[] sm4KeyGenerate(String keyFlag, String dek) {
		String rspData[] = new String[3];
		rspData[0] = "9999";

		// A null KEK falls back to the constant DEK from HsmCmdConstant.
		if (dek == null)
			dek = HsmCmdConstant.DEK;

		SM2_KGL methodSM2_KGL = new SM2_KGL();
		// The export flag is fixed at "2" here; the overload below passes the caller's exportFlag
		// instead and is otherwise the same.
		methodSM2_KGL.init(null, dek, "00000000",  "2", keyFlag);
		CryptoRequest(methodSM2_KGL);

		rspData[0] = methodSM2_KGL.getErrorCode();
		
		// Slot 1 holds the working key and slot 2 the exported key, both filled only on a normal
		// return code.
		if (methodSM2_KGL.isReturnCodeNormal()) {
			rspData[1] = methodSM2_KGL.getWorkingKey();
			rspData[2] = methodSM2_KGL.getExportedKey();
		}
		
		return rspData;
	}
	
	/**
	 * sm4生成密钥(SM4加密算法)
	 *
	 * @param keyFlag sm4密钥生成标识
	 * 			B0:加密或解密运算中产生MAC运算的密钥生成;
	 *          S0:用于生成加密密钥
	 *          40:KEK密钥生成
	 *          60:DEK密钥生成
	 * @param dek KEK密钥密文
	 * @return rspData
	 */
	public String[] sm4KeyGenerate(String keyFlag, String dek, String exportFlag) {
		String rspData[] = new String[3];
		rspData[0] = "9999";

		if (dek == null)
			dek = HsmCmdConstant.DEK;

		SM2_KGL methodSM2_KGL = new SM2_KGL();
		methodSM2_KGL.init(null, dek, "00000000",  exportFlag, keyFlag);
		CryptoRequest(methodSM2_KGL);

		rspData[0] = methodSM2_KGL.getErrorCode();
		
		if (methodSM2_KGL.isReturnCodeNormal()) {
			rspData[1] = methodSM2_KGL.getWorkingKey();
			rspData[2] = methodSM2_KGL.getExportedKey();
		}
		
		return rspData;
	}

	/**
	 * sm4导入密钥(SM4加密算法)
	 * 
	 * @param saveKeyFlag 0-前台保存工作密钥密文信息
	 * 			1-(不可用)密钥管理系统引导时使用本指令
	 * 			2-前台不保存工作密钥密文信息
	 * @param dek KEK密钥密文
	 * @param importKey 需导入的密钥密文
	 * @return  rspData
	 */
	public String[] sm4KeyImport(String saveKeyFlag, String dek, byte []importKey) {
		String rspData[] = new String[3];
		rspData[0] = "9999";

		// A null KEK falls back to the constant DEK, as in key generation.
		if (dek == null)
			dek = HsmCmdConstant.DEK;

		SM2_STL methodSM2_STL = new SM2_STL();
		// The export flag is fixed at "2" here; the four-argument overload lets the caller choose
		// it. Only the working key is returned, in slot 1, so slot 2 stays null.
		methodSM2_STL.init(null, dek, "00000000", "2", saveKeyFlag, importKey);
		CryptoRequest(methodSM2_STL);

		rspData[0] = methodSM2_STL.getErrorCode();
		
		if (methodSM2_STL.isReturnCodeNormal()) {
			rspData[1] = methodSM2_STL.getWorkingKey();
		}
		
		return rspData;
	}

	/**
	 * sm4导入密钥(SM4加密算法)
	 *
	 * @param saveKeyFlag 0-前台保存工作密钥密文信息
	 * 			1-(不可用)密钥管理系统引导时使用本指令
	 * 			2-前台不保存工作密钥密文信息
	 * @param dek KEK密钥密文
	 * @param importKey 需导入的密钥密文
	 * @return  rspData
	 */
	public String[] sm4KeyImport(String saveKeyFlag, String dek, byte []importKey, String exportFlag) {
		String rspData[] = new String[3];
		rspData[0] = "9999";

		if (dek == null)
			dek = HsmCmdConstant.DEK;

		SM2_STL methodSM2_STL = new SM2_STL();
		// Same import request as the three-argument overload, with the caller's exportFlag instead
		// of "2".
		methodSM2_STL.init(null, dek, "00000000", exportFlag, saveKeyFlag, importKey);
		CryptoRequest(methodSM2_STL);

		rspData[0] = methodSM2_STL.getErrorCode();
		
		if (methodSM2_STL.isReturnCodeNormal()) {
			rspData[1] = methodSM2_STL.getWorkingKey();
		}
		
		return rspData;
	}
}
