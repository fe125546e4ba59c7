/*
 * Wraps HSM commands in methods that return String arrays: slot 0 holds a status code and the
 * later slots hold hex results. Each HSM method builds a command object, initializes it and passes
 * it to the inherited CryptoRequest. It then reads the code, and reads the outputs only when that
 * code is normal. RSAsign and RSAverify send inputs of 6144 bytes or more through SHAx, which
 * submits 4096-byte chunks and feeds each returned vector into the next chunk, and then prefix the
 * digest with builddata; hashFile does the same chaining over a file. The deprecated byte[]
 * methods instead parse PKCS#8 or X.509 keys with KeyFactory, call AsymmetricCipher or Signature,
 * and record a StatService performance entry.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.RSA_DEC;
import com.icbc.hsm.crypto.commands.RSA_DSG;
import com.icbc.hsm.crypto.commands.RSA_DSV;
import com.icbc.hsm.crypto.commands.RSA_ENC;
import com.icbc.hsm.crypto.commands.RSA_KG2;
import com.icbc.hsm.crypto.commands.RSA_KGL;
import com.icbc.hsm.crypto.commands.RSA_KIM;
import com.icbc.hsm.crypto.commands.RSA_KPG;
import com.icbc.hsm.crypto.commands.RSA_KTB;
import com.icbc.hsm.crypto.commands.RSA_RT2;
import com.icbc.hsm.crypto.commands.RSA_RTL;
import com.icbc.hsm.crypto.commands.SHA_OWH;
import com.icbc.hsm.extend.alg.AsymmetricCipher;
import com.icbc.hsm.extend.alg.Signature;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Declares no fields, so each call works only on its own command object; CryptoRequest and logger
 * are inherited from HsmPoolPolicy.
 */
public class HsmRSAAPIs extends HsmPoolPolicy {

    /**
     * The data is sent as given, and type is either the caller's algorithm or "0" when RSAsign has
     * already hashed and prefixed it. Returns [code, signature], with the signature filled only on
     * a normal code.
     */
    private String[] RSAsignOnly(String rsaKey, String type, byte[] data) {
        String[] ret = new String[2];
        ret[0] = "9999";
        RSA_DSG cmd = new RSA_DSG();
        cmd.init(null, rsaKey, type, data);
        CryptoRequest(cmd);
        ret[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            ret[1] = cmd.getSignature();
        }
        return ret;
    }

    /**
     * The array has two slots but only slot 0 is filled, so the verification outcome is carried by
     * the code alone.
     */
    private String[] RSAverifyOnly(String rsaKey, String type, byte[] data, byte[] signature) {
        String[] ret = new String[2];
        ret[0] = "9999";
        RSA_DSV cmd = new RSA_DSV();
        cmd.init(null, rsaKey, type, data, signature);
        CryptoRequest(cmd);
        ret[0] = cmd.getErrorCode();
        return ret;
    }

    /**
     * Runs one hash round: vector is the previous round's hex-decoded output, or null for the
     * first round. Returns [code, hash, next vector] as hex, with slots 1 and 2 filled only on a
     * normal code.
     */
    private String[] SHAxBasic(String algType, byte[] vector, byte[] data) {
        String[] ret = new String[3];
        ret[0] = "9999";
        SHA_OWH cmd = new SHA_OWH();
        cmd.init(null, algType, vector, data);
        CryptoRequest(cmd);
        ret[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            ret[1] = cmd.getHASH();
            ret[2] = cmd.getVector();
        }
        return ret;
    }

    /**
     * 构建RSA公钥导入命令对象(不发送)
     */
    public static RSA_KIM buildRSAKIMReq(String KEK, String KEKParam, String keytext) {
        // Only initializes the command; it must be sent elsewhere before it is handed to
        // getRSApubKey.
        RSA_KIM rsa_kim = new RSA_KIM();
        rsa_kim.init(null, KEK, KEKParam, keytext);
        return rsa_kim;
    }

