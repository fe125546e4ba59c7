/*
 * Resolves key parameters in three ways. By name, it checks the shared InternalKeyLibrary first
 * and falls back to IcbcKeyParser, caching what the parser returns. From hex-encoded SM2 or RSA
 * public key data, it goes through TempKeyBuilder. From certificate bytes, it goes through
 * IcbcCertificateHelper. setKeyName writes into the same cache that the name lookup reads.
 */
package com.icbc.hsm.software.security;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.cert.IcbcCertificateHelper;
import com.icbc.hsm.software.parms.icbc.IcbcKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;

public class KeyLoader {

    /**
     * 字符串编码加载HsmKeyParameter
     *
     * @param keyName：密钥名
     * @param keyData：密钥数据，可为null
     * @return
     * @throws Exception
     */
    public static HsmKeyParameter loadOneKey(String keyName, String keyData) throws Exception {
        byte[] _keyData = null;
        if (keyData != null) {
            // The bytes use the platform default charset, and a null keyData stays null.
            _keyData = keyData.getBytes();
        }
        // A null keyName throws NullPointerException here, so the null check in the byte overload
        // is never reached from this method.
        return loadOneKey(keyName.getBytes(), _keyData);
    }

    /**
     * byte[] 加载HsmKeyParameter
     *
     * @param keyName ：密钥名
     * @return
     * @throws Exception
     */
    @Deprecated
    public static HsmKeyParameter loadOneKey(byte[] keyName) throws Exception {
        // Despite the parameter name, the bytes are read as certificate data.
        return loadPublicKey(keyName);
    }

    /**
     * 使用指定的端系统公钥名，加载其对应的HsmKeyParameter.
     * @param keyName
     * @param keyData
     * @return
     * @throws Exception
     */
    public static HsmKeyParameter loadOneKey(byte[] keyName, byte[] keyData) throws Exception{
        if(keyName == null){
            return null;
        }

        String _keyName = new String(keyName);
        // On a cache hit, keyData is ignored and the cached object is returned.
        HsmKeyParameter param = (HsmKeyParameter) InternalKeyLibrary.getInstance().get(_keyName);
        if (param == null) {  //密钥库中不存在，则按照约定的密钥名格式解析出公钥
            param = IcbcKeyParser.parseIcbcKey(_keyName, keyData);
            if(param !=null){
                // Only non-null results are cached, so a name that fails to parse is parsed again
                // on each call.
                InternalKeyLibrary.getInstance().insert(_keyName, param);
            }
        }
        return param;
    }

    /**
     * 加载公钥
     *
     * @param keyData：公钥  <SM2的第一个字节是保留字节04>，经过hex编码之后的字符串
     * @param keyType：公私钥类型，即SM2或RSA
     * @return
     * @throws Exception
     */
    public static HsmKeyParameter loadPublicKey(String keyData, String keyType) throws Exception {
        // Matching is case-insensitive, and any other type, including null, returns null.
        if ("SM2".equalsIgnoreCase(keyType)) {
            return TempKeyBuilder.LoadKey("SM2", false, Hex.decode(keyData));
        } else if ("RSA".equalsIgnoreCase(keyType)) {
            return TempKeyBuilder.LoadKey("RSA", false, Hex.decode(keyData));
        }
        return null;
    }


    /**
     * 通过证书加载公钥
     *
     * @param certData
     * @return
     * @throws Exception
     */
    public static HsmKeyParameter loadPublicKey(byte[] certData) throws Exception {
        return IcbcCertificateHelper.getPubicKeyFromCert(certData);
    }

    /**
     * 设置密钥信息
     *
     * @param keyName
     * @param keyparam
     */
    public static void setKeyName(String keyName,
                                  HsmKeyParameter keyparam) {
        // Registers keyparam under keyName in the cache that loadOneKey consults before parsing.
        InternalKeyLibrary.getInstance().insert(keyName, keyparam);
    }
}
