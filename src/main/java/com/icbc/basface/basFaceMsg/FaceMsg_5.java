/*
 * Built and saved on the first handshake, then read back on the second.
 */
package com.icbc.basface.basFaceMsg;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;

import java.util.HashMap;

/**
 * 报文第5组：基线类型|白名单特征，基线类型为空时置为空串
 */
public class FaceMsg_5 {

    public String getFaceMsgF_5(Context context, HashMap hashMap) {
        Object baselineType = hashMap.get("baselinetype");
        // Only the baseline type is replaced by an empty string when absent; a missing whitelist
        // entry appears as "null".
        String msg = (baselineType == null ? "" : baselineType) +
                "|F-BAS|" + hashMap.get("whitelistcharact");
        BASSPUtils.getInstance().saveFaceMsg_5(context, msg);
        return msg;
    }

    public String getFaceMsgS_5(Context context) {
        return BASSPUtils.getInstance().getFaceMsg_5(context);
    }
}
