/*
 * Built and saved on the first handshake, then read back on the second.
 */
package com.icbc.basface.basFaceMsg;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;

import java.util.HashMap;

/**
 * 报文第6组：网络类型|客户端IP地址|前端主特征；前端主特征(证件号)另存，供图像人脸鉴权使用
 */
public class FaceMsg_6 {

    public String getFaceMsgF_6(Context context, HashMap hashMap) {
        // The cast requires the idcharact value to be a String or null. The value is also saved on
        // its own through saveIDNumber.
        String idCharact = (String) hashMap.get("idcharact");
        String msg = hashMap.get("nettype") +
                "|F-BAS|" + hashMap.get("ipaddress") +
                "|F-BAS|" + idCharact;
        BASSPUtils.getInstance().saveIDNumber(context, idCharact);
        BASSPUtils.getInstance().saveFaceMsg_6(context, msg);
        return msg;
    }

    public String getFaceMsgS_6(Context context) {
        return BASSPUtils.getInstance().getFaceMsg_6(context);
    }
}
