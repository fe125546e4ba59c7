/*
 * Builds, encrypts and translates PIN blocks. A CUP block is 16 bytes: a length byte, the PIN
 * digits and F padding, XORed with a block holding 12 PAN digits, and it is enciphered with SM4.
 * An ISO block is the 8-byte form, enciphered with DES or DESede. encipherPin picks the format
 * from the key's own algorithm. SM2 public key parameters instead go to an envelope that encrypts
 * a CUP block under a fresh SM4 key and wraps that key with SM2. translatePin decrypts with one
 * key, recovers the PIN through the matching extract method and re-enciphers it through
 * encipherPin.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;

/**
 * Pinblock 使用指南
 * <p>encipherPin 方法为指定的pin码生成密文pinblock。</p>
 */
public class Pinblock {
    /**
     * 密码学产品接口名称
     */
    private static final String apiName = "pin";

    /**
     * Only decides which symmetric key type encipherPin expects; "ISO" expects DES, "CUP" and
     * "ICBC" expect SM4.
     */
    private String pinAlgorithm = null;

    private Pinblock(String pinAlgorithm) {
        this.pinAlgorithm = pinAlgorithm;
    }
    
    private static byte[] buildCUPPinblock(String pin, String pan) throws Exception {
        if (pin == null || !pin.matches("\\p{Digit}{4,12}")) {
            throw new Exception("pin error!");
        }
        if (pan != null && !pan.matches("\\p{Digit}+")) {
            throw new Exception("pan error!");
        }
        // "0", one hex digit of the PIN length, the digits, then F padding cut to 32 hex
        // characters; PIN 1234 gives 041234 followed by 26 F's.
        String pinHex = "0" + String.format("%1$01X", pin.length()) + pin + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        pinHex = pinHex.substring(0, 32);
        String panHex = null;
        if (pan == null) {
            // Without a PAN the XOR block is all zeros, so the PIN field is left as built.
            panHex = "00000000000000000000000000000000";
        } else {
            if (pan.length() == 12) {
                panHex = "0000" + "0000000000000000" + pan;
            } else if (pan.length() > 12) {
                // A PAN longer than 12 digits contributes the 12 digits just before its last
                // digit: for 1234567890123456, substring(3, 15) gives 456789012345.
                pan = pan.substring(pan.length() - 1 - 12, pan.length() - 1);
                panHex = "0000" + "0000000000000000" + pan;
            } else {
                throw new Exception("pan data error!");
            }
        }
        return Util.Xor(Hex.decode(pinHex), Hex.decode(panHex));
    }

    /**
     * Unlike the CUP builder, a PAN is required here and the regex demands at least 12 digits, so
     * one of the two branches below sets panHex.
     */
    private static byte[] buildISOPinblock(String pin, String pan) throws Exception {
        if (pin == null || !pin.matches("\\p{Digit}{4,12}")) {
            throw new Exception("pin error!");
        }
        if (pan == null || !pan.matches("\\p{Digit}{12,}")) {
            throw new Exception("pan error!");
        }
        // Same layout cut to 16 hex characters (8 bytes): PIN 1234 gives 041234FFFFFFFFFF, while a
        // 12-digit PIN keeps only two F's.
        String pinHex = "0" + String.format("%1$01X", pin.length()) + pin + "FFFFFFFFFF";
        pinHex = pinHex.substring(0, 16);
        String panHex = null;
        if (pan.length() == 12) {
            panHex = "0000" + pan;
        } else if (pan.length() > 12) {
            pan = pan.substring(pan.length() - 1 - 12, pan.length() - 1);
            panHex = "0000" + pan;
        }
        return Util.Xor(Hex.decode(pinHex), Hex.decode(panHex));
    }

