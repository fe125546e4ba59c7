/*
 * Runs PIN offset operations for a domestic flow on top of EpayTransferPinblock. Two methods fill
 * a request bean, send it through Communication.travel and turn the reply into a result. Three
 * others build a Pinblock and hand it to an Offset obtained from OffsetFactory. On bad input or
 * failure, each operation returns null or false after recording a code through the inherited
 * HSMResult setters, so callers must read that code to tell a rejection from a normal answer.
 */
package com.icbc.hsmv.crypto.verifyService.Epay;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.verifyService.offset.IBM3624offset;
import com.icbc.hsmv.crypto.verifyService.offset.Offset;
import com.icbc.hsmv.crypto.verifyService.offset.OffsetFactory;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockFactory;
import com.icbc.hsmv.json.api.EpayOffsetGenerateDomesticBean;
import com.icbc.hsmv.json.api.IcbcOffsetDomesticEbbBean;

import java.util.ArrayList;

public class EpayOffsetGenerateDomestic extends EpayTransferPinblock {
    /**
     * These three fields are set and read only through the accessors below; the operations take
     * their values from parameters instead.
     */
    private String cardno2;
    private String keyForm;
    private String transactionData;

    /**
     * Returns a two-element array of clearPwd and offset from the reply when its return code is
     * normal, otherwise null. keyForm1 is only null-checked and plainTxtBlock is only checked as
     * hex, with no length limit.
     */
    public String[] epayOffsetGenerateDomestic(final String keyForm1, final String cardno, final String plainTxtBlock) {
        final EpayOffsetGenerateDomesticBean bean = new EpayOffsetGenerateDomesticBean();

//        #1 keyForm
        if (keyForm1 == null) {
            this.SetReturnCodeAbnormal("8996", keyForm1);
            return null;
        }
//        #2 cardno
        if (cardno==null || !GF.verifyNumber(cardno) || cardno.length() > 25 || cardno.length() < 11) {
            this.SetReturnCodeAbnormal("8996", cardno);
            return null;
        } else {
            // Reached only for numbers of 11 to 25 digits. getCardType gives "0" for 11 to 19
            // digits, so a 16-digit card is stored on the inherited field and sent as type "0".
            this.cardType = this.getCardType(cardno);
        }

//        #3 明文数据
        if (!GF.verifyHex(plainTxtBlock)) {
            this.SetReturnCodeAbnormal("8996", plainTxtBlock);
            return null;
        }

        bean.setApiName("Epayoffset.Generate.Domestic");
        bean.setKeyForm(keyForm1);
        bean.setCardno2(cardno);
        bean.setTransactionData(plainTxtBlock);
        bean.setCardType(this.cardType);
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);

