/*
 * Protects a user's password for an electronic banking password change, and turns an enciphered
 * password into a fixed-size storage record. One route wraps a fresh SM4 key under an SM2 public
 * key and encrypts the password with that key. The other route encrypts the password directly
 * under an SM4 pin key. Both use SM4-CBC with the 16-byte random code as IV, and their Base64
 * output is what storPwd later decrypts. storPwd and storByPass hash the password together with a
 * storage id using SM3, build a 48-byte block, and encrypt it under an SM4 storage key.
 */
package com.icbc.hsm.software.apiLib.internal;

import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.hsm.software.apiLib.Hash;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;

/**
 * 电子银行修改密码需求 cls
 */
public class EbankPass {
    /**
     * Usage tag passed to Rules.parmCheck: "pin" for keys that encrypt or decrypt the password,
     * "pvk" for the storage key used by storPwd and storByPass.
     */
    private static final String API_NAME = "pin";
    private static final String API_NAME_PVK = "pvk";
    private String pwdAlgorithm = null;


    private EbankPass(final String Algorithm) {
        this.pwdAlgorithm = Algorithm;
    }

    /**
     * Each call builds a new instance; instances share no state, so callers may keep one or create
     * one per request.
     */
    public static EbankPass getInstance(final String Algorithm) {
        return new EbankPass(Algorithm);
    }

    /**
     * icbc Asymmetric key encipher password
     *
     * @param publicKey  sm2 icbc public key
     * @param passport   password clear text
     * @param randomCode array 16 byte length.
     * @return "SM2#publicKey#encryptedKey#encryptedPassword#randomCode", each part Base64 encoded
     * @throws Exception
     */
    public String encipherPwd(IcbcAsymmetricKeyParameter publicKey, String passport,
                              byte[] randomCode) throws Exception {
        if (randomCode.length != 16) {
            throw new Exception("Random ID length error!");
        }
        if (passport == null) {
            throw new ParmErrorException("passport is null!");
        }
        if (randomCode == null || randomCode.length != 16) {
            throw new ParmErrorException("Random ID must be 16 bytes!");
        }
        //1.生成随机salt
        SecureRandom secureRandom = new SecureRandom();
        // The salt and the 32 random bytes below are fresh on every call, so each call derives a
        // different one-time SM4 key.
        byte[] salt = new byte[20];//随机生成salt 20bytes
        secureRandom.nextBytes(salt);

        //2.随机生成一个内容
        byte[] s = new byte[32];
        secureRandom.nextBytes(s);
        //3.生成随机密钥加密key 长度128
        byte[] passwordHex = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, 16, salt, s, 128);

