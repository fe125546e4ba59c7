/*
 * Wraps four re-encryption requests for e-banking PINs: each method fills an EbankTransferIsopBean
 * with an api name, its inputs and the domestic flag, sends it through Communication.travel and
 * returns a one-element array. The two field-based overloads validate their arguments first, while
 * the two map overloads send the map as JSON in the outPik field. On a local failure, a null reply
 * or an abnormal return code the array holds null, and the failure goes to the inherited HSMResult
 * reporting calls, so the array alone does not say which failure happened.
 */
package com.icbc.hsmv.crypto.verifyService.newKeyboard;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.EbankPinValidateBean;
import com.icbc.hsmv.json.api.EbankTransferIsopBean;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网银密码机具相关转加密方法接口类
 */
public class EbankTransfer extends HSMResult{

    private static Logger logger = LoggerFactory.getLogger(EbankTransfer.class);

    /**
     * 出错时的返回结果（单个 null 元素）
     * 
     * @return
     */
    private String[] constructErrorReturnString() {
        // A fresh {null} on each call, so no caller shares another's array; its length stays 1,
        // like the success arrays.
        return new String[]{null};
    }

    /**
     * inPik传输主密钥，ebankPin网银PIN加密，randID加密随机数，outPik传输主密钥，password默认密码，randID2输出随机数
     * 
     * @param prvKey
     * @param inPik
     * @param ebankPin
     * @param randID
     * @param outPik
     * @param password
     * @param randID2
     * @param type 转加密类型
     * @return
     */
    public String[] ebankPin1ToEbankPin2(String prvKey, String inPik,
            String ebankPin, String randID, String outPik, String password,
            String randID2, int type) {
        // Checks run top to bottom and stop at the first failure, which reports 9997 with the
        // offending value; password is passed on unchecked.
        if (!GF.verifyHex(prvKey)) {
            SetReturnCodeAbnormal("9997", prvKey);
            return constructErrorReturnString();
        } else if (!GF.verifyBase64(inPik)) {
            SetReturnCodeAbnormal("9997", inPik);
            return constructErrorReturnString();
        } else if (!GF.verifyBase64(ebankPin)) {
            SetReturnCodeAbnormal("9997", ebankPin);
            return constructErrorReturnString();
        } else if (!GF.verifyHex(randID)) {
            SetReturnCodeAbnormal("9997", randID);
            return constructErrorReturnString();
        } else if (!GF.verifyHex(randID2)) {
            SetReturnCodeAbnormal("9997", randID2);
            return constructErrorReturnString();
        } else if (!(type >= 1 && type <= 4)) {
            SetReturnCodeAbnormal("9997", Integer.toString(type));
            return constructErrorReturnString();
        } else if (outPik == null || outPik.length() < 1) {
            SetReturnCodeAbnormal("9997", outPik);
            return constructErrorReturnString();
        } else {
            EbankTransferIsopBean ebankPinBean = new EbankTransferIsopBean();
            ebankPinBean.setApiName("EbankTransferEbankBean.ebankPin1ToEbankPin2");
            ebankPinBean.setPrvKey(prvKey);
            ebankPinBean.setInPik(inPik);
            ebankPinBean.setEbankPin(ebankPin);
            ebankPinBean.setRandID(randID);
            ebankPinBean.setOutPik(outPik);
            ebankPinBean.setRandID2(randID2);
            ebankPinBean.setPassword(password);
            ebankPinBean.setFlag(HSMConstants.DOMESTIC_FLAG);
            // type travels as its decimal string; for example, 3 becomes "3".
            ebankPinBean.setType(Integer.toString(type));

            EbankTransferIsopBean resultBean = (EbankTransferIsopBean) Communication.travel(ebankPinBean);

            // A null reply means no result bean came back; the request bean's contents are
            // reported with 8999.
            if (resultBean == null) {
                SetReturnCodeToBeanNullError("8999",
                        ebankPinBean.mapToString());
                return constructErrorReturnString();
            } else {
                String[] fs = new String[1];
                String returnCode = resultBean.getReturnCode();
                // fs[0] stays null unless the return code is normal, so an abnormal reply yields
                // the same {null} shape as a local error.
                if (isReturnCodeNormal(returnCode)) {
                    fs[0] = resultBean.getOutIsop();
                } else {
                    SetReturnCodeAbnormal(returnCode, ebankPinBean.mapToString(), resultBean.mapToString());
                }
                return fs;
            }
        }
    }

    /**
     * @param map 放置网银pin加密 inPik传输主密钥，ebankPin网银PIN加密，randID加密随机数，outPik传输主密钥，password默认密码，randID2输出随机数
     * @return
     */
    public  String[] ebankPin1ToEbankPin2(Map<String, String> map) {

        // No local validation here: the map's contents go unchecked and are serialized whole by
        // EbankPinValidateBean.toJson into the outPik field.
        EbankTransferIsopBean ebankPinBean = new EbankTransferIsopBean();
        // The api name ends in 22, which, together with the JSON payload, sets this request apart
        // from the field-based overload.
        ebankPinBean.setApiName("EbankTransferEbankBean.ebankPin1ToEbankPin22");
        ebankPinBean.setOutPik(EbankPinValidateBean.toJson(map));
        ebankPinBean.setFlag(HSMConstants.DOMESTIC_FLAG);

        EbankTransferIsopBean resultBean = (EbankTransferIsopBean) Communication.travel(ebankPinBean);

        if (resultBean == null) {
            SetReturnCodeToBeanNullError("8999",
                    ebankPinBean.mapToString());
            return constructErrorReturnString();
        } else {
            String[] fs = new String[1];
            String returnCode = resultBean.getReturnCode();
            if (isReturnCodeNormal(returnCode)) {
                fs[0] = resultBean.getOutIsop();
            } else {
                SetReturnCodeAbnormal(returnCode, ebankPinBean.mapToString(), resultBean.mapToString());
            }
            return fs;
        }
    }

