/*
 * Contract that takes a user id and reports through OnGetUserInfoResult.
 */
package com.zf.safe.callback;

public interface OnGetUserInfoResultInfo {
    public void onGetUserInfoResult(int userId, OnGetUserInfoResult fuc);
}
