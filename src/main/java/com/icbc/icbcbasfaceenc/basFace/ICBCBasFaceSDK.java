/*
 * Builds the pre-check message from the SDK identity and the customer, card and terminal fields,
 * then saves it in the "BAS-mutliPic" preferences under "baseMsg" and returns it. Fields are
 * joined with separator1, and separator2 marks the group boundaries. The other interface methods
 * each append separator2 to their input. The identity comes from SelfElementUtils, and the
 * preferences file is the one BASFaceMotionUtils reads.
 */
package com.icbc.icbcbasfaceenc.basFace;

import android.content.Context;
import android.content.SharedPreferences;

import com.icbc.icbcbasfaceenc.basUtils.SelfElementUtils;
import com.icbc.icbcbasfaceenc.inter.IICBCBasFace;

public class ICBCBasFaceSDK implements IICBCBasFace {

    private String separator1 = "|F-BAS|";
    /**
     * Separates groups of fields, as in "...custName##BAS##IDType|F-BAS|IDNo##BAS##terminalID...".
     */
    private String separator2 = "##BAS##";
    private String preMsg = null;

    @Override
    public String icbcGetPrePoint47(Context context,String exchangeId,String merId,String cardNo,String custName,String phoneNo,String IDType,String IDNo,String terminalID, String logID, String terminalInToken) {
        SelfElementUtils.SelfElement mSelElement = SelfElementUtils.getInstance().getSelfElement();
        String SDKName = mSelElement.sdkName;
        String SDKTag = mSelElement.version;
        // Only IDType and terminalInToken go through formatStr, so any other null argument is
        // concatenated as the text "null".
        String outMsg = SDKName +
                separator1  + SDKTag +
                separator1 + exchangeId +
                separator1 + merId +
                separator1 + cardNo +
                separator1 + custName +
                separator2 + formatStr(IDType) +
                separator1 + IDNo  +
                separator2 + terminalID  +
                separator1 + phoneNo  +
                separator1 + logID +
                separator2 + formatStr(terminalInToken);
        SharedPreferences.Editor wordsSpeeper = context.getSharedPreferences("BAS-mutliPic", 0).edit();
        wordsSpeeper.putString("baseMsg", outMsg);
        // commit writes synchronously, so the message is stored before it is returned.
        wordsSpeeper.commit();
        return outMsg;
    }

    private String formatStr(String str) {
        if(str == null) {
            return "";
        }
        return str;
    }

    @Override
    public String icbcFaceDiffChara1(String outMsg) {
        return (outMsg + separator2);
    }

    @Override
    public String icbcFaceConfig2(String sm4Key) {
        return (sm4Key + separator2);
    }

    @Override
    public String icbcStatusCode3(String bankCard) {
        return (bankCard + separator2);
    }
}
