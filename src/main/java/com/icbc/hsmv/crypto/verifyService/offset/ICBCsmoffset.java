/*
 * Holds a 141-character domestic offset in ICBCsmOffset and sends requests that verify it, create
 * it, re-key it to a new card or turn it into an IBM 3624 offset. Each operation checks its
 * inputs, fills a request bean with an API name and fields, and sends it through
 * Communication.travel, then reads the reply's return code. Failures are recorded through the
 * inherited return-code methods and give false or null: 8995 for an unsupported pinblock kind,
 * 8996 for a rejected field and 8999 for a null reply. generate and generateRandom store the
 * returned offset, so the verify, change-card and conversion calls made later on the same object
 * use it. valdata, set by the constructor, is sent as the second card number.
 */
package com.icbc.hsmv.crypto.verifyService.offset;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.verifyService.pinblock.CAFMpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.ISOpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.DomesticOffsetToInternationBean;
import com.icbc.hsmv.json.api.IcbcAccnoBean;
import com.icbc.hsmv.json.api.IcbcOffsetDomesticBean;
import com.icbc.hsmv.json.api.OffsetPinBean;

/**
 * 工行smoffset处理类
 */
public class ICBCsmoffset extends Offset {
    /**
     * Must be exactly 141 characters before any verify, change-card or conversion call; a
     * successful generate or generateRandom replaces it.
     */
    public String ICBCsmOffset = null;
    public String newSMOffset = null;
    /**
     * Set on each call to changeCardButNotPass before its checks, so it also holds a card number
     * that was then rejected.
     */
    public String newCardNo = null;
    public String ibmOffset = null;

    //工行smoffset构造
    ICBCsmoffset(String offset, String valdata) {
        // valdata is not checked here; each operation checks it, or lets a bean setter check it,
        // before use.
        this.valdata = valdata;
        ICBCsmOffset = offset;
    }

    /**
     * 账户验证
     *
     * @param pb pinblock对象，仅支持ISOpinblock
     * @return 验证是否通过
     */
    @Override
    public boolean accountVerify(Pinblock pb) {
        // Only ISO pinblocks are accepted here, so an envelope or any other pinblock fails with
        // 8995 before a request is built.
        boolean ISOpinblock = (pb instanceof ISOpinblock);
        if (!ISOpinblock) {
            SetReturnCodeAbnormal("8995", "pinblock实例错误，因为后台不支持");
            return false;
        }
        IcbcAccnoBean bean = new IcbcAccnoBean();
        // The early return above means this branch always runs.
        if (ISOpinblock) {
            ISOpinblock pinblock = (ISOpinblock) pb;
            String pinblock0 = pinblock.getPinblock();
            String pvkFrom = pinblock.getpikFrom();
            String zoneno2 = pinblock.gettranzoneno();
            String cardno = pinblock.getpan();

            // Fields are checked in this order; the first failure records 8996 with the offending
            // value as detail and stops, so a null pvkFrom is reported with a null detail.
            if (!GF.verifyNumber(cardno, 25)) {
                SetReturnCodeAbnormal("8996", cardno);
                return false;
            }
            if (!GF.verifyHex(pinblock0, 16)) {
                SetReturnCodeAbnormal("8996", pinblock0);
                return false;
            }
            if (pvkFrom == null) {
                SetReturnCodeAbnormal("8996", pvkFrom);
                return false;
            }
            if (!GF.verifyNumber(zoneno2, 5)) {
                SetReturnCodeAbnormal("8996", zoneno2);
                return false;
            }
            // A null offset, for example before generate has run, fails this length check in the
            // same way as one of the wrong length.
            if (ICBCsmOffset == null || ICBCsmOffset.length() != 141) {
                SetReturnCodeAbnormal("8996", ICBCsmOffset);
                return false;
            }
            bean.setApiName("Icbc.Accno.Domestic.Offset.Verify");
            bean.setPikFrom(pvkFrom);
            bean.setZoneNo(zoneno2);
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
            bean.setCardNo(cardno);
            // cardNo is the pinblock's PAN and cardNo2 is valdata, so the two card numbers sent
            // may differ.
            bean.setCardNo2(valdata);
            bean.setPinblock(pinblock0);
            bean.setOffset(ICBCsmOffset);
        }
        // A null reply is recorded as 8999 with the request text; any reply with a code other than
        // normal is recorded with both request and reply text.
        IcbcAccnoBean result = (IcbcAccnoBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return false;
        }
        String res = result.getReturnCode();
        if (isReturnCodeNormal(res)) {
            return true;
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return false;
        }
    }

