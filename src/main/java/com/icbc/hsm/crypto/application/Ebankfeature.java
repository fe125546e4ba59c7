/*
 * Wraps mobile and e-banking key, PIN and one-time-code operations around HSM API classes and
 * returns their result arrays, or a boolean, to the caller. Most methods forward their inputs,
 * then record elapsed time, the summed length of the inputs and whether the first result entry is
 * a normal return code through StatService. generateSMScode and verifySMScode work as a pair: the
 * first returns a random IV in hex followed by ciphertext, and the second splits that string at
 * character 16 to recompute and compare. generatePayPass and verifyPayPass pair the same way
 * around a 16-digit offset prefix.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.Hsm3624offset;
import com.icbc.hsm.crypto.api.Hsm4USBkey;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.StringUtil;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Has no fields, so instances keep no state between calls.
 */
public class Ebankfeature {


    /**
     * 手机银行密钥转换
     */
    public String[] IsoPToTdesSha1(String oldpin, String pan, byte[] oldpk, String extra) {
        long startTime = System.nanoTime();
        String[] ret = new EbankAPIs().IsoPinblockToTdesSha1Offset(oldpin, pan, oldpk, extra);
        // The length sum reads every argument, so a null argument throws NullPointerException
        // here, after the HSM call has already run.
        long stateLen = oldpin.length() + pan.length() + oldpk.length + extra.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.IsoPToTdesSha1", stateLen, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);

        return ret;

    }

