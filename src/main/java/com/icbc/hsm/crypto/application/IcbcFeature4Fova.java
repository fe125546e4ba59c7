/*
 * Wraps HSM and eBank API calls for FOVA eBank passwords: encrypting, generating, verifying and
 * migrating them, RSA decryption, and re-encrypting an ISO PIN block under a customer key. Each
 * public method times its call and reports the input size and success to StatService before it
 * returns the API's String array, whose element 0 is the return code. The PIN block translation
 * depends on a KEK/DEK pair that getLocalValue creates in the HSM once and caches in static fields
 * for the whole JVM. Inside that method the DEK is encrypted under the cached DEK, imported under
 * the KEK, translated by the HSM, then decrypted locally with SM4.
 */
package com.icbc.hsm.crypto.application;

import static com.icbc.hsm.crypto.commands.AbstractHsmCmd.isReturnCodeNormal;

import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcbcFeature4Fova {

	private static Logger logger = LoggerFactory.getLogger(IcbcFeature4Fova.class);

	/**
	 * Cached key values are shared by all instances and are written only inside the synchronized
	 * getLocalValue.
	 */
	private static String localDEK = null;
	private static String localKEK = null;

	/**
	 * Creates the key pair at most once: a first random key gives a seed, a second call with that
	 * seed gives the KEK in element 1 and a value in element 3 that is imported to give the DEK.
	 * Once both are cached it returns {"0000"} without touching the HSM. If a later step fails,
	 * the failing result is returned and the DEK stays null, so the next call starts over from the
	 * first step.
	 */
	private synchronized static String[] getLocalValue() {
		String[] result = new String[1];
		String[] stepresult = new String[] {};
		HsmSM4APIs hsmSM4APIs = new HsmSM4APIs();
		String zmk = null;
		String kekSeed = null;
		if (localKEK != null && localDEK != null) {
			if (localKEK != null && localDEK != null) {
				stepresult = new String[1];
				stepresult[0] = "0000";
			}
			return stepresult;
		}
		stepresult = hsmSM4APIs.generateRandomKey("0010", null, null);
		if (isReturnCodeNormal(stepresult[0])) {
			kekSeed = stepresult[1];
			stepresult = hsmSM4APIs.generateRandomKey("0010", null, kekSeed);
			if (isReturnCodeNormal(stepresult[0])) {
				localKEK = stepresult[1];
				zmk = stepresult[3];
				stepresult = hsmSM4APIs.importKey("0040", zmk, kekSeed, null);
				if (isReturnCodeNormal(stepresult[0])) {
					localDEK = stepresult[1];
				}
			}
		} else {
			return stepresult;
		}
		result = stepresult;
		return result;
	}

	/**
	 * FOVA 网银密码加密
	 */
	public String[] encryptFovaEbankPWD(byte[] pinBlock, String cardNumber, byte[] userKeycode) {
		long startTime = System.nanoTime();
		EbankAPIs apis = new EbankAPIs();
		String[] result = apis.fovaPinEncrypt(pinBlock, cardNumber, userKeycode);
		long size = pinBlock.length + cardNumber.length() + userKeycode.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "IcbcFeature4Fova.encryptFovaEbankPWD",
				size, isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	/**
	 * 生成 FOVA 网银密码
	 */
	public String[] generateFovaEbankPWD(String cardNumber, String identificationNo, String phoneNo, byte[] pinKey,
			byte[] bank) {
		long startTime = System.nanoTime();
		EbankAPIs apis = new EbankAPIs();
		String[] result = apis.fovaPinGenerate(cardNumber, identificationNo, phoneNo, pinKey, bank);
		long size =cardNumber.length() + identificationNo.length() + phoneNo.length() + pinKey.length + bank.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "IcbcFeature4Fova.generateFovaEbankPWD",
				size, isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	/**
	 * 生成随机 FOVA 网银密码并加密
	 */
	public String[] generateFovaEbankRandomPWD(String cardNumber, byte[] userKeycode, String n) {
		long startTime = System.nanoTime();
		SecureRandom random = new SecureRandom();
		int randLength = 0;
		// Gives a password length from 8 to 14, because nextInt(7) returns 0 to 6; modes "3" and
		// the default use it, and mode "1" always takes 8 characters.
		randLength = random.nextInt(7) + 8;
		String randomPwdString = "";
		byte[] randomPwd = new byte[64];
		random.nextBytes(randomPwd);

		if ("1".equalsIgnoreCase(n)) {
			// Reads the 64 random bytes as a positive number and keeps the first 8 decimal digits.
			randomPwdString = new BigInteger(1, randomPwd).toString().substring(0, 8);
		} else if("3".equalsIgnoreCase(n)){
			// Removes the listed characters from the upper-cased Base64 text of 64 random bytes.
			// Mode "3" also removes the digits shown here, which the default branch keeps.
			randomPwdString = Base64.toBase64String(randomPwd).toUpperCase()
				.replaceAll("\\+", "")
				.replaceAll("\\/", "")
				.replaceAll("\\=", "")
				.replaceAll("0", "")
				.replaceAll("1", "")
				.replaceAll("2", "")
				.replaceAll("5", "")
				.replaceAll("I", "")
				.replaceAll("O", "")
				.replaceAll("S", "")
				.replaceAll("Z", "");
			// Doubling the filtered text makes sure at least 14 characters are there for the
			// substring, even after many characters were removed.
			randomPwdString = randomPwdString + randomPwdString;
			randomPwdString = randomPwdString.substring(0,randLength);
		} else{
			randomPwdString = Base64.toBase64String(randomPwd).toUpperCase()
				.replaceAll("\\+", "")
				.replaceAll("\\/", "")
				.replaceAll("\\=", "")
				.replaceAll("I", "")
				.replaceAll("O", "")
				.replaceAll("S", "")
				.replaceAll("Z", "");
			randomPwdString = randomPwdString + randomPwdString;
			randomPwdString = randomPwdString.substring(0,randLength);
		}
		byte[] pinBlock = randomPwdString.getBytes();
		if(logger.isDebugEnabled()) {
			logger.debug("generate random data, length [{}]", pinBlock.length);
		}

		// Result layout on success is [code, ciphertext, plaintext password, Base64 of the SHA-1
		// digest]; the digest comes from hex and is re-encoded as Base64.
		String[] result = new String[4];

		DataIntegrity di = new DataIntegrity();
		String[] hashResult = di.sha1(pinBlock);
		if (isReturnCodeNormal(hashResult[0])) {
			result[3] = Base64.toBase64String(Hex.decode(hashResult[1]));
		} else {
			result = hashResult;
		}
		EbankAPIs apis = new EbankAPIs();
		String[] apiResult = apis.fovaPinEncrypt(pinBlock, cardNumber, userKeycode);
		// 如果加密成功则设置加密信息和明文
		if (isReturnCodeNormal(apiResult[0])) {
			// A failing hash code put into element 0 is kept here, so a failed digest is still
			// reported even when encryption succeeds.
			if(result[0]==null)
				result[0] = apiResult[0];
			result[1] = apiResult[1];
			result[2] = new String(pinBlock);
			// When encryption fails, the API's own result is returned and the digest and plaintext
			// are dropped.
			apiResult = result;
		}

		long size = pinBlock.length + cardNumber.length() + userKeycode.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "IcbcFeature4Fova.generateFovaEbankRandomPWD",
				size, isReturnCodeNormal(apiResult[0]), startTime);
		return apiResult;
	}

	/**
	 * 将 PIN 块转加密为 FOVA 网银密码密文
	 */
	public String[] isoPptrFovaEbankPWD(String pinBlock, String pinBlockFormat, String cardNo, byte[] AESDEKeyCiphertext,
			String cif) {
		long startTime = System.nanoTime();
		String result[] = new String[2];
		HsmSM4APIs hsmSM4APIs = new HsmSM4APIs();
		SM4Engine engine;
		BufferedBlockCipher cipher;
		boolean forEncryption = false;
		String newpinBlock = null;
		String translatedPinBlock = null;
		String accountNo = cardNo;

		String[] stepresult = new String[] {};
		String localDEKCiphertext = null;
		String localDEKhandler = null;
		SecureRandom random = new SecureRandom();
		byte[] pinmakinput = new byte[16];
		random.nextBytes(pinmakinput);
		byte[] getDecodeMak = pinmakinput;

		// 循环体只执行一次，出错时用 continue 结束
		for (int cc = 1; cc != 0; cc = 0) {
			// This check runs outside the lock; getLocalValue checks again while holding it, so
			// concurrent first calls create the keys only once.
			if (localKEK == null || localDEK == null) {
				stepresult = getLocalValue();
				if (stepresult == null || !isReturnCodeNormal(stepresult[0])) {
					result[0] = stepresult[0];
					continue;
				}
			}

			// Encrypts the 16 random bytes under the cached DEK so they can be imported as a key
			// handle, while the raw bytes stay here to decrypt the HSM's output locally.
			stepresult = hsmSM4APIs.encipherSM4(localDEK, getDecodeMak, "0", "0", null);
			if (isReturnCodeNormal(stepresult[0])) {
				localDEKCiphertext = stepresult[2];
			} else {
				result[0] = stepresult[0];
				continue;
			}

			stepresult = hsmSM4APIs.importKey("0050", localDEKCiphertext, localKEK, null);
			if (isReturnCodeNormal(stepresult[0])) {
				localDEKhandler = stepresult[1];
			} else {
				result[0] = stepresult[0];
				continue;
			}

			// Only pin blocks of 56 or 72 hex digits are sent to the HSM; anything else ends with
			// "9999".
			if (pinBlock.matches("\\p{XDigit}{56}") || pinBlock.matches("\\p{XDigit}{72}")) {
				stepresult = hsmSM4APIs.translatePinblock(pinBlock, localDEKhandler, accountNo, accountNo,
						pinBlockFormat, "0", "0");
				if (isReturnCodeNormal(stepresult[0])) {
					translatedPinBlock = stepresult[1];
				} else {
					result[0] = stepresult[0];
					continue;
				}
			} else {
				result[0] = "9999";
				continue;
			}

			byte[] pinBlockBytes = Hex.decode(translatedPinBlock);

			engine = new SM4Engine();
			cipher = new BufferedBlockCipher(engine);
			// forEncryption is false, so this decrypts the translated block with the same 16
			// random bytes. BufferedBlockCipher adds no padding, so the input has to fill whole
			// 16-byte blocks.
			cipher.init(forEncryption, new KeyParameter(getDecodeMak));

			byte[] buf = new byte[cipher.getOutputSize(pinBlockBytes.length)];
			try {
				int len = cipher.processBytes(pinBlockBytes, 0, pinBlockBytes.length, buf, 0);
				len += cipher.doFinal(buf, len);
			} catch (Exception e) {
				logger.error("IcbcFeature4Fova.IsoPptrFovaEbankPWD Exception:" + e);
				result[0] = "9999";
				continue;
			}
			cipher.reset();
			String panBlock;
			// The PAN block is 20 zero digits plus 12 account digits, which makes 16 bytes. For a
			// longer number the 12 digits before the last are taken, e.g. "6222021234567890" gives
			// "202123456789".
			if (accountNo.length() == 12) {
				panBlock = "0000" + "0000" + "0000" + "0000" + "0000" + accountNo;
			} else if (accountNo.length() > 12) {
				accountNo = accountNo.substring(accountNo.length() - 1 - 12, accountNo.length() - 1);
				panBlock = "0000" + "0000" + "0000" + "0000" + "0000" + accountNo;
			} else {
				panBlock = null;
			}
			newpinBlock = Hex.toHexString(Util.Xor(buf, Hex.decode(panBlock)));
			String targetpinBlockLenHex = "";
			// The first hex byte after the XOR is the length: for example "06..." keeps the next 6
			// hex characters as the password.
			targetpinBlockLenHex = newpinBlock.substring(0, 2);
			int targetpinBlockLen = Integer.parseInt(targetpinBlockLenHex, 16);
			newpinBlock = newpinBlock.substring(2, targetpinBlockLen + 2);
			String[] pperatorResult1 = new EbankAPIs().fovaPinEncrypt(newpinBlock.getBytes(), cif, AESDEKeyCiphertext);
			if (!isReturnCodeNormal(pperatorResult1[0])) {
				result[0] = "9999";
			} else {
				result = pperatorResult1;
			}
		}

		// Any null input makes the size zero; accountNo may already have been cut to 12 digits
		// here.
		long size = (pinBlock != null && pinBlockFormat != null && accountNo != null && AESDEKeyCiphertext != null && cif != null)
				? pinBlock.length() + pinBlockFormat.length() + accountNo.length() + AESDEKeyCiphertext.length
				+ cif.length() : 0;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "IcbcFeature4Fova.IsoPptrFovaEbankPWD",
                size, isReturnCodeNormal(result[0]), startTime);
        return result;
	}

	/**
	 * FOVA 网银密码迁移
	 */
	public String[] migrateFovaEbankPWD(String oldPinBlock, String cardNumber, byte[] userKeycode) {
		long startTime = System.nanoTime();
		EbankAPIs apis = new EbankAPIs();
		String[] result = apis.fovaPinMigration(oldPinBlock.getBytes(), cardNumber, userKeycode);
		long size = oldPinBlock.length() + cardNumber.length() + userKeycode.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "IcbcFeature4Fova.encryptFovaEbankPWD",
				size, isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	/**
	 * RSA解密接口
	 *
	 * @param encryptedPanOrIcData
	 *            RSA加密密文
	 * @param privateKeyIndex
	 *            密钥标签索引
	 */
	public String[] rsaDecrypt(String encryptedPanOrIcData, byte[] privateKeyIndex) {
		long startTime = System.nanoTime();
		HsmRSAAPIs api = new HsmRSAAPIs();
		String[] result = api.RSAdec(encryptedPanOrIcData, "0", privateKeyIndex);
		long size = encryptedPanOrIcData.length() + privateKeyIndex.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "IcbcFeature4Fova.rsaDecrypt",
				size, isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	/**
	 * 密码校验
	 *
	 * @param cardNumber       磁道账号
	 * @param identificationNo 身份证号码
	 * @param phoneNo          预留手机号
	 * @param pinKey           密码密钥索引
	 * @param userKeycode      用户密码密钥
	 */
	public boolean verifyFovaEbankPWD(String cardNumber, String identificationNo, String phoneNo, byte[] pinKey,
			byte[] userKeycode, String pinBlockBlack) {
		long startTime = System.nanoTime();
		EbankAPIs apis = new EbankAPIs();
		String[] result = apis.fovaPinVerify(cardNumber, identificationNo, phoneNo, pinKey, userKeycode, pinBlockBlack);
		long size = cardNumber.length() + identificationNo.length() + phoneNo.length() + pinKey.length + userKeycode.length + pinBlockBlack.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "IcbcFeature4Fova.verifyFovaEbankPWD",
				size, isReturnCodeNormal(result[0]), startTime);
		// The boolean hides the return code, so callers cannot tell a wrong password from an HSM
		// error.
		if (isReturnCodeNormal(result[0])) {
			return true;
		} else {
			return false;
		}
	}

}
