/*
 * Abstract callback with an empty default handler that receives a result code and response text.
 */
package com.zf.safe.callback;

public abstract class OnLiveResult {
    public void onLiveResult(int retult, String resp) {
    }
}