    /**
     * 更换新的卡号生成smOffset
     *
     * @param newCardNo 新的卡号
     * @return 新的smOffset，失败时返回null
     */
    public String changeCardButNotPass(String newCardNo) {
        this.newCardNo = newCardNo;
        IcbcOffsetDomesticBean bean = new IcbcOffsetDomesticBean();
        if (newCardNo == null) {
            SetReturnCodeAbnormal("8996", newCardNo);
            return null;
        } else if (!GF.verifyNumber(newCardNo) || (newCardNo.length() > 25 || newCardNo.length() < 11)) {
            SetReturnCodeAbnormal("8996", newCardNo);
            return null;
        }
        // Sets the inherited cardType from the new number, "0" for 11 to 19 digits; this request
        // does not send it.
        this.cardType = getCardType(newCardNo);
        if (ICBCsmOffset == null || ICBCsmOffset.length() != 141) {
            SetReturnCodeAbnormal("8996", ICBCsmOffset);
            return null;
        }
        bean.setApiName("IcbcOffsetDomestic.ChangeCardButPassDomestic");
        bean.setCardno2(newCardNo);
        bean.setOffset(ICBCsmOffset);
        IcbcOffsetDomesticBean result = (IcbcOffsetDomesticBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }
        String res = result.getReturnCode();
        if (isReturnCodeNormal(res)) {
            // The re-keyed offset comes back in offset2 and ICBCsmOffset stays unchanged, so later
            // calls on this object still use the offset of the old card.
            return result.getOffset2();
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return null;
        }
    }

    /**
     * 生成smOffset
     *
     * @param pb pinblock对象
     * @return 生成的smOffset，失败时返回null
     */
    @Override
    public String generate(Pinblock pb) {
        IcbcOffsetDomesticBean bean = new IcbcOffsetDomesticBean();
        // An envelope is sent to the domestic API with only the envelope and valdata; an ISO
        // pinblock is sent to the international API with key, zone, both card numbers, card type
        // and pinblock.
        boolean envelope = (pb instanceof PinblockEnvelope);
        boolean ISOpinblock = (pb instanceof ISOpinblock);
        if (!envelope && !ISOpinblock) {
            SetReturnCodeAbnormal("8995", "pinblock实例错误，因为ISOpinblockAutomatic后台不支持");
            return null;
        }
        if (envelope) {
            String pinblock = ((PinblockEnvelope) pb).getPinblock();
            bean.setApiName("IcbcOffsetDomestic.OffsetGenerateDomestic");

            // The bean setters return false when they reject a value, and each rejection is
            // recorded as 8996 with that value.
            if (!bean.setEnvelope(pinblock)) {
                SetReturnCodeAbnormal("8996", pinblock);
                return null;
            }
            if (!bean.setCardno2(valdata)) {
                SetReturnCodeAbnormal("8996", valdata);
                return null;
            }
        }

        if (pb instanceof ISOpinblock) {
            ISOpinblock pinblock = (ISOpinblock) pb;
            String pinblock0 = pinblock.getPinblock();
            String pvkFrom = pinblock.getpikFrom();
            String zoneno2 = pinblock.gettranzoneno();
            String cardno = pinblock.getpan();
            String cardtype = pinblock.getCardType();

            // Building a fresh bean means that no field set in the envelope branch is carried into
            // the ISO request.
            bean = new IcbcOffsetDomesticBean();
            bean.setApiName("IcbcOffsetDomestic.OffsetGenerateInternation");

            if (!bean.setPikFrom(pvkFrom)) {
                SetReturnCodeAbnormal("8996", pvkFrom);
                return null;
            }
            if (!bean.setZoneNo(zoneno2)) {
                SetReturnCodeAbnormal("8996", zoneno2);
                return null;
            }
            if (!bean.setCardno(cardno)) {
                SetReturnCodeAbnormal("8996", cardno);
                return null;
            }
            if (!bean.setCardno2(valdata)) {
                SetReturnCodeAbnormal("8996", valdata);
                return null;
            }
            // The pinblock's card type is passed on without a check of its own.
            bean.setCardType(cardtype);
            if (!bean.setPinblock(pinblock0)) {
                SetReturnCodeAbnormal("8996", pinblock0);
                return null;
            }
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        }

        IcbcOffsetDomesticBean result = (IcbcOffsetDomesticBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }
        String res = result.getReturnCode();
        if (isReturnCodeNormal(res)) {
            // On success the stored offset is replaced, so a later verify on this object checks
            // against the new value.
            ICBCsmOffset = result.getOffset();
            return ICBCsmOffset;
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return null;
        }
    }

