/*
 * Joins the component version, the encryption flag and the encryption length from BASSPUtils with
 * "|F-BAS|". The flag and length are the same values FaceMsg_8 reads when splitting and
 * encrypting.
 */
package com.icbc.basface.basFaceMsg;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basUtils.BASSelfElementUtil;

/**
 * 报文尾(接在"|*F-BAS*|"之后，不加密)：版本号|加密方式|加密长度，供服务端按相同方式解密
 */
public class FaceMsg_10 {

    public String getFaceMsg(Context context) {
        BASSPUtils basspUtils = BASSPUtils.getInstance();
        return BASSelfElementUtil.getInstance().getSelfElement().version +
                "|F-BAS|" + basspUtils.getNewEncFlag(context) +
                "|F-BAS|" + basspUtils.getAppEncLen(context);
    }
}
