/*
 * Supplies message group 9 by reading back stored key material; neither method builds or computes
 * anything.
 */
package com.icbc.basface.basFaceMsg;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;

/**
 * 报文第9组：第一次拉手为SM4密钥密文，第二次拉手为空
 */
public class FaceMsg_9 {

    public String getFaceMsgF_9(Context context) {
        // Reads the ciphertext that BASHYHandleHSM.getSM4Key saved through saveEncSM4Key, so the
        // first handshake needs that call to have run first.
        return BASSPUtils.getInstance().getEncSM4Key(context);
    }

    public String getFaceMsgS_9() {
        return "";
    }
}
