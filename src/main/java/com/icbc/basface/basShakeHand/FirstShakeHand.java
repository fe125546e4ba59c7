/*
 * Builds the first handshake message. Fields one to seven come from the FaceMsg builders, are
 * joined with "##BAS##", and are encrypted with the stored public key. The ciphertext is then
 * joined with the FaceMsg_8 and FaceMsg_9 fields as those builders return them, and a FaceMsg_10
 * trailer is added after "|*F-BAS*|". The only state is the Context given at construction, which
 * the key store and the builders read. A failed encryption returns its status code in place of the
 * message.
 */
package com.icbc.basface.basShakeHand;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basFaceMsg.FaceMsg_1;
import com.icbc.basface.basFaceMsg.FaceMsg_10;
import com.icbc.basface.basFaceMsg.FaceMsg_2;
import com.icbc.basface.basFaceMsg.FaceMsg_3;
import com.icbc.basface.basFaceMsg.FaceMsg_4;
import com.icbc.basface.basFaceMsg.FaceMsg_5;
import com.icbc.basface.basFaceMsg.FaceMsg_6;
import com.icbc.basface.basFaceMsg.FaceMsg_7;
import com.icbc.basface.basFaceMsg.FaceMsg_8;
import com.icbc.basface.basFaceMsg.FaceMsg_9;
import com.icbc.basface.encrypt.BASHYHandleHSM;
import com.icbc.basface.logger.Logger;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;

import java.util.HashMap;

/**
 * 第一次拉手
 */
public class FirstShakeHand {

    /**
     * Passed to the key store and to every builder that takes a Context, for the life of this
     * object.
     */
    private Context mContext;

    public FirstShakeHand(Context context) {
        this.mContext = context;
    }

    /***
     * 组装并加密第一次拉手报文,加密失败时返回错误码
     */
    public String shakeHand(HashMap msg_1_7, PrivateGetConfigResult msg_8) {
        //获取公钥
        String pubKey = BASSPUtils.getInstance().getPubKey(mContext)[1];
        FaceMsg_1 fm_1 = new FaceMsg_1();
        FaceMsg_2 fm_2 = new FaceMsg_2();
        FaceMsg_3 fm_3 = new FaceMsg_3();
        FaceMsg_4 fm_4 = new FaceMsg_4();
        FaceMsg_5 fm_5 = new FaceMsg_5();
        FaceMsg_6 fm_6 = new FaceMsg_6();
        FaceMsg_7 fm_7 = new FaceMsg_7();
        FaceMsg_8 fm_8 = new FaceMsg_8();
        FaceMsg_9 fm_9 = new FaceMsg_9();

        String msg_1 = fm_1.getFaceMsgF_1();
        String msg_2 = fm_2.getFaceMsgF_2();
        String msg_3 = fm_3.getFaceMsgF_3();
        // Builders 4 to 7 all read the same caller map, while builders 1 to 3 take no input.
        String msg_4 = fm_4.getFaceMsgF_4(mContext, msg_1_7);
        String msg_5 = fm_5.getFaceMsgF_5(mContext, msg_1_7);
        String msg_6 = fm_6.getFaceMsgF_6(mContext, msg_1_7);
        String msg_7 = fm_7.getFaceMsgF_7(mContext, msg_1_7);
        String msg_8_9 = fm_8.getFaceMsgF_8(mContext, msg_8);
        String msg_16 = fm_9.getFaceMsgF_9(mContext);
        String msg_17 = "";
        String encRes_17 = "";

        // Only fields 1 to 7 go into the encrypted block. For example, fields "a" to "g" give
        // "a##BAS##b##BAS##...##BAS##g", which is seven parts and six separators. The block is
        // turned into bytes with the platform default charset.
        msg_17 = msg_1 + "##BAS##" + msg_2 + "##BAS##" + msg_3 + "##BAS##" + msg_4 + "##BAS##" +
                msg_5 + "##BAS##" + msg_6 + "##BAS##" + msg_7;
        //加密msg_17
        String[] encRes_17_temp = new BASHYHandleHSM().encodeData(msg_17.getBytes(), pubKey, BASSPUtils.getInstance().getNewEncFlag(mContext));
        Logger.LOGE("FirstShakeHand(第一次拉手) " + "encRes_17[1]= " + encRes_17_temp[1]);
        // Element 0 of the encodeData result is a status and element 1 is the payload. Only status
        // "1" counts as success, and any other status, null included, ends the method here.
        if ("1".equals(encRes_17_temp[0])) {//成功
            encRes_17 = encRes_17_temp[1];
        } else {//失败
            Logger.LOGE("FirstShakeHand(第一次拉手) " + "hsm加密失败" + ", code= " + encRes_17_temp[0] + ", msg=" + encRes_17_temp[1]);
            // Both the code and the message are Strings, so the caller has to tell them apart by
            // content.
            return encRes_17_temp[0];
        }

        //返回报文
        String msg_1_17 = "";
        // With ciphertext "E", field 8-9 "P" and field 16 "Q", this gives "E##BAS##P##BAS##Q"
        // before the trailer is appended.
        msg_1_17 = encRes_17 + "##BAS##" + msg_8_9 + "##BAS##" + msg_16;
        msg_1_17 = msg_1_17 + "|*F-BAS*|" + new FaceMsg_10().getFaceMsg(mContext);

        return msg_1_17;
    }
}