    // 在摘要值前拼接对应算法的DigestInfo前缀
    private byte[] builddata(String type, String input) {
        // Picks a fixed hex prefix by type (case-insensitive), appends the hex digest that SHAx
        // returned and decodes the joined string to bytes.
        StringBuilder sb = new StringBuilder();
        if (type.equalsIgnoreCase(HsmCmdConstant.SHA1WITHRSA)) {
            sb.append("3021300906052b0e03021a05000414");
            sb.append(input);
        } else if (type.equalsIgnoreCase(HsmCmdConstant.SHA256WITHRSA)) {
            sb.append("3031300d060960864801650304020105000420");
            sb.append(input);
        } else if (type.equalsIgnoreCase(HsmCmdConstant.SHA384WITHRSA)) {
            sb.append("3041300d060960864801650304020205000430");
            sb.append(input);
        } else if (type.equalsIgnoreCase(HsmCmdConstant.SHA512WITHRSA)) {
            sb.append("3051300d060960864801650304020305000440");
            sb.append(input);
        } else {
            return Hex.decode((String) null);
        }
        return Hex.decode(sb.toString());
    }

    /**
     * Reads the key only when the command's return code is normal, so a failed command gives null.
     */
    public static String getRSApubKey(RSA_KIM rsa_kim) {
        String rsapubkey = null;
        if (AbstractHsmCmd.isReturnCodeNormal(rsa_kim.getReturnCode())) {
            rsapubkey = rsa_kim.getRSApublicKey();
        }
        return rsapubkey;
    }

    /**
     * RSA解密
     *
     * @param privateKey rsa私钥(密文形式)
     * @param EncData    密文数据
     * @return 错误码，解密后数据
     */

    public String[] RSAdec(String privateKey, String mode, byte[] EncData) {
        // The 9999 default is always replaced by the command's error code after the request;
        // ret[1] stays null unless that code is normal.
        String[] ret = new String[2];
        ret[0] = "9999";//初始错误
        RSA_DEC rsa = new RSA_DEC();
        rsa.init(null, privateKey, mode, EncData);
        CryptoRequest(rsa);
        ret[0] = rsa.getErrorCode();
        if (rsa.isReturnCodeNormal()) {
            ret[1] = rsa.getData();
        }
        return ret;
    }

    /**
     * RSA加密
     *
     * @param publickey    公钥
     * @param mode         填充方式
     * @param plainTextHEX 明文数据
     * @return 返回码，加密后的数据
     */

    public String[] RSAenc(String publickey, String mode, byte[] plainTextHEX) {
        String[] ret = new String[2];
        ret[0] = "9999";//初始错误
        RSA_ENC rsa = new RSA_ENC();
        rsa.init("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD", publickey, mode, plainTextHEX);
        CryptoRequest(rsa);
        // Slot 0 here comes from getReturnCode, whereas the other methods use getErrorCode.
        ret[0] = rsa.getReturnCode();
        if (rsa.isReturnCodeNormal()) {
            ret[1] = rsa.getData();
        }
        return ret;
    }

    /**
     * RSA密钥对生成
     *
     * @param mode 密钥生成方式
     * @param len  密钥长度
     * @return 错误码，公钥，私钥(密文形式)
     */

    public String[] RSAkeyPairGenerate(String mode, String len) {
        // Returns [code, public key, private key]; both keys are set only on a normal code.
        String[] ret = new String[3];
        ret[0] = "9999";//初始错误
        RSA_KPG rsa = new RSA_KPG();
        rsa.init(null, mode, len);
        CryptoRequest(rsa);
        ret[0] = rsa.getErrorCode();
        if (rsa.isReturnCodeNormal()) {
            ret[1] = rsa.getPublicKey();
            ret[2] = rsa.getPrivateKey();
        }
        return ret;
    }

    /**
     * 生成RSA签名
     *
     * @param rsaKey   RSA私钥密文
     * @param algType  签名类型
     * @param signData 待签名数据
     * @return 错误码，RSA签名
     */

