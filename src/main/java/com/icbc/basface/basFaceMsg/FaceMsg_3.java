/*
 * The second-handshake status is "1" only for code 1; any other code gets a prefix, so 5 gives
 * "a5".
 */
package com.icbc.basface.basFaceMsg;

/**
 * 报文第3组：状态码，第一次拉手时尚无状态；第二次拉手成功为"1"，失败为"a"+失败码
 */
public class FaceMsg_3 {

    public String getFaceMsgF_3() {
        return "null";
    }

    public String getFaceMsgS_3(int statusCode) {
        if (statusCode == 1) {
            return "1";
        }
        return "a" + statusCode;
    }
}
