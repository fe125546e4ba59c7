package com.icbc.hsmv.json.api;

/**
 *
 * 0011 X9.23
 *
 *
 */
public class DataX923Bean extends DataEcbNoPBean {

    /** 加密 */
    public static final String ENC = "DataX923Bean.enc";
    /** 解密 */
    public static final String DEC = "DataX923Bean.dec";

}