    public String[] RSAsign(String rsaKey, String algType, byte[] signData) {
        String[] ret = new String[2];
        // Null or empty data returns 9999 without sending any command.
        if (signData == null || signData.length == 0) {
            ret[0] = "9999";//签名数据为null或者空
            return ret;
        }
        String hashAlgBit = "0";
        byte[] signBytes;
        //数据不足6K时直接使用RSA签名，达到6K（包括）则先使用SHAx进行杂凑运算，再对摘要签名
        if (signData.length >= 6 * 1024) {
            String[] SHAxreturn = SHAx(algType, signData);
            // A failed hash returns its code, with slot 1 left null.
            if (!"0000".equalsIgnoreCase(SHAxreturn[0])) {
                ret[0] = SHAxreturn[0];
                return ret;
            }
            // Type "0" goes with data that builddata has already hashed and prefixed, instead of
            // the caller's algType.
            hashAlgBit = "0";
            signBytes = builddata(algType, SHAxreturn[1]);
        } else {
            hashAlgBit = algType;
            // Copies the caller's array so the command gets its own buffer.
            signBytes = new byte[signData.length];
            System.arraycopy(signData, 0, signBytes, 0, signData.length);
        }
        return RSAsignOnly(rsaKey, hashAlgBit, signBytes);

    }

    /**
     * 验证RSA签名
     *
     * @param rsaKey    RSA公钥密文
     * @param algType   签名类型
     * @param orignData 原数据
     * @param signData  签名结果
     * @return 错误码
     */

    public String[] RSAverify(String rsaKey, String algType, byte[] orignData, byte[] signData) {
        // This single-slot array is used only for a hash failure; every other path returns a new
        // array.
        String[] ret = new String[1];
        if (orignData == null || orignData.length == 0)
            return new String[]{"9999"};//原始数据为null或者空
        if (signData == null || signData.length == 0)
            return new String[]{"9999"};//签名数据为null或者空
        String hashAlgBit;
        byte[] signBytes;
        //数据不足6K时直接使用RSA验签，达到6K（包括）则先使用SHAx进行杂凑运算，再对摘要验签
        if (orignData.length >= 6 * 1024) {
            String[] SHAxreturn = SHAx(algType, orignData);
            if (!"0000".equalsIgnoreCase(SHAxreturn[0])) {
                ret[0] = SHAxreturn[0];
                return ret;
            }
            hashAlgBit = "0";
            signBytes = builddata(algType, SHAxreturn[1]);
        } else {
            hashAlgBit = algType;
            signBytes = new byte[orignData.length];
            System.arraycopy(orignData, 0, signBytes, 0, orignData.length);
        }
        return RSAverifyOnly(rsaKey, hashAlgBit, signBytes, signData);
    }

    /**
     * SHAx运算
     *
     * @param algType 运算方式
     * @param source  原始数据
     * @return 错误码，计算结果
     */

    public String[] SHAx(String algType, byte[] source) {
        // Starts the chain with a null vector.
        return SHAx(algType, source, null);
    }

    /**
     * SHAx运算，按4096字节分块提交
     *
     * @param algType   运算方式
     * @param source    原始数据
     * @param lastBlock 初始向量，可为null
     * @return 错误码，计算结果
     */

    public String[] SHAx(String algType, byte[] source, byte[] lastBlock) {
        // Null or empty input returns 9999 without sending anything.
        if (source == null || source.length == 0)
            return new String[]{"9999"};
        String[] tResult = null;

        byte[] vector = lastBlock;
        // This buffer is reused for every full 4096-byte chunk before the last one.
        byte[] temp = new byte[4096];
        int offset = 4096;

        // Handles every chunk except the last: it runs while a full chunk still leaves bytes after
        // it, copying bytes offset-4096 through offset-1. A 4096-byte input skips the loop
        // entirely.
        for (; offset < source.length; offset += 4096) {
            System.arraycopy(source, offset - 4096, temp, 0, 4096);

            tResult = SHAxBasic(algType, vector, temp);
            // Stops at the first failed chunk and returns its code.
            if (!"0000".equalsIgnoreCase(tResult[0])) {
                return new String[]{tResult[0], tResult[1]};
            }
            // The next chunk continues from this chunk's output vector, which is what chains the
            // hash across calls.
            vector = Hex.decode(tResult[2]);
        }

        // The loop exits only when offset >= source.length, so this last chunk of
        // source.length-offset+4096 bytes (1 to 4096) is always sent. Example: 5000 bytes leave
        // offset 8192, giving 904 bytes starting at 4096.
        if (offset >= source.length) {
            temp = new byte[source.length - offset + 4096];
            System.arraycopy(source, offset - 4096, temp, 0, source.length - offset + 4096);
            tResult = SHAxBasic(algType, vector, temp);

        }
        // Only the code and the hash are returned; the final vector is dropped.
        return new String[]{tResult[0], tResult[1]};
    }