    /**
     * 手机银行下载主密钥
     */
    public String[] generateMkey(String extra, String seedType, String cardNo, byte[] seed) {
        long startTime = System.nanoTime();
        String[] ret = new Hsm4USBkey().generateMasterkeyOfPhone(extra, seedType, cardNo, seed);
        long stateLen = extra.length() + seedType.length() + cardNo.length() + seed.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.generateMkey", stateLen, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
        if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
        }
        return ret;

    }

    /**
     * epaypass密码产生；
     */
    @Deprecated
    public String[] generatePayPass(String zpk, String pvknkey, byte[] trackdata, String cardnum) {
        long startTime = System.nanoTime();
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // Keeps the first 16 decimal digits of a 128-bit random value read as non-negative; for
        // example 340282366920938463463374607431768211455 yields 3402823669209384.
        String offset = new BigInteger(1, bytes).toString(10).substring(0, 16);
        // Keeps the last 12 characters of cardnum; a cardnum shorter than 12 throws
        // StringIndexOutOfBoundsException.
        String cardNo = cardnum.substring(cardnum.length() - 12, cardnum.length());
        // The random offset is the fifth argument; the "epaypass" label and the fixed 16-digit
        // string are passed unchanged.
        String[] ret = new Baghsm().generateOffset(zpk, pvknkey, "epaypass", "1234567890123456", offset, "0", trackdata, cardNo);
        long stateLen = zpk.length() + pvknkey.length() + trackdata.length + cardnum.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.generatePayPass", stateLen, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
        if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
            String offsetPin = ret[2];
            // The HSM's third entry is split by StringUtil.stringToStringS and only its last piece
            // is kept, so ret[1] becomes the 16-digit offset followed by that piece, the layout
            // verifyPayPass splits apart.
            String[] bytes2 = StringUtil.stringToStringS(offsetPin);
            offsetPin = offset + bytes2[bytes2.length - 1];
            ret[1] = offsetPin;
        }
        return ret;
    }

    /**
     * 短信密码验证
     */
    public boolean verifySMScode(String zpk, String pin, byte[] encryptedSprintOTP, String s) {
        long startTime = System.nanoTime();
        // api1 and api2 both refer to one HsmDESAPIs instance, used once to decrypt and once to
        // encrypt.
        HsmDESAPIs api1 = null, api2 = api1 = new HsmDESAPIs();
        // Decrypts the OTP under zpk; a failure returns false before any statistics are recorded.
        String[] ret = api1.decipherDES(zpk, encryptedSprintOTP, "1", "0", null);
        if (!AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
            return false;
        }
        // ivStr holds the decrypted OTP as hex, and that value becomes the plaintext encrypted
        // again under pin below.
        String ivStr = ret[2];
        // s has the layout generateSMScode puts in ret[1]: 16 hex characters of IV, then the
        // ciphertext to compare against.
        String s0 = s.substring(0, 16);
        String s1 = s.substring(16);
        String[] ret2 = api2.encipherDES(pin, Hex.decode(ivStr), "1", "0", s0);
        long stateLen = zpk.length() + pin.length() + encryptedSprintOTP.length + s.length();
        if (!AbstractHsmCmd.isReturnCodeNormal(ret2[0])) {
            StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifySMScode", stateLen, false, startTime);
            return false;
        }
        // The comparison ignores case, so upper- and lower-case hex from the HSM both match.
        if (!s1.equalsIgnoreCase(ret2[2])) {
            StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifySMScode", stateLen, false, startTime);
            return false;
        }
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifySMScode", stateLen, true, startTime);
        return true;
    }

    public boolean verifyPublicKey(String vIdata, String vIcode, byte[] modPower, byte[] vImod, byte[] vIpowe) {
        long startTime = System.nanoTime();
        // The boolean from Hsm4USBkey is both the statistics success flag and the return value.
        boolean ret = new Hsm4USBkey().getRsaPublicKeyOfPhone(vIdata, vIcode, modPower, vImod, vIpowe);
        long stateLen = vIdata.length() + vIcode.length() + vImod.length + vIpowe.length + modPower.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifyPublicKey", stateLen, ret, startTime);
        return ret;
    }

    public String[] generateSMScode(String pin, String encryptedSprintOTP) {
        long startTime = System.nanoTime();
        SecureRandom random = new SecureRandom();
        // 8 random bytes give a 16-character hex IV, the exact width verifySMScode cuts off by
        // position.
        byte[] iv = new byte[8];
        random.nextBytes(iv);
        String ivStr = Hex.toHexString(iv);
        String[] ret = null;
        // Input whose length is already a multiple of 8 goes in unpadded, so no extra block is
        // added in that case.
        if (encryptedSprintOTP.length() % 8 == 0) {
            ret = new HsmDESAPIs().encipherDES(pin, encryptedSprintOTP.getBytes(), "1", "0", ivStr);
            long stateLen = pin.length() + encryptedSprintOTP.length();
            StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifySMScode", stateLen, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
            if (!AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
                return ret;
            }
        } else {
            // pad to a multiple of 8 bytes, each pad byte holding the pad length
            byte[] bytes = new byte[(encryptedSprintOTP.length() / 8 + 1) * 8];
            // For example a 13-character OTP gives a 16-byte buffer whose bytes 13 to 15 each hold
            // 3.
            Arrays.fill(bytes, (byte) (((encryptedSprintOTP.length() / 8 + 1) * 8) - encryptedSprintOTP.length()));
            System.arraycopy(encryptedSprintOTP.getBytes(), 0, bytes, 0, encryptedSprintOTP.length());
            ret = new HsmDESAPIs().encipherDES(pin, bytes, "1", "0", ivStr);
            long stateLen = pin.length() + encryptedSprintOTP.length();
            StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifySMScode", stateLen, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
            if (!AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
                return ret;
            }

        }
        // On success ret[1] carries the IV hex followed by the ciphertext from ret[2]; on failure
        // ret was already returned unchanged.
        ret[1] = ivStr + ret[2];
        return ret;
    }

    /**
     * epaypass密码校验；
     */
    @Deprecated
    public boolean verifyPayPass(String pik2, String zpkkey, byte[] trackdata, String cardnum, String offsetPin) {
        long startTime = System.nanoTime();
        // Splits offsetPin as generatePayPass built it: the first 16 characters are the offset and
        // the rest is the HSM value; shorter input throws StringIndexOutOfBoundsException.
        String offset = offsetPin.substring(0, 16);
        String offsetPin2 = offsetPin.substring(16);
        String cardNo = cardnum.substring(cardnum.length() - 12, cardnum.length());
        String[] result = null;
        // Uses the same fixed 16-digit string, the same "0" and the same last 12 card characters
        // as generatePayPass.
        result = new Hsm3624offset().verifyOffset(pik2, zpkkey, "1234567890123456", offset, "0", trackdata, offsetPin2, cardNo);
        long stateLen = pik2.length() + zpkkey.length() + trackdata.length + cardnum.length() + offsetPin.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifyPayPass", stateLen, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            return true;
        } else {
            return false;
        }
    }


}
