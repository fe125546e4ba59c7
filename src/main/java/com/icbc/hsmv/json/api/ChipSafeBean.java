/*
 * Holds the fields of a chip-card application security request and its result as strings in the
 * map inherited from TranMessageBean, and names the supported operations as public string
 * constants, one per card scheme and action (ARQC, ARPC, CVC3, script MAC). The constructor and
 * clean() put the same twelve keys with null values, getters read those keys back, and setters
 * write them. Most setters run a check first and return false without storing anything when it
 * fails, so a caller has to test each boolean result. setFlag, setKekForm, setRtnResult and setUn
 * store any value unchecked. ChipSafeMasterCvc3Bean extends this bean with one more key.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 *	0005 卡片应用安全管理
 */
public class ChipSafeBean extends TranMessageBean {

    /** VISA 卡片ARQC解密密文 */
    public static final String VISA_ARQC = "visa.ChipSafe.arqc";

    /**VISA CVN18卡片ARQC解密密文*/
    public static final String VISA_CVN18_ARQC = "visa.cvn18.ChipSafe.arqc";
    /** VISA 产生发卡行认证密文 */
    public static final String VISA_ARPC = "visa.ChipSafe.arpc";

    /** MASTER 卡片ARQC解密密文 */
    public static final String MASTER_ARQC = "master.ChipSafe.arqc";
    /** MASTER ARPC验证数据 */
    public static final String MASTER_CVC3 = "master.ChipSafe.cvc3";
    /** MASTER 产生发卡行认证密文 */
    public static final String MASTER_ARPC = "master.ChipSafe.arpc";

    /** NSICCS 卡片ARQC解密密文 */
    public static final String NSICCS_ARQC = "nsiccs.ChipSafe.arqc";
    /** NSICCS 产生发卡行认证密文 */
    public static final String NSICCS_ARPC = "nsiccs.ChipSafe.arpc";

    /** AMEX 卡片ARQC解密密文 */
    public static final String AMEX_ARQC = "amex.ChipSafe.arqc";
    /** AMEX ARPC验证数据 */
    public static final String AMEX_ARQC2 = "amex.ChipSafe.arqc2";
    /** AMEX 产生发卡行认证密文 */
    public static final String AMEX_ARPC = "amex.ChipSafe.arpc";
    /** AMEX 生成脚本MAC */
    public static final String AMEX_SMAC = "amex.ChipSafe.scriptMac";

    /** 大莱卡片ARQC解密密文 */
    public static final String DINERS_ARQC = "diners.ChipSafe.arqc";
    /** 大莱 产生发卡行认证密文 */
    public static final String DINERS_ARPC = "diners.ChipSafe.arpc";

    /** PBOC 卡片ARQC解密密文 */
    public static final String PBOC_ARQC = "pboc.ChipSafe.arqc";
    /** PBOC 产生发卡行认证密文 */
    public static final String PBOC_ARPC = "pboc.ChipSafe.arpc";
    /** PBOC 生成脚本MAC */
    public static final String PBOC_SMAC = "pboc.ChipSafe.scriptMac";
    /** PBOC 生成脚本MAC */
    public static final String PBOC_SMAC2 = "pboc.ChipSafe.scriptMac2";
    /** SM4PBOC 卡片ARQC解密密文 */
    public static final String PBOC_SM4_ARQC = "sm4pboc.ChipSafe.arqc";
    
    /** SM4PBOC ARPC */
    public static final String PBOC_SM4_ARPC = "sm4pboc.ChipSafe.arpc";
    /** SM4PBOC 生成脚本MAC */
    public static final String PBOC_SM4_SMAC = "sm4pboc.ChipSafe.scriptMac";

    /**
     * Puts every field key up front with a null value; clean() resets exactly this key list, so a
     * key added here needs the same line there.
     */
    public ChipSafeBean() {
        map.put("keyForm", null);
        map.put("kekForm", null);
        map.put("zoneno", null);
        map.put("pan", null);
        map.put("panSeq", null);
        map.put("atc", null);
        map.put("arqc", null);
        map.put("un", null);
        map.put("data", null);
        map.put("arc", null);
        map.put("flag", null);
        map.put("rtnResult", null);
    }

    /**
     * Calls the parent's clean first and then puts null under each of this bean's keys, so no
     * value from an earlier use of the instance is left behind.
     */
    @Override
    public void clean() {
        super.clean();
        map.put("keyForm", null);
        map.put("kekForm", null);
        map.put("zoneno", null);
        map.put("pan", null);
        map.put("panSeq", null);
        map.put("atc", null);
        map.put("arqc", null);
        map.put("un", null);
        map.put("data", null);
        map.put("arc", null);
        map.put("flag", null);
        map.put("rtnResult", null);
    }

