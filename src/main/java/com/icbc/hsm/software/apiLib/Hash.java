/*
 * Computes digests using the algorithm name fixed when the instance is built, and hands plain and
 * stream hashing to MessageDigest. The overload that takes a key parameter turns an SM2 public or
 * private key into an uncompressed public key hex string. It then passes that string to the string
 * overload. The string overload hashes the id length, the id, a fixed curve constant and the key
 * coordinates, then hashes that digest placed in front of the data. Each method reads only
 * hashAlgorithm.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.InputStream;

/**
 * Hash 使用指南
 * <p>GenerateHash 方法计算数据的哈希值。</p>
 */
public class Hash {
    /**
     * 密码学产品接口名称
     */
    public final static String API_NAME = "hash";

    /**
     * Digest algorithm name passed unchanged to MessageDigest by every hashing method; it is not
     * validated here.
     */
    private String hashAlgorithm;

    private Hash(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * 取接口实例
     * @param hashAlgorithm 杂凑算法
     * @return 具体的 Hash 接口参数对象
     */
    public static Hash getInstance(String hashAlgorithm) {
        return new Hash(hashAlgorithm);
    }

    /**
     * 计算数据输入流的哈希值
     * @param data 待做杂凑运算的数据输入流
     * @return 哈希值的二进制数据
     * @throws Exception 执行过程中抛出的错误，具体见错误信息
     */
    public byte[] GenerateHash(InputStream data) throws Exception {
        return MessageDigest.streamDigest(hashAlgorithm, data);
    }

    /**
     * 计算数据的哈希值
     * @param data 待做杂凑运算的数据
     * @return 哈希值的二进制数据
     * @throws Exception 执行过程中抛出的错误，具体见错误信息
     */
    public byte[] GenerateHash(byte[] data) throws Exception {
        return MessageDigest.digest(hashAlgorithm, data);
    }

    /**
     * 计算SM3WithSM2签名中传入的M值哈希值
     * @param tbhData 待签名数据
     * @param userId 签名者信息
     * @param publicKeyParm 验签者公钥，或可由其推出公钥的SM2私钥
     * @return 哈希值的二进制数据
     * @throws Exception 执行过程中抛出的错误，具体见错误信息
     */
    public byte[] GenerateHash(byte[] tbhData, byte[] userId, HsmKeyParameter publicKeyParm) throws Exception {
        // Stays null unless a branch below recognises the key; the check after them turns any
        // other parameter class or key type into the key type error.
        String publicKeyHex = null;
        if (publicKeyParm instanceof ClearKeyParameter) {
             ClearKeyParameter cpkp = (ClearKeyParameter)publicKeyParm;
            if ("SM2private".equalsIgnoreCase(cpkp.getKeyType())) {
                CipherParameters ckp = cpkp.getBCkey();
                if (ckp instanceof ECPrivateKeyParameters) {
                    ECPrivateKeyParameters eckp = (ECPrivateKeyParameters)ckp;
                    FixedPointCombMultiplier fpcm = new FixedPointCombMultiplier();
                    // For a private key the public point is recomputed as d times G on the key's
                    // own curve; normalize() puts it in affine form so X and Y can be read.
                    ECPoint ecp = fpcm.multiply(eckp.getParameters().getG(), eckp.getD());
                    ecp = ecp.normalize();
                    // Each coordinate is zero-padded to at least 64 hex digits, so a 256-bit key
                    // gives 04 plus 128 digits, 130 characters, which the string overload
                    // requires.
                    publicKeyHex = "04" + 
                    String.format("%1$064x", ecp.getAffineXCoord().toBigInteger()) + 
                    String.format("%1$064x", ecp.getAffineYCoord().toBigInteger());
                }
            } else if ("SM2public".equalsIgnoreCase(cpkp.getKeyType())) {
                publicKeyHex = cpkp.getPublicKey();
            }
        }
        // Checked separately from the ClearKeyParameter branch; an IcbcAsymmetricKeyParameter
        // outside the ICBC environment falls through to the key type error.
        if (IcbcEnvironment.isICBCEnvironment() && publicKeyParm instanceof IcbcAsymmetricKeyParameter) {
            IcbcAsymmetricKeyParameter iakp = (IcbcAsymmetricKeyParameter)publicKeyParm;
            if ("SM2private".equalsIgnoreCase(iakp.getKeyType())) {
                CipherParameters ckp = iakp.getBCkey();
                if (ckp instanceof ECPrivateKeyParameters) {
                    ECPrivateKeyParameters eckp = (ECPrivateKeyParameters)ckp;
                    FixedPointCombMultiplier fpcm = new FixedPointCombMultiplier();
                    ECPoint ecp = fpcm.multiply(eckp.getParameters().getG(), eckp.getD());
                    ecp = ecp.normalize();
                    publicKeyHex = "04" + 
                    String.format("%1$064x", ecp.getAffineXCoord().toBigInteger()) + 
                    String.format("%1$064x", ecp.getAffineYCoord().toBigInteger());
                }
            } else if ("SM2public".equalsIgnoreCase(iakp.getKeyType())) {
                publicKeyHex = iakp.getPublicKey();
            }
        }
        if (publicKeyHex == null) {
            throw new Exception("key type error!");
        }
        return GenerateHash(tbhData, userId, publicKeyHex);
    }

    /**
     * 计算SM3WithSM2签名中传入的M值哈希值
     * @param tbhData 待签名数据
     * @param userId 签名者信息
     * @param publicKeyHex 验签者公钥，十六进制字符串
     * @return 哈希值的二进制数据
     * @throws Exception 执行过程中抛出的错误，具体见错误信息
     */
    public byte[] GenerateHash(byte[] tbhData, byte[] userId, String publicKeyHex) throws Exception {
        // Fixed 256-hex-character constant hashed between the user id and the public key
        // coordinates.
        final String ecParams = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC" + 
                                    "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93" + 
                                    "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7" + 
                                    "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
        String hashAlg = hashAlgorithm;
        // A null userId is replaced by a fixed default id, so signer and verifier must both pass
        // null or the same id to reach the same digest.
        if (null == userId) {
            userId = Hex.decode("31323334353637383132333435363738");
        }
        String userIDhex = Hex.toHexString(userId);
        byte[] e;
        // Accepts only uncompressed keys of 130 characters, 04 then 64 digits each of X and Y; the
        // 04 is dropped below so only X and Y are hashed.
        if (publicKeyHex.length() != 130 || !publicKeyHex.startsWith("04")) {
            throw new Exception("key data error");
        }
        String aHex = userIDhex + ecParams + publicKeyHex.substring(2);
        // Four hex digits of the id length in bits: a 16-byte id is 32 hex characters, 32 × 4 =
        // 128 bits, written as 0080.
        String eHexPre = String.format("%1$04x", (userIDhex.length() * 4));
        e = MessageDigest.digest(hashAlg, Hex.decode(eHexPre + aHex));
        // e is the digest of length, id, curve constant, X and Y; the result is the digest of e
        // followed by tbhData, which must not be null.
        byte[] m = new byte[e.length + tbhData.length];
        System.arraycopy(e, 0x00, m, 0x00, e.length);
        System.arraycopy(tbhData, 0x00, m, e.length, tbhData.length);
        return MessageDigest.digest(hashAlg, m);
      }

    /**
     * 获取接口实例信息，可用于打印阅读，不可用作程序逻辑代码
     * @return 接口实例信息
     */
    public String getParameter() {
        return new StringBuffer()
            .append("hashAlgorithm: ").append(hashAlgorithm)
            .toString();
    }
}