        // The reply is cast to the same bean type as the request; a reply of another type would
        // throw here.
        final EpayOffsetGenerateDomesticBean result = (EpayOffsetGenerateDomesticBean)Communication.travel(bean);

//        通讯返回null
        if(result == null){
            // A missing reply is recorded as 8999 together with the request text, so the failed
            // call can be traced.
            this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }else{
            final String returnCode = result.getReturnCode();
            if (this.isReturnCodeNormal(returnCode)) {
                return new String[] {result.getClearPwd(), result.getOffset()};
            } else {
                // An abnormal code from the reply is kept as the method's code, with both request
                // and reply text attached.
                this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), result.mapToString());
                return null;
            }
        }

    }

    /**
     * Accepts either a 16-hex-character PIN block, which the factory opens with pikFrom,
     * transferFactor and pvkFrom, or a PIN block envelope, which is passed to the factory alone.
     * Anything else is rejected with 8996 before any Offset is made.
     */
    public boolean epayOffsetVerfiy(final String pinblock, final String pikFrom, final String transferFactor, final String pvkFrom,  final String verKey, final String vertrans) {
//        #1参数初始化及校验
        //        制作数据
        Pinblock pinblock2;
        if (GF.verifyHex(pinblock, 16)) {
            pinblock2 = PinblockFactory.getInstance(pinblock, pikFrom, transferFactor, pvkFrom);
        } else {
            if (PinblockEnvelope.checkEnvelope(pinblock)) {
                pinblock2 = PinblockFactory.getInstance(pinblock);
            } else {
                this.SetReturnCodeAbnormal("8996", pinblock);
                return false;
            }
        }
//        生产offset对象，直接调用verify方法
        final Offset offset = OffsetFactory.getInstance(verKey, vertrans);
//        向下传递结果码
        final boolean retBool = offset.verify(pinblock2);
        // The Offset's code, reason and message are copied after verify, so callers read the
        // outcome from this object, not from the Offset.
        this.setreturncode(offset.getReturnCode());
        this.setresoncode(offset.getResonCode());
        this.setmessage(offset.geterrmessage());
        return retBool;
    }

    /**
     * Uses the same PIN block selection as epayOffsetVerfiy, but the factory gets null in place of
     * a verify key and calculateKey as the second argument. Returns the generated offset, or null
     * on rejection.
     */
    public String generateICBCOffset(final String pinblock, final String pikFrom, final String transferFactor, final String pvkFrom,  final String calculateKey) {
//        #1参数初始化及校验
        //        制作数据
        Pinblock pinblock2;
        if (GF.verifyHex(pinblock, 16)) {
            pinblock2 = PinblockFactory.getInstance(pinblock, pikFrom, transferFactor, pvkFrom);
        } else {
            if (PinblockEnvelope.checkEnvelope(pinblock)) {
                pinblock2 = PinblockFactory.getInstance(pinblock);
            } else {
                this.SetReturnCodeAbnormal("8996", pinblock);
                return null;
            }
        }
//        生产offset对象，直接调用generate方法
        final Offset offset = OffsetFactory.getInstance(null, calculateKey);
//        向下传递结果码
        final String ret = offset.generate(pinblock2);
        this.setreturncode(offset.getReturnCode());
        this.setresoncode(offset.getResonCode());
        this.setmessage(offset.geterrmessage());
        return ret;
    }

    public String getCardno2() {
        return this.cardno2;
    }

    public String getKeyForm() {
        return this.keyForm;
    }

    public String getTransactionData() {
        return this.transactionData;
    }

    public void setCardno2(final String cardno2) {
        this.cardno2 = cardno2;
    }

    public void setKeyForm(final String keyForm) {
        this.keyForm = keyForm;
    }

    public void setTransactionData(final String transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * The envelope must pass checkEnvelope and cardno must be 11 to 25 digits. Unlike
     * epayOffsetGenerateDomestic, no card type is worked out or sent. Returns only the offset from
     * the reply.
     */
    public String verfiyWeakPassGenOffset(final String envelope, final String cardno, final ArrayList lowPasswords) {
        final IcbcOffsetDomesticEbbBean bean = new IcbcOffsetDomesticEbbBean();

//        #1 envelope
        if(!PinblockEnvelope.checkEnvelope(envelope)) {
            this.SetReturnCodeAbnormal("8996", envelope);
            return null;
        }
//        #2 cardNo
        if (!GF.verifyNumber(cardno) || cardno.length() > 25 || cardno.length() < 11) {
            this.SetReturnCodeAbnormal("8996", cardno);
            return null;
        }
//        #3 密码数组
        String lowPassword = null;
        // Elements are joined in list order through toString with commas, so ["111111", "123456"]
        // is sent as "111111,123456". A null or empty list is rejected with 8996 and a null value.
        if (lowPasswords != null && lowPasswords.size() > 0) {
            lowPassword = lowPasswords.get(0).toString();
            for (int i=1; i<lowPasswords.size(); i++) {
                lowPassword = lowPassword + "," + lowPasswords.get(i).toString();
            }
        } else {
            this.SetReturnCodeAbnormal("8996", null);
            return null;
        }

        bean.setApiName("Offset.Generate.Domestic.Ebb");
        bean.setEnvelope(envelope);
        bean.setCardno2(cardno);
        bean.setLowPassword(lowPassword);

        final IcbcOffsetDomesticEbbBean result = (IcbcOffsetDomesticEbbBean)Communication.travel(bean);

//        通讯返回null
        if(result == null){
            this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }else{
            final String returnCode = result.getReturnCode();
            if (this.isReturnCodeNormal(returnCode)) {
                return result.getOffset();
            } else {
                this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), result.mapToString());
                return null;
            }
        }
    }

    /**
     * Returns getICBCsmOffset only when verify2 succeeds, and null otherwise. The codes are copied
     * in both cases, so a null return with a normal code is possible only if getICBCsmOffset
     * itself gives null.
     */
    public String verifyIBM3624Offset(final String pinblock, final String pikFrom, final String transferFactor, final String pvkFrom,  final String verKey, final String vertrans, final String offsetPik, final String offsetPvk) {
//        #1参数初始化及校验
        //        制作数据
        Pinblock pinblock2;
        if (GF.verifyHex(pinblock, 16)) {
            pinblock2 = PinblockFactory.getInstance(pinblock, pikFrom, transferFactor, pvkFrom);
        } else {
            if (PinblockEnvelope.checkEnvelope(pinblock)) {
                pinblock2 = PinblockFactory.getInstance(pinblock);
            } else {
                this.SetReturnCodeAbnormal("8996", pinblock);
                return null;
            }
        }
//        生产offset对象，直接调用verify方法
        final Offset offset = OffsetFactory.getInstance(verKey, vertrans, offsetPik, offsetPvk);
//        向下传递结果码,由verify2()进行返回结果
        final IBM3624offset offset2 = (IBM3624offset) offset;
        String offsetRet = null;
        if (offset2.verify2(pinblock2)) {
            offsetRet = offset2.getICBCsmOffset();
        }
        this.setreturncode(offset2.getReturnCode());
        this.setresoncode(offset2.getResonCode());
        this.setmessage(offset2.geterrmessage());
        return offsetRet;
    }

}
