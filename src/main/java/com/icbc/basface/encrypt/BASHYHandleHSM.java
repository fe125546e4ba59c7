/*
 * Performs the SM4 key and data cryptography for the face component and reports failures as error
 * codes inside return values. getSM4Key picks a public key pair by key environment, creates an SM4
 * envelope and stores the key, its ciphertext and the public keys. decodeData restores that stored
 * key, so getSM4Key must run before any decryption. encodeData is independent of the stored state
 * and seals data under whatever public key the caller passes in.
 */
package com.icbc.basface.encrypt;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basUtils.BASEnvUtil;
import com.icbc.basface.keyPackage.BASKeyManagerUtil;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.icbc.hsm.software.basic.HsmKeyParameter;

import java.io.UnsupportedEncodingException;

/**
 * 三色光构件的加解密：SM4数字信封(sealHash/sealHash2)、SM4密钥生成、下发报文解密。
 * 失败时返回错误码，不抛出异常。
 */
public class BASHYHandleHSM {

    /**
     * 按密钥环境取公钥并生成SM4密钥，保存公钥、SM4密钥及其密文
     * @return SM4密钥密文；取不到公钥时为"2000"，生成失败时为"2001"
     */
    public String getSM4Key(Context context) {
        BASSPUtils basspUtils = BASSPUtils.getInstance();
        // keys[1] is the public key the envelope is built with. The whole array is stored by
        // savePubKey.
        String[] keys = new BASKeyManagerUtil().getEncKey(BASEnvUtil.getInstance().getEnv(context));
        // Both entries are checked because the entire array is saved below, even though only
        // keys[1] is used for the envelope.
        if (keys[0] == null || keys[1] == null) {
            return "2000";   //密钥环境异常
        }
        try {
            // The public keys are saved before the envelope is generated, so they stay stored even
            // when generation fails and "2001" is returned.
            basspUtils.savePubKey(context, keys);
            KeyManager keyManager = KeyManager.getInstance("SM4");
            // Element 0 is stored as the SM4 key, which decodeData later restores through
            // restoreKeyHolder. Element 1 is the ciphertext that is returned and later sent by
            // FaceMsg_9.
            String[] sm4Envelop = keyManager.generateEnvelope(keys[1]);
            basspUtils.saveSM4Key(context, sm4Envelop[0]);
            basspUtils.saveEncSM4Key(context, sm4Envelop[1]);
            return sm4Envelop[1];
        } catch (Exception e) {
            return "2001";   //SM4密钥生成失败
        }
    }

    /**
     * 对数据进行加密
     * @param flag 1：新加密模式(sealHash2)，其他：旧加密模式(sealHash)
     * @return 成功时为{"1", 密文}，失败时为{"2005", 描述}
     */
    public String[] encodeData(byte[] data, String pubKey, int flag) {
        String[] resArr = new String[2];
        try {
            Cipher cipher = Cipher.getInstance("SM4");
            // Any flag other than 1, including 0, selects sealHash.
            resArr[1] = flag == 1 ? cipher.sealHash2(pubKey, data) : cipher.sealHash(pubKey, data);
            resArr[0] = "1";
        } catch (Exception e) {
            resArr[0] = "2005";  //加密构件异常
            resArr[1] = "加密失败：加密构件异常";
        }
        return resArr;
    }

    /**
     * 用本地保存的SM4密钥解密下发报文
     * @return 始终两项：成功时为{"1", 明文}，失败时为{"2003", 描述}
     */
    public String[] decodeData(Context context, String encodeData) {
        String[] resArr = new String[2];
        try {
            // If getSM4Key never stored a key, the restore fails and the error ends up in the
            // catch below as "2003".
            KeyManager.KeyHolder keyHolder = KeyManager.restoreKeyHolder(BASSPUtils.getInstance().getSM4Key(context));
            HsmKeyParameter hsmKeyParameter = keyHolder.getHsmKeyParameter();
            Cipher cipher = Cipher.getInstance("SM4");
            byte[] outputByte = cipher.decipherHash(hsmKeyParameter, encodeData);
            resArr[1] = byteToString(outputByte);
            resArr[0] = "1";
        } catch (Exception e) {
            resArr[0] = "2003";  //数据解密异常
            // getMessage() can be null, in which case the text reads "解密失败：null".
            resArr[1] = "解密失败：" + e.getMessage();
        }
        return resArr;
    }

    private String byteToString(byte[] data) throws UnsupportedEncodingException {
        // The declared checked exception cannot escape decodeData, because its catch turns it into
        // a "2003" result.
        return new String(data, "utf-8");
    }
}
