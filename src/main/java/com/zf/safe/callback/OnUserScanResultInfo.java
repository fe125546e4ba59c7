/*
 * Contract whose only input is the OnUserScanResult callback it reports to.
 */
package com.zf.safe.callback;

public interface OnUserScanResultInfo {
    void onUserScanResultInfo(OnUserScanResult fuc);
}
