/*
 * Creates and checks 3624-style PIN offsets, either directly under a supplied PIK or, in the "AP"
 * variants, with an extra addapik value. generateOffsetAP first runs DES_DKG to get a working key
 * and then passes that key into DES_POG in place of the PIK. The other methods each send a single
 * command through the inherited CryptoRequest. Every method returns an array whose element 0 is a
 * command return code, and only the AP variants write performance statistics.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_DKG;
import com.icbc.hsm.crypto.commands.DES_POG;
import com.icbc.hsm.crypto.commands.DES_POV;
import com.icbc.hsm.crypto.commands.DES_PV1;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.stat.StatService;

/**
 * 3624 offset 方式的密码生成与验证
 */
public class Hsm3624offset extends HsmPoolPolicy {

    /**
     * 生成OFFSET<br/>
     * 
     * @return [0] 返回码, [1] 偏移量长度, [2] 偏移量
     */
    public String[] generateOffset(String inPik, String pan_one, String initPin, String inPinBlockType, String inPinPad,
            byte[] pinEncryptType, String optPadding_numaddr0123) {

        // No local checks are made; any input problem is reported only through the command's
        // return code.
        DES_POG c = new DES_POG();
        c.init(null, inPik, pan_one, initPin, inPinBlockType, inPinPad, pinEncryptType, optPadding_numaddr0123);
        CryptoRequest(c);

        String[] ret = new String[3];
        ret[0] = "9999";

        // The placeholder is overwritten at once, and the offset length and offset are copied only
        // on a normal return.
        ret[0] = c.getErrorCode();
        if (c.isReturnCodeNormal()) {
            ret[1] = c.getOffsetLen();
            ret[2] = c.getOffset();
        }

        return ret;

    }
    
    /**
     * 先经 DKG 指令得到工作密钥，再用该密钥生成 offset<br/>
     * DKG 失败时返回 DKG 的结果
     */
    public String[] generateOffsetAP(String inPik, String addapik, String pan_one, String initPin, String inPinBlockType, String inPinPad, byte[] pinEncryptType, String optPadding_numaddr0123) {

        long m = System.nanoTime();
        String[] ret2 = new String[3];
        ret2[0] = "9999";
        
        DES_DKG c2 = new DES_DKG();
        c2.init(null, inPik, "000000000000000000000000000000000000000000000000000000000000000000000000", addapik);
        CryptoRequest(c2);

        ret2[0] = c2.getErrorCode();
        // If DKG does not return "0000", ignoring case, its array is returned with only the code
        // set.
        if (ret2[0] != null && "0000".compareToIgnoreCase(ret2[0]) == 0) {

            ret2[1] = c2.getWorkingKey();
            ret2[2] = c2.getKCV();
        }else {
            return ret2;
        }
        
        // Only the working key is used from here on; the KCV kept in ret2[2] is not returned on
        // this path.
        String pikByZmk = ret2[1];// DKG 返回的工作密钥

        // 生成offset
        String[] ret = new String[3];
        DES_POG c = new DES_POG();
        // The DKG working key replaces inPik, and all other arguments are the same as in
        // generateOffset.
        c.init(null, pikByZmk, pan_one, initPin, inPinBlockType, inPinPad, pinEncryptType, optPadding_numaddr0123);
        CryptoRequest(c);

        ret[0] = c.getErrorCode();
        if (c.isReturnCodeNormal()) {
            ret[1] = c.getOffsetLen();
            ret[2] = c.getOffset();
        }

        // 记录性能统计
        long count = c.getCommandLength();
        // ret2[0] can only be the DKG success code at this point, while the count comes from the
        // DES_POG command.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Hsm3624offset.verifyOffsetAP", count, ret2[0],
                m);

        return ret;

    }

    /**
     * 验证offset<br/>
     *
     */
    public String[] verifyOffset(String inPik, String pan_one, String initPin,
            String inPinBlockType, String inPinPad, byte[] pinEncryptType, String pinOffset, String optPadding2Offset) {
        // The result is only a return code, which tells the caller whether the offset verified.
        DES_POV c = new DES_POV();
        c.init(null, inPik, pan_one, initPin, inPinBlockType, inPinPad, pinEncryptType, pinOffset, optPadding2Offset);
        CryptoRequest(c);

        String[] ret = new String[1];
        ret[0] = "9999";

        ret[0] = c.getErrorCode();

        return ret;
    }

    /**
     * 验证offset<br/>
     *
     */
    public String[] verifyOffsetAP(String inPik_l, String addapik, String pan_one, String initPin, String inPinBlockType, String inPinPad, byte[] pinEncryptType,
            String pinOffset, String optPadding2Offset) {

        long m = System.nanoTime();
        // 验证offset
        DES_PV1 c = new DES_PV1();
        // DES_PV1 receives inPik_l and addapik together in one command, instead of the two-step
        // path used by generateOffsetAP.
        c.init(null, inPik_l, addapik, pan_one, initPin, inPinBlockType, inPinPad, pinEncryptType, pinOffset,
                optPadding2Offset);
        CryptoRequest(c);

        String[] ret2 = { c.getErrorCode() };

        // 记录性能统计
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Hsm3624offset.verifyOffsetAP", count, ret2[0],
                m);

        return ret2;
    }

}
