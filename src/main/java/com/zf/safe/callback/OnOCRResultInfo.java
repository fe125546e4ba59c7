/*
 * Contract whose only input is the OnOCRResult callback it reports to.
 */
package com.zf.safe.callback;

public interface OnOCRResultInfo {
    void onOCRResult(OnOCRResult fuc);
}
