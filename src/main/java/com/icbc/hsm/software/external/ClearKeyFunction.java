/*
 * Static entry points for clear-key mode. getInstance and restoreKeyHolder pass straight to
 * KeyManager, while loadClear turns a hex key and a type word into a ClearKeyParameter through
 * TempKeyBuilder.LoadKey.
 */
package com.icbc.hsm.software.external;

import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;

/**
 * 明文密钥模式的密钥功能入口：信封与密钥备份交由 KeyManager，明文密钥经 TempKeyBuilder 加载
 */
public class ClearKeyFunction {

	private ClearKeyFunction() {
	}

	/**
	 * 取密钥管理器实例
	 * @param algorithm 对称密钥算法 SM4 DES DESede AES
	 */
	public static KeyManager getInstance(String algorithm) {
		return KeyManager.getInstance(algorithm);
	}

	/**
	 * 由 backupKeyHolder 的备份串恢复密钥
	 */
	public static KeyManager.KeyHolder restoreKeyHolder(String keyHolder) {
		return KeyManager.restoreKeyHolder(keyHolder);
	}

	/**
	 * 加载明文密钥
	 * @param hexKey 密钥hex串，SM2公钥为 04||X||Y
	 * @param keyType 密钥类型，如 "SM2Public" "SM2Private" "RSAPublic" "RSAPrivate"
	 */
	public static ClearKeyParameter loadClear(String hexKey, String keyType) throws Exception {
		// Any type not starting with "RSA" (case ignored) is taken as SM2, and only a "private"
		// suffix marks a private key. For example, "RSAPrivate" gives RSA and true, and
		// "SM2Public" gives SM2 and false.
		String algorithm = keyType.toUpperCase().startsWith("RSA") ? "RSA" : "SM2";
		boolean isPrivate = keyType.toLowerCase().endsWith("private");
		return TempKeyBuilder.LoadKey(algorithm, isPrivate, Hex.decode(hexKey));
	}
}
