/*
 * Wraps five request types that follow one pattern: check the string arguments, fill a
 * ZfmmEncBean, ZfmmBean or ZfmmKeyBean with a fixed API name, pass it to Communication.travel and
 * unpack the bean it returns. Failures are recorded through the inherited HSMResult setters: 9997
 * for bad input, 8999 when no reply bean comes back, and otherwise the reply's own code. Callers
 * read that recorded code to learn why a method returned null or false.
 */
package com.icbc.hsmv.crypto.verifyService.zfmm;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.ZfmmBean;
import com.icbc.hsmv.json.api.ZfmmEncBean;
import com.icbc.hsmv.json.api.ZfmmKeyBean;

public class Zfmm extends HSMResult {

    /**
     * Accepts only a non-null string whose length is exactly lenth; "12345" passes for 5, while
     * "1234" and null fail.
     */
    private static boolean verifyString(String variable, int lenth){
        if(variable == null || variable.length() != lenth)
            return false;
        return true;
    }

    /**
     * @Description 通用密钥加密
     * @MethodName encrypt
     */
    public String encrypt(String zoneNo,String srcFlag, byte[] data) {
        String outData = null;
        // The checks stop at the first failure: zoneNo must be exactly five characters, srcFlag a
        // single 1, 2, 3 or 5, and data at most 344 bytes.
        if(!verifyString(zoneNo,5)) {
            SetReturnCodeAbnormal(
                    "9997",
                    zoneNo);
            return null;
        }else if(!srcFlag.matches("[1235]")) {
            SetReturnCodeAbnormal(
                    "9997",
                    srcFlag);
            return null;
        }else if(data.length > 344/** 172  * 2*/) {
            SetReturnCodeAbnormal(
                    "9997",
                    "data's length greater than 344 bytes");
            return null;
        }

        ZfmmEncBean inBean = new ZfmmEncBean();
        inBean.setApiName("ZFMM.encrypt");
        inBean.setZoneNo(zoneNo);
        inBean.setSrcFlag(srcFlag);
        // The raw bytes travel as Base64, so the 344-byte maximum becomes at most 460 characters
        // (115 groups of four).
        inBean.setData(Base64.toBase64String(data));

        ZfmmEncBean outBean = (ZfmmEncBean) Communication.travel(inBean);
        // A null result from Communication.travel is recorded as 8999 with the request's text, so
        // the failure can be traced to the data that was sent.
        if (outBean == null) {
            SetReturnCodeToBeanNullError(
                    "8999",
                    inBean.mapToString());
            return null;
        }
        String retCode = outBean.getReturnCode();
        // On a normal code the reply's output string is returned as is; on any other code the
        // request and reply texts are recorded and null is returned.
        if (isReturnCodeNormal(retCode))
            outData = outBean.getOutput();
        else {
            SetReturnCodeAbnormal(
                    retCode,
                    inBean.mapToString(),
                    outBean.mapToString());
            return null;
        }
        return outData;
    }

    /**
     * @Description 国密重签发验证服务
     * @MethodName gmVoucherVerify
     */
    public boolean gmVoucherVerify(String accNo, String voucherType, String voucherNo,
                                   String keyId, String userKey, String zfmm) {
        // The bean is created and named before the checks, and it is dropped unsent if a check
        // fails. Each argument goes through a GF check with the length shown, and the first
        // failure records 9997 with the offending value.
        ZfmmBean inBean = new ZfmmBean();
        inBean.setApiName("ZFMMD.GM.VERIFY");
        if(!GF.verifyNumber(accNo, 19)) {
            SetReturnCodeAbnormal("9997", accNo);
            return false;
        }else if(!GF.verifyNumber(voucherType, 3)) {
            SetReturnCodeAbnormal("9997", voucherType);
            return false;
        }else if(!GF.verifyNumber(voucherNo, 8)) {
            SetReturnCodeAbnormal("9997", voucherNo);
            return false;
        }else if(!GF.verifyNumber(keyId, 2)) {
            SetReturnCodeAbnormal("9997", keyId);
            return false;
        }else if(!GF.verifyHex(userKey, 128)) {
            SetReturnCodeAbnormal("9997", userKey);
            return false;
        }else if(!GF.verifyNumber(zfmm, 12)) {
            SetReturnCodeAbnormal("9997", zfmm);
            return false;
        }
        inBean.setAccNo(accNo);
        inBean.setVoucherType(voucherType);
        inBean.setVoucherNo(voucherNo);
        inBean.setKeyId(keyId);
        inBean.setUserKey(userKey);
        inBean.setZfmm(zfmm);

        ZfmmBean outBean = (ZfmmBean) Communication.travel(inBean);
        if (outBean == null) {
            SetReturnCodeToBeanNullError(
                    "8999",
                    inBean.mapToString());
            return false;
        }
        String retCode = outBean.getReturnCode();
        // Returns true only for a normal reply code. False covers bad input, a missing reply and a
        // rejected request alike, so the recorded code is the only way to tell them apart.
        if (isReturnCodeNormal(retCode))
            return true;
        else {
            SetReturnCodeAbnormal(
                    retCode,
                    inBean.mapToString(),
                    outBean.mapToString());
            return false;
        }
    }


