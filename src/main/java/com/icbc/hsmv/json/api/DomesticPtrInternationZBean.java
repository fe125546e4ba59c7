/*
 * Holds the fields for the operation named by GENERATE as strings in the map inherited from
 * TranMessageBean, adding institution number, work date and operator ID fields to a PIN block, PIN
 * key, envelope and zone number. The constructor and clean() put the same eight keys with null
 * values. Every setter stores its value as given, with no format check, so for example a work date
 * not in YYYYMMDD form is kept as is.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 *
 * 0012 卡片个人化
 *
 *
 */
public class DomesticPtrInternationZBean extends TranMessageBean {

    /** PIN：内转内偏移 */
    public static final String GENERATE = "DomesticPtrInternationZ.generate";

    /**
     * Keep this list and clean() identical; the key names here (zoneno, pinkey) differ from zoneNo
     * and pikFrom in DomesticPtrInternationBean.
     */
    public DomesticPtrInternationZBean() {
        map.put("brno", null);
        map.put("workdate", null);
        map.put("workface", null);
        map.put("envelope", null);
        map.put("pinblock", null);
        map.put("flag", null);
        map.put("pinkey", null);
        map.put("zoneno", null);
    }

    @Override
    public void clean() {
        // Parent's clean first, then the eight keys nulled, clearing the PIN block and key along
        // with the rest.
        super.clean();
        map.put("brno", null);
        map.put("workdate", null);
        map.put("workface", null);
        map.put("envelope", null);
        map.put("pinblock", null);
        map.put("flag", null);
        map.put("pinkey", null);
        map.put("zoneno", null);
    }

    /**
     *
     * 机构号
     * @return 机构号
     */
    public String getBrno() {
        return map.get("brno");
    }

    /**
     *
     * PIN分散因子、主账号和主账号序列号
     * @return PIN分散因子、主账号和主账号序列号
     */
    public String getEnvelope() {
        return map.get("envelope");
    }

    /**
     *
     * 其它参数（暂定）
     * @return 其它参数（暂定）
     */
    public String getFlag() {
        return map.get("flag");
    }

    /**
     *
     * 终端密钥加密的PIN块
     * @return 终端密钥加密的PIN块（16个字节数据ASCII码表示）
     */
    public String getPinblock() {
        return map.get("pinblock");
    }

    /**
     *
     * PIN密钥
     * @return PIN密钥
     */
    public String getPinkey() {
        return map.get("pinkey");
    }

    /**
     *
     * 日期
     * @return 日期YYYYMMDD
     */
    public String getWorkdate() {
        // Returned exactly as stored; nothing here enforces the YYYYMMDD layout.
        return map.get("workdate");
    }

    /**
     *
     * 操作员ID
     * @return 操作员ID
     */
    public String getWorkface() {
        return map.get("workface");
    }

    /**
     *
     * PIN分散因子
     * @return PIN分散因子
     */
    public String getZoneno() {
        return map.get("zoneno");
    }

    /**
     *
     * 机构号
     * @param value 机构号
     */
    public void setBrno(String value) {
        map.put("brno", value);
    }

    /**
     *
     * PIN分散因子、主账号和主账号序列号
     * @param value PIN分散因子、主账号和主账号序列号
     */
    public void setEnvelope(String value) {
        map.put("envelope", value);
    }

    /**
     *
     * 其它参数（暂定）
     * @param value 其它参数（暂定）
     */
    public void setFlag(String value) {
        map.put("flag", value);
    }

    /**
     *
     * 终端密钥加密的PIN块
     * @param value 终端密钥加密的PIN块（16个字节数据ASCII码表示）
     */
    public void setPinblock(String value) {
        map.put("pinblock", value);
    }

    /**
     *
     * PIN密钥
     * @param value PIN密钥
     */
    public void setPinkey(String value) {
        map.put("pinkey", value);
    }

    /**
     *
     * 日期
     * @param value 日期YYYYMMDD
     */
    public void setWorkdate(String value) {
        // Any string or null is accepted for the date.
        map.put("workdate", value);
    }

    /**
     *
     * 操作员ID
     * @param value 操作员ID
     */
    public void setWorkface(String value) {
        map.put("workface", value);
    }

    /**
     *
     * PIN分散因子
     * @param value PIN分散因子
     */
    public void setZoneno(String value) {
        // zoneno is stored unchecked here, unlike ChipSafeBean.setZoneno, which requires
        // GF.verifyNumber with length argument 5.
        map.put("zoneno", value);
    }

}
