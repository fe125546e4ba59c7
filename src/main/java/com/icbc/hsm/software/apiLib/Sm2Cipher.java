package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;

/**
 * Sm2Cipher 使用指南
 * <p>Sm2Cipher 具有 SM2 公钥加密、私钥解密功能。</p>
 */
public class Sm2Cipher {
    private Sm2Cipher () {}

    /**
     * 解密数据
     * @param privateKey 私钥
     * @param enciphered 密文数据
     * @return 明文数据
     * @throws Exception 解密过程中抛出的错误，具体见错误信息
     */
    public static byte[] decipher(HsmKeyParameter privateKey, byte[] enciphered) throws Exception {
        int length = enciphered.length;
        return AsymmetricCipher.encipher("SM2", false, privateKey, enciphered);
    }

    /**
     * 加密数据
     * @param publicKey 公钥
     * @param plain 明文数据
     * @return 密文数据
     * @throws Exception 加密过程中抛出的错误，具体见错误信息
     */
    public static byte[] encipher(HsmKeyParameter publicKey, byte[] plain) throws Exception {
        int length = plain.length;
        return AsymmetricCipher.encipher("SM2", true, publicKey, plain);
     }
}
