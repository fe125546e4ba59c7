/*
 * Receives results for person registration, person and business OCR, and person and business
 * signing; each method gets a code, a message and an extra string beside its flow-specific values.
 */
package com.zf.safe.core;

public interface IZFCallback {

    void personRegisterResult(String code, String message, String bizNo, String identityInfo, String imgAlgo, String ext);

    void personOcrResult(String code, String message, String bizNo, String identityInfo, String imgAlgo, String ext);

    void personSignResult(String code, String message, String signResult, String ext);

    void bizOcrResult(String code, String message, String bizNo, String ext);

    void bizSignResult(String code, String message, String signResult, String ext);

}
