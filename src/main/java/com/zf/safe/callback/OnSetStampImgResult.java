/*
 * An interface rather than an abstract class, so every implementer must supply the status handler.
 */
package com.zf.safe.callback;

public interface OnSetStampImgResult {
    public void onSetStampImgResult(int status, String resp, byte[] stampImg);
}
