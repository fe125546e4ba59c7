/*
 * Validates input for IBM 3624 PIN offset operations and sends it to the verify host as beans
 * through Communication.travel. accountVerify checks a PIN against an account using the stored
 * offset, and generate asks the host for a new offset. verify and verify2 check the stored offset,
 * and verify2 also keeps a second offset from the reply. Each public call checks the pinblock kind
 * and fields first, then the card number, PVK, card zone and, where needed, the offset held in
 * this object. On any failure it records a code through the base class and returns false or null.
 */
package com.icbc.hsmv.crypto.verifyService.offset;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.verifyService.pinblock.ISOpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.IcbcAccnoBean;
import com.icbc.hsmv.json.api.IcbcOffsetBean;
import com.icbc.hsmv.json.api.IcbcOffsetDomesticBean;

/**
 * IBM3624偏移量处理类
 */
public class IBM3624offset extends Offset {
    /**
     * The IBM 3624 offset (4 to 12 digits), checked before it is sent. generate replaces it on
     * success.
     */
    public String ibmOffset = null;
    /**
     * PVK reference sent with every request; only null is rejected, and its format is never
     * checked.
     */
    public String pvkFrom = null;
    /**
     * Zone of the card account; checkCardAndKey requires exactly five digits.
     */
    public String cardzoneno = null;
    /**
     * The smOffset that verify2 brings back for the same PIN.
     */
    public String ICBCsmOffset = null;

    //IBM3624偏移量构造
    IBM3624offset(String ibmOffset, String valdata, String pvkFrom, String cardzoneno) {
        // The constructor is package-private, so outside code cannot build this type directly.
        // valdata is a base-class field, which the checks below treat as the card number.
        this.ibmOffset = ibmOffset;
        this.valdata = valdata;
        this.pvkFrom = pvkFrom;
        this.cardzoneno = cardzoneno;
    }

    /**
     * 账户验证
     *
     * @param pb pinblock对象，仅支持ISOpinblock
     * @return 验证是否通过
     */
    @Override
    public boolean accountVerify(Pinblock pb) {
        // Only an ISOpinblock carries the PAN, PIK and transaction zone used here; any other kind
        // is rejected with 8995.
        if (!(pb instanceof ISOpinblock)) {
            SetReturnCodeAbnormal("8995", "pinblock实例错误，因为后台不支持");
            return false;
        }
        ISOpinblock pinblock = (ISOpinblock) pb;
        String pinblock0 = pinblock.getPinblock();
        String pikFrom = pinblock.getpikFrom();
        String zoneno = pinblock.gettranzoneno();
        String cardno = pinblock.getpan();
        // The PAN must be 11 to 25 digits. The failing value is recorded with 8996 as detail.
        if (cardno == null || !GF.verifyNumber(cardno) || cardno.length() > 25 || cardno.length() < 11) {
            SetReturnCodeAbnormal("8996", cardno);
            return false;
        }
        // A pinblock is exactly 16 hex digits, that is 8 bytes.
        if (!GF.verifyHex(pinblock0, 16)) {
            SetReturnCodeAbnormal("8996", pinblock0);
            return false;
        }
        // Only the presence of the PIK is checked.
        if (pikFrom == null) {
            SetReturnCodeAbnormal("8996", pikFrom);
            return false;
        }
        // The transaction zone must be exactly five digits, e.g. "01234"; null fails inside
        // verifyNumber.
        if (!GF.verifyNumber(zoneno, 5)) {
            SetReturnCodeAbnormal("8996", zoneno);
            return false;
        }
        // Checks this object's own card number, PVK, card zone and offset. That method records its
        // own code, so none is set here.
        if (!checkKeyAndOffset()) {
            return false;
        }
        // Two card numbers go out. CardNo is the PAN from the pinblock, and CardNo2 is valdata,
        // the account the offset belongs to.
        IcbcAccnoBean bean = new IcbcAccnoBean();
        bean.setApiName(IcbcAccnoBean.ACCNO_INTERNATION_OFFSET_VERIFY);
        bean.setPikFrom(pikFrom);
        bean.setZoneNo(zoneno);
        bean.setPvkFrom(pvkFrom);
        bean.setZoneNo2(cardzoneno);
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setCardNo(cardno);
        bean.setCardNo2(valdata);
        bean.setPinblock(pinblock0);
        bean.setOffset(ibmOffset);
        // A null reply means the host gave no answer; it is recorded as 8999 with the request
        // text.
        IcbcAccnoBean result = (IcbcAccnoBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return false;
        }
        String res = result.getReturnCode();
        // Any code the host returns that is not normal is recorded together with both the request
        // and the reply texts.
        if (isReturnCodeNormal(res)) {
            return true;
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return false;
        }
    }

