/*
 * Wraps a GCMBlockCipher over AES in an init, cipher and reset cycle. init builds a fresh cipher
 * from the AEAD parameters. docipher runs a whole message through it and returns ciphertext with
 * the tag appended, or plaintext once the tag is checked. getMac reads the tag of the last
 * operation.
 */
package com.icbc.hsm.software.basic.extend;

import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.GCMBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.gcm.GCMMultiplier;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AEADParameters;

/**
 * AES-GCM加解密,输出字节包括密文和MAC
 * usage:
 *  AEADParameters parameters = new AEADParameters(new KeyParameter(keydata), 128, iv);
 *  AesGcmCipherOfICBC gcm = AesGcmCipherOfICBC.getInstance();
 *  gcm.init(true, parameters);
 *  byte[] output = gcm.docipher(inputData);
 *  gcm.reset();
 */
public class AesGcmCipherOfICBC {


    /**
     * Null until init. While it is null, docipher throws, and getMac and reset fail with
     * NullPointerException.
     */
    private GCMBlockCipher cipher=null;


    private AEADParameters parameters=null;

    public  static AesGcmCipherOfICBC getInstance(){
        return new AesGcmCipherOfICBC();
    }

    /**
     * 初始化,指定乘法器、加解密类型,包装KEY,IV,AAD参数
     */
    private void init(GCMMultiplier multiplier, boolean isEncryptType,
                      AEADParameters parameters) {
        this.parameters = parameters;
        // A new cipher is built on every init, so earlier state is discarded. A null multiplier
        // lets the library use its default.
        this.cipher = new GCMBlockCipher(new AESEngine(), multiplier);
        this.cipher.init(isEncryptType, parameters);
    }

    /**
     * 对数据进行加解密
     *
     * @param inputData 输入数据
     * @return 输出数据
     * @throws Exception 异常
     */
    public byte[] docipher(byte[] inputData) throws Exception {
        if (this.cipher == null)
            throw new Exception("cipher instance not initialized!");

        // The size includes the tag when encrypting and excludes it when decrypting. With a
        // 128-bit tag, 10 input bytes encrypt to 26.
        byte[] outputData = new byte[this.cipher.getOutputSize(inputData.length)];
        int inputlen = this.cipher.processBytes(inputData, 0, inputData.length, outputData, 0);
        this.cipher.doFinal(outputData, inputlen);

        return outputData;
    }

    /**
     * 获取加解密运算过程mac数据, 用于检测和认证.
     *
     * @return 返回加密所得到的MAC
     */
    public byte[] getMac() {
        return this.cipher.getMac();
    }

    /**
     * 初始化操作
     *
     * @param isEncryptType    是否加密模式
     */
    public void init( boolean isEncryptType,
                     AEADParameters parameters) {
        init(null, isEncryptType, parameters);
    }

    /**
     * 复位操作
     */
    public void reset() {
        // Clears the cipher's processing state and drops the stored parameters; the cipher object
        // itself is kept.
        this.cipher.reset();
        this.parameters=null;
    }


}
