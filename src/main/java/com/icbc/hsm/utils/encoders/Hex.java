package com.icbc.hsm.utils.encoders;

/**
 * Hex encoder under the name the project imports; the work is BouncyCastle's.
 */
public class Hex extends com.icbc.bcprov.org.bouncycastle.util.encoders.Hex {
}
