/*
 * Checks the inputs for an e-banking PIN strength check, packs them with a rule map into an
 * EbankPinValidateBean and sends it through Communication.travel, returning a one-element array.
 * constructIntialValidateMap builds a default rule map for callers to pass in. A local input
 * failure returns {"9997"} and a null reply returns {"8999"}; otherwise the reply's error code is
 * returned.
 */
package com.icbc.hsmv.crypto.verifyService.newKeyboard;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.EbankPinValidateBean;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网银PIN强度验证
 */
public class EbankPinValidate extends HSMResult {

    private static Logger logger = LoggerFactory.getLogger(EbankPinValidate.class);

    /**
     * 初始化网银PIN强度验证参数 Map
     *
     * @return 各验证项均为默认值的参数 Map
     */
    public static Map<String, String> constructIntialValidateMap() {
        // Capacity 25 only sizes the table; the map holds seven entries, and each numeric rule
        // defaults to "0".
        Map<String, String> map = new HashMap<String, String>(25);
        map.put("minLen", "0");
        map.put("maxLen", "0");
        map.put("pwdStrength", "0");
        map.put("simplePwd", "");
        map.put("simpleDigital", "0");
        map.put("simpleDigitalAscii", "0");
        map.put("simpleDigitalType", "0");
        return map;
    }

    /**
     * pik 主密钥 ebankPin 加密pin randID1 会话ID validateMap 网银PIN强度验证参数
     *
     * @param pik
     * @param ebankPin
     * @param randID1
     * @param validateMap
     * @return
     */
    public String[] ebankPinValidate(String pik, String ebankPin,
                                     String randID1, Map<String, String> validateMap) {

        // Checks run in order and the first failure returns {"9997"} without calling
        // Communication.travel; the map is checked last.
        if (pik == null || pik.length() < 1) {
            SetReturnCodeAbnormal("9997", pik);
            return new String[]{"9997"};
        } else if (!GF.verifyBase64(ebankPin)) {
            SetReturnCodeAbnormal("9997", randID1);
            return new String[]{"9997"};
        } else if (!(GF.verifyHex(randID1, 32) || GF.verifyHex(randID1, 16))) {
            SetReturnCodeAbnormal("9997", randID1);
            return new String[]{"9997"};
        } else if (validateMap == null) {
            SetReturnCodeAbnormal("9997", randID1);
            return new String[]{"9997"};
        }

        EbankPinValidateBean ebankPinValidateBean = new EbankPinValidateBean();
        ebankPinValidateBean.setPik(pik);
        ebankPinValidateBean.setEbankPin(ebankPin);
        ebankPinValidateBean.setRandID1(randID1);
        ebankPinValidateBean.setValidateMap(validateMap);
        ebankPinValidateBean.setFlag(HSMConstants.DOMESTIC_FLAG);
        EbankPinValidateBean resultBean = (EbankPinValidateBean) Communication.travel(ebankPinValidateBean);

        if (resultBean == null) {
            SetReturnCodeToBeanNullError("8999",
                    ebankPinValidateBean.mapToString());
            return new String[]{"8999"};
        } else {
            String[] fs = new String[1];
            String returnCode = resultBean.getReturnCode();
            // The reply's error code is returned even when the return code is abnormal; in that
            // case both beans' contents are also passed to SetReturnCodeAbnormal.
            fs[0] = resultBean.getErrorCode();
            if (!isReturnCodeNormal(returnCode)) {
                SetReturnCodeAbnormal(returnCode, ebankPinValidateBean.mapToString(), resultBean.mapToString());
            }
            return fs;
        }
    }

}
