/*
 * Declares the operations of a key engine, each taking a listener as its last argument, which is
 * the only channel for a result since every method returns void. Activation, PIN change, OCR and
 * the stamp image methods take at most one string input, while scan, reset, PDF stamping, user
 * change, change-image and certificate-request methods take a QR or parameter string, five of them
 * with a PIN as well.
 */
package com.zf.safe.core;

import com.zf.safe.callback.OnActivateResult;
import com.zf.safe.callback.OnGenChangeImgResult;
import com.zf.safe.callback.OnGetStampImgResult;
import com.zf.safe.callback.OnLiveResult;
import com.zf.safe.callback.OnModifyResult;
import com.zf.safe.callback.OnOCRResult;
import com.zf.safe.callback.OnSetStampImgResult;
import com.zf.safe.callback.OnUserChangeResult;
import com.zf.safe.callback.OnUserPDFStampResult;
import com.zf.safe.callback.OnUserResetResult;
import com.zf.safe.callback.OnUserScanResult;
import com.zf.safe.callback.OnUserScanSignResult;
import com.zf.safe.callback.onCertQuestResult;

public interface MoKeyEngineInfo {

    //激活
    void activateMokey(final String activeCode, final OnActivateResult listener);

    //修改密码
    void modifyPin(final String oldLevelPin, final OnModifyResult listener);

    void doUserScan(final String qrCode, final OnUserScanResult listener);

    //ocr识别
    void startOCR(final OnOCRResult listener);

    void startOCRLive(final OnLiveResult listener);

    void doUserReset(final String resetQrCode, final String pin, final OnUserResetResult listener);

    void doUserPDFByScan(final String signPdfParams, final OnUserScanSignResult listener);

    //修改印章
    void setStampImg(final String imgsrc, final OnSetStampImgResult listener);

    //获取印章
    void getStampImg(final String imgsrc, final OnGetStampImgResult listener);

    void doUserPDFStamp(final String qrCode, final String pin, final OnUserPDFStampResult listener);

    void doUserChange(final String qrCode, final String pin, final OnUserChangeResult listener);

    void genChangeImg(final String qrCode, final String pin, final OnGenChangeImgResult listener);

    /**
     * Takes a third string, userV, besides the QR code and PIN, and reports through
     * onCertQuestResult.
     */
    void P10Request(final String qrCode, final String pin, final String userV, final onCertQuestResult listener);

}
