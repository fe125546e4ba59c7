/*
 * Contract that takes user name and password strings and reports through OnUserResetResult.
 */
package com.zf.safe.callback;

public interface OnUserResetResultInfo {
    void onUserResetResult(String uName, String uPwd, OnUserResetResult fuc);
}