    /**
     * Uses a CAFM pinblock's two keys, its zone and its PAN to get two pinblocks and an offset;
     * returns them as {pinblock, pinblock2, offset}, stores the offset, and returns null on any
     * failure.
     */
    public String[] generateRandom(Pinblock pinblock) {
        String[] GenerateResult = new String[3];
        if (!(pinblock instanceof CAFMpinblock)) {
            SetReturnCodeAbnormal("8995", "pinblock实例错误，因为后台不支持");
            return null;
        }
        CAFMpinblock CAFMpinblock = (CAFMpinblock) pinblock;
        String pvkFrom = CAFMpinblock.getpikFrom();
        String pvkFrom2 = CAFMpinblock.getpikFrom2();
        String zoneno2 = CAFMpinblock.gettranzoneno();
        String cardno = CAFMpinblock.getpan();
        // The PAN must be 11 to 16 digits here, fewer than the 25 that the other operations allow.
        if (!GF.verifyNumber(cardno) || (cardno.length() > 16 || cardno.length() < 11)) {
            SetReturnCodeAbnormal("8996", cardno);
            return null;
        }
        if (pvkFrom == null) {
            SetReturnCodeAbnormal("8996", pvkFrom);
            return null;
        }
        if (pvkFrom2 == null) {
            SetReturnCodeAbnormal("8996", pvkFrom2);
            return null;
        }
        if (!GF.verifyNumber(zoneno2, 5)) {
            SetReturnCodeAbnormal("8996", zoneno2);
            return null;
        }
        OffsetPinBean result;
        OffsetPinBean bean = new OffsetPinBean();
        bean.setApiName("OffsetPin.Generate");
        bean.setPikFrom(pvkFrom);
        bean.setPikFrom2(pvkFrom2);
        bean.setZoneno2(zoneno2);
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setCardno(cardno);
        result = (OffsetPinBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }
        String res = result.getReturnCode();
        if (isReturnCodeNormal(res)) {
            ICBCsmOffset = result.getOffset();
            GenerateResult[0] = result.getPinblock();
            GenerateResult[1] = result.getPinblock2();
            GenerateResult[2] = ICBCsmOffset;
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return null;
        }
        return GenerateResult;
    }

    public String getICBCsmOffset() {
        return ICBCsmOffset;
    }

    public String getNewSMOffset() {
        return newSMOffset;
    }

    /**
     * 将smOffset转换成IBM3624 offset
     *
     * @param ibm3624offset ibm3624offset对象
     * @return 转换后的offset，失败时返回null
     */
    public String gmOffsetTransToIbm3624Offset(IBM3624offset ibm3624offset) {
        // Reads the key, zone and card number from the given IBM3624offset object; the converted
        // offset is returned and neither object is changed.
        DomesticOffsetToInternationBean bean = new DomesticOffsetToInternationBean();
        String pvkFrom = ibm3624offset.getpvkFrom();
        String cardZoneNo = ibm3624offset.getcardzoneno();
        // cardNo1 is the IBM object's card number and is sent as cardno, while this object's
        // valdata is sent as cardno2; both must be 11 to 25 digits.
        String cardNo1 = ibm3624offset.getValdata();
        if (cardNo1 == null) {
            SetReturnCodeAbnormal("8996", cardNo1);
            return null;
        } else if (!GF.verifyNumber(cardNo1) || (cardNo1.length() > 25 || cardNo1.length() < 11)) {
            SetReturnCodeAbnormal("8996", cardNo1);
            return null;
        }
        // cardType comes from cardNo1, for example "0" for a 16-digit number, and is sent in the
        // request.
        this.cardType = getCardType(cardNo1);

        if (this.valdata == null) {
            SetReturnCodeAbnormal("8996", this.valdata);
            return null;
        } else if (!GF.verifyNumber(this.valdata) || (this.valdata.length() > 25 || this.valdata.length() < 11)) {
            SetReturnCodeAbnormal("8996", this.valdata);
            return null;
        }
        // Only null is rejected for the key; its content is left for the reply to judge.
        if (pvkFrom == null) {
            SetReturnCodeAbnormal("8996", pvkFrom);
            return null;
        }
        if (!GF.verifyNumber(cardZoneNo, 5)) {
            SetReturnCodeAbnormal("8996", cardZoneNo);
            return null;
        }
        if (ICBCsmOffset == null || ICBCsmOffset.length() != 141) {
            SetReturnCodeAbnormal("8996", ICBCsmOffset);
            return null;
        }
        bean.setApiName("DomesticPtrInternation");
        bean.setPvkFrom(pvkFrom);
        bean.setZoneno2(cardZoneNo);
        bean.setCardno(cardNo1);
        bean.setCardno2(valdata);
        bean.setCardType(cardType);
        bean.setOffset(ICBCsmOffset);
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);

