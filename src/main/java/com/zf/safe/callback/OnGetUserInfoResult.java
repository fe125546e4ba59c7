/*
 * Abstract callback with an empty default handler that receives a status and a string array.
 */
package com.zf.safe.callback;

public abstract class OnGetUserInfoResult {
    public void onGetUserInfoResult(int status, String[] userInfo) {
    }
}
