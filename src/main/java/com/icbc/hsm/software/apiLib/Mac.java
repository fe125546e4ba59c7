package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageAuthenticate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.exception.ParmErrorException;

import java.util.Arrays;

/**
 * Mac 使用指南
 * <p>generate 方法计算数据的MAC值。</p>
 */
public class Mac {
    /**
     * 密码学产品接口名称
     */
    private static final String apiName = "mac";

    private String macAlgorithm = null;
    private byte[] iv = null;

    private Mac(String macAlgorithm, byte[] iv) {
        this.macAlgorithm = macAlgorithm;
        if (iv != null) {
            // The IV is copied so later changes to the caller's array do not alter this instance.
            // A null IV is passed on as null.
            this.iv = Arrays.copyOfRange(iv, 0, iv.length);
        }
    }

    /**
     * 取接口实例
     * @param macAlgorithm MAC算法
     * @return 具体的 Mac 接口参数对象
     */
    public static Mac getInstance(String macAlgorithm) {
        return getInstance(macAlgorithm, null);
    }

    /**
     * 取接口实例
     * @param macAlgorithm MAC算法
     * @param iv 初始向量
     * @return 具体的 Mac 接口参数对象
     */
    public static Mac getInstance(String macAlgorithm, byte[] iv) {
        return new Mac(macAlgorithm, iv);
    }

    /**
     * 计算MAC值
     * @param key 计算MAC值使用的密钥
     * @param n 原始数据
     * @return MAC值的二进制数据
     * @throws Exception 执行过程中抛出的错误，具体见错误信息
     */
    public byte[] generate(HsmKeyParameter key, byte[] n) throws Exception{
        // A key whose type does not fit macAlgorithm under Rules.parmCheck is rejected before any
        // MAC is computed.
        if (Rules.parmCheck(macAlgorithm, key, apiName)) {
            return MessageAuthenticate.authenticate(key.getAlgorithm(), macAlgorithm, key, iv, n);
        }
        throw new ParmErrorException("key type error!");
   }

    /**
     * 获取接口实例信息，可用于打印阅读，不可用作程序逻辑代码
     * @return 接口实例信息
     */
    public String getParameter(){
        return new StringBuffer()
            .append("macAlgorithm: ").append(macAlgorithm)
            .toString();
    }

   /**
    * 验证MAC
    * @param key MAC的计算密钥
    * @param n 被计算MAC值的数据
    * @param targetMac 被验证的MAC值二进制数据
    * @return true（验证通过） false（验证失败）
    * @throws Exception 验证过程中抛出的错误，具体见错误信息
    */
   public boolean verify(HsmKeyParameter key, byte[] n, byte[] targetMac) throws Exception {
        if (!Rules.parmCheck(macAlgorithm, key, apiName)) {
            throw new ParmErrorException("key type error!");
        }
        byte[] mac = MessageAuthenticate.authenticate(key.getAlgorithm(), macAlgorithm, key, iv, n);
        // isEqual's comparison time does not depend on where the arrays differ. A null targetMac
        // returns false.
        return java.security.MessageDigest.isEqual(targetMac, mac);
   }
}
