/*
 * Wraps basic.Signature with a fixed algorithm name and an optional signer id. When an id is set,
 * sign, verify and verifyWithCert first store it on the key parameter and then delegate. A
 * ClearKeyParameter always receives the id; an IcbcAsymmetricKeyParameter receives it only in the
 * ICBC environment. verifyWithCert first turns the certificate's SM2 public key into a clear key
 * parameter.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.cert.CertHelper;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;

import java.util.Arrays;

/**
 * Signature 使用指南
 * <p>向 Signature 对象提供输入参数后，签名接口使用私钥对接收到的数据生成数字签名。</p>
 * <p>验签接口使用公钥或签名者证书验证数据的数字签名。</p>
 */
public class Signature {
    /**
     * 密码学产品接口名称
     */
    public final static String API_NAME = "signature";

    private String signatureAlgorithm = null;
    /**
     * Signer id; null means setIDtoKey is skipped and the key parameter is left untouched.
     */
    private byte[] id = null;

    /**
     * Copying the array keeps later changes to the caller's id out of this instance.
     */
    private Signature(String signatureAlgorithm, byte[] id) {
        this.signatureAlgorithm = signatureAlgorithm;
        if (id != null) {
            this.id = Arrays.copyOf(id, id.length);
        }
    }

    /**
     * 取接口实例
     * @param signatureAlgorithm 签名算法
     * @return 具体的 Signature 接口参数对象
     */
    public static Signature getInstance(String signatureAlgorithm) {
        return new Signature(signatureAlgorithm, null);
    }

    /**
     * 取接口实例
     * @param userId 签名者信息
     * @return 具体的 Signature 接口参数对象
     */
    public static Signature getInstance(byte[] userId) {
        // Passing a user id fixes the algorithm to SM3withSM2.
        return new Signature("SM3withSM2", userId);
    }

    /**
     * The id is set on the caller's key object itself; key classes other than these two are left
     * unchanged.
     */
    private void setIDtoKey(HsmKeyParameter key) {
        if (IcbcEnvironment.isICBCEnvironment() && key instanceof IcbcAsymmetricKeyParameter) {
            ((IcbcAsymmetricKeyParameter)key).setId(this.id);
        }
        if (key instanceof ClearKeyParameter) {
            ((ClearKeyParameter)key).setId(this.id);
        }
    }

    /**
     * 获取接口实例信息，可用于打印阅读，不可用作程序逻辑代码
     * @return 接口实例信息
     */
    public String getParameter(){
        return new StringBuffer()
            .append("signatureAlgorithm: ").append(signatureAlgorithm)
            .toString();
    }

    public byte[] sign(HsmKeyParameter keyParam, byte[] n) throws Exception {
        if (id != null) {
            setIDtoKey(keyParam);
        }
        return com.icbc.hsm.software.basic.Signature.sign(signatureAlgorithm, keyParam, n);
    }

    /**
     * 公钥验证
     * @param keyParam 用于验证签名的公钥
     * @param n 验证签名的数据
     * @param signature 数字签名
     * @return true（验证通过） false（验证失败）
     * @throws Exception 验签过程中抛出的错误，具体见错误信息
     */
    public boolean verify(HsmKeyParameter keyParam, byte[] n, byte[] signature) throws Exception {
        if (id != null) {
            setIDtoKey(keyParam);
        }
        return com.icbc.hsm.software.basic.Signature.verify(signatureAlgorithm, keyParam, n, signature);
    }

   /**
   * 公钥验证
   * @param cert 签名者证书
   * @param n 验证签名的数据
   * @param signature 数字签名
   * @return true（验证通过） false（验证失败）
   * @throws Exception 验签过程中抛出的错误，具体见错误信息
   */
    public boolean verifyWithCert(byte[] cert, byte[] n, byte[] signature) throws Exception {
        // The certificate's SM2 public key is loaded as a clear key of type SM2Public, so the id
        // can be set on it like on any ClearKeyParameter.
        ClearKeyParameter keyParam = ClearKeyFunction.loadClear(CertHelper.parseSM2PublicKeyFromX509Cert(cert), "SM2Public");
        if (id != null) {
            setIDtoKey(keyParam);
        }
        return com.icbc.hsm.software.basic.Signature.verify(signatureAlgorithm, keyParam, n, signature);
    }
}
