package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 *
 * 0013 内外部转换
 * 
 *
 */
public class DomesticOffsetToInternationBean extends TranMessageBean {

    /** 内部到外部 */
    public static final String DOMTOINTER = "DomesticPtrInternation";

    /**
     * Registers each key with null. No setter in this bean checks its value, so null and empty
     * strings are stored as given.
     */
    public DomesticOffsetToInternationBean() {
        map.put("pvkFrom", null);
        map.put("zoneno2", null);
        map.put("cardno", null);
        map.put("cardno2", null);
        map.put("cardType", null);
        map.put("offset", null);
        map.put("flag", null);
        map.put("offset2", null);
    }

    @Override
    public void clean() {
        // After the parent is cleared, the same eight keys the constructor registers go back to
        // null.
        super.clean();
        map.put("pvkFrom", null);
        map.put("zoneno2", null);
        map.put("cardno", null);
        map.put("cardno2", null);
        map.put("cardType", null);
        map.put("offset", null);
        map.put("flag", null);
        map.put("offset2", null);
    }

    /**
     *
     * 卡类型
     * @return 卡类型
     */
    public String getCardType() {
        return map.get("cardType");
    }

    /**
     *
     * 主账号及卡序号
     * @return 主账号及卡序号
     */
    public String getCardno() {
        return map.get("cardno");
    }

    /**
     *
     * 卡号2
     * @return 卡号2
     */
    public String getCardno2() {
        return map.get("cardno2");
    }

    /**
     *
     * 其他参数
     * @return 其他参数
     */
    public String getFlag() {
        return map.get("flag");
    }

    /**
     *
     * PIN偏移量1
     * @return PIN偏移量1
     */
    public String getOffset() {
        return map.get("offset");
    }

    /**
     *
     * PIN偏移量2
     * @return PIN偏移量2
     */
    public String getOffset2() {
        return map.get("offset2");
    }

    /**
     *
     * PVK
     * @return PVK
     */
    public String getPvkFrom() {
        return map.get("pvkFrom");
    }

    /**
     *
     * 用途(PVK)
     * @return 用途(PVK)
     */
    public String getZoneno2() {
        return map.get("zoneno2");
    }

    /**
     *
     * 卡类型
     * @param value 卡类型
     */
    public void setCardType(String value) {
        map.put("cardType", value);
    }

    /**
     *
     * 主账号及卡序号
     * @param value 主账号及卡序号
     */
    public void setCardno(String value) {
        // Per its comment, cardno carries the account number together with the card sequence
        // number in one string.
        map.put("cardno", value);
    }

    /**
     *
     * 卡号2
     * @param value 卡号2
     */
    public void setCardno2(String value) {
        map.put("cardno2", value);
    }

    /**
     *
     * 其他参数
     * @param value 其他参数
     */
    public void setFlag(String value) {
        map.put("flag", value);
    }

    /**
     *
     * PIN偏移量1
     * @param value PIN偏移量1
     */
    public void setOffset(String value) {
        map.put("offset", value);
    }

    /**
     *
     * PIN偏移量2
     * @param value PIN偏移量2
     */
    public void setOffset2(String value) {
        // offset and offset2 are separate keys, so setting one leaves the other unchanged.
        map.put("offset2", value);
    }

    /**
     *
     * PVK
     * @param value PVK
     */
    public void setPvkFrom(String value) {
        map.put("pvkFrom", value);
    }

    /**
     *
     * 用途(PVK)
     * @param value 用途(PVK)
     */
    public void setZoneno2(String value) {
        map.put("zoneno2", value);
    }

}
