/*
 * Holds the fields of a sign or verify request and its result as strings in the map inherited from
 * TranMessageBean, under the single operation name in digitalSignature. The constructor and
 * clean() put the same eight keys with null values. Every setter stores its value with no check,
 * so any format rule, such as the keyFrom layout given in its Javadoc, is left to whoever fills
 * the bean.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 *
 * 0008 数字签名与验证
 * 
 *
 */
public class DigitalSignatureBean extends TranMessageBean {

    /**
     * The value is the same text as the constant's own name.
     */
    public static final String digitalSignature = "digitalSignature";

    /**
     * Keep this key list identical to clean(); the key is keyFrom, not keyForm as in the chip
     * beans, and getKeyFrom and setKeyFrom use that spelling.
     */
    public DigitalSignatureBean() {
        map.put("srcData", null);
        map.put("signID", null);
        map.put("algorithm", null);
        map.put("signData", null);
        map.put("signDataType", null);
        map.put("keyFrom", null);
        map.put("flag", null);
        map.put("outSignData", null);
    }

    @Override
    public void clean() {
        // Parent's clean first, then the eight keys nulled, so outSignData from an earlier call is
        // gone before the bean is filled again.
        super.clean();
        map.put("srcData", null);
        map.put("signID", null);
        map.put("algorithm", null);
        map.put("signData", null);
        map.put("signDataType", null);
        map.put("keyFrom", null);
        map.put("flag", null);
        map.put("outSignData", null);
    }

    /**
     *
     * 签名算法
     * @return 签名算法
     */
    public String getAlgorithm() {
        return map.get("algorithm");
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
     * 签名密钥
     * @return 签名密钥（格式：密钥类型(3)|密钥区域(3)|离散(5)|密钥(变长)|MAC(16), 其中密钥类型值见附录、MAC长度为8字节）
     */
    public String getKeyFrom() {
        // keyFrom is returned exactly as stored; nothing here splits it into the parts its Javadoc
        // lists.
        return map.get("keyFrom");
    }

    /**
     *
     * 返回的签名数据（正序）
     * @return 返回的签名数据（正序）
     */
    public String getOutSignData() {
        return map.get("outSignData");
    }

    /**
     *
     * 验签用签名数据（正序）
     * @return 验签用签名数据（正序）
     */
    public String getSignData() {
        return map.get("signData");
    }

    /**
     *
     * 签名数据类型
     * @return 签名数据类型
     */
    public String getSignDataType() {
        return map.get("signDataType");
    }

    /**
     *
     * 签名索引
     * @return 签名索引
     */
    public String getSignID() {
        return map.get("signID");
    }

    /**
     *
     * 签名数据（正序）
     * @return 签名数据（正序）
     */
    public String getSrcData() {
        return map.get("srcData");
    }

    /**
     *
     * 签名算法
     * @param value 签名算法
     */
    public void setAlgorithm(String value) {
        map.put("algorithm", value);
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
     * 签名密钥
     * @param value 签名密钥（格式：密钥类型(3)|密钥区域(3)|离散(5)|密钥(变长)|MAC(16), 其中密钥类型值见附录、MAC长度为8字节）
     */
    public void setKeyFrom(String value) {
        // Stored as given, null included; no length or layout check is made.
        map.put("keyFrom", value);
    }

    /**
     *
     * 返回的签名数据（正序）
     * @param value 返回的签名数据（正序）
     */
    public void setOutSignData(String value) {
        map.put("outSignData", value);
    }

    /**
     *
     * 验签用签名数据（正序）
     * @param value 验签用签名数据（正序）
     */
    public void setSignData(String value) {
        map.put("signData", value);
    }

    /**
     *
     * 签名数据类型
     * @param value 签名数据类型
     */
    public void setSignDataType(String value) {
        map.put("signDataType", value);
    }

    /**
     *
     * 签名索引
     * @param value 签名索引
     */
    public void setSignID(String value) {
        map.put("signID", value);
    }

    /**
     *
     * 签名数据（正序）
     * @param value 签名数据（正序）
     */
    public void setSrcData(String value) {
        map.put("srcData", value);
    }

}
