/*
 * Translates a passbook PIN block into the form made by Pinblock.encipherPin. extract decrypts the
 * block under deKey, removes the account-number mask and validates the PIN. translatePin checks
 * both inputs, extracts the PIN and re-enciphers it under enKey with a 12-digit slice of the
 * account number.
 */
package com.icbc.hsm.software.apiLib.internal;

import com.icbc.hsm.software.apiLib.Pinblock;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;

public class Pinblock4Passbook {

    /**
     * Decrypts pinauth with DESede ECB, then XORs it with two 8-byte blocks built from the
     * 25-digit pan: "00" plus digits 0 to 13, and "00" plus digits 14 to 24 plus "FFF". The first
     * byte of the result is the PIN length, 4 to 12, followed by the digits and then F padding.
     * For example, 06123456FFFFFFFF yields 123456.
     */
    private static String extract(HsmKeyParameter deKey, String pinauth, String pan) throws Exception {

        if (pan == null) {
            pan = "1234567890123456789012345";
        }

        byte[] ret = SymmetricCipher.blockCipher("DESede", "ECB", "NOPadding", false, deKey, null,
                Hex.decode(pinauth));
        byte[] panlowblock = Hex.decode("00" + pan.substring(0, 14));
        byte[] panhighblock = Hex.decode("00" + pan.substring(14, 25) + "FFF");

        ret = Util.Xor(ret, panlowblock);
        ret = Util.Xor(ret, panhighblock);

        String result = Hex.toHexString(ret);
        String len = result.substring(0, 2);

        if (Integer.parseInt(len, 16) < 4 || Integer.parseInt(len, 16) > 12) {
            throw new Exception("extract pinblock error!");
        }
        String pinblock = result.substring(2, Integer.parseInt(len, 16) + 2);
        String pad = result.substring(Integer.parseInt(len, 16) + 2);

        if (!pinblock.matches("\\p{Digit}+") || !pad.matches("[Ff]+")) {
            throw new Exception("extract pinblock error!");
        }
        return pinblock;

    }

    public static String translatePin(HsmKeyParameter deKey, HsmKeyParameter enKey, String pinblock, String pan)
            throws Exception {

        if (!pinblock.matches("\\p{XDigit}{16}")) {
            throw new ParmErrorException("pinblock error!");
        }
        if (!pan.matches("\\p{Digit}{25}")) {
            throw new ParmErrorException("pan data error!");
        }

        pinblock = extract(deKey, pinblock, pan);
        // Takes the 12 digits just before the last pan digit, at indices 12 to 23 of the 25.
        pan = pan.substring(pan.length() - 1 - 12, pan.length() - 1);

        return Pinblock.getInstance().encipherPin(enKey, pinblock, pan);

    }

}
