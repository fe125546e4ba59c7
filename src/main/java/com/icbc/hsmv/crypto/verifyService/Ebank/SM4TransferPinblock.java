/*
 * Holds the three transfer inputs read by EbankPassword and EpassEbankpToSha1: the pinblock
 * string, the transfer key and the factor bytes. getInstance stores them without checks, and the
 * factor is handed out as a hex string.
 */
package com.icbc.hsmv.crypto.verifyService.Ebank;

import com.icbc.hsm.utils.encoders.Hex;

public class SM4TransferPinblock {
    //传输密钥
    private String pikFrom;
    //传输因子
    private byte[] transferFactor;
    // PIN加密
    private String transferPinblock;

    public static SM4TransferPinblock getInstance(String bTransferPBBase64, String sPikFrom, byte[] bTransferFactor_Byte){
        SM4TransferPinblock instance = new SM4TransferPinblock();
        instance.transferPinblock = bTransferPBBase64;
        instance.pikFrom = sPikFrom;
        instance.transferFactor = bTransferFactor_Byte;
        return instance;
    }
    public String getPikFrom(){return pikFrom;}
    public String getTransferFactor() {
        // A null factor stays null here instead of being hex-encoded; the callers' hex checks then
        // have to deal with it.
        if(transferFactor == null)
            return null;
        return  Hex.toHexString(transferFactor);}
    public String getTransferPinblock(){return transferPinblock;}
}
