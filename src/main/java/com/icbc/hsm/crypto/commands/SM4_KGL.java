/*
 * Builds the SM4_KGL request for the HSM and turns its reply into a key under the LMK, a KCV and,
 * when a real KEK was given, the key under that KEK. Callers fill the fields through init or the
 * setters, then getCommandinByte joins header, command id, key type, usage, length and KEK into
 * ASCII bytes. After the exchange, setResponse reads fixed-offset fields once the base class
 * reports a normal return code. The kek field is shared by both directions: it goes into the
 * request and later decides whether the exported-key field is read.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * SM4 KGL
 */
public class SM4_KGL extends AbstractHsmCmd
{
    /**
     * keyLength is only ever set to "2" by setkeyLength; kek holds either 56 hex digits or the
     * EMPTYSM4KEY marker.
     */
    private String keyType = null, keyUsage = null, keyLength = null, kek = null;

    public SM4_KGL()
    {
        CMDID = "SM4_KGL";
    }

    /**
     * Parsed results; each is null until setResponse parses a reply with a normal return code.
     */
    private String rKeyUnLMK, rKCV, rKeyUnKEK;

    @Override
    public byte[] getCommandinByte()
    {
        // Clearing the request and the earlier results first means a failed field check yields
        // null, and the getters cannot report values from an earlier exchange.
        requestData = null;
        rHeader = null;
        rBackMsg = null; // 每次调用都清空上次的返回结果
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;
        // A field whose setter never accepted a value is still null, so the method returns null;
        // for example, an unknown key type passed to init leaves keyType null.
        if (header != null && keyType != null && keyUsage != null && keyLength != null && kek != null)
        {
            requestData = (header + CMDID + keyType + keyUsage + keyLength + kek).getBytes();
        }
        return requestData;
    }

    public String getExportedKey()
    {
        return rKeyUnKEK;
    }

    public String getKCV()
    {
        return rKCV;
    }

    public String getWorkingKey()
    {
        return rKeyUnLMK;
    }

    /** 这些参数均可不由用户赋值，此处若由用户调用该方法赋值的话，可在此设置默认的值 */
    public void init(String head/* 报文头 */, String keyType/* 密钥类型 */, String keyUsage/* 密钥用途 */
    , String kek/* KEK */)
    {
        setHead(CMDID);
        setkeyType(keyType);
        setkeyUsage(keyUsage);
        // Key length is not an init parameter; setkeyLength fixes it at "2".
        setkeyLength();
        setKEK(kek);
    }

    public boolean setKEK(String KEK)
    {
        // A null KEK is not rejected: it selects the EMPTYSM4KEY marker, and setResponse compares
        // against that marker to decide whether an exported key is present.
        if (KEK == null)
        {
            this.kek = HsmCmdConstant.EMPTYSM4KEY;
            return true;
        }
        // The pattern uses * and would match any length, so the separate length test is what
        // limits the KEK to exactly 56 hex digits, in either case.
        if (KEK.length() != 56 || !KEK.matches("\\p{XDigit}*"))
        {
            return false;
        }
        this.kek = KEK;
        return true;
    }

    @Override
    public void setResponse(byte[] response)
    {
        setResponseData(response);
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;

        // setCommonHead and isReturnCodeNormal come from the base class; the fields past offset 68
        // are read only after a normal return code.
        setCommonHead();
        if (!isReturnCodeNormal())
            return; // 由于返回码的正常与否直接决定后面的操作是否需要，故必须加上这句

        // Reply layout after the 68-byte common part: 56 characters of key under the LMK at
        // 68..123, a 32-character KCV at 124..155, then an optional 32-character exported key at
        // 156..187. A shorter reply makes System.arraycopy throw.
        byte[] bTmpVal = new byte[56];
        System.arraycopy(responseData, 68, bTmpVal, 0, bTmpVal.length);
        rKeyUnLMK = Strings.fromByteArray(bTmpVal);

        bTmpVal = new byte[32];
        System.arraycopy(responseData, 124, bTmpVal, 0, bTmpVal.length);
        rKCV = Strings.fromByteArray(bTmpVal);

        // 若KEK非空，则返回字段中会存在ExportedKey的密文，否则，则无该字段
        if (0 != HsmCmdConstant.EMPTYSM4KEY.compareToIgnoreCase(this.kek))
        {// kek非空，所以返回密文
            // The comparison ignores case, so a KEK equal to the marker in any case counts as
            // empty and no exported key is read.
            bTmpVal = new byte[32];
            System.arraycopy(responseData, 156, bTmpVal, 0, bTmpVal.length);
            rKeyUnKEK = Strings.fromByteArray(bTmpVal);
        }
    }

    public boolean setkeyLength()
    {
        this.keyLength = "2"; // 默认是2
        return true;
    }

    public boolean setkeyType(String KeyType)
    {
        // Accepted only when it equals, ignoring case, one of PIK, MAK, DEK, KEK or KGK; the value
        // is stored as given, not normalised.
        if (KeyType == null)
        {
            return false;
        }
        if (0 == KeyType.compareToIgnoreCase(HsmCmdConstant.PIK) || 0 == KeyType.compareToIgnoreCase(HsmCmdConstant.MAK) || 0 == KeyType.compareToIgnoreCase(HsmCmdConstant.DEK)
                || 0 == KeyType.compareToIgnoreCase(HsmCmdConstant.KEK) || 0 == KeyType.compareToIgnoreCase(HsmCmdConstant.KGK))
        {
            this.keyType = KeyType;
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean setkeyUsage(String keyUsage)
    {
        // Null defaults to eight zeros; otherwise exactly eight decimal digits are needed, and any
        // other input leaves the field unchanged.
        if (keyUsage == null)
        {
            this.keyUsage = "00000000";
            return true;
        }
        else if (keyUsage.length() == 8 && keyUsage.matches("\\p{Digit}{8}+"))
        {
            this.keyUsage = keyUsage;
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return new StringBuffer().append("KGL [").append("head=").append(header).append(", ").append("ID=").append(CMDID).append(", ").append("keyType=").append(keyType).append(", ")
                .append("keyUsage=").append(keyUsage).append(", ").append("KEK=").append(kek).append(", ").append("rHeader=").append(toHex(rHeader)).append(", ").append("rBackMsg=")
                .append(toHex(rBackMsg)).append(", ").append("return code=").append(returnCode).append(", ").append("rKeyUnLMK=").append(rKeyUnLMK).append(", ").append("rKCV=").append(rKCV)
                .append(", ").append("rKeyUnKEK=").append(rKeyUnKEK).append("] ").toString();
    }
}
