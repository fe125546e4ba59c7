/*
 * Fetches the key pair for an index and saves the previous key in KeyApi slot 1 and the current
 * key in slot 2. It returns {status, previous, current}, or "2002" with a message and null on any
 * exception.
 */
package com.icbc.icbcbasfaceenc.basUtils;

import android.content.Context;

import com.icbc.icbcbasfaceenc.api.KeyApi;
import com.icbc.icbcbasfaceenc.keyPage.KeyManagerUtil;

public class BASKeyUtil {
    public String[] getPubKey(Context context, int index) {
        try {
            String[] key = new KeyManagerUtil().getEncKey(index);

            String currentKeyBase64 = key[0];
            String lastKeyBase64 = key[1];

            KeyApi.getInstance().saveKey(context,1, lastKeyBase64);
            KeyApi.getInstance().saveKey(context,2, currentKeyBase64);

            return new String[]{"1", lastKeyBase64, currentKeyBase64};
        } catch (Exception e) {
            return new String[]{"2002", "获取加密密钥失败", null};
        }
    }
}
