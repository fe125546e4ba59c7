/*
 * Holds four strings and uses them in calls to the crypto service. generate and
 * generateFromPinblockEnvelope obtain a storeSm4pass value from a transfer PIN block or from an
 * envelope. verify checks a transfer PIN block against either storeSha1 or storeSm4pass.
 * storeSm4pass is overwritten by each successful generate call and by a successful SHA1 verify, so
 * a later SM4withSM3 verify on the same object uses the newer value. Failures return null or false
 * after setting a code: 8996 when an input check fails, 8995 for an unsupported algorithm and 8999
 * when no reply arrives.
 */
package com.icbc.hsmv.crypto.verifyService.Epay;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.EpayOffsetGenEbankpBean;
import com.icbc.hsmv.json.api.EpayOffsetGenZBean;
import com.icbc.hsmv.json.api.EpayVesha1OffsetGenBean;
import com.icbc.hsmv.json.api.EpayVesm4Bean;

public class EpayPassword extends HSMResult {
    private String pvkFrom;
    private String storeFactor;
    private String storeSha1;
    private String storeSm4pass;

    /**
     * Leaves all four fields null. pvkFrom is assigned only by the four-argument factory, so every
     * operation on this instance stops at the pvkFrom check or earlier.
     */
    public static EpayPassword getInstance() {
        return new EpayPassword();
    }

    /**
     * The argument order differs from the field order, so callers must pass storeSha1 first and
     * pvkFrom last. Nulls are accepted here and caught only when an operation checks them.
     */
    public static EpayPassword getInstance(final String storeSha1, final String storeFactor, final String storeSm4pass, final String pvkFrom) {
        final EpayPassword bean = new EpayPassword();
        bean.storeFactor = storeFactor;
        bean.storeSha1 = storeSha1;
        bean.storeSm4pass = storeSm4pass;
        bean.pvkFrom = pvkFrom;
        return bean;
    }

