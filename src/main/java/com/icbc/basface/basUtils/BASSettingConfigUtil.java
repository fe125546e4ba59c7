/*
 * Turns a key environment number into a display label. It only describes the value and does not
 * change what BASEnvUtil stores.
 */
package com.icbc.basface.basUtils;

public class BASSettingConfigUtil {

    /**
     * 密钥环境说明
     */
    public static String getEnvMsg(int env) {
        switch (env) {
            case 0:
                return env + "(投产环境)";
            case 1:
                return env + "(测试环境)";
            case 2:
                return env + "(模测环境)";
            default:
                // Any other number, for example 5, gives "5(无效环境, 按模测环境处理)".
                return env + "(无效环境, 按模测环境处理)";
        }
    }
}
