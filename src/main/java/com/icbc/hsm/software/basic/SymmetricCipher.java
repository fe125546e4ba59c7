/*
 * Encrypts and decrypts with AES, DES, DESede or SM4, picking engine, mode and padding from name
 * strings that ignore case. The byte-array and stream paths build the same chain: an engine,
 * optionally wrapped by a CBC, CFB or OFB mode, then a buffered cipher with or without padding,
 * initialised with the converted key and, where given, an IV. GCM exists only on the byte-array
 * path and returns early without the padding stage. getCheckValue reuses the byte-array path in
 * ECB without padding. A second overload hands the work to a native library when implType asks for
 * it.
 */
package com.icbc.hsm.software.basic;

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
import com.icbc.bcprov.org.bouncycastle.crypto.modes.GCMBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.OFBBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.BlockCipherPadding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.X923Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.engine.ICBC_SWSOFT_JNI_CIP;
import com.icbc.engine.ICBC_SWSOFT_JNI_UTILS;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * 数据对称加密、解密算法(字节数组)
 */
public class SymmetricCipher {

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private SymmetricCipher() {
        super();
    }

    /**
     * 数据块模式的对称加密、解密
     * @param cipherAlgorithm
     *            加解密算法AES DES DESede, 或国密SM4
     * @param cipherMode
     *            加解密模式, CBC ECB CFB OFB GCM
     * @param cipherPadding
     *            加解密填充模式, NoPading PKCS5Padding PKCS7Padding X9.23
     * @param isEncryptMode
     *            是否加密模式, 是否true为加密,否则为解密
     * @param hsmKey
     *            密钥
     * @param iv
     *            加解密模式为CBC和CFB和OFB时的加解密偏移量
     * @param input
     *            输入数据
     *
     * @return 返回数据
     */
    public static byte[] blockCipher(String cipherAlgorithm, String cipherMode, String cipherPadding, boolean isEncryptMode,
                                     CipherParameters hsmKey, byte[] iv, byte[] input) throws Exception {
        BlockCipher blockcipher;
        // The key is converted once here. IV modes later wrap this value in ParametersWithIV,
        // while ECB passes it on unchanged.
        CipherParameters cipherParameters = Helper.toBCkey(hsmKey);

        // Names are compared ignoring case, so "aes" and "AES" pick the same engine. Any other
        // name, including null, reaches the exception.
        if ("AES".equalsIgnoreCase(cipherAlgorithm) == true) {
            blockcipher = new AESEngine();
        } else if ("DES".equalsIgnoreCase(cipherAlgorithm) == true) {
            blockcipher = new DESEngine();
        } else if ("DESede".equalsIgnoreCase(cipherAlgorithm) == true) {
            blockcipher = new DESedeEngine();
        } else if ("SM4".equalsIgnoreCase(cipherAlgorithm) == true) {
            blockcipher = new SM4Engine();
        } else {
            throw new ParmErrorException("Cipher Algorithm Name error:" + cipherAlgorithm);
        }

        // Taken from the bare engine before any mode wraps it: 16 for AES and SM4, 8 for DES and
        // DESede. Every IV length is checked against this value.
        int blockSize = blockcipher.getBlockSize();
        if ("CBC".equalsIgnoreCase(cipherMode) == true) {
            blockcipher = new CBCBlockCipher(blockcipher);
            // In CBC a null IV becomes an all-zero block of blockSize bytes, so encryption and
            // decryption without an IV still pair up.
            if (iv == null) {
                byte[] zero = new byte[blockSize];
                cipherParameters = new ParametersWithIV(cipherParameters, zero);
            } else if (iv.length == blockSize) {
                cipherParameters = new ParametersWithIV(cipherParameters, iv);
            } else {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else if ("ECB".equalsIgnoreCase(cipherMode) == true) {
            // ECB模式不使用偏移量
        } else if ("CFB".equalsIgnoreCase(cipherMode) == true) {
            // The 8 sets an 8-bit segment, so the wrapped cipher reports a block size of 1 byte.
            // The NOPadding length check below therefore accepts any input length in CFB and OFB.
            blockcipher = new CFBBlockCipher(blockcipher, 8);
            // A null IV leaves the key without ParametersWithIV. A non-null IV of the wrong length
            // is rejected.
            if (iv != null && iv.length == blockSize) {
                cipherParameters = new ParametersWithIV(cipherParameters, iv);
            } else if (iv != null) {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else if ("OFB".equalsIgnoreCase(cipherMode) == true) {
            blockcipher = new OFBBlockCipher(blockcipher, 8);
            if (iv != null && iv.length == blockSize) {
                cipherParameters = new ParametersWithIV(cipherParameters, iv);
            } else if (iv != null) {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else if ("GCM".equalsIgnoreCase(cipherMode) == true) {
            // GCM skips the padding stage and returns straight from this branch, so cipherPadding
            // is ignored for this mode. The null multiplier lets the library choose its default.
            GCMBlockCipher gcm = new GCMBlockCipher(blockcipher, null);
            gcm.init(isEncryptMode, new ParametersWithIV(cipherParameters, iv));
            // When encrypting, the size is the input length plus the tag. When decrypting, it is
            // the input minus the tag, and doFinal checks the tag and throws on mismatch. With the
            // default 128-bit tag, 20 plaintext bytes give 36.
            int outputSize = gcm.getOutputSize(input.length);
            byte[] output = new byte[outputSize];
            int processSize = gcm.processBytes(input, 0, input.length, output, 0);
            gcm.doFinal(output, processSize);
            return output;

        } else {
            throw new ParmErrorException("Cipher Algorithm Mode error:" + cipherMode);
        }

        BufferedBlockCipher bufferedCipher;
        // The check uses the wrapped cipher's block size. With AES in ECB or CBC, a 20-byte input
        // is rejected while 32 bytes pass.
        if ("NOPadding".equalsIgnoreCase(cipherPadding) == true) {
            if (input.length % blockcipher.getBlockSize() != 0) {
                throw new DataLengthException("data not block size aligned: data len:" + input.length + "; block size:" + blockcipher.getBlockSize());
            }
            bufferedCipher = new BufferedBlockCipher(blockcipher);
        } else if ("PKCS5Padding".equalsIgnoreCase(cipherPadding) == true) {
            BlockCipherPadding pcks7 = new PKCS7Padding();
            bufferedCipher = new PaddedBufferedBlockCipher(blockcipher, pcks7);
        } else if ("PKCS7Padding".equalsIgnoreCase(cipherPadding) == true) {
            BlockCipherPadding pcks7 = new PKCS7Padding();
            bufferedCipher = new PaddedBufferedBlockCipher(blockcipher, pcks7);
        } else if ("X9.23".equalsIgnoreCase(cipherPadding) == true) {
            BlockCipherPadding x923 = new X923Padding();
            // Seeding with SecureRandom makes the X9.23 filler bytes random, and only the last
            // byte, the pad count, is fixed. Two encryptions of the same data can therefore
            // differ, while decryption still works.
            x923.init(new SecureRandom());
            bufferedCipher = new PaddedBufferedBlockCipher(blockcipher, x923);
        } else {
            throw new ParmErrorException("Cipher Algorithm Padding error:" + cipherPadding);
        }

        bufferedCipher.init(isEncryptMode, cipherParameters);
        // Upper bound for the result. Encrypting 20 bytes with AES and PKCS7 gives 32. When
        // decrypting, the bound equals the input length because the pad size is not yet known.
        int outsize = bufferedCipher.getOutputSize(input.length);
        byte[] output = new byte[outsize];

        int psize;
        int dsize;
        try {
            psize = bufferedCipher.processBytes(input, 0, input.length, output, 0);
        } catch (Exception e) {
            throw e;
        }
        try {
            // doFinal writes after the bytes already produced. When encrypting it adds the last
            // padded block; when decrypting it removes and checks the padding.
            dsize = bufferedCipher.doFinal(output, psize);
        } catch (Exception e) {
            throw e;
        }

        int ltotal = psize + dsize;
        // Reset clears any buffered state; the cipher is local, so nothing carries over between
        // calls.
        bufferedCipher.reset();

        // Decryption with padding usually yields fewer bytes than outsize. For example, 32 bytes
        // of AES ciphertext holding 5 pad bytes give ltotal 27, so the first 27 bytes are copied
        // out. Otherwise the full buffer is returned.
        if (ltotal < outsize) {
            byte[] trimdata = new byte[ltotal];
            System.arraycopy(output, 0, trimdata, 0, ltotal);
            return trimdata;
        } else {
            return output;
        }
    }

    /**
     * 数据块模式的对称加密、解密（经JNI接口运算）
     * @param cipherAlgorithm
     *            加解密算法AES DES DESede, 或国密SM4
     * @param cipherMode
     *            加解密模式
     * @param cipherPadding
     *            加解密填充模式
     * @param isEncryptMode
     *            是否加密模式, 是否true为加密,否则为解密
     * @param hsmKey
     *            密钥
     * @param iv
     *            加解密偏移量
     * @param input
     *            输入数据
     * @param implType
     *            为"1"时经JNI接口运算, 否则返回null
     * @return 返回数据
     */
    public static byte[] blockCipher(String cipherAlgorithm, String cipherMode, String cipherPadding, boolean isEncryptMode,
                                     CipherParameters hsmKey, byte[] iv, byte[] input, String implType) throws Exception {
        // Stays null, and is returned as null, whenever implType is not "1"; no Java cipher is
        // used on this path.
        byte[] outPutData = null;
        if (implType.equals("1")) {
            // 1.从HsmKey中解析明文密钥字符串
            String plainKey = KeyHandle.parsePlainKeyStringFromKeyParam((HsmKeyParameter) hsmKey);

            ICBC_SWSOFT_JNI_UTILS icbc = new ICBC_SWSOFT_JNI_UTILS();

            // 2.选择算法
            int algId = SansceAlgHandle.selectAlgId(cipherAlgorithm, cipherPadding, cipherMode);

            // 3.判断模式
            ICBC_SWSOFT_JNI_CIP resultCode;
            if (isEncryptMode) {
                resultCode = icbc.WRP_ICBC_Symetric_encrypt(input, algId, iv, plainKey, 0, null);
            } else {
                resultCode = icbc.WRP_ICBC_Symetric_decrypt(input, algId, iv, plainKey, 0, null);
            }
            // 处理返回码
            outPutData = SansceAlgHandle.processReturnCode(resultCode, "SymmetricCipher.blockCipher: WRP_ICBC_Symetric_encrypt or " +
                    "WRP_ICBC_Symetric_decrypt fail!", isEncryptMode);
        }
        return outPutData;
    }

    /**
     * 计算密钥的检测值 SymmetricCipher.getCheckValue
     * @param algorithm
     *           加解密算法 AES DES DESede SM4
     * @param hsmKey
     *           密钥
     * @return 返回密钥的检测值
     */
    public static byte[] getCheckValue(String algorithm, CipherParameters hsmKey) throws Exception {
        // Becomes an all-zero block sized to the algorithm's block: 16 bytes for SM4 and AES, 8
        // for DES and DESede. The names never overlap, so at most one check assigns it.
        byte[] checkDataOfKEK = null;
        if ("SM4".equalsIgnoreCase(algorithm)) {
            checkDataOfKEK = new byte[16];
        }
        if ("AES".equalsIgnoreCase(algorithm)) {
            checkDataOfKEK = new byte[16];
        }

        if ("DES".equalsIgnoreCase(algorithm)) {
            checkDataOfKEK = new byte[8];
        }

        if ("DESede".equalsIgnoreCase(algorithm)) {
            checkDataOfKEK = new byte[8];
        }

        if (checkDataOfKEK == null) {
            throw new ParmErrorException("key type error!");
        }
        // The check value is the zero block encrypted under the key in ECB without padding. Its
        // length therefore equals the block size, for example 8 bytes for a DESede key.
        byte[] outCheckValue = SymmetricCipher.blockCipher(algorithm, "ECB", "NOPADDING", true, hsmKey, null, checkDataOfKEK);
        return outCheckValue;
    }

    /**
     * 数据流模式的对称加密、解密
     *
     * @param cipherAlgorithm
     *            加解密算法AES DES DESede SM4
     * @param cipherMode
     *            加解密模式 CBC ECB CFB OFB
     * @param cipherPadding
     *            加解密填充模式, NoPading PKCS5Padding PKCS7Padding X9.23
     * @param isEncryptMode
     *            是否加密模式, 是否true为加密,否则为解密
     * @param hsmKey
     *            密钥
     * @param ivData
     *            加解密模式为CBC和CFB和OFB时的加解密偏移量
     * @param inputData
     *            输入数据
     * @param outputData
     *            输出数据
     * @return 返回读入的输入字节数
     * @throws Exception
     *             加密异常
     */
    public static Long streamCipher(String cipherAlgorithm, String cipherMode, String cipherPadding, boolean isEncryptMode,
                                    CipherParameters hsmKey, byte[] ivData, InputStream inputData, OutputStream outputData)
            throws Exception {
        BlockCipher blockcipher;
        // Engine, mode and IV handling match the byte-array method, except that GCM is not
        // accepted here and reaches the mode exception.
        CipherParameters cipherParameters = Helper.toBCkey(hsmKey);

        if ("AES".equalsIgnoreCase(cipherAlgorithm) == true) {
            blockcipher = new AESEngine();
        } else if ("DES".equalsIgnoreCase(cipherAlgorithm) == true) {
            blockcipher = new DESEngine();
        } else if ("DESede".equalsIgnoreCase(cipherAlgorithm) == true) {
            blockcipher = new DESedeEngine();
        } else if ("SM4".equalsIgnoreCase(cipherAlgorithm) == true) {
            blockcipher = new SM4Engine();
        } else {
            throw new ParmErrorException("Cipher Algorithm Name error:" + cipherAlgorithm);
        }

        int blockSize = blockcipher.getBlockSize();
        if ("CBC".equalsIgnoreCase(cipherMode) == true) {
            blockcipher = new CBCBlockCipher(blockcipher);
            if (ivData == null) {
                byte[] zero = new byte[blockSize];
                cipherParameters = new ParametersWithIV(cipherParameters, zero);
            } else if (ivData.length == blockSize) {
                cipherParameters = new ParametersWithIV(cipherParameters, ivData);
            } else {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else if ("ECB".equalsIgnoreCase(cipherMode) == true) {
            // ECB模式不使用偏移量
        } else if ("CFB".equalsIgnoreCase(cipherMode) == true) {
            blockcipher = new CFBBlockCipher(blockcipher, 8);
            if (ivData != null && ivData.length == blockSize) {
                cipherParameters = new ParametersWithIV(cipherParameters, ivData);
            } else if (ivData != null) {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else if ("OFB".equalsIgnoreCase(cipherMode) == true) {
            blockcipher = new OFBBlockCipher(blockcipher, 8);
            if (ivData != null && ivData.length == blockSize) {
                cipherParameters = new ParametersWithIV(cipherParameters, ivData);
            } else if (ivData != null) {
                throw new ParmErrorException("initialisation vector must be the same length as cipher block size");
            }
        } else {
            throw new ParmErrorException("Cipher Algorithm Mode error:" + cipherMode);
        }

        BufferedBlockCipher bufferedCipher;
        if ("NOPadding".equalsIgnoreCase(cipherPadding) == true) {
            // The check uses available(), the count the stream reports as readable at this moment.
            // For a 48-byte in-memory stream under AES that is 48, which passes.
            if (inputData.available() % blockcipher.getBlockSize() != 0) {
                throw new DataLengthException("input stream data not block size aligned: data len:" + inputData.available() + "; block size:" + blockcipher.getBlockSize());
            }
            bufferedCipher = new BufferedBlockCipher(blockcipher);
        } else if ("PKCS5Padding".equalsIgnoreCase(cipherPadding) == true) {
            BlockCipherPadding pcks7 = new PKCS7Padding();
            bufferedCipher = new PaddedBufferedBlockCipher(blockcipher, pcks7);
        } else if ("PKCS7Padding".equalsIgnoreCase(cipherPadding) == true) {
            BlockCipherPadding pcks7 = new PKCS7Padding();
            bufferedCipher = new PaddedBufferedBlockCipher(blockcipher, pcks7);
        } else if ("X9.23".equalsIgnoreCase(cipherPadding) == true) {
            BlockCipherPadding x923 = new X923Padding();
            x923.init(new SecureRandom());
            bufferedCipher = new PaddedBufferedBlockCipher(blockcipher, x923);
        } else {
            throw new ParmErrorException("Cipher Algorithm Padding error:" + cipherPadding);
        }

        bufferedCipher.init(isEncryptMode, cipherParameters);

        Long totalBytes = new Long(0);
        int psize;
        int dsize;

        final int inputBuffSize = 4096;
        final int inputBuffSizeMAX = 4096;
        // Sized for one full 4096-byte read plus any block still held back, so processBytes always
        // fits. After the loop has flushed everything, doFinal reuses the same buffer from offset
        // 0.
        int outputBuffSize = bufferedCipher.getOutputSize(inputBuffSizeMAX);
        byte[] inputBuffer = new byte[inputBuffSize];
        byte[] outputBuffer = new byte[outputBuffSize];

        try {
            int length;
            // Each chunk is processed as it is read. The buffered cipher may hold back up to a
            // block, so psize can be 0 or differ from length. When decrypting with padding, the
            // last block waits for doFinal.
            while ((length = inputData.read(inputBuffer, 0, inputBuffer.length)) != -1) {
                psize = bufferedCipher.processBytes(inputBuffer, 0, length, outputBuffer, 0);
                // Counts bytes read, not written. A 20-byte plaintext returns 20 even though 32
                // encrypted bytes are written.
                totalBytes += length;
                if (psize > 0) {
                    outputData.write(outputBuffer, 0, psize);
                }
            }
            dsize = bufferedCipher.doFinal(outputBuffer, 0);
            if (dsize > 0) {
                outputData.write(outputBuffer, 0, dsize);
            }
        } catch (Exception e) {
            // The cipher is reset before rethrowing so partial state is dropped; bytes already
            // written to outputData stay written.
            bufferedCipher.reset();
            throw e;
        }

        bufferedCipher.reset();
        return totalBytes;
    }

}
