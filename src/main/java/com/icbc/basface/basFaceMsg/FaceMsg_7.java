/*
 * Saves the storage level's text on the first handshake and returns the saved copy on the second.
 */
package com.icbc.basface.basFaceMsg;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;

import java.util.HashMap;

/**
 * 报文第7组：储存级别，为空时置为空串
 */
public class FaceMsg_7 {

    public String getFaceMsgF_7(Context context, HashMap hashMap) {
        Object saveLevel = hashMap.get("savelevel");
        // Any non-null value is converted with toString, so the number 2 becomes "2".
        String msg = saveLevel == null ? "" : saveLevel.toString();
        BASSPUtils.getInstance().saveFaceMsg_7(context, msg);
        return msg;
    }

    public String getFaceMsgS_7(Context context) {
        return BASSPUtils.getInstance().getFaceMsg_7(context);
    }
}
