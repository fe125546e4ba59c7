/*
 * Adds a software random-byte generator to HSMResult. It derives the bytes with PBKDF2 over SM3
 * from fresh SecureRandom input of 20 and 32 bytes, and falls back to n plain SecureRandom bytes
 * if the derivation throws.
 */
package com.icbc.hsmv.crypto.commands;

import com.icbc.hsm.software.basic.PBEkeyGenerate;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HSM的 些许增加的 语法糖. .
 */
public class HsmCmdTravel extends HSMResult
{
    /** logger. */
    public Logger logger = LoggerFactory.getLogger(HsmCmdTravel.class);

    // 用软件生成随机数
    public byte[] generateRandom(final int n)
    {
        // 1.先用PBKDF2-SM3生成, 失败时直接用SecureRandom生成n字节.
        byte[] b;
        // Every exception from the derivation is caught here, so only the fallback can fail. It
        // throws for a negative n, because new byte[n] rejects negative sizes.
        try
        {
            // 1.1 20字节随机数
            SecureRandom random = new SecureRandom();

            byte[] biv = new byte[20];
            random.nextBytes(biv);
            // 1.2 nonce 32个byte
            byte[] bnonce = new byte[32];
            random.nextBytes(bnonce);
            // 1.3 调用生成
            b = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, n, biv, bnonce, 16);
        } catch (Exception ex)
        {
            b = new byte[n];
            new SecureRandom().nextBytes(b);
        }
        return b;
    }

}
