/*
 * Abstract callback with an empty default handler that receives a code, a message and a string
 * array.
 */
package com.zf.safe.callback;

public abstract class OnOCRResult {
    public void onOCRResult(int retult, String essage, String[] info) {
    }
}
