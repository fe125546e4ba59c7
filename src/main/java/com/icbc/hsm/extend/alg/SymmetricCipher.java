/*
 * Static helpers run AES, DES, DESede or SM4 through the Bouncy Castle block-cipher classes,
 * picked by case-insensitive names. Both blockCipher and streamCipher build a cipher in the same
 * steps: choose the engine, wrap it in the chosen mode and attach an IV, wrap that in a buffered
 * or padded cipher, then init. Then blockCipher handles one byte array, while streamCipher copies
 * an input stream to an output stream in 4 KB chunks. getCheckValue uses blockCipher to encrypt a
 * block of zero bytes, in ECB mode with no padding.
 */
package com.icbc.hsm.extend.alg;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.DataLengthException;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CFBBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.OFBBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.BlockCipherPadding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.X923Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.hsm.software.exception.ParmErrorException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * 对称密码算法
 */
public class SymmetricCipher {

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private SymmetricCipher() {
    }

    /**
     * 分组密码
     *
     * @param algName 算法名称
     * @param modeName 分组模式
     * @param paddingName 加密填充模式
     * @param isEnc 加密/解密
     * @param key 密钥
     * @param iv 初始化向量
     * @param in 输入数据
     * @return 返回密文或者明文
     * @throws Exception inner exception
     */
    public static byte[] blockCipher(String algName, String modeName, String paddingName, boolean isEnc,
        CipherParameters key, byte[] iv, byte[] in)
        throws Exception {
        // Names are compared with equalsIgnoreCase, so "aes" and "Aes" both choose AESEngine, and
        // an unknown name throws before any key or data is read.
        BlockCipher algInst = null;
        if ("AES".equalsIgnoreCase(algName)) {
            algInst = new AESEngine();
        } else if ("DES".equalsIgnoreCase(algName)) {
            algInst = new DESEngine();
        } else if ("DESede".equalsIgnoreCase(algName)) {
            algInst = new DESedeEngine();
        } else if ("SM4".equalsIgnoreCase(algName)) {
            algInst = new SM4Engine();
        } else {
            throw new ParmErrorException("Cipher Algorithm Name error:" + algName);
        }

        // The length is read from the bare engine before any mode wraps it: 16 for AES and SM4, 8
        // for DES and DESede. Later checks that an IV matches the block size compare against this
        // value.
        int ivLen = algInst.getBlockSize();
        CipherParameters encParam = key;
        if ("CBC".equalsIgnoreCase(modeName)) {
            algInst = new CBCBlockCipher(algInst);
            // default to an all-zero IV
            if (iv == null) {
                byte tmpIv[] = new byte[ivLen];
                encParam = new ParametersWithIV(key, tmpIv);
            } else {
                if (iv.length != ivLen) {
                    throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
                }
                encParam = new ParametersWithIV(key, iv);
            }
        } else if ("ECB".equalsIgnoreCase(modeName)) {
        } else if ("CFB".equalsIgnoreCase(modeName)) {
            // The 8-bit feedback size makes the CFB wrapper report a block size of 1 byte. So the
            // NOPadding alignment check below passes for any input length in this mode.
            CFBBlockCipher cfgEng = new CFBBlockCipher(algInst, 8);
            algInst = cfgEng;
            // If iv is null, encParam stays the bare key, so no IV is passed from here. An IV of
            // the wrong length throws rather than being cut or padded.
            if (iv != null && iv.length == ivLen) {
                encParam = new ParametersWithIV(key, iv);
            } else if (iv != null) {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else if ("OFB".equalsIgnoreCase(modeName)) {
            // OFB uses the same 8-bit feedback, and the same IV rules, as the CFB branch above.
            OFBBlockCipher ofbEng = new OFBBlockCipher(algInst, 8);
            algInst = ofbEng;
            if (iv != null && iv.length == ivLen) {
                encParam = new ParametersWithIV(key, iv);
            } else if (iv != null) {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else {
            throw new ParmErrorException("Cipher Algorithm Mode error:" + modeName);
        }

        BufferedBlockCipher cipher = null;
        if ("NOPadding".equalsIgnoreCase(paddingName)) {
            // algInst is the wrapped mode cipher here, so the size it reports depends on the mode.
            // With AES in CBC, a 20-byte input gives 20 % 16 = 4 and throws, while the same input
            // in CFB or OFB passes.
            if (in.length % algInst.getBlockSize() != 0) {
                throw new DataLengthException(
                    "data not block size aligned: data len:" + in.length + "; block size:" + algInst.getBlockSize());
            }
            cipher = new BufferedBlockCipher(algInst);
        } else if ("PKCS5Padding".equalsIgnoreCase(paddingName)) {
            BlockCipherPadding padding = new PKCS7Padding();
            cipher = new PaddedBufferedBlockCipher(algInst, padding);
        } else if ("PKCS7Padding".equalsIgnoreCase(paddingName)) {
            BlockCipherPadding padding = new PKCS7Padding();
            cipher = new PaddedBufferedBlockCipher(algInst, padding);
        } else if ("X9.23".equalsIgnoreCase(paddingName)) {
            BlockCipherPadding padding = new X923Padding();
            // The pad bytes before the final count byte come from the SecureRandom, so two
            // encryptions of the same data can give different ciphertext.
            padding.init(new SecureRandom());
            cipher = new PaddedBufferedBlockCipher(algInst, padding);
        } else {
            throw new ParmErrorException("Cipher Algorithm Padding error:" + paddingName);
        }

        // The cipher is set up only after the engine, mode and padding are all fixed. isEnc
        // chooses between encrypting and decrypting with the same parameters.
        cipher.init(isEnc, encParam);

        // getOutputSize gives an upper bound, not the exact length. AES with PKCS7 encrypting 20
        // bytes gives 32. Decrypting those 32 bytes also gives a bound of 32, but doFinal removes
        // the padding and returns 20.
        int encLen = cipher.getOutputSize(in.length);
        byte[] encData = new byte[encLen];

        try {
            int tmpLen = cipher.processBytes(in, 0, in.length, encData, 0);
            tmpLen += cipher.doFinal(encData, tmpLen);
            cipher.reset();
            // When padding is stripped, the result is fewer bytes than the buffer, so only the
            // first tmpLen bytes are copied out. A full-length result is returned without a copy.
            if (tmpLen < encLen) {
                byte[] tmpData = new byte[tmpLen];
                System.arraycopy(encData, 0, tmpData, 0, tmpLen);
                return tmpData;
            } else {
                return encData;
            }
        } catch (Exception e) {
            // The exception is rethrown as it is, so DataLengthException or a padding error from
            // doFinal reaches the caller.
            throw e;
        }
    }

    /**
     * 计算校验值
     *
     * @param keyType 密钥类型
     * @param key 密钥结构
     * @return 校验值
     * @throws Exception Exception内部异常
     */
    public static byte[] getCheckValue(String keyType, CipherParameters key)
        throws Exception {
        byte[] in = null;
        // The separate if statements each set the input size from keyType. Only an unknown type
        // leaves in null.
        if ("SM4".equalsIgnoreCase(keyType)) {
            in = new byte[16];
        }
        if ("AES".equalsIgnoreCase(keyType)) {
            in = new byte[16];
        }
        if ("DES".equalsIgnoreCase(keyType)) {
            in = new byte[8];
        }
        if ("DESede".equalsIgnoreCase(keyType)) {
            in = new byte[8];
        }
        if (in == null) {
            throw new ParmErrorException("key type error!");
        }
        // The check value is the whole ciphertext of one block of zero bytes: 16 bytes for SM4 and
        // AES, 8 for DES and DESede. The input is always exactly one block, so NOPADDING never
        // fails the alignment check.
        return blockCipher(keyType, "ECB", "NOPADDING", true, key, null, in);
    }

    /**
     * 流密码
     *
     * @param algName 算法名称
     * @param modeName 分组模式
     * @param paddingName 加密填充模式
     * @param isEnc 加密/解密
     * @param key 密钥
     * @param iv 初始化向量
     * @param in 输入流
     * @param out 输出流
     * @return 返回处理字节数
     * @throws Exception Exception内部异常
     */
    public static Long streamCipher(String algName, String modeName, String paddingName, boolean isEnc,
        CipherParameters key, byte[] iv, InputStream in, OutputStream out)
        throws Exception {

        BlockCipher algInst = null;
        if ("AES".equalsIgnoreCase(algName)) {
            algInst = new AESEngine();
        } else if ("DES".equalsIgnoreCase(algName)) {
            algInst = new DESEngine();
        } else if ("DESede".equalsIgnoreCase(algName)) {
            algInst = new DESedeEngine();
        } else if ("SM4".equalsIgnoreCase(algName)) {
            algInst = new SM4Engine();
        } else {
            throw new ParmErrorException("Cipher Algorithm Name error:" + algName);
        }

        int ivLen = algInst.getBlockSize();
        CipherParameters encParam = key;
        if ("CBC".equalsIgnoreCase(modeName)) {
            algInst = new CBCBlockCipher(algInst);
            // default to an all-zero IV
            if (iv == null) {
                byte tmpIv[] = new byte[ivLen];
                encParam = new ParametersWithIV(key, tmpIv);
            } else {
                if (iv.length != ivLen) {
                    throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
                }
                encParam = new ParametersWithIV(key, iv);
            }
        } else if ("ECB".equalsIgnoreCase(modeName)) {
            // nothing to do
        } else if ("CFB".equalsIgnoreCase(modeName)) {
            CFBBlockCipher cfgEng = new CFBBlockCipher(algInst, 8);
            algInst = cfgEng;
            if (iv != null && iv.length == ivLen) {
                encParam = new ParametersWithIV(key, iv);
            } else if (iv != null) {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else if ("OFB".equalsIgnoreCase(modeName)) {
            OFBBlockCipher ofbEng = new OFBBlockCipher(algInst, 8);
            algInst = ofbEng;
            if (iv != null && iv.length == ivLen) {
                encParam = new ParametersWithIV(key, iv);
            } else if (iv != null) {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else {
            throw new ParmErrorException("Cipher Algorithm Mode error:" + modeName);
        }

        BufferedBlockCipher cipher = null;
        if ("NOPadding".equalsIgnoreCase(paddingName)) {
            // The alignment check relies on the count in.available() reports before any read. The
            // data actually read later is not checked against it again.
            if (in.available() % algInst.getBlockSize() != 0) {
                throw new DataLengthException(
                    "input stream data not block size aligned: data len:" + in.available() + "; block size:"
                        + algInst.getBlockSize());
            }
            cipher = new BufferedBlockCipher(algInst);
        } else if ("PKCS5Padding".equalsIgnoreCase(paddingName)) {
            BlockCipherPadding padding = new PKCS7Padding();
            cipher = new PaddedBufferedBlockCipher(algInst, padding);
        } else if ("PKCS7Padding".equalsIgnoreCase(paddingName)) {
            BlockCipherPadding padding = new PKCS7Padding();
            cipher = new PaddedBufferedBlockCipher(algInst, padding);
        } else if ("X9.23".equalsIgnoreCase(paddingName)) {
            BlockCipherPadding padding = new X923Padding();
            padding.init(new SecureRandom());
            cipher = new PaddedBufferedBlockCipher(algInst, padding);
        } else {
            throw new ParmErrorException("Cipher Algorithm Padding error:" + paddingName);
        }

        cipher.init(isEnc, encParam);

        Long totalLen = new Long(0);
        int bufSize = 4 * 1024;
        // newBuf is sized by getOutputSize(4096) on the freshly set-up cipher. This leaves room
        // for one chunk's output plus any leftover partial block, and for the last output from
        // doFinal, which reuses the same buffer.
        int encLen = cipher.getOutputSize(bufSize);
        byte[] oldBuf = new byte[bufSize];
        byte[] newBuf = new byte[encLen];

        try {
            int oldLen;
            // read may return fewer than 4096 bytes, so only oldLen bytes are passed on.
            // processBytes may hold back a partial block and return 0, and then nothing is written
            // for that chunk.
            while ((oldLen = in.read(oldBuf, 0, bufSize)) != -1) {
                int newLen = cipher.processBytes(oldBuf, 0, oldLen, newBuf, 0);
                // The total counts input bytes read, not output bytes written. AES with PKCS7
                // encrypting a 20-byte stream writes 32 bytes but returns 20.
                totalLen += oldLen;
                if (newLen > 0) {
                    out.write(newBuf, 0, newLen);
                }
            }
            // doFinal writes the last block, adding padding when encrypting or removing it when
            // decrypting. It must run after the loop has used up the stream.
            int newLen = cipher.doFinal(newBuf, 0);
            if (newLen > 0) {
                out.write(newBuf, 0, newLen);
            }
        } catch (Exception e) {
            // On failure the cipher state is reset before the exception goes to the caller.
            // Neither stream is closed in this method, on any path.
            cipher.reset();
            throw e;
        }
        cipher.reset();
        return totalLen;
    }

}
