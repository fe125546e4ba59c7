package com.sansec.lightjce;

import java.security.SecureRandom;

/**
 * Stand-in for the engine vendor's random source (com.sansec.lightjce.Random), on SecureRandom.
 */
public class Random {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void setSeed(int seed) {
        RANDOM.setSeed(seed);
    }

    public static byte[] getBytes(int len) {
        byte[] out = new byte[len];
        RANDOM.nextBytes(out);
        return out;
    }
}