    /**
     * Reverses buildCUPPinblock on a decrypted 16-byte block by XORing it with the same PAN block,
     * reading the length, checking the padding and returning the digits.
     */
    private static String extractCUPPinblock(byte[] pinblock, String pan) throws Exception {
        if (pinblock == null || pinblock.length != 16) {
            throw new Exception("pinblock error!");
        }
        if (pan != null && !pan.matches("\\p{Digit}+")) {
            throw new Exception("pan error!");
        }
        String panHex = null;
        if (pan == null) {
            panHex = "00000000000000000000000000000000";
        } else {
            if (pan.length() == 12) {
                panHex = "0000" + "0000000000000000" + pan;
            } else if (pan.length() > 12) {
                pan = pan.substring(pan.length() - 1 - 12, pan.length() - 1);
                panHex = "0000" + "0000000000000000" + pan;
            } else {
                throw new Exception("pan data error!");
            }
        }
        String pinHex = Hex.toHexString(Util.Xor(pinblock, Hex.decode(panHex)));
        // The first byte read as hex is the PIN length, so 04 gives 4; values outside 4 to 12, as
        // produced by a wrong key or PAN, are rejected.
        int len = Integer.parseInt(pinHex.substring(0, 2), 16);
        if (len > 12 || len < 4) {
            throw new Exception("pin length error");
        }
        // Everything after the digits must be F padding; it is upper-cased so either letter case
        // passes.
        if (!pinHex.substring(len + 2).toUpperCase().matches("F+")) {
            throw new Exception("pinblock format error");
        }
        return pinHex.substring(2, len + 2);
    }

    /**
     * ISO counterpart working on an 8-byte block; the PAN must have 12 or more digits, and shorter
     * ones are rejected.
     */
    private static String extractISOPinblock(byte[] pinblock, String pan) throws Exception {
        if (pinblock == null || pinblock.length != 8) {
            throw new Exception("pinblock error!");
        }
        if (pan != null && !pan.matches("\\p{Digit}+")) {
            throw new Exception("pan error!");
        }
        String panHex = null;
        if (pan.length() == 12) {
            panHex = "0000" + pan;
        } else if (pan.length() > 12) {
            pan = pan.substring(pan.length() - 1 - 12, pan.length() - 1);
            panHex = "0000" + pan;
        } else {
            throw new Exception("pan data error!");
        }
        String pinHex = Hex.toHexString(Util.Xor(pinblock, Hex.decode(panHex)));
        int len = Integer.parseInt(pinHex.substring(0, 2), 16);
        if (len > 12 || len < 4) {
            throw new Exception("pin length error");
        }
        if (!pinHex.substring(len + 2).toUpperCase().matches("F*")) {
            throw new Exception("pinblock format error");
        }
        return pinHex.substring(2, len + 2);
    }

    /**
     * 得到 Pinblock 的实例
     * 
     * @return 实例对象
     */
    public static Pinblock getInstance() {
         // Defaults to "ICBC", which encipherPin treats like "CUP" when choosing the expected key
         // type.
         return getInstance("ICBC");
    }

    /**
     * 得到 Pinblock 的实例
     * 
     * @param pinAlgorithm
     *            计算加密数据的算法；有效取值："ISO", "CUP", "ICBC"
     * @return 实例对象
     */
    public static Pinblock getInstance(String pinAlgorithm) {
        return new Pinblock(pinAlgorithm);
    }