    /**
     * 生成IBM3624偏移量
     *
     * @param pb pinblock对象，仅支持ISOpinblock
     * @return 生成的offset，失败时返回null
     */
    @Override
    public String generate(Pinblock pb) {
        if (!(pb instanceof ISOpinblock)) {
            SetReturnCodeAbnormal("8995", "pinblock实例错误，因为后台不支持");
            return null;
        }
        ISOpinblock pinblock = (ISOpinblock) pb;
        String pinblock0 = pinblock.getPinblock();
        String pikFrom = pinblock.getpikFrom();
        String zoneno = pinblock.gettranzoneno();
        // Same pinblock checks as accountVerify, in another order and without the PAN, because
        // generate sends only valdata as the card number.
        if (pikFrom == null) {
            SetReturnCodeAbnormal("8996", pikFrom);
            return null;
        }
        if (!GF.verifyNumber(zoneno, 5)) {
            SetReturnCodeAbnormal("8996", zoneno);
            return null;
        }
        if (!GF.verifyHex(pinblock0, 16)) {
            SetReturnCodeAbnormal("8996", pinblock0);
            return null;
        }
        // Uses checkCardAndKey rather than checkKeyAndOffset because no offset exists yet. It also
        // runs getCardType, which the cardType sent below relies on.
        if (!checkCardAndKey()) {
            return null;
        }
        IcbcOffsetBean bean = new IcbcOffsetBean();
        bean.setApiName(IcbcOffsetBean.GENERATE);
        bean.setPikform(pikFrom);
        bean.setPvkform(pvkFrom);
        bean.setZoneno(zoneno);
        bean.setZoneno2(cardzoneno);
        bean.setCardno(valdata);
        bean.setPinblock(pinblock0);
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setCardType(cardType);
        IcbcOffsetBean result = (IcbcOffsetBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }
        String res = result.getReturnCode();
        if (isReturnCodeNormal(res)) {
            // Keeps the returned offset, so a later verify on this same object checks against it.
            ibmOffset = result.getOffset();
            return ibmOffset;
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return null;
        }
    }

    /**
     * 验证IBM3624偏移量
     *
     * @param pb pinblock对象，ISOpinblock或信封
     * @return 验证是否通过
     */
    @Override
    public boolean verify(Pinblock pb) {
        // The reply is dropped; only whether a normal one came back is reported.
        return verify(pb, IcbcOffsetDomesticBean.IcbcOffsetVerifyDomestic,
                IcbcOffsetDomesticBean.IcbcOffsetVerifyInternation) != null;
    }

    /**
     * 验证IBM3624偏移量，通过后同时取得同一密码的smOffset（getICBCsmOffset）
     *
     * @param pb pinblock对象，ISOpinblock或信封
     * @return 验证是否通过
     */
    public boolean verify2(Pinblock pb) {
        IcbcOffsetDomesticBean result = verify(pb, IcbcOffsetDomesticBean.IcbcOffsetVerifyDomestic2,
                IcbcOffsetDomesticBean.IcbcOffsetVerifyInternation2);
        if (result == null) {
            return false;
        }
        // Set only on success, so after a failure ICBCsmOffset keeps whatever value it held
        // before.
        ICBCsmOffset = result.getOffset2();
        return true;
    }