    /**
     * @Description 国密重签发服务
     * @MethodName gmZfmmdIssue
     */
    public String gmZfmmdIssue(String accNo, String voucherType, String startNo,
                                                  String keyId, String userKey) {
        // Uses the same checks as gmVoucherVerify, except that startNo takes the place of
        // voucherNo and no zfmm is supplied; that value comes back in the reply instead.
        ZfmmBean inBean = new ZfmmBean();
        inBean.setApiName("ZFMM.ISSUE");
        String zfmm = null;
        if(!GF.verifyNumber(accNo, 19)) {
            SetReturnCodeAbnormal("9997", accNo);
            return null;
        }else if(!GF.verifyNumber(voucherType, 3)) {
            SetReturnCodeAbnormal("9997", voucherType);
            return null;
        }else if(!GF.verifyNumber(startNo, 8)) {
            SetReturnCodeAbnormal("9997", startNo);
            return null;
        }else if(!GF.verifyNumber(keyId, 2)) {
            SetReturnCodeAbnormal("9997", keyId);
            return null;
        }else if(!GF.verifyHex(userKey, 128)) {
            SetReturnCodeAbnormal("9997", userKey);
            return null;
        }
        inBean.setAccNo(accNo);
        inBean.setVoucherType(voucherType);
        inBean.setStartNo(startNo);
        inBean.setKeyId(keyId);
        inBean.setUserKey(userKey);

        ZfmmBean outBean = (ZfmmBean) Communication.travel(inBean);
        if (outBean == null) {
            SetReturnCodeToBeanNullError(
                    "8999",
                    inBean.mapToString());
            return null;
        }
        String retCode = outBean.getReturnCode();
        if (isReturnCodeNormal(retCode))
            zfmm = outBean.getZfmm();
        else {
            SetReturnCodeAbnormal(
                    retCode,
                    inBean.mapToString(),
                    outBean.mapToString());
            return null;
        }
        return zfmm;
    }

    /**
     * @Description 终端凭证密钥生成
     * @MethodName keyGenerate
     */
    public String[] keyGenerate(String accNo, String flag) {
        // accNo is checked with length 25 here, not the 19 the voucher methods use; flag only has
        // to be non-null and exactly three characters long.
        if(!GF.verifyNumber(accNo, 25)) {
            SetReturnCodeAbnormal("9997", accNo);
            return null;
        }else if(flag == null || flag.length() != 3) {
            SetReturnCodeAbnormal("9997", flag);
            return null;
        }

        ZfmmKeyBean inBean = new ZfmmKeyBean();
        inBean.setApiName("ZFMM.keyGenerate");
        inBean.setAccNo(accNo);
        inBean.setFlag(flag);

        ZfmmKeyBean outBean = (ZfmmKeyBean) Communication.travel(inBean);
        if (outBean == null) {
            SetReturnCodeToBeanNullError(
                    "8999",
                    inBean.mapToString());
            return null;
        }
        // On success the array holds, in order, the reply's LMK_key, kcv and KEK_key; on failure
        // null is returned instead of a partly filled array.
        String[] result = new String[3];
        String retCode = outBean.getReturnCode();
        if (isReturnCodeNormal(retCode)) {
            result[0] = outBean.getLMK_key();
            result[1] = outBean.getKcv();
            result[2] = outBean.getKEK_key();
        }
        else {
            SetReturnCodeAbnormal(
                    retCode,
                    inBean.mapToString(),
                    outBean.mapToString());
            return null;
        }
        return result;
    }


    /**
     * @Description 存量重签发验证服务
     * @MethodName pastVoucherVerify
     */
    public boolean pastVoucherVerify(String accNo, String voucherType, String voucherNo,
                                                          String mac, String userKey, String zfmm) {
        // Mirrors gmVoucherVerify, but sends a mac checked with GF.verifyHex at length 16 where
        // that method sends keyId, and uses the ZFMMD.PAST.VERIFY API name.
        ZfmmBean inBean = new ZfmmBean();
        inBean.setApiName("ZFMMD.PAST.VERIFY");
        if(!GF.verifyNumber(accNo, 19)) {
            SetReturnCodeAbnormal("9997", accNo);
            return false;
        }else if(!GF.verifyNumber(voucherType, 3)) {
            SetReturnCodeAbnormal("9997", voucherType);
            return false;
        }else if(!GF.verifyNumber(voucherNo, 8)) {
            SetReturnCodeAbnormal("9997", voucherNo);
            return false;
        }else if(!GF.verifyHex(mac, 16)) {
            SetReturnCodeAbnormal("9997", mac);
            return false;
        }else if(!GF.verifyHex(userKey, 128)) {
            SetReturnCodeAbnormal("9997", userKey);
            return false;
        }else if(!GF.verifyNumber(zfmm, 12)) {
            SetReturnCodeAbnormal("9997", zfmm);
            return false;
        }
        inBean.setAccNo(accNo);
        inBean.setVoucherType(voucherType);
        inBean.setVoucherNo(voucherNo);
        inBean.setMac(mac);
        inBean.setUserKey(userKey);
        inBean.setZfmm(zfmm);

        ZfmmBean outBean = (ZfmmBean) Communication.travel(inBean);
        if (outBean == null) {
            SetReturnCodeToBeanNullError(
                    "8999",
                    inBean.mapToString());
            return false;
        }
        String retCode = outBean.getReturnCode();
        if (isReturnCodeNormal(retCode))
            return true;
        else {
            SetReturnCodeAbnormal(
                    retCode,
                    inBean.mapToString(),
                    outBean.mapToString());
            return false;
        }
    }

}
