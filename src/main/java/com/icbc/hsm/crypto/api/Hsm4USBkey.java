/*
 * Derives a per-device protection key on the HSM from a 3DES key pair cached in static fields,
 * then either re-encrypts that key under a caller-supplied key or checks an encrypted public key
 * against a given modulus. Both public methods first check the id format, then call getUmk, and
 * stop at the first HSM reply whose return code is not normal, handing back that reply or false.
 * getUmk builds or reuses the cache under a class-wide lock, and valid() guards the cache with an
 * XOR check value. Returned arrays keep the HSM reply layout, with the return code at index 0.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * 用于USBKey的HSM密码机接口.
 */
public class Hsm4USBkey {
	/**
	 * 缓存密钥的校验值(DEK与ZMK的异或).
	 */
	private static String checkValue = "";
	/**
	 * USB数据加密密钥(3DES).
	 */
	private static String dataEncryptionKey = "";
	/**
	 * USB数据加密的ZMK密钥(3DES).
	 */
	private static String zoneMasterKey = "";

	private String[] getUmk(String keySpec, String id, byte[] diverEntropy) {
		HsmDESAPIs api_3des = new HsmDESAPIs();
		// The lock covers both the cache check and the rebuild, so concurrent callers either reuse
		// a complete pair or wait while one thread rebuilds it.
		synchronized (Hsm4USBkey.class) {
		// 如果缓存完整且校验通过,即跳过密钥产生和密钥导入过程.
		if (!(dataEncryptionKey != null && dataEncryptionKey.matches("\\p{XDigit}{72}") && zoneMasterKey != null
				&& zoneMasterKey.matches("\\p{XDigit}{72}") && valid())) {
			// Clearing first means any early return below leaves the cache null, so the next call
			// fails the check and regenerates.
			dataEncryptionKey = null;
			zoneMasterKey = null;
			checkValue = null;

			// 产生ZMK密钥
			String[] res = api_3des.generateRandomKey(HsmCmdConstant.ZMK, HsmCmdConstant.TRIPLE, "00000000", null);
			// 判断返回码
			if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
				return res;
			}
			String zmkPlain = res[1];
			// Passing the plaintext key just produced makes element 3 of this reply the key
			// encrypted under zmkPlain and element 2 its check value.
			res = api_3des.generateRandomKey(HsmCmdConstant.ZMK, HsmCmdConstant.TRIPLE, "00000000", zmkPlain);
			if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
				return res;
			}
			zoneMasterKey = res[1];
			// 校验值
			String zmkCheck1 = res[2];
			// ZMK加密的密钥密文
			String cipherDEK = res[3];
			// 导入DEK密钥.
			res = api_3des.importKey(HsmCmdConstant.DEK, cipherDEK, zmkPlain);
			if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
				return res;
			}
			dataEncryptionKey = res[1];
			// 校验值
			String zmkCheck2 = res[2];
			// Check values from generation and import must agree, otherwise "9991" is returned and
			// checkValue stays null, forcing a rebuild on the next call.
			if (!zmkCheck1.equalsIgnoreCase(zmkCheck2)) {
				return new String[] { "9991" };
			}
			checkValue = new BigInteger(dataEncryptionKey, 16).xor(new BigInteger(zoneMasterKey, 16)).toString(16);
		}
		}

		// 生成分散数据: 熵 + id
		byte[] temp = Hex.decode(id);
		// For example, 4 entropy bytes and a 16-digit id (8 bytes) give 12 bytes, with the id at
		// offsets 4 to 11.
		diverEntropy = Arrays.copyOf(diverEntropy, diverEntropy.length + temp.length);
		System.arraycopy(temp, 0, diverEntropy, diverEntropy.length - temp.length, temp.length);
		HsmRSAAPIs api_sha = new HsmRSAAPIs();
		String[] res = api_sha.SHAx("2", diverEntropy);
		if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
			return res;
		}
		String diver640 = res[1];
		// Only the first 48 hex characters (24 bytes) of the digest are used as diversification
		// data.
		String diver384 = diver640.substring(0, 48);

		// 生成终端用户保护密钥.
		res = api_3des.diversifyKey(keySpec, zoneMasterKey, diver384);
		AbstractHsmCmd.isReturnCodeNormal(res[0]);
		return res;
	}

	/**
	 * 判断缓存密钥是否完整且校验通过.
	 * 
	 * @return true校验通过, false校验失败.
	 */
	private static boolean valid() {
		if (dataEncryptionKey != null && zoneMasterKey != null && checkValue != null) {
			BigInteger dek = new BigInteger(dataEncryptionKey, 16);
			BigInteger zmk = new BigInteger(zoneMasterKey, 16);
			// Both sides come from the same toString(16) call, so dropped leading zeros do not
			// affect the comparison.
			String temp = dek.xor(zmk).toString(16);
			if (checkValue.equalsIgnoreCase(temp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 生成USBkey终端id对应的用户主密钥.
	 * 
	 * @param id
	 *            箱号(16位数字).
	 * @param diverEntropy
	 *            分散因子的熵.
	 * @return 返回码+加密密钥
	 */
	public String[] generateMasterkeyOfPhone(String key4Eku, String keySpec, String id, byte[] diverEntropy) {
		// Any id that is not exactly 16 digits returns "9997" without calling the HSM.
		if (!id.matches("\\p{Digit}{16}"))
			return new String[] { "9997" };
		String[] res = getUmk(keySpec, id, diverEntropy);
		if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
			return res;
		}
		// 解密出保护密钥明文.
		byte[] umkCipher = Hex.decode(res[3]);
		HsmDESAPIs desAPIs = new HsmDESAPIs();
		res = desAPIs.decipherDES(dataEncryptionKey, umkCipher, "0", "0", null);
		if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
			return res;
		}
		// 使用key4Eku加密终端保护密钥
		res = desAPIs.encipherDES(key4Eku, Hex.decode(res[2]), "1", "0", null);
		if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
			return res;
		}
		// Copying the ciphertext to element 1 gives callers the return code and the key at indices
		// 0 and 1.
		res[1] = res[2];
		return res;
	}

	/**
	 * 使用用户主密钥解密公钥密文并与给定的公钥模比较.
	 * 
	 * @param id
	 *            箱号(10位数字).
	 * @param diverEntropy
	 *            分散因子的熵.
	 * @param prmstriPubBlock
	 *            密文.
	 * @param prmstriPubModule
	 *            公钥模.
	 * @return 解密结果与公钥模一致时为true
	 */
	public boolean getRsaPublicKeyOfPhone(String keySpec, String id, byte[] diverEntropy, byte[] prmstriPubBlock,
			byte[] prmstriPubModule) {
		// Only 10-digit ids are accepted; any other id, or any abnormal HSM return code, yields
		// false.
		if (!id.matches("\\p{Digit}{10}"))
			return false;
		String[] res = getUmk(keySpec, id, diverEntropy);
		if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
			return false;
		}
		String umk = res[1];
		// 公钥明文
		HsmDESAPIs desAPIs = new HsmDESAPIs();
		// Decryption here uses element 1 of the diversify reply, not element 3 as in
		// generateMasterkeyOfPhone.
		res = desAPIs.decipherDES(umk, prmstriPubBlock, "1", "2", null);
		if (!AbstractHsmCmd.isReturnCodeNormal(res[0])) {
			return false;
		}
		// 校验公钥模
		if (res[2].equalsIgnoreCase(Hex.toHexString(prmstriPubModule))) {
			return true;
		}
		return false;
	}

}
