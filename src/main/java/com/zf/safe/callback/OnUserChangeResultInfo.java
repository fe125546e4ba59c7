/*
 * Contract that takes saved data as a string and reports through OnUserChangeResult.
 */
package com.zf.safe.callback;

public interface OnUserChangeResultInfo {
    void onUserChangeReulst(String saveData, OnUserChangeResult fuc);
}