    /**
     * Getters read straight from the map and return null for a field that was never set, was
     * refused by its setter, or was reset by clean().
     */
    public String getArc() {
        return map.get("arc");
    }

    public String getArqc() {
        return map.get("arqc");
    }

    public String getAtc() {
        return map.get("atc");
    }

    public String getData() {
        return map.get("data");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getKekForm() {
        return map.get("kekForm");
    }

    public String getKeyForm() {
        return map.get("keyForm");
    }

    public String getPan() {
        return map.get("pan");
    }

    public String getPanSeq() {
        return map.get("panSeq");
    }

    public String getRtnResult() {
        return map.get("rtnResult");
    }

    public String getUn() {
        return map.get("un");
    }

    public String getZoneno() {
        return map.get("zoneno");
    }

    /**
     *
     * 发卡行认证密文
     * @param value 发卡行认证密文
     */
    public boolean setArc(String value) {
        // When GF.verifyHex(value, 4) does not accept the value, false comes back and the stored
        // arc stays as it was, which is null on a fresh or cleaned bean.
        if (!GF.verifyHex(value, 4)) {
            return false;
        }
        map.put("arc", value);
        return true;
    }

    /**
     *
     * 卡片解密密文
     * @param value 卡片解密密文
     */
    public boolean setArqc(String value) {
        // Same pattern as setArc with a length argument of 16: a refused value leaves any earlier
        // arqc in place, so a failed call after a good one keeps the old value.
        if (!GF.verifyHex(value, 16)) {
            return false;
        }
        map.put("arqc", value);
        return true;
    }

    /**
     *
     * 计数器
     * @param value 计数器值
     */
    public boolean setAtc(String value) {
        // Checked with the same length argument as arc (4); on failure nothing is written and
        // false is returned.
        if (!GF.verifyHex(value, 4)) {
            return false;
        }
        map.put("atc", value);
        return true;
    }

    /**
     *
     * 脚本数据
     * @param value 脚本数据
     */
    public boolean setData(String value) {
        // Only the one-argument GF.verifyHex check applies here, with no length argument, unlike
        // arc, arqc and atc.
        if (!GF.verifyHex(value)) {
            return false;
        }
        map.put("data", value);
        return true;
    }

    /**
     *
     * 生成密钥方式
     * @param value 生成密钥方式
     */
    public void setFlag(String value) {
        // No check at all: null or any text is stored and later read back by getFlag.
        map.put("flag", value);
    }

    /**
     *
     * KEK密钥离散
     * @param value KEK密钥离散
     */
    public void setKekForm(String value) {
        map.put("kekForm", value);
    }

    /**
     *
     * 密钥
     * @param value 密钥
     */
    public boolean setKeyForm(String value) {
        // Only null is refused; any non-null text, whatever its length, is stored as the key form.
        if (value == null) {
            return false;
        }
        map.put("keyForm", value);
        return true;
    }

    /**
     *
     * 主账号
     * @param value 主账号
     */
    public boolean setPan(String value) {
        // The PAN goes through GF.verifyNumber without a length, while panSeq and zoneno below
        // pass 2 and 5.
        if (!GF.verifyNumber(value)) {
            return false;
        }
        map.put("pan", value);
        return true;
    }

    /**
     *
     * 卡序列号
     * @param value 卡序列号
     */
    public boolean setPanSeq(String value) {

        if (!GF.verifyNumber(value, 2)) {
            return false;
        }
        map.put("panSeq", value);
        return true;
    }

    /**
     *
     * 交易返回参数
     * @param value 交易返回参数
     */
    public void setRtnResult(String value) {
        // Stores the returned result with no check, overwriting whatever was there, null included.
        map.put("rtnResult", value);
    }

    /**
     *
     * 不可预知数
     * @param value 不可预知数
     */
    public void setUn(String value) {
        // un is one of the unchecked fields: any value, null included, is stored as given.
        map.put("un", value);
    }

    /**
     *
     * 用途
     * @param value 用途
     */
    public boolean setZoneno(String value) {
        // zoneno must pass GF.verifyNumber with length argument 5; on failure the old zoneno stays
        // and false is returned.
        if (!GF.verifyNumber(value, 5)) {
            return false;
        }
        map.put("zoneno", value);
        return true;
    }

}
