/*
 * Contract that takes a template id and reports through OnGetStampImgResult.
 */
package com.zf.safe.callback;

public interface OnGetStampImgResultInfo {
    public void onGetStampImgResult(int templateId, OnGetStampImgResult fuc);
}
