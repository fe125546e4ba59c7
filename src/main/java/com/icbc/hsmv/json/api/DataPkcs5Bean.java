package com.icbc.hsmv.json.api;

/**
 *
 * 0011 ECB数据加解（Pkcs）
 * 
 *
 */
public class DataPkcs5Bean extends DataEcbNoPBean {

    /** 加密 */
    public static final String ENC = "DataPkcs5Bean.enc";
    /** 解密 */
    public static final String DEC = "DataPkcs5Bean.dec";
    /** ACIA密钥解密 */
    public static final String AEIADEC = "DataPkcs5AciaBean.Acia.dec";
}