    /**
     * 生成AES密钥
     *
     * @param KEKtext 内部授权密钥
     * @param KEKMode 内部授权密钥模式，为null时使用DEK
     * @param VALUE   密钥长度2B
     * @return 错误码，工作密钥(密文形式)，导出密钥(与KEK加密)
     */

    public String[] aesKeyGenerate(String KEKtext, String KEKMode, String VALUE) {
        String[] ret = new String[3];
        ret[0] = "9999";//初始错误
        String KEK;
        // A null mode falls back to HsmCmdConstant.DEK; the three key methods below use the same
        // rule.
        if (KEKMode == null) {
            KEK = HsmCmdConstant.DEK;
        } else {
            KEK = KEKMode;
        }
        // Returns [code, working key, exported key]; both keys are set only on a normal code.
        RSA_KG2 rsa = new RSA_KG2();
        rsa.init(null, KEK, "00000000", VALUE, KEKtext);
        CryptoRequest(rsa);
        ret[0] = rsa.getErrorCode();
        if (rsa.isReturnCodeNormal()) {
            ret[1] = rsa.getWorkingKey();
            ret[2] = rsa.getExportedKey();
        }
        return ret;
    }

    /**
     * 导入AES密钥密文
     *
     * @param KEKtext 内部授权密钥
     * @param KEKmode 内部授权密钥模式，为null时使用DEK
     * @param KEY     salt/KEY(2+32+4)
     * @return 错误码，软加密工作密钥
     */

    public String[] aesKeyImport(String KEKtext, String KEKmode, byte[] KEY) {
        String[] ret = new String[2];
        ret[0] = "9999";//初始错误
        String KEK;
        if (KEKmode == null) {
            KEK = HsmCmdConstant.DEK;
        } else {
            KEK = KEKmode;
        }
        // Returns [code, working key]; the key is set only on a normal code.
        RSA_RT2 rsa = new RSA_RT2();
        rsa.init(null, KEK, "00000000", KEKtext, KEY);
        CryptoRequest(rsa);
        ret[0] = rsa.getErrorCode();
        if (rsa.isReturnCodeNormal()) {
            ret[1] = rsa.getWorkingKey();
        }
        return ret;
    }

    /**
     * 生成DES密钥
     *
     * @param KEKtext 内部授权密钥
     * @param KEKMode 内部授权密钥模式，为null时使用DEK
     * @param VALUE   密钥长度2B
     * @return 错误码，工作密钥(密文形式)，导出密钥(与KEK加密)
     */

    public String[] desKeyGenerate(String KEKtext, String KEKMode, String VALUE) {
        String[] ret = new String[3];
        ret[0] = "9999";
        String KEK;
        if (KEKMode == null) {
            KEK = HsmCmdConstant.DEK;
        } else {
            KEK = KEKMode;
        }
        // Same slot layout as aesKeyGenerate, but built with RSA_KGL.
        RSA_KGL rsa = new RSA_KGL();
        rsa.init(null, KEK, "00000000", VALUE, KEKtext);
        CryptoRequest(rsa);
        ret[0] = rsa.getErrorCode();
        if (rsa.isReturnCodeNormal()) {
            ret[1] = rsa.getWorkingKey();
            ret[2] = rsa.getExportedKey();
        }
        return ret;
    }