        ClearKeyParameter encKey = null;
        // The one-time key is loaded through TempKeyBuilder only when the ICBC environment is
        // detected; otherwise it is used as a plain clear key.
        if (IcbcEnvironment.isICBCEnvironment()) {
            encKey = TempKeyBuilder.LoadKey("SM4", false, passwordHex);
        } else {
            encKey = ClearKeyParameter.getInstance("SM4", false, passwordHex);
        }
        //4加密生成的密钥
        byte[] encode = AsymmetricCipher.encipher("SM2", true, publicKey, passwordHex);
        //5.清零
        Arrays.fill(passwordHex, (byte) 0);
        //6.用生成的密钥加密鉴权
        byte[] authentication = SymmetricCipher.blockCipher("SM4", "CBC", "PKCS5PADDING",
                true, encKey, randomCode, passport.getBytes());
        // The public key is held as a hex string, so it is hex-decoded first and the raw bytes are
        // Base64 encoded, matching the encoding of the other four fields.
        return "SM2" + "#" + Base64.toBase64String(Hex.decode(publicKey.getPublicKey())) +
                "#" + Base64.toBase64String(encode) + "#" +
                Base64.toBase64String(authentication) + "#" + Base64.toBase64String(randomCode);
    }

    /**
     * Enciphers the password with an SM4 pin key in CBC mode, using the random code as IV.
     *
     * @param sk         SM4 pin key
     * @param passport   password clear text
     * @param randomCode array 16 byte length.
     * @return Base64 encoded cipher text
     * @throws Exception
     */
    public String encipherPwd(IcbcSymmetricKeyParameter sk, String passport,
                              byte[] randomCode) throws Exception {
        // Only an SM4 key tagged for pin use is accepted; a storage key fails here.
        if (!Rules.parmCheck("SM4", sk, API_NAME)) {
            throw new ParmErrorException("key type error!");
        }
        if (passport == null) {
            throw new ParmErrorException("passport is null!");
        }
        if (randomCode == null || randomCode.length != 16) {
            throw new ParmErrorException("Random ID must be 16 bytes!");
        }

        //1.加密
        byte[] encode = SymmetricCipher.blockCipher("SM4",
                "CBC", "PKCS5PADDING", true, sk, randomCode, passport.getBytes());
        if (encode == null || encode.length == 0) {
            throw new ParmErrorException("encipher error! ");
        }
        // The result is the encPas input expected by storPwd, which decrypts it with the same key
        // and the same random code as IV. getBytes and new String there both use the platform
        // default charset.
        return Base64.toBase64String(encode);
    }

    /**
     * Builds the same 48-byte storage block as storPwd, but hashes the enciphered password string
     * as given, without decrypting it, and takes the length field from that string.
     */
    public String storByPass(IcbcSymmetricKeyParameter stork, String encPas, String storid) throws Exception {
        if (!Rules.parmCheck("SM4", stork, API_NAME_PVK)) {
            throw new ParmErrorException("storkey key type error!");
        }
        if (encPas == null) {
            throw new ParmErrorException("encPass passport is null!");
        }
        if (storid == null || storid.length() != 16) {
            throw new ParmErrorException("storID ID must be 16 bytes!");
        }
        // The SM3 input is the password text followed by the 16-character storage id; SM3 yields
        // 32 bytes, which fill bytes 4 to 35.
        String passportIdStor = encPas + storid;
        Hash sm3 = Hash.getInstance("SM3");
        byte[] storIdP = null;
        try {
            storIdP = sm3.GenerateHash(passportIdStor.getBytes());
        } catch (Exception e) {
            throw new ParmErrorException("storPwd: Hash fail!" + e.getMessage());
        }
        byte[] returnBytes = new byte[48];
        int length = encPas.length();
        // The length is left-padded to four ASCII digits: a length of 8 gives "0008" and 12 gives
        // "0012".
        byte[] lengthBym = length < 10 ? ("000".concat(String.valueOf(length)).getBytes())
                : ("00".concat(String.valueOf(length)).getBytes());
        //endbyte
        byte[] endByte = "0C0C0C0C0C0C0C0C0C0C0C0C".getBytes();
        // Layout is 4 length bytes, 32 hash bytes, then the first 12 ASCII bytes of the filler
        // string. That makes 48 bytes, exactly three 16-byte SM4 blocks, which NOPADDING requires.
        System.arraycopy(lengthBym, 0, returnBytes, 0, 4);
        System.arraycopy(storIdP, 0, returnBytes, 4, 32);
        System.arraycopy(endByte, 0, returnBytes, 36, 12);

        //2.加密
        byte[] encode = SymmetricCipher.blockCipher("SM4",
                "CBC", "NOPADDING", true, stork, null, returnBytes);
        if (encode == null || encode.length == 0) {
            throw new ParmErrorException("encipher error! ");
        }
        return Base64.toBase64String(encode);
    }

    /**
     * 用户密码存储加密请求
     *
     * @param sk         SM4 pin key
     * @param stork      SM4 pvk storage key
     * @param encPas     Base64 encoded enciphered password
     * @param randomCode 16 character random code
     * @param storid     16 character storage id
     * @return Base64 encoded storage cipher text
     * @throws Exception
     */
    public String storPwd(final HsmKeyParameter sk, final IcbcSymmetricKeyParameter stork,
                          final String encPas, final String randomCode, final String storid) throws Exception {
        // The two keys have separate roles: sk must be a pin key that reverses encipherPwd, and
        // stork must be a pvk storage key.
        if (!Rules.parmCheck("SM4", sk, API_NAME)) {
            throw new ParmErrorException("enckey key type error!");
        }
        if (!Rules.parmCheck("SM4", stork, API_NAME_PVK)) {
            throw new ParmErrorException("storkey key type error!");
        }
        if (encPas == null) {
            throw new ParmErrorException("encPass passport is null!");
        }
        // The length check counts characters. The IV is randomCode.getBytes(), so it is 16 bytes
        // only when each character encodes to one byte.
        if (randomCode == null || randomCode.length() != 16) {
            throw new ParmErrorException("Random ID must be 16 bytes!");
        }
        if (storid == null || storid.length() != 16) {
            throw new ParmErrorException("storID ID must be 16 bytes!");
        }
        //1.解密
        byte[] decode = SymmetricCipher.blockCipher("SM4",
                "CBC", "PKCS5PADDING", false, sk, randomCode.getBytes(), Base64.decode(encPas));
        if (decode == null || decode.length == 0) {
            throw new ParmErrorException("decipher error! ");
        }
        // The decrypted bytes are the clear password; its character count, not the cipher text
        // length, goes into the length field.
        String passport = new String(decode);
        String passportIdStor = passport + storid;
        Hash sm3 = Hash.getInstance("SM3");
        byte[] storIdP = null;
        try {
            storIdP = sm3.GenerateHash(passportIdStor.getBytes());
        } catch (Exception e) {
            throw new ParmErrorException("storPwd: Hash fail!" + e.getMessage());
        }
        byte[] returnBytes = new byte[48];
        int length = passport.length();
        byte[] lengthBym = length < 10 ? ("000".concat(String.valueOf(length)).getBytes())
                : ("00".concat(String.valueOf(length)).getBytes());
        //endbyte
        byte[] endByte = "0C0C0C0C0C0C0C0C0C0C0C0C".getBytes();
        System.arraycopy(lengthBym, 0, returnBytes, 0, 4);
        System.arraycopy(storIdP, 0, returnBytes, 4, 32);
        System.arraycopy(endByte, 0, returnBytes, 36, 12);

        //2.加密
        byte[] encode = SymmetricCipher.blockCipher("SM4",
                "CBC", "NOPADDING", true, stork, null, returnBytes);
        // The output has the same 48-byte block layout as storByPass, so both give 48 bytes of
        // cipher text before Base64.
        if (encode == null || encode.length == 0) {
            throw new ParmErrorException("encipher error! ");
        }

        return Base64.toBase64String(encode);
    }
}