    /**
     * 生成ISO或CUP标准的Pinblock
     * @param keyParam 用于加密Pinblock的密钥
     * @param pin 待加密的pin码
     * @param pan 用于生成Pinblock的pan码
     * @return Pinblock的密文形态的十六进制字节数组字符串
     * @throws Exception 加密过程中抛出的错误，具体见错误信息
     */
    public String encipherPin(HsmKeyParameter keyParam, String pin,  String pan) throws Exception {
        byte[] pinblock = null;
        String enciperKeyType = null;
        String pinType = null;

        // Any other name leaves the expected type null for Rules.parmCheck; the block format
        // itself follows the key's algorithm further down.
        if ("ISO".equalsIgnoreCase(pinAlgorithm)) {
            enciperKeyType = "DES";
        } else if ("CUP".equalsIgnoreCase(pinAlgorithm) || "ICBC".equalsIgnoreCase(pinAlgorithm)) {
            enciperKeyType = "SM4";
        }

        // SM2 public key parameters skip the symmetric formats and go to the envelope overload;
        // other asymmetric key types get the key type error.
        if (IcbcEnvironment.isICBCEnvironment() && keyParam instanceof IcbcAsymmetricKeyParameter) {
            IcbcAsymmetricKeyParameter iakp = (IcbcAsymmetricKeyParameter)keyParam;
            if (!"SM2public".equalsIgnoreCase(iakp.getKeyType())) {
                throw new ParmErrorException("key type error!");
            }
            return encipherPin(iakp.getPublicKey(), pin, pan);
        }
        // Any ClearKeyParameter whose type is not SM2public is rejected here, before the symmetric
        // branches are reached.
        if (keyParam instanceof ClearKeyParameter) {
            ClearKeyParameter ckp = (ClearKeyParameter)keyParam;
           if (!"SM2public".equalsIgnoreCase(ckp.getKeyType())) {
                throw new ParmErrorException("key type error!");
            }
            return encipherPin(ckp.getPublicKey(), pin, pan);
        }
        
        if (!Rules.parmCheck(enciperKeyType, keyParam, apiName)) {
            throw new ParmErrorException("key type error!");
        }
        // SM4 gives a 16-byte CUP block, DESede or DES an 8-byte ISO block; ECB with no padding
        // works because each block fills exactly one cipher block.
        pinType = keyParam.getAlgorithm();
        if ("SM4".equalsIgnoreCase(pinType)) {
            // _pinblock keeps a reference to the clear block after pinblock is reassigned to the
            // ciphertext, so the clear bytes can be zeroed after encryption.
            byte[] _pinblock = pinblock = buildCUPPinblock(pin, pan);
            pinblock = SymmetricCipher.blockCipher("SM4", "ECB", "NOPadding", true, keyParam, null, pinblock);
            Arrays.fill(_pinblock, (byte)0);
        } else if ("DESede".equalsIgnoreCase(pinType)) {
            byte[] _pinblock = pinblock = buildISOPinblock(pin, pan);
            pinblock = SymmetricCipher.blockCipher("DESede", "ECB", "NOPadding", true, keyParam, null, pinblock);
            Arrays.fill(_pinblock, (byte)0);
        } else if ("DES".equalsIgnoreCase(pinType)) {
            byte[] _pinblock = pinblock = buildISOPinblock(pin, pan);
            pinblock = SymmetricCipher.blockCipher("DES", "ECB", "NOPadding", true, keyParam, null, pinblock);
            Arrays.fill(_pinblock, (byte)0);
        }
        return Hex.toHexString(pinblock);
    }

    /**
     * Returns SM2#Base64 public key#Base64 wrapped pin key#hex SM4-encrypted CUP block#PAN; the
     * PAN part is the cut 12 digits, or the text null when no PAN is given.
     */
    String encipherPin(String recipientPublicKey, String pin, String pan) throws Exception {
        // Cuts any PAN that is not 12 digits to the 12 before its last digit, so the PAN written
        // into the result is the one XORed into the block.
        if (pan != null && pan.length() != 12) {
            pan = pan.substring(pan.length() - 1 - 12, pan.length() - 1);
        }
        byte[] pinblock = buildCUPPinblock(pin, pan);

        // A new random salt and iv on each call give a fresh pin key, so two envelopes for the
        // same PIN differ.
        SecureRandom rand = new SecureRandom();
        byte[] salt = new byte[20];
        rand.nextBytes(salt);
        byte[] iv = new byte[32];
        rand.nextBytes(iv);
        // The derived bytes become the SM4 key; in the ICBC environment both keys are loaded
        // through TempKeyBuilder, otherwise as ClearKeyParameter.
        byte[] pinKey = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, 16, salt, iv, 16);
        HsmKeyParameter pinKeyParam = null;
        if (IcbcEnvironment.isICBCEnvironment()) {
            pinKeyParam = TempKeyBuilder.LoadKey("SM4", false, pinKey);
        } else {
            pinKeyParam = ClearKeyParameter.getInstance("SM4", false, pinKey);
        }
        HsmKeyParameter recipientPublicKeyParam = null;
        if (IcbcEnvironment.isICBCEnvironment()) {
            recipientPublicKeyParam = TempKeyBuilder.LoadKey("SM2", false, Hex.decode(recipientPublicKey));
        } else {
            recipientPublicKeyParam = ClearKeyParameter.getInstance("SM2", false, Hex.decode(recipientPublicKey));
        }
        // The pin key is encrypted to the recipient's SM2 public key and then zeroed; the clear
        // pin block is zeroed after its SM4 encryption.
        byte[] pinkeyEnc = AsymmetricCipher.encipher("SM2", true, recipientPublicKeyParam, pinKey);
        Arrays.fill(pinKey, (byte)0);
        byte[] enc = SymmetricCipher.blockCipher("SM4", "ECB", "NOPadding", true, pinKeyParam, null, pinblock);
        Arrays.fill(pinblock, (byte)0);

