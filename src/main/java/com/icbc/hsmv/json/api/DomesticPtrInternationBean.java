/*
 * Holds the fields for the operation named by GENERATE as strings in the map inherited from
 * TranMessageBean: an envelope, a PIN key, a zone number, a flag and pinblock2. The constructor
 * and clean() put the same five keys with null values, and every setter stores its value
 * unchecked, so getters return exactly what was last set, or null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 
 *         0012 卡片个人化
 * 
 * 
 *         DomesticPtrInternation.generate
 * 
 */
public class DomesticPtrInternationBean extends TranMessageBean {

    /** 内部 到 外部 */
    public static final String GENERATE = "DomesticPtrInternation.generate";

    /**
     * This key list must match the one in clean(); the key names are the literal strings the
     * getters and setters use.
     */
    public DomesticPtrInternationBean() {
        map.put("envelope", null);
        map.put("pikFrom", null);
        map.put("zoneNo", null);
        map.put("flag", null);
        map.put("pinblock2", null);
    }

    @Override
    public void clean() {
        // Parent's clean first, then the five keys nulled, so pinblock2 from an earlier use does
        // not survive.
        super.clean();
        map.put("envelope", null);
        map.put("pikFrom", null);
        map.put("zoneNo", null);
        map.put("flag", null);
        map.put("pinblock2", null);
    }

    /**
     * 
     * PIN分散因子、主账号和主账号序列号
     * 
     * @return PIN分散因子、主账号和主账号序列号
     */
    public String getEnvelope() {
        return map.get("envelope");
    }

    /**
     * 
     * 其它参数（暂定）
     * 
     * @return 其它参数（暂定）
     */
    public String getFlag() {
        return map.get("flag");
    }

    /**
     * 
     * PIN密钥
     * 
     * @return PIN密钥
     */
    public String getPikFrom() {
        return map.get("pikFrom");
    }

    /**
     * 
     * 终端密钥加密的PIN块
     * 
     * @return 终端密钥加密的PIN块（16个字节数据ASCII码表示）
     */
    public String getPinblock2() {
        // pinblock2 is returned as stored; the 16-byte form in its Javadoc is not checked anywhere
        // here.
        return map.get("pinblock2");
    }

    /**
     * 
     * PIN分散因子
     * 
     * @return PIN分散因子
     */
    public String getZoneNo() {
        return map.get("zoneNo");
    }

    /**
     * 
     * PIN分散因子、主账号和主账号序列号
     * 
     * @param value
     *            PIN分散因子、主账号和主账号序列号
     */
    public void setEnvelope(String value) {
        map.put("envelope", value);
    }

    /**
     * 
     * 其它参数（暂定）
     * 
     * @param value
     *            其它参数（暂定）
     */
    public void setFlag(String value) {
        map.put("flag", value);
    }

    /**
     * 
     * PIN密钥
     * 
     * @param value
     *            PIN密钥
     */
    public void setPikFrom(String value) {
        map.put("pikFrom", value);
    }

    /**
     * 
     * 终端密钥加密的PIN块
     * 
     * @param value
     *            终端密钥加密的PIN块（16个字节数据ASCII码表示）
     */
    public void setPinblock2(String value) {
        map.put("pinblock2", value);
    }

    /**
     * 
     * PIN分散因子
     * 
     * @param value
     *            PIN分散因子
     */
    public void setZoneNo(String value) {
        map.put("zoneNo", value);
    }

}
