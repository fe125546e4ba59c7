/*
 * Singleton that stores a key id or public key in the "BAS-mutliPic" preferences file, where
 * BASGetInfApi's handshake methods read them.
 */
package com.icbc.icbcbasfaceenc.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 密钥设置工具类（单例模式）
 */
public class KeyApi {
    private static KeyApi instance;

    /**
     * Lazily created with double-checked locking on the class object.
     */
    public static KeyApi getInstance() {
        if (instance == null) {
            synchronized (KeyApi.class) {
                if (instance == null) {
                    instance = new KeyApi();
                }
            }
        }
        return instance;
    }

    /**
     * 将交易专用密钥保存（keyType 为 2 时保存 keyID，否则保存公钥）
     */
    public void saveKey(Context context, int keyType, String keyValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BAS-mutliPic", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A keyType of 2 stores keyID; any other value stores pubKey. commit writes synchronously
        // before the method returns.
        if (keyType == 2) {
            editor.putString("keyID", keyValue);
            editor.commit();
        } else {
            editor.putString("pubKey", keyValue);
            editor.commit();
        }
    }
}
