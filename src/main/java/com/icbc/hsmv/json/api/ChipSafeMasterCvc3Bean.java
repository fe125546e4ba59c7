/*
 * Extends ChipSafeBean with a cvc3 key kept in the same inherited map; the constructor adds it,
 * clean() resets it after the parent's keys, and setCvc3 stores any value unchecked.
 */
package com.icbc.hsmv.json.api;

/**
 *
 * 0005 卡片应用安全管理
 * 支持master.ChipSafe.cvc3
 *
 */
public class ChipSafeMasterCvc3Bean extends ChipSafeBean {

    public ChipSafeMasterCvc3Bean() {
        map.put("cvc3", null);
    }

    @Override
    public void clean() {
        super.clean();
        map.put("cvc3", null);
    }

    /**
     *
     * CVC3
     * @return CVC3
     */
    public String getCvc3() {
        return map.get("cvc3");
    }

    /**
     *
     * CVC3
     * @param value CVC3
     */
    public void setCvc3(String value) {
        map.put("cvc3", value);
    }

}
