package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 *
 * 0011 ECB数据加解（非Pkcs）
 *
 *
 */
public class DataEcbNoPBean extends TranMessageBean {

    /** 加密 */
    public static final String ENC = "EncDataEcbNoP.generate";
    /** 解密 */
    public static final String DEC = "DecDataEcbNoP.generate";

    /**
     * Each key, inputs and results alike, is registered with a null value so it exists before any
     * setter runs. DataPkcs5Bean and DataX923Bean inherit these keys unchanged.
     */
    public DataEcbNoPBean() {
        map.put("in", null);
        map.put("dekForm", null);
        map.put("zoneNo", null);
        map.put("flag", null);
        map.put("returncode", null);
        map.put("outLen", null);
        map.put("out", null);
    }

    @Override
    public void clean() {
        super.clean();
        map.put("in", null);
        map.put("dekForm", null);
        map.put("zoneNo", null);
        map.put("flag", null);
        map.put("returncode", null);
        map.put("outLen", null);
        map.put("out", null);
    }

    /**
     *
     * 加密或解密数据密钥
     * @return 加密或解密数据密钥（16个字节数据16进制表示）
     */
    public String getDekForm() {
        return map.get("dekForm");
    }

    /**
     *
     * 其它参数
     * @return 其它参数
     */
    public String getFlag() {
        return map.get("flag");
    }

    /**
     *
     * 加密数据
     * @return 加密数据
     */
    public String getIn() {
        return map.get("in");
    }

    /**
     *
     * 加密或解密后的数据
     * @return 加密或解密后的数据
     */
    public String getOut() {
        return map.get("out");
    }

    /**
     *
     * 加密或解密数据长度
     * @return 加密或解密数据长度
     */
    public String getOutLen() {
        return map.get("outLen");
    }

    /**
     *
     * 返回码
     * @return 返回码
     */
    public String getReturncode() {
        return map.get("returncode");
    }

    /**
     *
     * 离散因子
     * @return 离散因子(5个字节数据)
     */
    public String getZoneNo() {
        return map.get("zoneNo");
    }

    /**
     *
     * 加密或解密数据密钥
     * @param value 加密或解密数据密钥（16个字节数据16进制表示）
     */
    public void setDekForm(String value) {
        // Stored without any check. No setter in this bean validates its value.
        map.put("dekForm", value);
    }

    /**
     *
     * 其它参数
     * @param value 其它参数
     */
    public void setFlag(String value) {
        map.put("flag", value);
    }

    /**
     *
     * 加密数据
     * @param value 加密数据
     */
    public void setIn(String value) {
        map.put("in", value);
    }

    /**
     *
     * 加密或解密后的数据
     * @param value 加密或解密后的数据
     */
    public void setOut(String value) {
        map.put("out", value);
    }

    /**
     *
     * 加密或解密数据长度
     * @param value 加密或解密数据长度
     */
    public void setOutLen(String value) {
        map.put("outLen", value);
    }

    /**
     *
     * 返回码
     * @param value 返回码
     */
    public void setReturncode(String value) {
        map.put("returncode", value);
    }

    /**
     *
     * 离散因子
     * @param value 离散因子(5个字节数据)
     */
    public void setZoneNo(String value) {
        // The key is zoneNo, with a capital N, unlike zoneno in the chip beans. The getter and
        // setter must use the same literal.
        map.put("zoneNo", value);
    }

}
