/*
 * Decrypts a motion-detection configuration with the SM4 key stored in the "BAS-mutliPic"
 * preferences, splits the plain text on "|F-BAS|" into ten fields and writes them back to the same
 * preferences. getMotionConfigMsg returns "1" on success and an error code string otherwise. The
 * key must already be saved under "sm4_key" before it is called. Callers get the instance from the
 * lazily created singleton.
 */
package com.icbc.icbcbasfaceenc.basUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.icbc.icbcbasfaceenc.encrypt.HandleHSM;
import com.icbc.icbcbasfaceenc.errorCode.BASErrorCode;

public class BASFaceMotionUtils {

    private static BASFaceMotionUtils motionUtils = null;

    public static BASFaceMotionUtils getInstance() {
        if(motionUtils == null) {
            synchronized (BASFaceMotionUtils.class) {
                if(motionUtils == null) {
                    motionUtils = new BASFaceMotionUtils();
                }
            }
        }
        return motionUtils;
    }

    public String getMotionConfigMsg(Context context, String configMsg) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BAS-mutliPic", 0);
        // The error code doubles as the default value, so a missing key is detected by comparing
        // against it.
        String sm4Key = sharedPreferences.getString("sm4_key", BASErrorCode.ICBC_BAS_ERROR_GET_SM4_KEY_ERROR);

        if(sm4Key.equals(BASErrorCode.ICBC_BAS_ERROR_GET_SM4_KEY_ERROR)){
            return BASErrorCode.ICBC_BAS_ERROR_GET_SM4_KEY_ERROR;
        }
        HandleHSM handleHSM = new HandleHSM();
        String[] decoded = handleHSM.decodeData(sm4Key, configMsg);
        // decodeData puts a status in element 0 and the plain text in element 1, and only status
        // "1" is accepted.
        if (!"1".equals(decoded[0])) {
            return BASErrorCode.ICBC_BAS_ERROR_SM4_DEC_ERROR;
        }
        // The plain text must hold at least ten fields in the fixed order below, or the indexing
        // throws ArrayIndexOutOfBoundsException.
        String [] configStrs = SplitUtil.getInstance().split(decoded[1]);

        BASMotionConfig mConfig = new BASMotionConfig();
        mConfig.motionCount = configStrs[0];
        mConfig.motionOverTime = configStrs[1];
        mConfig.IDNumber = configStrs[2];

        mConfig.isForeEnd = configStrs[3];
        mConfig.isAfterEnd = configStrs[4];
        mConfig.motionWeight = configStrs[5];
        mConfig.readyFaceTime = configStrs[6];

        mConfig.motionRange = configStrs[7];
        mConfig.cameraSize = configStrs[8];
        mConfig.motionTipSize = configStrs[9];

        saveConfigMsg(context, mConfig, decoded[1]);
        return  "1";
    }

    /**
     * Writes each parsed field under its own key and commits synchronously, so the values can be
     * read as soon as getMotionConfigMsg returns.
     */
    private void saveConfigMsg(Context context, BASMotionConfig cMsg, String outMsg) {
        SharedPreferences.Editor editor = context.getSharedPreferences("BAS-mutliPic", 0).edit();

        editor.putString("motionCount", cMsg.motionCount);
        // Stored under "motionTimeout", not under the field's name, so readers must use this key.
        editor.putString("motionTimeout", cMsg.motionOverTime);
        editor.putString("IDNumber", cMsg.IDNumber);
        editor.putString("isForeEnd", cMsg.isForeEnd);
        editor.putString("isAfterEnd", cMsg.isAfterEnd);
        editor.putString("motionWeight", cMsg.motionWeight);
        editor.putString("readyFaceTime", cMsg.readyFaceTime);
        editor.putString("motionRange", cMsg.motionRange);
        editor.putString("cameraSize", cMsg.cameraSize);
        editor.putString("motionTipSize", cMsg.motionTipSize);
        editor.commit();
    }

    public class BASMotionConfig {
        String motionCount;//动作个数
        String motionOverTime;//爆破限值
        String IDNumber;//身份证号码
        String isForeEnd;//前置管控（0：不管控，1：管控）
        String isAfterEnd;//后置管控（0：不管控，1：管控）
        String motionWeight;//动作检测权重阈值
        String readyFaceTime;//人脸就绪时间
        String motionRange;//动作幅度
        String cameraSize;//摄像头尺寸
        String motionTipSize;//动作提示和文字提示字号
    }
}