    /**
     * The transfer factor must be 32 hex characters, which is what getTransferFactor yields for 16
     * factor bytes. A null factor gives null and fails this check. storeSha1 and any earlier
     * storeSm4pass are not sent.
     */
    public String generate(final EpayTransferPinblock pinblock) {

        String pinblock2 = pinblock.getTransferPinblock();
        final String pikFrom = pinblock.getPikFrom();
        final String transferFactor = pinblock.getTransferFactor();

//      #1 checkPin
        if(!GF.verifyHex(transferFactor, 32)) {
            this.SetReturnCodeAbnormal("8996", transferFactor);
            return null;
        }
        // The transfer PIN block must be Base64; it is sent unchanged.
        if(!GF.verifyBase64(pinblock2)) {
            this.SetReturnCodeAbnormal("8996", pinblock2);
            return null;
        }
        if(pikFrom == null) {
            this.SetReturnCodeAbnormal("8996", pikFrom);
            return null;
        }
//      #2 pvkfrom
        if(this.pvkFrom == null) {
            this.SetReturnCodeAbnormal("8996", this.pvkFrom);
            return null;
        }
//      #3 storeFactor
        if(this.storeFactor == null) {
            this.SetReturnCodeAbnormal("8996", this.storeFactor);
            return null;
        }

        //调用加密机接口
        final EpayOffsetGenEbankpBean bean = new EpayOffsetGenEbankpBean();
        bean.setApiName("EpayOffset.GenEbankp");
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setPikFrom(pikFrom);
        bean.setPvkFrom(this.pvkFrom);
        bean.setStoreFactor(this.storeFactor);
        bean.setTransferFactor(transferFactor);
        bean.setTransferPinblock(pinblock2);

        final EpayOffsetGenEbankpBean result = (EpayOffsetGenEbankpBean)Communication.travel(bean);

        if(result == null) {
            this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }else {
            final String returnCode = result.getReturnCode();
            if (this.isReturnCodeNormal(returnCode)) {
                final String storeSm4pass = result.getStoreSm4pass();
                // Cached so that getStoreSm4pass and a later SM4withSM3 verify on this object see
                // the new value.
                this.storeSm4pass = result.getStoreSm4pass();
                return storeSm4pass;
            } else {
                this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), result.mapToString());
                return null;
            }
        }
    }

    /**
     * Only the envelope's pinblock string is used. No pikFrom or transfer factor is needed, unlike
     * generate, but pvkFrom and storeFactor must be set.
     */
    public String generateFromPinblockEnvelope(final PinblockEnvelope pbe) {

        final String pinblock2 = pbe.getPinblock();//密文封包
        final boolean checkPin = PinblockEnvelope.checkEnvelope(pinblock2);

        if(pinblock2 == null || !checkPin) {
            this.SetReturnCodeAbnormal("8996", pinblock2);
            return null;
        }
        //      #3 pvkFrom
        if(this.pvkFrom == null) {
            this.SetReturnCodeAbnormal("8996", this.pvkFrom);
            return null;
        }
//      #4 storeFactor
        if(this.storeFactor == null) {
            this.SetReturnCodeAbnormal("8996", this.storeFactor);
            return null;
        }

        //调用加密机接口
        final EpayOffsetGenZBean bean = new EpayOffsetGenZBean();
        bean.setApiName("Epay.Offset.Gen.Z");
        bean.setEnvelope(pinblock2);
        bean.setPvkFrom(this.pvkFrom);
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setStoreFactor(this.storeFactor);

        final EpayOffsetGenZBean result = (EpayOffsetGenZBean)Communication.travel(bean);

        if(result == null) {
            this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }else {
            final String returnCode = result.getReturnCode();
            if (this.isReturnCodeNormal(returnCode)) {
                final String storeSm4pass = result.getStoreSm4pass();
                // Cached the same way as in generate.
                this.storeSm4pass = result.getStoreSm4pass();
                return storeSm4pass;
            } else {
                this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), result.mapToString());
                return null;
            }
        }
    }

    /**
     * Gives the value from the factory or from the most recent successful generate or SHA1 verify,
     * or null if none set it.
     */
    public String getStoreSm4pass() {
        return this.storeSm4pass;
    }

    /**
     * @param algorithm 加密方式
     */
    public boolean verify(final EpayTransferPinblock pinblock, final String algorithm) {
        // Stays false unless the branch for the chosen algorithm gets a normal return code.
        boolean ret = false;
        String pinblock2 = pinblock.getTransferPinblock();
        final String pikFrom = pinblock.getPikFrom();
        final String transferFactor = pinblock.getTransferFactor();
//        #0 flag
        if (algorithm != null && (algorithm.equalsIgnoreCase("SHA1") || algorithm.equalsIgnoreCase("SM4withSM3"))) {
//          #1 checkPin
            if(!GF.verifyHex(transferFactor, 32)) {
                this.SetReturnCodeAbnormal("8996", transferFactor);
                return false;
            }
            if(!GF.verifyBase64(pinblock2)) {
                this.SetReturnCodeAbnormal("8996", pinblock2);
                return false;
            }
            if(pikFrom == null) {
                this.SetReturnCodeAbnormal("8996", pikFrom);
                return false;
            }
//          #2 pvkfrom
            if(this.pvkFrom == null) {
                this.SetReturnCodeAbnormal("8996", this.pvkFrom);
                return false;
            }
        } else {
            // Any other algorithm, null included, is rejected with 8995 before any other check.
            // Matching ignores case, so "sha1" is accepted but "SM4" is not.
            this.SetReturnCodeAbnormal("8995", algorithm);
            return false;
        }

        // Only one of the two branches below can run, because the algorithm is already limited to
        // these two names.
        if (algorithm.equalsIgnoreCase("SHA1")) {
//            #3 storeSha1
            if(!GF.verifyHex(this.storeSha1, 80)) {
                this.SetReturnCodeAbnormal("8996", this.storeSha1);
                return false;
            }
            // storeSha1 has passed the check for exactly 80 hex characters.
            final EpayVesha1OffsetGenBean bean = new EpayVesha1OffsetGenBean();
            bean.setApiName("EpayVesha1Offset");
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
            bean.setPikFrom(pikFrom);
            bean.setPvkFrom(this.pvkFrom);
            bean.setStoreFactor(this.storeFactor);
            bean.setTransferFactor(transferFactor);
            bean.setTransferPinblock(pinblock2);
            bean.setStoreSha1(this.storeSha1);
//          调用加密机接口
            final EpayVesha1OffsetGenBean result = (EpayVesha1OffsetGenBean)Communication.travel(bean);
            if(result == null) {
                this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
                return false;
            }else {
                final String returnCode = result.getReturnCode();
                if (this.isReturnCodeNormal(returnCode)) {
                    ret = true;
                    // A successful SHA1 check also replaces storeSm4pass with the value from the
                    // reply.
                    this.storeSm4pass = result.getStoreSm4pass();
                } else {
                    this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), result.mapToString());
                    return false;
                }
            }
        }

        if (algorithm.equalsIgnoreCase("SM4withSM3")) {
//          #4 storeSM4pass
            if(!GF.verifyBase64(this.storeSm4pass)) {
                this.SetReturnCodeAbnormal("8996", this.storeSm4pass);
                return false;
            }

//          #1调用加密机接口
            final EpayVesm4Bean bean = new EpayVesm4Bean();
            bean.setApiName("EpayVesm4.verify");
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
            bean.setPikFrom(pikFrom);
            bean.setPvkFrom(this.pvkFrom);
            bean.setStoreFactor(this.storeFactor);
            bean.setTransferFactor(transferFactor);
            bean.setTransferPinblock(pinblock2);
            bean.setStoreSm4pass(this.storeSm4pass);
            final EpayVesm4Bean result = (EpayVesm4Bean)Communication.travel(bean);

            if(result == null) {
                this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
                return false;
            }else {
                final String returnCode = result.getReturnCode();
                if (this.isReturnCodeNormal(returnCode)) {
                    // On success storeSm4pass is left unchanged.
                    ret = true;
                } else {
                    this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), result.mapToString());
                    return false;
                }
            }
        }
        return ret;
    }

}
