/*
 * Contract that takes an ip string and reports through OnUserScanSignResult.
 */
package com.zf.safe.callback;

public interface OnUserScanSignResultInfo {
    void onUserScanSignResult(String ip, OnUserScanSignResult fuc);
}
