/*
 * Contract that takes an info string and a PDF file string and reports through
 * OnUserPDFStampResult.
 */
package com.zf.safe.callback;

public interface OnUserPDFStampResultInfo {
    void doUserPDFStamp(String infos, String pdfFile, OnUserPDFStampResult fuc);
}