    /**
     * 导入DES密钥密文
     *
     * @param KEKtext 内部授权密钥
     * @param KEKmode 内部授权密钥模式，为null时使用DEK
     * @param KEY     salt/KEY(2+8+4)
     * @return 错误码，软加密工作密钥
     */

    public String[] desKeyImport(String KEKtext, String KEKmode, byte[] KEY) {
        String[] ret = new String[2];
        ret[0] = "9999";
        String KEK;
        if (KEKmode == null) {
            KEK = HsmCmdConstant.DEK;
        } else {
            KEK = KEKmode;
        }
        // Same slot layout as aesKeyImport, but built with RSA_RTL.
        RSA_RTL rsa = new RSA_RTL();
        rsa.init(null, KEK, "00000000", KEKtext, KEY);
        CryptoRequest(rsa);
        ret[0] = rsa.getErrorCode();
        if (rsa.isReturnCodeNormal()) {
            ret[1] = rsa.getWorkingKey();
        }
        return ret;
    }

    /**
     * Hashes a file in 4096-byte reads, chaining vectors the same way as SHAx, and returns [code,
     * hash]. It gives 9999 if the access check, the open, a non-final chunk's hash or a read
     * fails, or if no hash was ever obtained.
     */
    public String[] hashFile(String fullFileName, String algType) {
        String[] result = new String[2];
        boolean b = Util4file.checkFileReadAccess(fullFileName);
        if (!b) {
            logger.error("source file error! 上送的是源文件sourcePath[{}] ", fullFileName);
            result[0] = "9999";
            return result;
        }
        File file = new File(fullFileName);
        long total = file.length();//文件/介质总量
        BufferedInputStream inputStream = null;
        try {
            // A 0x20000 (131072-byte) buffer holds 32 chunks.
            inputStream = new BufferedInputStream(new FileInputStream(file), 0x20000);
        } catch (Exception e) {
            logger.error("open file exception!", e);
            result[0] = "9999";
            return result;
        }
        String hashResult = null;
        byte[] vector = null;
        int blockSize = 0;
        byte[] inputTemp = new byte[4096];
        try {
            int counter = 1;//计数器
            do {
                blockSize = inputStream.read(inputTemp, 0, 4096);
                // A chunk is treated as non-final only when it is full and the stream reports more
                // bytes; otherwise it is cut to its exact length.
                if (blockSize == 4096 && inputStream.available() > 0) {
                    String[] cryptResult = SHAxBasic(algType, vector, inputTemp);
                    if ("0000".equalsIgnoreCase(cryptResult[0])) {
                        vector = Hex.decode(cryptResult[2]);
                        hashResult = cryptResult[1];
                    } else {
                        result[0] = "9999";
                        return result;
                    }
                } else {
                    // For an empty file, read returns -1, so the negative array size throws and
                    // the catch returns 9999.
                    byte[] temp = new byte[blockSize];
                    System.arraycopy(inputTemp, 0, temp, 0, blockSize);
                    String[] cryptResult = SHAxBasic(algType, vector, temp);
                    if ("0000".equalsIgnoreCase(cryptResult[0])) {
                        vector = Hex.decode(cryptResult[2]);
                        hashResult = cryptResult[1];
                    }
                }
                // Every 500 chunks, i.e. every 2,048,000 bytes, logs progress.
                if (counter % 500 == 0) {//每500块记录一次，借此显示进度
                    logger.info("[{}] process data(byte): [{}] of total: [{}] ", Util.getDateTime(), counter * 4096, total);
                }
                counter++;
            } while (inputStream.available() > 0);
        } catch (Exception e) {
            logger.error("hash file exception!", e);
            result[0] = "9999";
            return result;
        } finally {
            // This finally runs for every return inside the try, so the stream is closed on both
            // error and success paths.
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error(" file close exception!", e);
            }
        }
        // hashResult is null only if no chunk's hash succeeded.
        if (hashResult != null) {
            result[0] = "0000";
            result[1] = hashResult;
        } else {
            result[0] = "9999";

        }
        return result;
    }

    /**
     * 密钥索引导入加密私钥
     *
     * @param privateKeyIndex 密钥索引
     * @param encryptKey      加密机密钥
     * @param algId           密钥算法类型
     * @param prkPkcs8        私钥密文
     * @return 错误码，私钥
     */

    public String[] importPrvKey(String privateKeyIndex, String encryptKey, String algId, String prkPkcs8) {
        String[] ret = new String[2];
        ret[0] = "9999";//初始错误
        // Returns [code, private key], with the key read only when the error code is normal.
        RSA_KTB rsa = new RSA_KTB();
        rsa.init(null, privateKeyIndex, encryptKey, algId, prkPkcs8);
        CryptoRequest(rsa);
        ret[0] = rsa.getErrorCode();
        if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
            ret[1] = rsa.getRSAprivateKey();
        }
        return ret;
    }

    /**
     * 密钥索引导入签名公钥
     *
     * @param publicKeyName 密钥索引
     * @param iv            初始化变量
     * @param publicKey     签名公钥
     * @return 错误码，生成公钥信息
     */

    public String[] importPubKey(String publicKeyName, String iv, String publicKey) {
        String[] ret = new String[2];
        ret[0] = "9999";//初始错误
        // Uses the same command class as buildRSAKIMReq, but sends it here and reads the key on a
        // normal code.
        RSA_KIM rsa = new RSA_KIM();
        rsa.init(null, publicKeyName, iv, publicKey);
        CryptoRequest(rsa);
        ret[0] = rsa.getErrorCode();
        if (AbstractHsmCmd.isReturnCodeNormal(ret[0])) {
            ret[1] = rsa.getRSApublicKey();
        }
        return ret;
    }

    /**
     * 将PKCS#8编码的私钥解析为RSAKeyParameters，失败返回null
     *
     * @deprecated
     */
    @Deprecated
    RSAKeyParameters loadRSAPRIkey(byte[] pkcs8) {
        // Keeps only the modulus and the private exponent, flagged as private with true. A missing
        // algorithm or a bad spec is logged and gives null.
        KeyFactory keyFact = null;
        try {
            keyFact = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            logger.error("@deprecated function loadRSAPRIkey(byte[] data) error", e);
            return null;
        }
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec5 = new PKCS8EncodedKeySpec(pkcs8);
        RSAPrivateKey prk = null;
        try {
            prk = (RSAPrivateKey) keyFact.generatePrivate(pkcs8EncodedKeySpec5);
        } catch (InvalidKeySpecException e) {
            logger.error("@deprecated function loadRSAPRIkey(byte[] data) error", e);
            return null;
        }
        if (prk != null) {
            return new RSAKeyParameters(true, prk.getModulus(), prk.getPrivateExponent());
        } else {
            logger.error("@deprecated function loadRSAPRIkey(byte[] data) error, prk is null");
            return null;
        }
    }


    /**
     * 将X509编码的公钥解析为RSAKeyParameters，失败返回null
     *
     * @deprecated
     */
    @Deprecated
    RSAKeyParameters loadRSAPUBkey(byte[] x509) {
        // Keeps only the modulus and the public exponent, flagged as public with false. Failures
        // are logged and give null.
        KeyFactory keyFact = null;
        try {
            keyFact = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            logger.error("@deprecated function loadRSAPUBkey(byte[] data) error", e);
            return null;
        }
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(x509);
        RSAPublicKey pbk = null;
        try {
            pbk = (RSAPublicKey) keyFact.generatePublic(x509EncodedKeySpec);
        } catch (InvalidKeySpecException e) {
            logger.error("@deprecated function loadRSAPUBkey(byte[] data) error", e);
            return null;
        }
        if (pbk != null) {
            return new RSAKeyParameters(false, pbk.getModulus(), pbk.getPublicExponent());
        } else {
            logger.error("@deprecated function loadRSAPUBkey(byte[] data) error, pbk is null");
            return null;
        }
    }


    /**
     * RSA 解密
     *
     * @param key    PKCS#8私钥
     * @param enData 密文数据
     * @return 明文数据，失败返回null
     */
    public byte[] rsaDecipher(byte[] key, byte[] enData) {

        // time is the start stamp passed to StatService, and success is recorded as a non-null
        // result. Any exception from encipher is logged with the hex input and yields null.
        long time = System.nanoTime();
        RSAKeyParameters prk = loadRSAPRIkey(key);
        byte[] data = null;
        try {
            // Same "OAEPPadding" as rsaEncipher, but with the flag false instead of true and the
            // private-key parameters.
            data = AsymmetricCipher.encipher("OAEPPadding", false, prk, enData);
        } catch (Exception e) {
            logger.error("@deprecated function rsaDecipher(byte[] key, byte[] data) error", e);
            logger.error("input: [{}]", Hex.toHexString(enData));
            data = null;
        }

        boolean res = (data != null);
        StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM, "deprecated_rsaDecipher", 1, res, time);
        return data;
    }


    /**
     * RSA 加密
     *
     * @param key  X509格式公钥
     * @param data 明文数据
     * @return 密文数据，失败返回null
     */
    public byte[] rsaEncipher(byte[] key, byte[] data) {
        long time = System.nanoTime();
        // A parse failure leaves pbk null, and it is still passed on; the catch turns any
        // resulting exception into a null result.
        RSAKeyParameters pbk = loadRSAPUBkey(key);
        byte[] enData = null;
        try {
            enData = AsymmetricCipher.encipher("OAEPPadding", true, pbk, data);
        } catch (Exception e) {
            logger.error("@deprecated function rsaEncipher(byte[] key, byte[] data) error", e);
            logger.error("input: [{}] [{}]", Hex.toHexString(key), Hex.toHexString(data));
            enData = null;
        }

        boolean res = (enData != null);
        StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM, "deprecated_rsaEncipher", 1, res, time);
        return enData;
    }


    /**
     * @param alg          MD5WITHRSA|SHA1WITHRSA|SHA256WITHRSA..
     * @param PKCS8Private PKCS#8私钥
     * @param data         待签名数据
     * @return 签名结果，失败返回null
     */
    public byte[] rsaSign(String alg, byte[] PKCS8Private, byte[] data) {
        // alg is passed straight to Signature.sign, and a null signature marks the StatService
        // entry as failed.
        long time = System.nanoTime();
        RSAKeyParameters prk = loadRSAPRIkey(PKCS8Private);
        byte[] signature = null;
        try {
            signature = Signature.sign(alg, prk, data);
        } catch (Exception e) {
            logger.error("@deprecated function rsaSign(String alg, byte[] key, byte[] data) error", e);
            logger.error("input: [{}] [{}]", alg, Hex.toHexString(data));
            signature = null;
        }
        boolean res = (signature != null);
        StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM, "deprecated_rsaDecipher", 1, res, time);
        return signature;
    }

    /**
     * @param alg        签名算法
     * @param X509Public X509格式公钥
     * @param data       原数据
     * @param signature  签名结果
     * @return 验签是否通过
     */
    public boolean rsaVerify(String alg, byte[] X509Public, byte[] data, byte[] signature) {
        // Any exception gives false, the same result as a signature mismatch.
        long time = System.nanoTime();
        RSAKeyParameters pbk = loadRSAPUBkey(X509Public);
        boolean verify = false;
        try {
            verify = Signature.verify(alg, pbk, data, signature);
        } catch (Exception e) {
            logger.error("@deprecated function rsaVerify(String alg, byte[] key, byte[] data, byte[] signature) error", e);
            logger.error("input: [{}] [{}] [{}] [{}]", alg, Hex.toHexString(X509Public), Hex.toHexString(data), Hex.toHexString(signature));
            verify = false;
        }

        // The verify result itself is the success flag, so a mismatch is recorded as a failed
        // call.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM, "deprecated_rsaDecipher", 1, verify, time);
        return verify;
    }


}
