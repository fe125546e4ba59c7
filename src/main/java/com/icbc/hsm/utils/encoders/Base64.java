package com.icbc.hsm.utils.encoders;

/**
 * Base64 encoder under the name the project imports; the work is BouncyCastle's.
 */
public class Base64 extends com.icbc.bcprov.org.bouncycastle.util.encoders.Base64 {
}
