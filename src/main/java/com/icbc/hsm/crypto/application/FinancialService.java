/*
 * Provides static and instance entry points for PIN generation, offset generation and checks, and
 * PIN-block translation, each delegating to HSM API classes and recording elapsed time, summed
 * input length and success through StatService. Key type follows key length: keys of 72 characters
 * go to the DES or TDES APIs, and a 56-character key goes to the SM4 APIs. The epaypass and
 * card-offset generators share a 16-character PAN derived by left-padding the card number with
 * zeros. Missing keys turn into null, false or an error code before any HSM call, and those early
 * exits record no statistics.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.encoders.Hex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinancialService {

    /**
     * Shared by all static and instance methods; only error paths write to it.
     */
    private static Logger logger = LoggerFactory.getLogger(FinancialService.class);


    /**
     * epaypass密码产生
     */
    @Deprecated
    public static String[] epayPassGenerate(String pik, String pvknkey, String pvbkey, String pvbkeyIndex, byte[] encryptText,
                                            String creditCardNo, String appId) {
        long startTime = System.nanoTime();
        // Key checks run before any HSM call; the other inputs are not checked, and a null one
        // throws NullPointerException when the length sum is computed.
        if (pik == null) {
            logger.error("pik not found! keys must be loaded first! 上送的是交易渠道,数据字典(关键字)pikFrom [{}] ", appId);
            return null;
        }
        if (pvknkey == null) {
            logger.error("mak not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvknkey);
            return null;
        }
        if (pvbkey == null) {
            logger.error("pvk not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvbkey);
            return null;
        }
        String[] result = null;
        //生成密码值
        //取密文的MAC
        HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
        // The MAC of encryptText under pvknkey is the source of the generated password; its hex
        // text in result[1] is used below.
        result = hsmDESAPIs.generateDESMac(pvknkey, encryptText, "0", null);
        if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            logger.error("call  HsmDESAPIs generateDESMac error: [{}] ", result[0]);
            return null;
        }
        //取6位明文
        String pvbkeyClear = result[1].toUpperCase().replace('A', '0').replace('B', '1').replace('C', '2').replace('D', '3').replace('E', '4').replace('F', '5').substring(0, 6);
        //对密文进行加密；
        String[] pinResult = hsmDESAPIs.encipherPin(pik, creditCardNo, pvbkeyClear);
        if (!AbstractHsmCmd.isReturnCodeNormal(pinResult[0])) {
            logger.error("call HsmDESAPIs encipherPin error: [{}] ", pinResult[0]);
            return null;
        }

        String pvb = pinResult[1];
        // pvx selects ISO format 0 for the offset call.
        String pvx = HsmCmdConstant.PIN_FORMAT_ISO_0;
        String cardNo = ("0000000000000000" + creditCardNo);
        // Left-pads with 16 zeros and keeps the last 16 characters, then rebuilds 16 characters
        // from indexes 0 to 10 and 10 to 14, repeating index 10 and dropping the last; for example
        // 0123456789012345678 gives 3456789012345678 and then 3456789012334567.
        String pan = cardNo.substring(cardNo.length() - 16, cardNo.length());
        pan = pan.substring(0, 11) + pan.substring(10, 15);
        byte[] pvbkeyEncrypt = Hex.decode(pvb);
        result = null;
        // Baghsm.generateOffset receives pvbkeyIndex, the fixed 16-digit string, the derived pan,
        // the ISO 0 format and the decoded PIN block.
        result = new Baghsm().generateOffset(pik, pvbkey, pvbkeyIndex, "1234567890123456", pan, pvx, pvbkeyEncrypt, creditCardNo);
        long stateLen = pik.length() + pvknkey.length() + pvbkey.length() + pvbkeyIndex.length() + encryptText.length + creditCardNo.length() + appId.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.epayPassGenerate", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            // Success returns four entries: a fixed "0000" code, the encrypted PIN block, the six
            // clear digits and the offset from the HSM's third entry.
            return new String[]{"0000", pvb, pvbkeyClear, result[2]};
        } else {
            logger.error("call Hsm3624offset generateOffset error: [{}] ", result[0]);
            return null;
        }
    }

    /**
     * epaypass密码校验
     */
    @Deprecated
    public static boolean epayPassVerify(String pik, String pvknkey, String pvbkey, byte[] encryptText, String pvbkeyIndex,
                                         String creditCardNo, String appId) {
        long startTime = System.nanoTime();
        if (pik == null) {
            logger.error("pik not found! keys must be loaded first! 上送的是交易渠道,数据字典(关键字)pikFrom [{}] ", creditCardNo);
            return false;
        }
        if (pvknkey == null) {
            logger.error("mak not found! keys must be loaded first! 上送的是密钥mak [{}] ", pvknkey);
            return false;
        }
        if (pvbkey == null) {
            logger.error("pvk not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvbkey);
            return false;
        }
        String[] result = null;
        String pvx = HsmCmdConstant.PIN_FORMAT_ISO_0;
        // Verification uses the ISO 0 format and passes encryptText to Baghsm as given, with no
        // MAC or PIN encryption step.
        result = new Baghsm().verifyOffset(pik, pvbkey, pvx, encryptText, appId, pvbkeyIndex);
        long stateLen = pik.length() + pvknkey.length() + pvbkey.length() + encryptText.length + pvbkeyIndex.length() + creditCardNo.length() + appId.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.epayPassVerify", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            return true;
        } else {
            logger.error("call Hsm3624offset verifyOffset error: [{}] ", result[0]);
            return false;
        }
    }

    /**
     * epaypass密码产生；ICBC传统卡
     */
    @Deprecated
    public static String[] icbcCardPassGenerate(String pik, String pvbkey, String pvbkeyIndex, String appId, String creditCardNo, String platformClearpin, byte[] customerClearPin) {
        long startTime = System.nanoTime();
        // Holds two entries on every path: [0] is the return code, and [1] is the offset only when
        // that code is normal, otherwise null.
        String[] result = new String[2];
        if (pik == null) {
            logger.error("pik not found! keys must be loaded first! 上送的是交易渠道,数据字典(关键字)pikFrom [{}] ", appId);
            // 8998 marks a missing key; the later 9997 marks a card number that is null or under
            // 14 characters.
            result[0] = "8998";
            return result;
        }
        if (pvbkey == null) {
            logger.error("pvk not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvbkey);
            result[0] = "8998";
            return result;
        }

        String pvbkeyIndex2 = HsmCmdConstant.PIN_FORMAT_ISO_0;
        if (creditCardNo != null && creditCardNo.length() >= 14) {
            // This uses the same 16-character derivation as epayPassGenerate, built here from
            // creditCardNo.
            String cardNo = ("0000000000000000" + creditCardNo);
            String pan = cardNo.substring(cardNo.length() - 16, cardNo.length());
            pan = pan.substring(0, 11) + pan.substring(10, 15);

            // The customer's clear PIN bytes go where epayPassGenerate passes its decoded PIN
            // block.
            String[] resultTemp = new Baghsm().generateOffset(pik, pvbkey, pvbkeyIndex, "1234567890123456", pan, pvbkeyIndex2, customerClearPin, creditCardNo);
            result[0] = resultTemp[0];
            if (AbstractHsmCmd.isReturnCodeNormal(resultTemp[0])) {
                result[1] = resultTemp[2];
            }

            // Every argument, including platformClearpin, is dereferenced here, so each must be
            // non-null on this path.
            long stateLen = pik.length() + pvbkey.length() + pvbkeyIndex.length() + appId.length() + creditCardNo.length() + platformClearpin.length() + customerClearPin.length;
            StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.icbcCardPassGenerate", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
            return result;
        } else {
            logger.error("pan error! 上送的是完整账号pan_pinblock [{}] ", creditCardNo);
            result[0] = "9997";
            return result;
        }
    }

    /**
     * epaypass密码校验 ICBC传统卡；
     */
    @Deprecated
    public static boolean icbcCardPassVerify(String pik, String pvbkey, String pvbkeyIndex, String appId, byte[] customerClearPin, String creditCardNo) {
        long startTime = System.nanoTime();
        if (pik == null) {
            logger.error("pik not found! keys must be loaded first! 上送的是交易渠道,数据字典(关键字)pikFrom [{}] ", pvbkeyIndex);
            return false;
        }
        if (pvbkey == null) {
            logger.error("pvk not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvbkey);
            return false;
        }
        String pvbkeyIndex2 = HsmCmdConstant.PIN_FORMAT_ISO_0;
        String[] result = null;
        // creditCardNo precedes appId in the last two positions, the reverse of the order
        // epayPassVerify passes them in.
        result = new Baghsm().verifyOffset(pik, pvbkey, pvbkeyIndex2, customerClearPin, creditCardNo, appId);
        long stateLen = pik.length() + pvbkey.length() + pvbkeyIndex.length() + appId.length() + customerClearPin.length + creditCardNo.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.icbcCardPassVerify", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 加密PIN
     */
    public String[] encipherPin(String pik, String pan, String pin) {
        long startTime = System.nanoTime();
        String[] result = null;
        // HsmDESAPIs.encipherPin takes the PAN before the PIN (as epayPassGenerate calls it).
        result = new HsmDESAPIs().encipherPin(pik, pan, pin);
        long stateLen = pik.length() + pan.length() + pin.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.encipherPin", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return result;
    }

    /**
     * 生成ebank 的PIN
     */
    public String[] generateEbankPin(String pik, String pan, byte[] oldpin, String pintype, String oldpintype) {
        long startTime = System.nanoTime();
        String[] result = null;
        EbankAPIs ebankAPIs = new EbankAPIs();
        // pik length picks the algorithm, 72 characters for TDES and 56 for SM4, and pik must have
        // one of these two lengths.
        if (pik.length() == 72) {
            result = ebankAPIs.TDESpinGenerate(pik, pan, null, oldpin, pintype, oldpintype);
        } else if (pik.length() == 56) {
            result = ebankAPIs.SM4pinGenerate(pik, pan, null, oldpin, pintype, oldpintype);
        }
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            // On success entries 2 and 3 are set to null, so only the code and entry 1 reach the
            // caller; the HSM result must hold at least four entries.
            result[2] = null;
            result[3] = null;
        }
        long stateLen = pik.length() + pan.length() + oldpin.length + pintype.length() + oldpintype.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.generateEbankPin", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return result;
    }

    /**
     * 生成随机PIN
     */
    public String[] generateRandomPin(String pik, int size, String pan) {
        long startTime = System.nanoTime();
        String[] result = null;
        // HsmDESAPIs takes pan before size, the reverse of this method's parameter order.
        result = new HsmDESAPIs().generateRandomPin(pik, pan, size);
        long stateLen = pik.length() + pan.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.generateRandomPin", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return result;
    }

    /**
     * PIN密钥转换，对PIN块进行转加密
     */

    public String[] reencipherPinBlock(String oldPik, String newPik, String oldPan, String newPan, String pinBlock) {
        long startTime = System.nanoTime();
        String[] result = null;
        // "9999" is returned when neither oldPik nor newPik is exactly 72 or 56 hex digits.
        // Because matches tests the whole string, at most one of the four branches runs.
        result = new String[]{"9999"};
        // Only a pair of 72-character keys uses HsmDESAPIs; a 56-character key on either side
        // routes to HsmSM4APIs, and both PIN formats are fixed at "0".
        if (oldPik.matches("\\p{XDigit}{72}") && newPik.matches("\\p{XDigit}{72}")) {
            result = new HsmDESAPIs().translatePinblock(oldPik, newPik, oldPan, newPan, pinBlock, "0", "0");
        }
        if (oldPik.matches("\\p{XDigit}{72}") && newPik.matches("\\p{XDigit}{56}")) {
            result = new HsmSM4APIs().translatePinblock(oldPik, newPik, oldPan, newPan, pinBlock, "0", "0");
        }
        if (oldPik.matches("\\p{XDigit}{56}") && newPik.matches("\\p{XDigit}{72}")) {
            result = new HsmSM4APIs().translatePinblock(oldPik, newPik, oldPan, newPan, pinBlock, "0", "0");
        }
        if (oldPik.matches("\\p{XDigit}{56}") && newPik.matches("\\p{XDigit}{56}")) {
            result = new HsmSM4APIs().translatePinblock(oldPik, newPik, oldPan, newPan, pinBlock, "0", "0");
        }
        long stateLen = oldPik.length() + newPik.length() + oldPan.length() + newPan.length() + pinBlock.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.reencipherPinBlock", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return result;
    }

    /**
     * Routes keys like reencipherPinBlock, but the caller supplies both PIN formats, and these
     * pass through to the HSM unchanged.
     */
    public String[] reencipherPinBlock1(String oldPik, String newPik, String oldPan, String newPan, String pinBlock, String oldPinFormat, String newPinFormat) {
        long startTime = System.nanoTime();
        String[] result = null;
        result = new String[]{"9999"};
        // These three are required; a null returns "9999" without stats. newPan and pinBlock are not
        // dereferenced here.
        if (oldPik == null || newPik == null || oldPan == null) {
            return result;
        }
        if (oldPik.matches("\\p{XDigit}{72}") && newPik.matches("\\p{XDigit}{72}")) {
            // A "5" in either PIN format selects the 05 variant, and only on
            // the DES path.
            if ("5".equalsIgnoreCase(oldPinFormat) || "5".equalsIgnoreCase(newPinFormat)) {
                result = new HsmDESAPIs().translatePinblock05(oldPik, newPik, oldPan, newPan, pinBlock, oldPinFormat, newPinFormat);
            } else {
                result = new HsmDESAPIs().translatePinblock(oldPik, newPik, oldPan, newPan, pinBlock, oldPinFormat, newPinFormat);
            }
        }
        if (oldPik.matches("\\p{XDigit}{72}") && newPik.matches("\\p{XDigit}{56}")) {
            result = new HsmSM4APIs().translatePinblock(oldPik, newPik, oldPan, newPan, pinBlock, oldPinFormat, newPinFormat);
        }
        if (oldPik.matches("\\p{XDigit}{56}") && newPik.matches("\\p{XDigit}{72}")) {
            result = new HsmSM4APIs().translatePinblock(oldPik, newPik, oldPan, newPan, pinBlock, oldPinFormat, newPinFormat);
        }
        if (oldPik.matches("\\p{XDigit}{56}") && newPik.matches("\\p{XDigit}{56}")) {
            result = new HsmSM4APIs().translatePinblock(oldPik, newPik, oldPan, newPan, pinBlock, oldPinFormat, newPinFormat);
        }
        // Only oldPik, newPik and oldPan enter the length sum, the same three values checked for
        // null above.
        long stateLen = oldPik.length() + newPik.length() + oldPan.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.reencipherPinBlock", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return result;
    }

    /**
     * 验证EBANK的PIN
     */
    public boolean verifyEbankPin(String oldpk, String pan, byte[] pin, String pintype, String s, String fg) {
        long startTime = System.nanoTime();
        String[] result = null;
        EbankAPIs ebankAPIs = new EbankAPIs();
        // Uses the same 72 or 56 length dispatch as generateEbankPin; s and fg pass through to the
        // verify call unchanged.
        if (oldpk.length() == 72) {
            result = ebankAPIs.TDESpinVerify(oldpk, pan, null, pin, pintype, s, fg);
        } else if (oldpk.length() == 56) {
            result = ebankAPIs.SM4pinVerify(oldpk, pan, null, pin, pintype, s, fg);
        }
        // The boolean reflects only whether the HSM's return code is normal; no other entry is
        // examined.
        boolean resultCode = AbstractHsmCmd.isReturnCodeNormal(result[0]);
        long stateLen = oldpk.length() + pan.length() + pin.length + pintype.length() + s.length() + fg.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "FinancialService.verifyEbankPin", stateLen, resultCode, startTime);
        return resultCode;
    }


}
