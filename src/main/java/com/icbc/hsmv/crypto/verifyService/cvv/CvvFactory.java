/*
 * Picks a concrete Cvv implementation from the call's arguments; callers then run generate or
 * verify on the returned object.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvvFactory {
    private static Logger logger = LoggerFactory.getLogger(CvvFactory.class);

    /**
     * The five- and six-argument overloads are told apart only by argument count, since all their
     * parameters are strings.
     */
    public static Cvv getInstance(String cvv, String cardNo, String AccName,
                                  String ValidDate, String AccNoDate) {
        return new VisaCvvAccno(cvv, ValidDate, cardNo, AccName, AccNoDate);
    }

    public static Cvv getInstance(String cvv, String cvk, String zoneNo,
                                  String serviceCode, String cardNo, String dsTransId) {
        return new PbocCvv(cvv, cvk, zoneNo, serviceCode, cardNo, dsTransId);
    }

    /**
     * Matching ignores case, so "csc10" selects Csc1. A null AlgarithmType throws
     * NullPointerException, and an unknown name is logged and yields null.
     */
    public static Cvv getInstance(String AlgarithmType, String CvvValue,
                                  String AccName, String DEFZoneno, String ServiceCode,
                                  String ValidDate, String cardNo) {
        Cvv cvv = null;
        if (AlgarithmType.equalsIgnoreCase("VISACVV")) {
            // AccName is passed in the cvk position of each constructor, and DEFZoneno is passed
            // as the zone number.
            cvv = new VisaCvv(CvvValue, AccName, DEFZoneno, ServiceCode,
                    ValidDate, cardNo);
        } else if (AlgarithmType.equalsIgnoreCase("CSC10")) {
            cvv = new Csc1(CvvValue, AccName, DEFZoneno, ServiceCode,
                    ValidDate, cardNo);
        } else if (AlgarithmType.equalsIgnoreCase("CSC20")) {
            cvv = new Csc2(CvvValue, AccName, DEFZoneno, ServiceCode,
                    ValidDate, cardNo);
        } else if (AlgarithmType.equalsIgnoreCase("ICBCSM4CVV")) {
            cvv = new IcbcSm4Cvv(CvvValue, AccName, DEFZoneno, ServiceCode,
                    ValidDate, cardNo);
        } else {
            logger.error("parametre AlgarithmType [{}] is error,please check",
                    AlgarithmType);
        }
        return cvv;
    }

}
