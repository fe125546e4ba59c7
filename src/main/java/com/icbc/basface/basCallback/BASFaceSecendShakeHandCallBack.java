/*
 * Reports the second handshake: a message on success, or only an error code on failure.
 */
package com.icbc.basface.basCallback;

/**
 * 第二次拉手结果回调
 */
public interface BASFaceSecendShakeHandCallBack {

    void onSuccess(String msg);

    void onFail(String errorCode);
}
