/*
 * Receives either a comparison result with JSON text, or an error code with a message.
 */
package com.tencent.could.huiyansdk.privatization;

import com.tencent.could.huiyansdk.entity.PrivateCompareResult;

public interface HuiYanResultCallBack {

    void onSuccess(PrivateCompareResult compareResult, String json);


    void onFail(int errorCode, String msg);
}
