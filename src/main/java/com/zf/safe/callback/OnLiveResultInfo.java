/*
 * Contract with a single no-argument method that takes no callback and no result.
 */
package com.zf.safe.callback;

public interface OnLiveResultInfo {
    void onLiveResult();
}
