package cn.cloudwalk.libproject.util;

import java.util.Base64;

/**
 * Stand-in for the cn.cloudwalk face SDK's Base64 helper (the SDK is not served by a registry):
 * the members the OCR clients call, handed on to java.util.Base64 (one line, no wrapping; decode
 * skips line breaks).
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String str) {
        return Base64.getMimeDecoder().decode(str);
    }
}
