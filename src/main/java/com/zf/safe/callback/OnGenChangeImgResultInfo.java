/*
 * Contract that takes a user name and an image string and reports through OnGenChangeImgResult.
 */
package com.zf.safe.callback;

public interface OnGenChangeImgResultInfo {
    void onGenChangeImgResult(String uName, String imgData, OnGenChangeImgResult fuc);
}
