/*
 * Builds the text of the version value, "|F-BAS|" and the stored ID number, then encrypts it with
 * BASHYHandleHSM using the second entry of the stored public key array and the stored encryption
 * flag. It returns the encrypted string, or "1002" when encryption does not report success.
 */
package com.icbc.basface.imgFace;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basUtils.BASSelfElementUtil;
import com.icbc.basface.encrypt.BASHYHandleHSM;

/**
 * @Description 图像人脸鉴权
 */
public class BASImageFace {

    private static BASImageFace basImageFace;

    public static BASImageFace getInstance() {
        //避免重复初始化
        if (basImageFace == null) {
            // Locks only while the instance is missing. The inner check stops a second thread that
            // also passed the outer check from creating another instance.
            synchronized (BASImageFace.class) {
                if (basImageFace == null) {
                    basImageFace = new BASImageFace();
                }
            }
        }
        return basImageFace;
    }

    public String getImageFace(Context mContext) {
        //sp拿到身份证号
        String icbcIDnumber = BASSPUtils.getInstance().getIDNumber(mContext);
        //获取ver值
        String ver = BASSelfElementUtil.getInstance().getSelfElement().version;
        //ver|F-BAS|证件号码
        String jsonInfo = ver + "|F-BAS|" + icbcIDnumber;
        String keyCodePubKey = BASSPUtils.getInstance().getPubKey(mContext)[1];
        BASHYHandleHSM basHandleHSM = new BASHYHandleHSM();
        // encodeData answers with a status in [0] and its output in [1]. Any status other than "1"
        // makes the method return "1002" instead of the output.
        String[] strings = basHandleHSM.encodeData(jsonInfo.getBytes(), keyCodePubKey, BASSPUtils.getInstance().getNewEncFlag(mContext));
        if (!"1".equals(strings[0])) {
            return "1002";
        }
        return strings[1];
    }

}
