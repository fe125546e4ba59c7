/*
 * Base for offset types: holds the card number valdata and the derived cardType, and declares the
 * generate, verify and accountVerify operations that subclasses send to the backend. It sorts card
 * numbers by digit count into type "0" or "2". Return-code recording comes from HSMResult, which
 * subclasses use to report failures.
 */
package com.icbc.hsmv.crypto.verifyService.offset;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;

/**
 * Offset抽象类
 */
public abstract class Offset extends HSMResult {
    /**
     * Subclasses send this as the second card number and check its length where they need to.
     */
    public String valdata = null;
    //卡类型 国内是0   国际是2
    public String cardType = null;

    /**
     * 账户验证
     *
     * @param pinblock pinblock对象
     * @return 验证是否通过
     */
    public abstract boolean accountVerify(Pinblock pinblock);

    /**
     * 生成Offset
     *
     * @param pinblock pinblock对象
     * @return 生成的Offset，失败时返回null
     */
    public abstract String generate(Pinblock pinblock);


    /**
     * 验证Offset
     *
     * @param pinblock pinblock对象
     * @return 验证是否通过
     */
    public abstract boolean verify(Pinblock pinblock);

    /**
     * 获取卡类型
     * 区别卡类型：
     * 11到19位数字:0
     * 其他不超过25位的数字:2
     *
     * @return 卡类型，valdata为空时返回null
     */
    public String getCardType() {
        // Null or empty valdata returns null and leaves cardType unchanged; 11 to 19 digits give
        // "0", for example 16 digits; otherwise "2" if GF.verifyNumber accepts it with limit 25,
        // else the earlier cardType is returned.
        if (valdata != null && !"".equals(valdata)) {
            String regex = "\\p{Digit}{11,19}+";
            if (valdata.matches(regex)) {
                cardType = "0";
            } else if (GF.verifyNumber(valdata, 25)) {
                cardType = "2";
            }
            return cardType;
        }
        return null;
    }

    public String getCardType(String cardNo) {
        // Unlike the no-argument form, this never reads or writes the cardType field and returns
        // null when neither rule matches.
        String cardType = null;
        if (cardNo != null) {
            String regex = "\\p{Digit}{11,19}+";
            if (cardNo.matches(regex)) {
                cardType = "0";
            } else if (GF.verifyNumber(cardNo, 25)) {
                cardType = "2";
            }
        }
        return cardType;
    }


    public String getValdata() {
        return valdata;
    }

    public void setValdata(String valdata) {
        this.valdata = valdata;
    }
}
