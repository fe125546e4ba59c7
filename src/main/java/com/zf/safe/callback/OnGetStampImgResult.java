/*
 * Abstract callback with an empty default handler that receives a status, an error message and
 * image bytes.
 */
package com.zf.safe.callback;

public abstract class OnGetStampImgResult {
    public void onGetStampImgResult(int status, String errMsg, byte[] stampImg) {
    }
}
