/*
 * Holds the fields for the operation named by ENCDEC as strings in the map inherited from
 * TranMessageBean, with plain setters that store anything and a separate check() that validates
 * the request as a whole. The constructor and clean() put the same eleven keys with null values. A
 * caller fills the fields and then calls check(), whose non-null result names the first field that
 * failed. check() also fills in a default for tpye, so tpye is only defaulted once check() has
 * run.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 *
 * 0011 数据保护原语
 *
 *
 */
public class DataProtectingBean extends TranMessageBean {

    /** 用于解密操作批量介质化(CBC或ECB)、批量加密(CBC或ECB) */
    public static final String ENCDEC = "DataProtectingBean.EncDec";

    /**
     * This key list and the one in clean() must stay identical; getters and setters look up the
     * same literal names, tpye included.
     */
    public DataProtectingBean() {
        map.put("dekForm", null);
        map.put("zoneNo", null);
        map.put("algType", null);
        map.put("iv", null);
        map.put("tpye", null);
        map.put("inData", null);
        map.put("mode", null);
        map.put("flag", null);
        map.put("out", null);
        map.put("data1", null);
        map.put("data2", null);
    }

    /**
     * Checks dekForm, mode and zoneNo in that order and returns a two-element array of the first
     * failing field's name and its current value, or null when all pass. For example dekForm "AB"
     * yields {"dekForm", "AB"} without looking at mode or zoneNo.
     */
    public String[] check() {
        // A null dekForm is tested first so length() is not called on null; 3 to 12 characters
        // pass.
        if (getDekForm() == null || getDekForm().length() > 12
                || getDekForm().length() < 3) {
            return new String[] { "dekForm", getDekForm() };
        }

        // mode must be a single digit; null or anything longer is reported.
        if (getMode() == null || !getMode().matches("\\d{1}")) {
            return new String[] { "mode", getMode() };
        }

        // zoneNo must be exactly five digits, such as "00123".
        if (getZoneNo() == null || !getZoneNo().matches("\\d{5}")) {
            return new String[] { "zoneNo", getZoneNo() };
        }

        // Reached only after the three checks pass; a missing tpye is not an error but becomes
        // "0", so check() changes the bean and a later getTpye returns "0".
        if (getTpye() == null) {
            map.put("tpye", "0");
        }

        return null;
    }

    @Override
    public void clean() {
        // Parent's clean first, then all eleven keys nulled, so tpye is null again until check()
        // or setTpye fills it.
        super.clean();
        map.put("dekForm", null);
        map.put("zoneNo", null);
        map.put("algType", null);
        map.put("iv", null);
        map.put("tpye", null);
        map.put("inData", null);
        map.put("mode", null);
        map.put("flag", null);
        map.put("out", null);
        map.put("data1", null);
        map.put("data2", null);
    }

    /**
     *
     * 算法类型
     * @return 算法类型
     */
    public String getAlgType() {
        return map.get("algType");
    }

    /**
     *
     * 其他数据1
     * @return 其他数据1
     */
    public String getData1() {
        return map.get("data1");
    }

    /**
     *
     * 其他数据2
     * @return 其他数据2
     */
    public String getData2() {
        return map.get("data2");
    }

    /**
     *
     * 数据密钥（D_DEK或D_DCK）
     * @return 数据密钥（D_DEK或D_DCK）
     */
    public String getDekForm() {
        return map.get("dekForm");
    }

    /**
     *
     * 预留字段
     * @return 预留字段
     */
    public String getFlag() {
        return map.get("flag");
    }

    /**
     *
     * 待加密或解密数据
     * @return 待加密或解密数据
     */
    public String getInData() {
        return map.get("inData");
    }

    /**
     *
     * CBC算法初始向量(IV)
     * @return CBC算法初始向量(IV)
     */
    public String getIv() {
        return map.get("iv");
    }

    /**
     *
     * 分组参数
     * @return 分组参数
     */
    public String getMode() {
        return map.get("mode");
    }

    /**
     *
     * 加密或解密后数据
     * @return 加密或解密后数据
     */
    public String getOut() {
        return map.get("out");
    }

    /**
     *
     * 数据类型
     * @return 数据类型
     */
    public String getTpye() {
        return map.get("tpye");
    }

    /**
     *
     * 离散因子
     * @return 离散因子
     */
    public String getZoneNo() {
        return map.get("zoneNo");
    }

    /**
     *
     * 算法类型
     * @param value 算法类型
     */
    public void setAlgType(String value) {
        map.put("algType", value);
    }

    /**
     *
     * 其他数据1
     * @param value 其他数据1
     */
    public void setData1(String value) {
        map.put("data1", value);
    }

    /**
     *
     * 其他数据2
     * @param value 其他数据2
     */
    public void setData2(String value) {
        map.put("data2", value);
    }

    /**
     *
     * 数据密钥（D_DEK或D_DCK）
     * @param value 数据密钥（D_DEK或D_DCK）
     */
    public void setDekForm(String value) {
        map.put("dekForm", value);
    }

    /**
     *
     * 预留字段
     * @param value 预留字段
     */
    public void setFlag(String value) {
        map.put("flag", value);
    }

    /**
     *
     * 待加密或解密数据
     * @param value 待加密或解密数据
     */
    public void setInData(String value) {
        map.put("inData", value);
    }

    /**
     *
     * CBC算法初始向量(IV)
     * @param value CBC算法初始向量(IV)
     */
    public void setIv(String value) {
        map.put("iv", value);
    }

    /**
     *
     * 分组参数
     * @param value 分组参数
     */
    public void setMode(String value) {
        map.put("mode", value);
    }

    /**
     *
     * 加密或解密后数据
     * @param value 加密或解密后数据
     */
    public void setOut(String value) {
        map.put("out", value);
    }

    /**
     *
     * 数据类型
     * @param value 数据类型
     */
    public void setTpye(String value) {
        map.put("tpye", value);
    }

    /**
     *
     * 离散因子
     * @param value 离散因子
     */
    public void setZoneNo(String value) {
        map.put("zoneNo", value);
    }
}