        DomesticOffsetToInternationBean result = (DomesticOffsetToInternationBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }
        String res = result.getReturnCode();
        if (isReturnCodeNormal(res)) {
            return result.getOffset2();
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return null;
        }
    }

    /**
     * 工行smOffset验证
     *
     * @param pb pinblock对象
     * @return 验证是否通过
     */
    @Override
    public boolean verify(Pinblock pb) {
        IcbcOffsetDomesticBean bean = new IcbcOffsetDomesticBean();
        // As in generate, an envelope selects the domestic verify API and an ISO pinblock selects
        // the international one with the full set of key, zone, card and pinblock fields.
        boolean envelope = (pb instanceof PinblockEnvelope);
        boolean ISOpinblock = (pb instanceof ISOpinblock);
        if (!envelope && !ISOpinblock) {
            SetReturnCodeAbnormal("8995", "pinblock实例错误，因为ISOpinblockAutomatic后台不支持");
            return false;
        }
        if (envelope) {
            String pinblock = ((PinblockEnvelope) pb).getPinblock();
            bean.setApiName("IcbcOffsetDomestic.OffsetVerifyDomestic");

            if (!bean.setEnvelope(pinblock)) {
                SetReturnCodeAbnormal("8996", pinblock);
                return false;
            }

            if (!bean.setCardno2(valdata)) {
                SetReturnCodeAbnormal("8996", valdata);
                return false;
            }

            // Each branch checks the offset length after its other fields, so a bad stored offset
            // is reported only once those fields pass.
            if (ICBCsmOffset == null || ICBCsmOffset.length() != 141) {
                SetReturnCodeAbnormal("8996", ICBCsmOffset);
                return false;
            }
            bean.setOffset(ICBCsmOffset);
        }

        // This is a separate if rather than an else, and it sets its own API name and fields on
        // the same bean.
        if (pb instanceof ISOpinblock) {
            ISOpinblock pinblock = (ISOpinblock) pb;
            String pinblock0 = pinblock.getPinblock();
            String pvkFrom = pinblock.getpikFrom();
            String zoneno2 = pinblock.gettranzoneno();
            String cardno = pinblock.getpan();
            String cardtype = pinblock.getCardType();
            bean.setApiName("IcbcOffsetDomestic.OffsetVerifyInternation");

            if (!bean.setPikFrom(pvkFrom)) {
                SetReturnCodeAbnormal("8996", pvkFrom);
                return false;
            }
            if (!bean.setZoneNo(zoneno2)) {
                SetReturnCodeAbnormal("8996", zoneno2);
                return false;
            }
            if (!bean.setCardno(cardno)) {
                SetReturnCodeAbnormal("8996", cardno);
                return false;
            }
            if (!bean.setCardno2(valdata)) {
                SetReturnCodeAbnormal("8996", valdata);
                return false;
            }
            bean.setCardType(cardtype);
            if (!bean.setPinblock(pinblock0)) {
                SetReturnCodeAbnormal("8996", pinblock0);
                return false;
            }

            if (ICBCsmOffset == null || ICBCsmOffset.length() != 141) {
                SetReturnCodeAbnormal("8996", ICBCsmOffset);
                return false;
            }
            bean.setOffset(ICBCsmOffset);
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        }
        // Success is decided only by the reply's return code; the bean's offset is not read.
        IcbcOffsetDomesticBean result = (IcbcOffsetDomesticBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return false;
        }
        String res = result.getReturnCode();
        if (isReturnCodeNormal(res)) {
            return true;
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return false;
        }
    }
}
