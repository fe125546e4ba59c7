/*
 * Builds the second handshake message after a face check and reports it through a callback instead
 * of a return value. Status 212 fails at once with "2006". Otherwise fields one to seven are built
 * from the check result, the status and the Context, joined with "##BAS##" and encrypted with the
 * stored key. With any status other than 1, the message is finished at once from that ciphertext,
 * the algorithm flag and FaceMsg_9. With status 1, FaceMsg_8 also encrypts the compare result, and
 * the message is finished inside its callback.
 */
package com.icbc.basface.basShakeHand;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basCallback.BASFaceMsg8CallBack;
import com.icbc.basface.basCallback.BASFaceSecendShakeHandCallBack;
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
import com.icbc.basface.basUtils.DateUtil;
import com.icbc.basface.encrypt.BASHYHandleHSM;
import com.icbc.basface.logger.Logger;
import com.tencent.could.huiyansdk.entity.PrivateCompareResult;

import java.util.Date;

/**
 * 第二次拉手
 */
public class SecendShakeHand {

    private Context mContext;

    public SecendShakeHand(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * statusCode picks the path: 212 stops early, 1 adds the encrypted compare result, and any
     * other value sends only fields 1 to 7 plus the flag. msg_8 is checked for null only before
     * the length log.
     */
    public void shakeHand(PrivateCompareResult msg_8,
                          String[] oriResult, int statusCode, BASFaceSecendShakeHandCallBack callBack) {
        if (statusCode == 212) {//用户主动取消刷脸
            Logger.LOGE("SecondShakeHand(第二次拉手) " + "error=用户主动取消, code=212");
            // Returns before any field builder, key lookup or encryption runs.
            callBack.onFail("2006");
            return;
        }

        FaceMsg_1 fm_discard_1 = new FaceMsg_1();
        FaceMsg_2 fm_discard_2 = new FaceMsg_2();
        FaceMsg_3 fm_discard_3 = new FaceMsg_3();
        FaceMsg_4 fm_discard_4 = new FaceMsg_4();
        FaceMsg_5 fm_discard_5 = new FaceMsg_5();
        FaceMsg_6 fm_discard_6 = new FaceMsg_6();
        FaceMsg_7 fm_discard_7 = new FaceMsg_7();
        FaceMsg_8 fm_discard_8 = new FaceMsg_8();
        FaceMsg_9 fm_discard_9 = new FaceMsg_9();

        String msg_1 = fm_discard_1.getFaceMsgS_1();
        String msg_2 = fm_discard_2.getFaceMsgS_2(mContext, oriResult);
        String msg_3 = fm_discard_3.getFaceMsgS_3(statusCode);
        String msg_4 = fm_discard_4.getFaceMsgS_4(mContext);
        String msg_5 = fm_discard_5.getFaceMsgS_5(mContext);
        String msg_6 = fm_discard_6.getFaceMsgS_6(mContext);
        String msg_7 = fm_discard_7.getFaceMsgS_7(mContext);
        String msg_8_9 = "";
        String msg_17 = "";
        String encRes_17 = "";
        BASHYHandleHSM eh = new BASHYHandleHSM();
        //获取算法标识和密钥
        String encAlgoFlag = BASSPUtils.getInstance().getPubKey(mContext)[0];
        String encKey = BASSPUtils.getInstance().getPubKey(mContext)[1];
        msg_17 = msg_1 + "##BAS##" + msg_2 + "##BAS##" + msg_3 + "##BAS##" + msg_4 + "##BAS##" +
                msg_5 + "##BAS##" + msg_6 + "##BAS##" + msg_7;

        if (null != msg_8) {
            //msg_8返回值长度估计
            String sign = msg_8.getSign();
            String streamRiskData = msg_8.getStreamRiskData();
            String liveData = msg_8.getLiveData();
            String extraInfo = msg_8.getExtraInfo();

            // Used only for the log below and never sent. For example, 300 characters of fields
            // plus a 1000-character joined compare result log 1300.
            String msg_8_length = sign + "|F-BAS-SUB|" + streamRiskData + "|F-BAS-SUB|" + liveData + "|F-BAS-SUB|" + extraInfo;
            Logger.LOGE("加密前的数据长度, all res len= " + (msg_17.length() + msg_8_length.length()));
        }

        //加密前时间点
        Date currentDate_before = new Date();
        //加密m1_m7
        String[] encRes_17_temp = eh.encodeData(msg_17.getBytes(), encKey, BASSPUtils.getInstance().getNewEncFlag(mContext));
        // Encryption runs before the status check, so both remaining paths share one ciphertext.
        // The start time taken just before it is read later in the FaceMsg_8 success callback.
        Logger.LOGE("SecondShakeHand(第二次拉手) " + "encRes_17[0]= " + encRes_17_temp[0]);

        if (statusCode != 1) {//刷脸报错/刷脸失败
            // Here the compare result is left out. The message is ciphertext, then the flag
            // followed by "|F-BAS|", then FaceMsg_9's field.
            Logger.LOGE("SecondShakeHand(第二次拉手) " + "刷脸报错/刷脸失败" + ", statusCode= " + statusCode);
            //如果加密失败了
            if (!"1".equals(encRes_17_temp[0])) {
                callBack.onFail(encRes_17_temp[0]);
                return;
            } else {
                //msg_17加密返回报文
                encRes_17 = encRes_17_temp[1];
            }

            // For example, ciphertext "E", flag "F" and field "N" give "E##BAS##F|F-BAS|##BAS##N",
            // then "|*F-BAS*|" and the FaceMsg_10 trailer.
            msg_8_9 = encRes_17 + "##BAS##" + encAlgoFlag + "|F-BAS|" + "##BAS##" + fm_discard_9.getFaceMsgS_9();
            callBack.onSuccess(msg_8_9 + "|*F-BAS*|" + new FaceMsg_10().getFaceMsg(mContext));
            return;
        }

        //如果加密失败了
        if (!"1".equals(encRes_17_temp[0])) {
            // The encodeData status is forwarded unchanged, as on the non-1 path.
            callBack.onFail(encRes_17_temp[0]);
            return;
        }

        // From here the result reaches the caller only through the callback handed to FaceMsg_8.
        // Whether that happens before this method returns depends on FaceMsg_8.
        Logger.LOGE("SecondShakeHand(第二次拉手) " + "callBack_8 callBack begin");
        //msg_8加密
        fm_discard_8.getFaceMsgS_8(mContext, msg_8, new BASFaceMsg8CallBack() {
            @Override
            public void onSuccess(String encRes) {
                Logger.LOGE("SecondShakeHand(第二次拉手) " + "callBack_8 callBack success, encRes= " + encRes);
                //加密后时间点
                Date currentDate_after = new Date();
                // currentDate_before is captured by the anonymous class, so the span covers the
                // field 1-7 encryption and FaceMsg_8's work up to this callback.
                Logger.LOGE("加密时间差 " + DateUtil.calLastedTime(currentDate_before, currentDate_after));

                // This local shadows the outer msg_8_9. The part after the last "##BAS##" is
                // empty, for example "E##BAS##R##BAS##|*F-BAS*|T".
                String msg_8_9 = encRes_17_temp[1] + "##BAS##" + encRes + "##BAS##";
                callBack.onSuccess(msg_8_9 + "|*F-BAS*|" + new FaceMsg_10().getFaceMsg(mContext));
            }

            @Override
            public void onFail(String code, String msg) {
                // Only the code is forwarded to the caller, and the message text goes only to the
                // log.
                Logger.LOGE("SecondShakeHand(第二次拉手) " + "callBack_8 callBack fail, " +
                        "errCode=" + code + " ,errMsg=" + msg);
                //加密失败
                callBack.onFail(code);
            }
        });
    }

}
