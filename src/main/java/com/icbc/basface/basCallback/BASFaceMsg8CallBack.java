/*
 * FaceMsg_8 invokes this from a worker thread it starts itself.
 */
package com.icbc.basface.basCallback;

/**
 * 第8组报文(活体结果加密)回调
 */
public interface BASFaceMsg8CallBack {

    void onSuccess(String msg);

    void onFail(String errorCode, String errorMsg);
}
