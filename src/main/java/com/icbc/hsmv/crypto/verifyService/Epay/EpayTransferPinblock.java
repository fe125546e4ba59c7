/*
 * Carries an encrypted transfer PIN block, a pikFrom value and transfer factor bytes, all set only
 * by getInstance. It also serves as the base of EpayOffsetGenerateDomestic, which fills cardType.
 */
package com.icbc.hsmv.crypto.verifyService.Epay;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.commands.HSMResult;

public class EpayTransferPinblock extends HSMResult {
    private String transferPinblock;
    private byte[] transferFactor;

    private String pikFrom;
    public String valdata = null;
    public String cardType = null;

    /**
     * @param transferPinblock 加密后的pinblock
     * @param pikFrom PIK
     * @param transferFactor 加密因子
     */
    public static EpayTransferPinblock getInstance(final String transferPinblock, final String pikFrom, final byte[] transferFactor) {
        final EpayTransferPinblock pinblock = new EpayTransferPinblock();
        pinblock.transferPinblock = transferPinblock;
        pinblock.pikFrom = pikFrom;
        pinblock.transferFactor = transferFactor;
        return pinblock;
    }

    /**
     * Returns "0" for 11 to 19 digits, such as a 16-digit card. Otherwise it returns "2" if
     * GF.verifyNumber accepts the number with 25, and null in every other case, a null input
     * included.
     */
    public String getCardType(final String cardno2) {
        String cardtype = null;
        if (cardno2 != null) {
            if (cardno2.matches("\\p{Digit}{11,19}+")) {
                cardtype = "0";
            } else if (GF.verifyNumber(cardno2, 25)) {
                cardtype = "2";
            }
        }
        return cardtype;
    }

    public String getPikFrom() {
        return this.pikFrom;
    }

    public String getTransferFactor() {
        if(this.transferFactor==null) {
            return null;
        }
        // Hex-encodes the stored bytes, so a 16-byte factor becomes the 32 characters EpayPassword
        // requires.
        return Hex.toHexString(this.transferFactor);
    }

    public String getTransferPinblock() {
        return this.transferPinblock;
    }

    public String getValdata() {
        return this.valdata;
    }
}
