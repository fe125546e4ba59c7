/*
 * Cipher parameters that also report their algorithm name, such as SM2 or SM4.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;

public  interface HsmKeyParameter extends CipherParameters {
    String getAlgorithm();
}
