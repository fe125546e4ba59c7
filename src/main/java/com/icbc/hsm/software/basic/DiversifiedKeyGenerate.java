/*
 * Derives a key by encrypting caller-supplied random bytes under a symmetric key, then loads the
 * result as a clear key, but only where IcbcEnvironment reports the ICBC environment and otherwise
 * throws. Of the hsmCommand values, only "1" computes anything.
 */
package com.icbc.hsm.software.basic;

import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;

import java.util.Arrays;

public class DiversifiedKeyGenerate {
    public HsmKeyParameter generate(IcbcSymmetricKeyParameter param, byte[] random, String hsmCommand) throws Exception {
        byte[] dkey = null;
        if ("1".equalsIgnoreCase(hsmCommand)) {
            // encrypt random
            dkey = SymmetricCipher.blockCipher(param.getAlgorithm(), "ECB", "NOPADDING", true, param, null, random);
        } else if ("2".equalsIgnoreCase(hsmCommand)) {
        }
        ClearKeyParameter key = null;
        if (IcbcEnvironment.isICBCEnvironment()) {
            key = TempKeyBuilder.LoadKey(param.getAlgorithm(), false, dkey);
            // The derived bytes are zeroed once TempKeyBuilder has loaded them.
            Arrays.fill(dkey, (byte) 0x00);
        } else {
            throw new Exception("clear key function not permit");
        }
        return key;
    }
}
