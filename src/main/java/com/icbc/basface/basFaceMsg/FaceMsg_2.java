/*
 * The first handshake sends the literal "null". The second joins the config entries: {"a","b","c"}
 * gives "a|F-BAS|b|F-BAS|c", and an empty array gives "".
 */
package com.icbc.basface.basFaceMsg;

import android.content.Context;

/**
 * 报文第2组：面部配置，第一次拉手时尚无配置；第二次拉手为解析后的下发配置，以"|F-BAS|"连接
 */
public class FaceMsg_2 {

    public String getFaceMsgF_2() {
        return "null";
    }

    public String getFaceMsgS_2(Context context, String[] config) {
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < config.length; i++) {
            if (i > 0) {
                msg.append("|F-BAS|");
            }
            msg.append(config[i]);
        }
        return msg.toString();
    }
}
