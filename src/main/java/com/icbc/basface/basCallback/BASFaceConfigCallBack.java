/*
 * Reports the Huiyan config fetch: the result object on success, or an int code and a message on
 * failure.
 */
package com.icbc.basface.basCallback;

import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;

/**
 * 慧眼授权配置获取结果回调
 */
public interface BASFaceConfigCallBack {

    void onSuccess(PrivateGetConfigResult result);

    void onFail(int errorCode, String errorMsg);
}
