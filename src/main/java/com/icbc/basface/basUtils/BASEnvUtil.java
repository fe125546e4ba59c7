/*
 * Persists the key environment number in private SharedPreferences and reads it back.
 * BASHYHandleHSM.getSM4Key uses that number to choose the public keys it encrypts with.
 */
package com.icbc.basface.basUtils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 密钥环境(0:投产, 1:测试, 2:模测)，存于"BAS-mutliPic"
 */
public class BASEnvUtil {
    private static BASEnvUtil instance = null;

    public static BASEnvUtil getInstance() {
        if (instance == null) {
            synchronized (BASEnvUtil.class) {
                if (instance == null)
                    instance = new BASEnvUtil();
            }
        }
        return instance;
    }

    public void setEnv(Context context, int env) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", Context.MODE_PRIVATE);
        // commit() writes synchronously before it returns, so a getEnv call made right after this
        // one sees the new value.
        sp.edit().putInt("env", env).commit();
    }

    /**
     * 未设置时按2(模测环境)处理
     */
    public int getEnv(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", Context.MODE_PRIVATE);
        // A stored value is returned unchecked, so numbers outside 0 to 2 reach callers as they
        // are.
        return sp.getInt("env", 2);
    }
}
