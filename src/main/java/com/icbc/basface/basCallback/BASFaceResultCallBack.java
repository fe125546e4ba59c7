/*
 * Delivers face recognition outcomes. Success and failure carry the face image, while the other
 * three cases carry only a code and a message.
 */
package com.icbc.basface.basCallback;

/**
 * 人脸识别结果回调
 */
public interface BASFaceResultCallBack {

    void onSuccess(String secondMsg, String imageFace);

    void onFail(int errorCode, String errorMsg, String imageFace);

    void onException(int errorCode, String errorMsg);

    void onUseAutoCanceled(int errorCode, String errorMsg);

    void onDecodeDataFail(int errorCode, String errorMsg);
}
