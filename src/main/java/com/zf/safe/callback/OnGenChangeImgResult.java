/*
 * Abstract callback with an empty default handler that receives a code, response text and bytes.
 */
package com.zf.safe.callback;

public abstract class OnGenChangeImgResult {
    public void onGenChangeImgResult(int retult, String resp, byte[] data) {
    }
}