    /**
     * inPik传输主密钥，ebankPin网银PIN加密，randID加密随机数，pan账号，outPik输出主密钥，password默认密码
     * 
     * @param prvKey
     * @param inPik
     * @param ebankPin
     * @param randID
     * @param pan
     * @param outPik 类型为1时可为空
     * @param password 默认密码
     * @param type 转加密类型
     * @return
     */
    public String[] ebankToIsop(String prvKey, String inPik, String ebankPin,
            String randID, String pan, String outPik, String password, int type) {
        // These are the same ordered checks as in ebankPin1ToEbankPin2, plus pan, which must pass
        // GF.verifyNumber; outPik is checked last because its rule depends on type.
        if (!GF.verifyHex(prvKey)) {
            SetReturnCodeAbnormal("9997", prvKey);
            return constructErrorReturnString();
        } else if (!GF.verifyBase64(inPik)) {
            SetReturnCodeAbnormal("9997", inPik);
            return constructErrorReturnString();
        } else if (!GF.verifyBase64(ebankPin)) {
            SetReturnCodeAbnormal("9997", ebankPin);
            return constructErrorReturnString();
        } else if (!GF.verifyHex(randID)) {
            SetReturnCodeAbnormal("9997", randID);
            return constructErrorReturnString();
        } else if (!GF.verifyNumber(pan)) {
            SetReturnCodeAbnormal("9997", pan);
            return constructErrorReturnString();
        } else if (!(type >= 1 && type <= 5)) {
            SetReturnCodeAbnormal("9997", Integer.toString(type));
            return constructErrorReturnString();
        } else if (type != 1
                && (outPik == null || outPik.length() < 1)) {
            SetReturnCodeAbnormal("9997", outPik);
            return constructErrorReturnString();
        } else {
            EbankTransferIsopBean ebankIsopBean = new EbankTransferIsopBean();
            ebankIsopBean.setApiName("EbankTransferIsopBean.ebankCardTransfer");
            ebankIsopBean.setPrvKey(prvKey);
            ebankIsopBean.setInPik(inPik);
            ebankIsopBean.setEbankPin(ebankPin);
            ebankIsopBean.setRandID(randID);
            ebankIsopBean.setPan(pan);
            // outPik may be null here when type is 1, so the bean can carry a null outPik.
            ebankIsopBean.setOutPik(outPik);
            ebankIsopBean.setFlag(HSMConstants.DOMESTIC_FLAG);
            ebankIsopBean.setPassword(password);
            ebankIsopBean.setType(Integer.toString(type));

            EbankTransferIsopBean resultBean = (EbankTransferIsopBean) Communication.travel(ebankIsopBean);

            if (resultBean == null) {
                SetReturnCodeToBeanNullError("8999",
                        ebankIsopBean.mapToString());
                return constructErrorReturnString();
            } else {
                String[] fs = new String[1];
                String returnCode = resultBean.getReturnCode();
                // Only a normal return code fills fs[0] with the reply's outIsop; otherwise both
                // beans are reported and fs[0] stays null.
                if (isReturnCodeNormal(returnCode)) {
                    fs[0] = resultBean.getOutIsop();
                } else {
                    SetReturnCodeAbnormal(returnCode, ebankIsopBean.mapToString(), resultBean.mapToString());
                }
                return fs;
            }

        }
    }

    /**
     * 网银ISOP按pan方式释放
     * 
     * @param map 转加密参数
     * @return
     */
    public String[] ebankToIsop(Map<String, String> map) {

        EbankTransferIsopBean ebankIsopBean = new EbankTransferIsopBean();
        // This is the map-based variant of ebankToIsop: no field checks are made, the whole map
        // goes as JSON in outPik, and the api name ends in 2.
        ebankIsopBean.setApiName("EbankTransferIsopBean.ebankCardTransfer2");
        ebankIsopBean.setOutPik(EbankPinValidateBean.toJson(map));
        ebankIsopBean.setFlag(HSMConstants.DOMESTIC_FLAG);

        EbankTransferIsopBean resultBean = (EbankTransferIsopBean) Communication.travel(ebankIsopBean);

        if (resultBean == null) {
            SetReturnCodeToBeanNullError("8999",
                    ebankIsopBean.mapToString());
            return constructErrorReturnString();
        } else {
            // Result handling matches the other methods: outIsop on a normal return code, null
            // otherwise.
            String[] fs = new String[1];
            String returnCode = resultBean.getReturnCode();
            if (isReturnCodeNormal(returnCode)) {
                fs[0] = resultBean.getOutIsop();
            } else {
                SetReturnCodeAbnormal(returnCode, ebankIsopBean.mapToString(), resultBean.mapToString());
            }
            return fs;
        }
    }

}