    /**
     * An envelope is sent under the Domestic API name, an ISOpinblock under the Internation name;
     * returns the reply, or null on any failure.
     */
    private IcbcOffsetDomesticBean verify(Pinblock pb, String apiDomestic, String apiInternation) {
        IcbcOffsetDomesticBean bean = new IcbcOffsetDomesticBean();
        // An envelope carries everything in one string. The bean's setters return false on bad
        // input, which is reported here as 8996.
        if (pb instanceof PinblockEnvelope) {
            String pinblock = pb.getPinblock();
            bean.setApiName(apiDomestic);
            if (!bean.setEnvelope(pinblock)) {
                SetReturnCodeAbnormal("8996", pinblock);
                return null;
            }
        } else if (pb instanceof ISOpinblock) {
            String pinblock0 = pb.getPinblock();
            String pikFrom = pb.getpikFrom();
            String zoneno = pb.gettranzoneno();
            String cardno = pb.getpan();
            bean.setApiName(apiInternation);
            if (!bean.setPikFrom(pikFrom)) {
                SetReturnCodeAbnormal("8996", pikFrom);
                return null;
            }
            if (!bean.setZoneNo(zoneno)) {
                SetReturnCodeAbnormal("8996", zoneno);
                return null;
            }
            if (!bean.setCardno(cardno)) {
                SetReturnCodeAbnormal("8996", cardno);
                return null;
            }
            // The card type is passed on without the check the other setters apply.
            bean.setCardType(pb.getCardType());
            if (!bean.setPinblock(pinblock0)) {
                SetReturnCodeAbnormal("8996", pinblock0);
                return null;
            }
        } else {
            // Any Pinblock that is neither an envelope nor an ISOpinblock is rejected with 8995.
            SetReturnCodeAbnormal("8995", "pinblock实例错误，因为ISOpinblockAutomatic后台不支持");
            return null;
        }
        // The bean validates the account number for both request kinds before this object's own
        // fields are checked.
        if (!bean.setCardno2(valdata)) {
            SetReturnCodeAbnormal("8996", valdata);
            return null;
        }
        // Rechecks valdata's digits and length and runs getCardType, even though setCardno2 has
        // already accepted the value.
        if (!checkKeyAndOffset()) {
            return null;
        }
        bean.setPvkForm(pvkFrom);
        bean.setZoneNo2(cardzoneno);
        bean.setOffset(ibmOffset);
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        IcbcOffsetDomesticBean result = (IcbcOffsetDomesticBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }
        String res = result.getReturnCode();
        if (isReturnCodeNormal(res)) {
            return result;
        } else {
            SetReturnCodeAbnormal(res, bean.mapToString(), result.mapToString());
            return null;
        }
    }

    /** The card number (11 to 25 digits, which also sets cardType), the PVK and the card zone. */
    private boolean checkCardAndKey() {
        // Example: a 19-digit card passes, while a 10-digit one or one containing a space fails
        // with 8996.
        if (valdata == null || !GF.verifyNumber(valdata) || valdata.length() > 25 || valdata.length() < 11) {
            SetReturnCodeAbnormal("8996", valdata);
            return false;
        }
        // Its return value is discarded; the call is made for its effect on the base-class state.
        getCardType();
        if (pvkFrom == null) {
            SetReturnCodeAbnormal("8996", pvkFrom);
            return false;
        }
        if (!GF.verifyNumber(cardzoneno, 5)) {
            SetReturnCodeAbnormal("8996", cardzoneno);
            return false;
        }
        return true;
    }

    /** checkCardAndKey, then the stored offset: 4 to 12 digits. */
    private boolean checkKeyAndOffset() {
        if (!checkCardAndKey()) {
            return false;
        }
        // The offset must be 4 to 12 digits: "0000" passes, while "123" and "12A4" fail with 8996.
        if (ibmOffset == null || !GF.verifyNumber(ibmOffset) || ibmOffset.length() > 12 || ibmOffset.length() < 4) {
            SetReturnCodeAbnormal("8996", ibmOffset);
            return false;
        }
        return true;
    }

    public String getpvkFrom() {
        return pvkFrom;
    }

    public String getcardzoneno() {
        return cardzoneno;
    }

    public String getICBCsmOffset() {
        return ICBCsmOffset;
    }
}
