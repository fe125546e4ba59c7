/*
 * Abstract callback with an empty default handler that receives a result code and a response.
 */
package com.zf.safe.callback;

public abstract class OnUserResetResult {
    public void onUserResetResult(int retult, String resp) {
    }
}
