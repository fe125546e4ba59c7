/*
 * Defines status codes as decimal strings and maps each one to a message that begins with the same
 * code.
 */
package com.icbc.icbcbasfaceenc.errorCode;

public class BASErrorCode {

    //指令动作信息参数(IDNumber)有误  1108
    public static final String ICBC_BAS_ERROR_CONFIG_ERROR = "1108";

    //keyID或pubKey有误(获取不到sm4密钥信息)  1120
    public static final String ICBC_BAS_ERROR_GET_KEY_ERROR = "1120";

    //sm4密钥有误  1121
    public static final String ICBC_BAS_ERROR_GET_SM4_KEY_ERROR = "1121";

    //加密的数据在解密时发生错误  1122
    public static final String ICBC_BAS_ERROR_SM4_DEC_ERROR = "1122";

    /**
     * A switch on a String compares with equals, so a null errorCode throws NullPointerException.
     * Any unlisted code, such as "1003", returns the generic unknown-error text.
     */
    public static String getErrorCodeStr(String errorCode){

        String errorCodeResult = "";

        switch (errorCode){
            case BASErrorCode.ICBC_BAS_ERROR_CONFIG_ERROR:
                errorCodeResult = "1108 指令动作信息参数(IDNumber)有误";
                break;
            case BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR:
                errorCodeResult = "1120 keyID或pubKey有误(获取不到sm4密钥信息)";
                break;
            case BASErrorCode.ICBC_BAS_ERROR_GET_SM4_KEY_ERROR:
                errorCodeResult = "1121 sm4密钥有误";
                break;
            case BASErrorCode.ICBC_BAS_ERROR_SM4_DEC_ERROR:
                errorCodeResult = "1122 加密的数据在解密时发生错误";
                break;
            default:
                errorCodeResult = "未知或未定义的错误";
        }

        return errorCodeResult;
    }
}
