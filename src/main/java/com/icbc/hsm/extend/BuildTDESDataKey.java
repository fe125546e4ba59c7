/*
 * Converts triple-DES data keys between hex form, the external TripleDesCryptFileInputKey routines
 * and an HSM reached through the shared HsmConnectionPool. The public translateTDESdataKey
 * overloads first bring the key to 48 hex characters (24 bytes). They then encrypt it under appKey
 * with the private icbcdesEnc and pass the resulting hex to toHSMkey, which builds a DES_ZTL
 * command and sends it over the pool. icbcdesDec and the byte[] icbcdesEnc are standalone helpers
 * that work on 8-byte blocks through IcbcTripleDes1. All methods are static and keep no state of
 * their own.
 */
package com.icbc.hsm.extend;

import com.icbc.crypto.utils.TripleDesCryptFileInputKey;
import com.icbc.hsm.crypto.commands.DES_ZTL;
import com.icbc.hsmv.socket.base.HostInfo;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.utils.encoders.Hex;

public class BuildTDESDataKey {

	/**
	 * 标准DES解密数据密钥，根据数据密钥，计算密文密钥
	 * 
	 * @param slotDataKey
	 *            数据密钥
	 * @param sdkkey
	 *            加密密钥
	 * @return 48位HEX串，解码失败时返回null
	 */
	public static String icbcdesDec(String slotDataKey, String sdkkey) throws Exception {

		if (slotDataKey != null) {
			if (48 != slotDataKey.length() && !slotDataKey.matches("\\p{XDigit}")) {
				throw new Exception("请输入密钥48字节的HEX串");
			}
		}
		// Each 16-hex slice decodes to one 8-byte block, and the three blocks are processed
		// independently rather than as one buffer.
		byte[] bssk1 = Hex.decode(slotDataKey.substring(0, 16));
		byte[] bssk2 = Hex.decode(slotDataKey.substring(16, 32));
		byte[] bssk3 = Hex.decode(slotDataKey.substring(32, 48));

		if (bssk1 == null || bssk2 == null || bssk3 == null)
			return null;

		byte[] tmpssk1 = new byte[8];
		byte[] tmpssk2 = new byte[8];
		byte[] tmpssk3 = new byte[8];

		// The third argument is 1 for all three blocks, whereas the byte[] icbcdesEnc passes 0 to
		// the same routine.
		int ret = TripleDesCryptFileInputKey.IcbcTripleDes1(bssk1, tmpssk1, 1, sdkkey);
		if (ret < 0) {
			throw new Exception("调用标准加密模块加密出错，错误码:" + ret);
		}

		ret = TripleDesCryptFileInputKey.IcbcTripleDes1(bssk2, tmpssk2, 1, sdkkey);
		if (ret < 0) {
			throw new Exception("调用标准加密模块加密出错，错误码:" + ret);
		}

		ret = TripleDesCryptFileInputKey.IcbcTripleDes1(bssk3, tmpssk3, 1, sdkkey);
		if (ret < 0) {
			throw new Exception("调用标准加密模块加密出错，错误码:" + ret);
		}
		// Three 8-byte outputs give 16 hex characters each, 48 in total, so the substring keeps
		// the whole result.
		return (Hex.toHexString(tmpssk1) + Hex.toHexString(tmpssk2) + Hex.toHexString(tmpssk3)).substring(0, 48);
	}

	private static String icbcdesEnc(String hexKey, String encKey) {

		if (hexKey != null && 48 != hexKey.length() && !hexKey.matches("\\p{XDigit}")) {
			return null;
		}

		byte[] desInputKey = Hex.decode(hexKey);
		if (desInputKey == null)
			return null;

		// The output buffer is 8 bytes larger than the input: a 24-byte key gives 32 bytes, or 64
		// hex characters, of which only the first 48 are returned.
		byte[] out = new byte[desInputKey.length + 8];

		int ret = TripleDesCryptFileInputKey.IcbcTripleDes(desInputKey, desInputKey.length, out, 0, 1, 1, encKey);

		if (ret < 0)
			return null;
		else
			return Hex.toHexString(out).substring(0, 48);

	}

	public static String icbcdesEnc(byte[] data, String sdkkey) throws Exception {

		byte[] out = new byte[8];
		// Only a single 8-byte block is accepted, so the result is always 16 hex characters.
		if (data.length != 8) {
			throw new Exception("请输入8字节数据");
		}

		int ret = TripleDesCryptFileInputKey.IcbcTripleDes1(data, out, 0, sdkkey);
		if (ret < 0) {
			throw new Exception("调用标准加密模块加密出错，错误码:" + ret);
		}
		return Hex.toHexString(out);
	}

	private static String[] toHSMkey(HostInfo hostinfo, String svmkIndex, String hexKey) {

		HsmConnectionPool connPool = HsmConnectionPool.getInstance();
		connPool.quickInitPool(hostinfo);

		// Slot 0 holds the return code, preset to 9999, with 9997 for a command that could not be
		// built. Slots 1 and 2 receive the working key and KCV only when the code is 0000.
		String[] tranRet = new String[3];
		tranRet[0] = "9999";
		byte[] commandinByte;
		byte[] responeData = null;
		DES_ZTL des = new DES_ZTL();
		des.init("IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII", svmkIndex, "0040", "00000000", hexKey);
		commandinByte = des.getCommandinByte();

		if (commandinByte == null) {
			tranRet[0] = "9997";
			return tranRet;
		}

		// A failed request is only printed, so responeData stays null and that null is still
		// passed to setResponse.
		try {
			responeData = connPool.CryptoRequest(commandinByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		des.setResponse(responeData);
		tranRet[0] = des.getReturnCode();
		if (tranRet[0] != null && 0 == "0000".compareToIgnoreCase(tranRet[0])) {
			tranRet[1] = des.getWorkingKey();
			tranRet[2] = des.getKCV();
		}
		return tranRet;
	}

	public static String[] translateTDESdataKey(String personalKey, HostInfo hostinfo, String appKey, String encKeyIndex) {
		// Unlike the byte[] overload, the hex key is passed on without expansion, and a null
		// result means the encryption step failed.
		String encKey = icbcdesEnc(personalKey, appKey);
		if (encKey != null)
			return toHSMkey(hostinfo, encKeyIndex, encKey);
		else
			return null;
	}

	public static String[] translateTDESdataKey(byte[] key, HostInfo hostinfo, String appKey, String encKeyIndex) throws Exception {

		String tmppersonalKey = null;
		// For example, 16 bytes become 32 hex characters plus their first 16 (K1K2K1), and 8 bytes
		// become K1K1K1; both reach 48 hex characters.
		if (key.length == 24) {
			tmppersonalKey = Hex.toHexString(key);
		} else if (key.length == 16) {
			String personalKey = Hex.toHexString(key);
			tmppersonalKey = personalKey + personalKey.substring(0, 16);
		} else if (key.length == 8) {
			String personalKey = Hex.toHexString(key);
			tmppersonalKey = personalKey + personalKey + personalKey;
		} else {
			throw new Exception("DES密钥长度只能是8,16,24字节之一");

		}
		// A null from the encryption step is returned as null instead of an HSM result.
		String encKey = icbcdesEnc(tmppersonalKey, appKey);
		if (encKey != null) {
			return toHSMkey(hostinfo, encKeyIndex, encKey);
		} else {
			return null;
		}
	}
}
