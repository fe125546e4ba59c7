/*
 * Carries the fields for the operation named by VISA_CVN18_ARPC as strings in the map inherited
 * from TranMessageBean, separate from ChipSafeBean though it repeats several of its keys and
 * checks. The constructor and clean() put the same nine keys with null values. Checked setters
 * return false and store nothing when their check fails, while setFlag and setRtnResult store
 * anything. Unlike ChipSafeBean it has csu, and no data, arc, un or kekForm.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class ChipSafeVisaCvn18Bean extends TranMessageBean {

    /** VISA CVN18产生发卡行认证密文 */
    public static final String VISA_CVN18_ARPC = "visa.cvn18.ChipSafe.arpc";

    /**
     * Keep this key list identical to the one in clean(), since both define the fields this bean
     * carries.
     */
    public ChipSafeVisaCvn18Bean() {
        map.put("keyForm", null);
        map.put("zoneno", null);
        map.put("pan", null);
        map.put("panSeq", null);
        map.put("csu", null);
        map.put("arqc", null);
        map.put("atc", null);
        map.put("flag", null);
        map.put("rtnResult", null);
    }

    @Override
    public void clean() {
        // The parent's clean runs first, then each of this bean's keys is nulled, leaving the bean
        // as the constructor built it.
        super.clean();
        map.put("keyForm", null);
        map.put("zoneno", null);
        map.put("pan", null);
        map.put("panSeq", null);
        map.put("csu", null);
        map.put("arqc", null);
        map.put("atc", null);
        map.put("flag", null);
        map.put("rtnResult", null);
    }

    public String getArqc() {
        return map.get("arqc");
    }

    public String getAtc() {
        return map.get("atc");
    }

    public String getCsu() {
        return map.get("csu");
    }

    public String getFlag() {
        return map.get("flag");
    }

    /**
     *
     * 密钥 可选
     * @return 密钥 可选
     */
    public String getKeyForm() {
        return map.get("keyForm");
    }

    /**
     *
     * 主账号 Pan
     * @return 主账号 Pan
     */
    public String getPan() {
        return map.get("pan");
    }

    public String getPanSeq() {
        return map.get("panSeq");
    }

    public String getRtnResult() {
        return map.get("rtnResult");
    }

    /**
     *
     * 用途
     * @return 用途
     */
    public String getZoneno() {
        return map.get("zoneno");
    }

    /**
     *
     * 卡片解密密文
     * @param value 卡片解密密文
     */
    public boolean setArqc(String value) {
        // The arqc and atc checks use the same length arguments as in ChipSafeBean, 16 and 4.
        if (!GF.verifyHex(value, 16)) {
            return false;
        }
        map.put("arqc", value);
        return true;
    }

    /**
     *
     * 计数器
     * @param value 计数器
     */
    public boolean setAtc(String value) {
        if (!GF.verifyHex(value, 4)) {
            return false;
        }
        map.put("atc", value);
        return true;
    }

    /**
     *
     * CSU
     * @param value CSU
     */
    public boolean setCsu(String value) {
        // Accepts a value that passes GF.verifyHex with length argument 8 or with 24; either one
        // is enough, and only when both checks fail is false returned with csu left unchanged.
        if (!(GF.verifyHex(value, 8) || GF.verifyHex(value, 24))) {
            return false;
        }
        map.put("csu", value);
        return true;
    }

    /**
     *
     * 其它可选参数
     * @param value 其它可选参数
     */
    public void setFlag(String value) {
        map.put("flag", value);
    }

    /**
     *
     * 密钥 可选
     * @param value 密钥 可选
     */
    public boolean setKeyForm(String value) {
        // Only null is refused here, the same rule as ChipSafeBean.setKeyForm.
        if (value == null) {
            return false;
        }
        map.put("keyForm", value);
        return true;
    }

    /**
     *
     * 主账号 Pan
     * @param value 主账号 Pan
     */
    public boolean setPan(String value) {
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
     * Stores the returned result unchecked, null included.
     */
    public void setRtnResult(String value) {
        map.put("rtnResult", value);
    }

    /**
     *
     * 用途
     * @param value 用途
     */
    public boolean setZoneno(String value) {
        if (!GF.verifyNumber(value, 5)) {
            return false;
        }
        map.put("zoneno", value);
        return true;
    }
}
