/*
 * Passes the text to JMD5.md516 and returns its result unchanged.
 */
package com.zf.safe.utils;

import common.util.JMD5;

/**
 * 16位MD5（签名用），与 common.util.JMD5.md516 相同。
 */
public class Md5Util {

    public static String encrypt16(String str) {
        return JMD5.md516(str);
    }
}
