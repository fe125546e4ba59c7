package com.tencent.could.huiyansdk.privatization;

import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): result of startGetAuthConfigData. */
public interface HuiYanConfigCallback {

    void onSuccess(PrivateGetConfigResult result);

    void onFail(int errorCode, String msg);
}
