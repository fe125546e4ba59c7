/*
 * Returns fixed markers: "1" for the first handshake and "2" for the second.
 */
package com.icbc.basface.basFaceMsg;

/**
 * 报文第1组：差异特征值，第一次拉手为"1"，第二次拉手为"2"
 */
public class FaceMsg_1 {

    public String getFaceMsgF_1() {
        return "1";
    }

    public String getFaceMsgS_1() {
        return "2";
    }
}
