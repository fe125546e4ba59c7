/*
 * Holds the string names for algorithms, paddings, card schemes and transaction codes that other
 * code compares against or passes on. RSA is passed by KeyTranslator to KeyFactory.getInstance,
 * where it has to be a name the JCA knows.
 */
package com.icbc.hsm.utils;

public class AlgorithmConstants {
    
    // 对称算法
    public static final String DES = "DES";
    public static final String DESede = "DESede";
    public static final String AES = "AES";
    public static final String SM4 = "SM4";
    
    // 摘要算法
    public static final String MD5 = "MD5";
    /**
     * These digest names have no hyphen, while the SHA-3 names below do, as in "SHA3-256", so the
     * two groups cannot be matched by one naming rule.
     */
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA256";
    public static final String SHA384 = "SHA384";
    public static final String SHA512 = "SHA512";
    public static final String SHA224 = "SHA224";
    public static final String SM3 = "SM3";
    public static final String SHA3_224 = "SHA3-224";
    public static final String SHA3_256 = "SHA3-256";
    public static final String SHA3_384 = "SHA3-384";
    public static final String SHA3_512 = "SHA3-512";
    
    public static final String zeroPadding = "zeroPadding";
    public static final String PKCS5Padding = "PKCS5Padding";
    public static final String PKCS7Padding = "PKCS7Padding";
    /**
     * The value is spelled "NOPadding", which differs in case from the constant's name, so any
     * exact comparison has to use this value.
     */
    public static final String NoPadding = "NOPadding";
    
    //非对称算法RSA
    public static final String RSA = "RSA";
    public static final String SHA1withRSA = "SHA1WITHRSA";
    public static final String SHA256withRSA = "SHA256WITHRSA";
    public static final String SHA384withRSA = "SHA384WITHRSA";
    public static final String SHA512withRSA = "SHA512WITHRSA";
    public static final String PS256 = "PS256";
    public static final String PS384 = "PS384";
    public static final String PS512 = "PS512";
    public static final String X919 = "X9.19";
    public static final String X923 = "X9.23";
    
    //非对称算法SM2
    public static final String SM2 = "SM2";
    public static final String SM3withSM2 = "SM3WITHSM2";
    public static final String NONEwithSM2 = "NONEWITHSM2";
    
    public static final String VISACVV = "VISACVV";
    public static final String ICBCSM4CVV = "ICBCSM4CVV";
    
    // CDCVM Chip
    public static final String ChipVISA = "VISA";
    public static final String ChipMASTER = "MASTER";
    public static final String ChipDCI = "DCI";
    public static final String ChipCSC = "CSC";
    public static final String ChipPBOC20 = "PBOC20";
    public static final String ChipPBOC30 = "PBOC30";
    public static final String ChipNSICCS = "NSICCS";
    // CDCVM HCE
    public static final String HceVISA = "VISA";
    public static final String HceMASTER = "MASTER";
    public static final String HcePBOC = "PBOC";
    public static final String ApplePay = "ApplePay";
    public static final String SamsungPay = "SamsungPay";
    
    // DataProtect
    public static final String DataProtect3DES = "3DES";
    
    // TranCode
    public static final String CSC20 = "CSC20";
    public static final String CSC10 = "CSC10";
    /**
     * Same value "PBOC" as HcePBOC, so these two are equal strings as well.
     */
    public static final String PBOCmac = "PBOC";
    public static final String EMVmac = "EMV";
    
}
