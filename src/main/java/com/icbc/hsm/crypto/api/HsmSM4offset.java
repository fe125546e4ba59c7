/*
 * Generates and verifies PIN offsets with SM4 commands. Each method fills a command object, sends
 * it through the inherited CryptoRequest and returns the command's error code in slot 0.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.SM4_POG;
import com.icbc.hsm.crypto.commands.SM4_POV;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmSM4offset extends HsmPoolPolicy {

    public String[] generateOffset(String pin_ZPK,String algorithm,String pinBlockFormat,String decimalizationTable
            ,byte[] panBlock,String pinKeyIndex){
        SM4_POG pog = new SM4_POG();
        pog.init(null, pin_ZPK, algorithm, pinBlockFormat, decimalizationTable, panBlock, pinKeyIndex);
        CryptoRequest(pog);
        // Slots 1 to 4 hold the offset length, the offset, the RValidationData and the RPvk, and
        // are set only on a normal code.
        String[] result = new String[5];
        result[0] = "9999";
        result[0] = pog.getErrorCode();
        if (pog.isReturnCodeNormal()){
            result[1] =  pog.getOffsetLen();
            result[2] =  pog.getOffset();
            result[3] =  pog.getRValidationData();
            result[4] =  pog.getRPvk();
        }

        return result;
    }


    public String[] verifyOffset(String pin_ZPK,String algorithm,String pinBlockFormat,String decimalizationTable
            ,byte[] pinBlock,String pinKeyIndex,String offset){
        // Only the error code is returned, so the result of the verification is carried by that
        // code alone.
        String[] result = new String[1];
        result[0] = "9999";
        SM4_POV pov = new SM4_POV();
        pov.init(null,pin_ZPK,algorithm,pinBlockFormat,decimalizationTable,pinBlock,pinKeyIndex,offset);
        CryptoRequest(pov);
        result[0] = pov.getErrorCode();

        return  result;
    }
}
