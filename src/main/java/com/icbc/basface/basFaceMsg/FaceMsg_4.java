/*
 * The first handshake builds the group from the component's own details and the map entries, saves
 * it through BASSPUtils and returns it. The second handshake only reads back the saved copy, so
 * the first must have run beforehand.
 */
package com.icbc.basface.basFaceMsg;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basUtils.BASSelfElementUtil;

import java.util.HashMap;

/**
 * 报文第4组：构件名称|版本号|渠道|应用名|应用标识|适用场景
 */
public class FaceMsg_4 {

    public String getFaceMsgF_4(Context context, HashMap hashMap) {
        BASSelfElementUtil.SelfElement selfElement = BASSelfElementUtil.getInstance().getSelfElement();
        // Missing map keys are concatenated as the text "null".
        String msg = selfElement.sdkName +
                "|F-BAS|" + selfElement.version +
                "|F-BAS|" + hashMap.get("channel") +
                "|F-BAS|" + hashMap.get("appname") +
                "|F-BAS|" + hashMap.get("belongto") +
                "|F-BAS|" + hashMap.get("sceneexplain");
        BASSPUtils.getInstance().saveFaceMsg_4(context, msg);
        return msg;
    }

    public String getFaceMsgS_4(Context context) {
        return BASSPUtils.getInstance().getFaceMsg_4(context);
    }
}
