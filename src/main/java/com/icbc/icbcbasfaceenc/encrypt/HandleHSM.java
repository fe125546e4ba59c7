/*
 * Wraps the SM4 Cipher and KeyManager calls that protect captured data. getSM4Key needs a public
 * key already saved in the shared preferences file; it turns that key into an envelope and stores
 * both halves there. encodeData seals bytes with a key string, and decodeData restores a key
 * holder from a key string and returns the plaintext as UTF-8 text. Both data methods answer with
 * a two-element array: the status code first, then the ciphertext, plaintext or message.
 */
package com.icbc.icbcbasfaceenc.encrypt;

import android.content.Context;
import android.content.SharedPreferences;

import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.icbcbasfaceenc.basUtils.RandomPicUtil;
import com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal;
import com.icbc.icbcbasfaceenc.errorCode.BASErrorCode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HandleHSM {

    /**
     * 对传入的一组图片按随机顺序重组
     */
    public void imgData(List<byte[]> oriImgList, String programIndex){

        int count = oriImgList.size();
        List<byte[]> encImgList = new ArrayList<>();

        String keyList ="";
        int keyListIndex = 0;
        //随机获取数字顺序
        int[] queArr = RandomPicUtil.getInstance().getImageQue(count - 1);
        // Each returned index selects one input image, and images are added in that order. keyList
        // records the indices one-based, so a sequence 2, 0, 1 gives keyList "312".
        for (int picIndex: queArr){
            keyList += ((picIndex+1) + "");
            encImgList.add(keyListIndex, oriImgList.get(picIndex));

            keyListIndex ++;
        }
    }

    /**
     * 对数据进行加密
     */
    public String[] encodeData(byte[] data, String pubKey) {

        int resCode = 1;//加密成功
        String[] resArr = new String[2];
        try{
            Cipher cipher = Cipher.getInstance("SM4");
            String encryByteData = cipher.sealHash(pubKey, data);
            // Success is reported as "1". Any exception, including an unusable key string, becomes
            // code "2005" with a fixed message instead of propagating.
            resArr[0] = resCode + "";
            resArr[1] = encryByteData;
        } catch (Exception e) {
            resArr[0] = "2005";  //加密构件异常
            resArr[1] = "加密失败：加密构件异常";
        }

        return resArr;
    }

    /**
     * 生产SM4Key
     */
    public int getSM4Key(Context context){

        int resCode = 0;
        try{
            SharedPreferences settings = context.getSharedPreferences(ICBCBasGlobal.ICBC_BAS_SP_PATH, 0);
            SharedPreferences.Editor editor = settings.edit();
            // The error code itself serves as the default, so a missing entry is detected by
            // comparing against it; a stored key equal to "1120" would also be treated as missing.
            String pubKeyString = settings.getString(ICBCBasGlobal.ICBC_BAS_SP_PUBKEY, BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR);

            if (pubKeyString.equals(BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR) ){
                return Integer.parseInt(BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR);
            }

            KeyManager keyManager = KeyManager.getInstance("SM4");
            // Element 0 is stored as sm4_key and element 1 as sm4_encKey, and commit writes both
            // before the success code is returned.
            String[] sm4Envelop = keyManager.generateEnvelope(pubKeyString);
            editor.putString("sm4_key", sm4Envelop[0]);
            editor.putString("sm4_encKey", sm4Envelop[1]);
            editor.commit();

            resCode = 1; //成功

        } catch (Exception e){

            // Any failure from the library or the preferences yields 1003, which keeps it distinct
            // from 1120 for a missing public key.
            resCode = 1003;
        }

        return resCode;
    }

    /**
     * 对数据进行解密
     */
    public String[] decodeData(String sm4Key, String encodeData){

        int resCode = 1;
        String[] resArr = new String[2];
        try {

            // sm4Key must be in the form restoreKeyHolder accepts. A failure here, in deciphering
            // or in UTF-8 decoding, ends in code 1007 with the exception message, which may be
            // null.
            KeyManager.KeyHolder keyHolder = KeyManager.restoreKeyHolder(sm4Key);

            HsmKeyParameter hsmKeyParameter = keyHolder.getHsmKeyParameter();
            Cipher cipher = Cipher.getInstance("SM4");

            byte[] outputByte  = cipher.decipherHash(hsmKeyParameter, encodeData);

            String resultStr = byteToString(outputByte);
            resArr[0] = resCode + "";
            resArr[1] = resultStr;

        } catch (UnsupportedEncodingException e) {
            resCode = 1007; //数据解密异常
            resArr[0] = resCode + "";
            resArr[1] = e.getMessage();
        } catch (Exception e){
            resCode = 1007; //数据解密异常
            resArr[0] = resCode + "";
            resArr[1] = e.getMessage();
        }

        return resArr;
    }

    /**
     * 二进制数组转字符串
     */
    private String byteToString(byte[] data) throws UnsupportedEncodingException {

        return new String(data, "utf-8");
    }
}
