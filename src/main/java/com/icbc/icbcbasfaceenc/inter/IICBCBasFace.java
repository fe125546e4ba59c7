/*
 * Four methods, one for each numbered group of the message, each returning its group as a String.
 * Only the first method takes the Android Context and the customer and terminal data.
 */
package com.icbc.icbcbasfaceenc.inter;

import android.content.Context;

/**
 * 拉手报文各组的拼装接口，由 ICBCBasFaceSDK 实现
 */
public interface IICBCBasFace {

    String icbcGetPrePoint47(Context context, String exchangeId, String merId, String cardNo, String custName, String phoneNo, String IDType, String IDNo, String terminalID, String logID, String terminalInToken);

    String icbcFaceDiffChara1(String outMsg);

    String icbcFaceConfig2(String sm4Key);

    String icbcStatusCode3(String bankCard);
}
