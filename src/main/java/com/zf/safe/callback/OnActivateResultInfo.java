/*
 * Contract that takes a status and reports the outcome to an OnActivateResult.
 */
package com.zf.safe.callback;

public interface OnActivateResultInfo {
    void onActivateResult(int status, OnActivateResult fuc);
}
