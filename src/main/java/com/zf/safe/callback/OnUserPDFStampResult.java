/*
 * Abstract callback with an empty default handler that receives a result, a message and a file id.
 */
package com.zf.safe.callback;

public abstract class OnUserPDFStampResult {
    public void onUserPDFStampResult(int outResult, String outMsg, String fileId) {
    }
}
