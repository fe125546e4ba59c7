/*
 * Turns a transfer-key-encrypted pinblock into a stored SHA1 digest with a single EbankpSha1.Gen
 * request. transferToSha1 reads the three values from an SM4TransferPinblock, lets each
 * EbankpSha1GenBean setter accept or reject its value, sends the bean with Communication.travel
 * and returns the reply's digest. A rejected value, a missing reply or an abnormal return code
 * records the error through HSMResult and returns null.
 */
package com.icbc.hsmv.crypto.verifyService.Ebank;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.EbankpSha1GenBean;

/**
 * @Description: 将传输密钥加密pinblock转换为储存密钥加密的pinblock的SHA摘要
 */
public class EpassEbankpToSha1 extends HSMResult {

    public static EpassEbankpToSha1 getInstance(){return new EpassEbankpToSha1();}

    /**
     * EbankpSha1.Gen
     * 接口功能：将传输密钥加密pinblock转换为储存密钥加密的pinblock的SHA摘要
     * sPikFrom: String PIK密钥密文
     * sEncPB: String 使用传输密钥进行加密的pinblock密文
     * sEsdFactor: String 十六进制字符串，传输因子
     * String: SHA摘要
     **/
    public String transferToSha1(SM4TransferPinblock bean){
        String sEncPB = bean.getTransferPinblock();
        String sPikFrom = bean.getPikFrom();
        String sEsdFactor = bean.getTransferFactor();

        EbankpSha1GenBean intput = new EbankpSha1GenBean();
        intput.setApiName("EbankpSha1.Gen");
        // Each setter returns false when it rejects its value; checking stops at the first
        // rejection, in the order transfer key, factor, pinblock, with reason 8996.
        if(!intput.setPikFrom(sPikFrom)){
            SetReturnCodeAbnormal("8996", sPikFrom);
            return null;
        };
        if(!intput.setTransferFactor(sEsdFactor)){
            SetReturnCodeAbnormal("8996", sEsdFactor);
            return null;
        };
        if(!intput.setTransferPinblock(sEncPB)){
            SetReturnCodeAbnormal("8996", sEncPB);
            return null;
        };

        intput.setFlag(HSMConstants.DOMESTIC_FLAG);

        EbankpSha1GenBean output = (EbankpSha1GenBean)(Communication.travel(intput));
        if(output == null){
            // A null reply gets return code 0008 and reason 8999, with the request dump in the
            // message.
            setreturncode("0008");
            setresoncode("8999");
            setmessage(HSMConstants.errCodeTable.get(resoncode)+" "+intput.mapToString());
            return null;
        }
        String resoncode = output.getReturnCode();
        if(isReturnCodeNormal(resoncode))
        {
            return output.getStoreSha1();
        }
        else
        {
            SetReturnCodeAbnormal(resoncode,intput.mapToString(),output.mapToString());
            return null;
        }
    }
}
