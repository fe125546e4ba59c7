package com.sansec.engine.util;

import com.icbc.hsm.utils.encoders.Hex;

/**
 * Stand-in for the engine vendor's util class (com.sansec.engine.util.Util): only the members the
 * project calls, on the project's own encoders.
 */
public class Util {

    /**
     * Little-endian: b[0] is the lowest byte.
     */
    public static int byteToInt(byte[] b) {
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
    }

    public static byte[] hexToByte(String hex) {
        return Hex.decode(hex);
    }
}
