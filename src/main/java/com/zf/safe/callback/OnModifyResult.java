/*
 * Abstract callback with an empty default handler that receives only an int result.
 */
package com.zf.safe.callback;

public abstract class OnModifyResult {
    public void onModifyResult(int retult) {
    }
}
