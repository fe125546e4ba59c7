/*
 * Contract that takes one string of user info and reports through OnModifyResult.
 */
package com.zf.safe.callback;

public interface OnModifyResultInfo {
    void onModifyResult(String userInfoArray, OnModifyResult fuc);
}