        StringBuilder sb = new StringBuilder();
        sb.append("SM2").append("#");
        sb.append(Base64.toBase64String(Hex.decode(recipientPublicKey))).append("#");
        sb.append(Base64.toBase64String(pinkeyEnc)).append("#");
        sb.append(Hex.toHexString(enc)).append("#");
        sb.append(pan);
    
        return sb.toString();
    }

    /**
     * 转换ISO或CUP标准的Pinblock
     * @param pinKeyParam1 PINblock原密钥
     * @param pinKeyParam2 PINblock目标密钥
     * @param pinblockHex PINblock的密文形态的十六进制字节数组字符串
     * @param pan 用于生成PINblock的pan码
     * @return Pinblock的密文形态的十六进制字节数组字符串
     * @throws Exception 加密过程中抛出的错误，具体见错误信息
     */
    public String translatePin(HsmKeyParameter pinKeyParam1, HsmKeyParameter pinKeyParam2, String pinblockHex, String pan) throws Exception {
        if (pinblockHex == null) {
            throw new ParmErrorException("pinblock error!");
        }
        String pinblockType;
        // The hex length selects the cipher: 16 chars is one 8-byte DES or DESede block (by the
        // source key's algorithm), 32 chars one 16-byte SM4 block.
        if (pinblockHex.length() == 16) {
            pinblockType = (pinKeyParam1 != null && "DES".equalsIgnoreCase(pinKeyParam1.getAlgorithm())) ? "DES" : "DESede";
        } else if (pinblockHex.length() == 32) {
            pinblockType = "SM4";
        } else {
            throw new ParmErrorException("pinblock error!");
        }
        // Only the source key is checked here; the target key is checked by encipherPin.
        if ( !Rules.parmCheck(pinblockType, pinKeyParam1, apiName)) {
            throw new ParmErrorException("key type error!");
        }
        // The PIN is recovered in clear with the source key and the same PAN that built the block.
        String pin = null;
        if ("SM4".equalsIgnoreCase(pinblockType)) {
            pin = extractCUPPinblock(SymmetricCipher.blockCipher("SM4", "ECB", "NOPadding", false, pinKeyParam1, null, Hex.decode(pinblockHex)), pan);
        } else if ("DESede".equalsIgnoreCase(pinblockType)) {
            pin = extractISOPinblock(SymmetricCipher.blockCipher("DESede", "ECB", "NOPadding", false, pinKeyParam1, null, Hex.decode(pinblockHex)), pan);
        } else if ("DES".equalsIgnoreCase(pinblockType)) {
            pin = extractISOPinblock(SymmetricCipher.blockCipher("DES", "ECB", "NOPadding", false, pinKeyParam1, null, Hex.decode(pinblockHex)), pan);
        }
        // The target format follows pinKeyParam2 and this instance's pinAlgorithm, not the source
        // block, so a DES block can come back as an SM4 block or an SM2 envelope.
        return encipherPin(pinKeyParam2, pin, pan);
    }
}
