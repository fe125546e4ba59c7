/*
 * Builds the SM4_KPI request from key type, usage, a fixed key length, a parts indicator, an
 * intermediate key and a 32-hex-digit component, and parses the reply into a key under the LMK and
 * a KCV. Each setter validates and stores one field; getCommandinByte concatenates them after
 * header and command id and returns null until all are present. setResponse reads two fixed-offset
 * fields after the base class confirms a normal return code.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * SM4 KPI
 */
public class SM4_KPI extends AbstractHsmCmd
{
    /**
     * keyLength starts at "2" and nothing in this class changes it, so it never blocks the null
     * check in getCommandinByte.
     */
    private String keyType = null, keyUsage = null, keyLength = "2", parts = null, interKey = null, component = null;

    public SM4_KPI()
    {
        CMDID = "SM4_KPI";
    }

    private String rKeyUnLMK, rKCV;

    @Override
    public byte[] getCommandinByte()
    {
        // Clearing the request and the earlier results first means a failed field check returns
        // null and no stale results stay readable.
        requestData = null;
        rHeader = null;
        rBackMsg = null; // 每次调用都清空上次的返回结果
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        if (header != null && keyType != null && keyUsage != null && keyLength != null && parts != null && interKey != null && component != null)
        {
            String requestDataS = header + CMDID + keyType + keyUsage + keyLength + parts + interKey + component;
            // The encoded bytes are cut to the string's character count, which equals the byte
            // count when every field uses single-byte characters such as hex digits.
            requestData = Arrays.copyOfRange(requestDataS.getBytes(), 0, requestDataS.length());
        }
        return requestData;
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
    public void init(String head/* 报文头 */,String keyType/* 密钥类型 */,String keyUsage/* 密钥用途 */,String parts/* 密钥分割数 */,String interKey/* 中间密钥 */,String component/* 成分 */)
    {
        setHead(CMDID);
        setkeyType(keyType);
        setkeyUsage(keyUsage);
        setCompParts(parts);
        setKey(interKey);
        setComponent(component);
    }

    public boolean setCompParts(String parts)
    {
        // Only "0", "1" or "2" are accepted; null or any other value is rejected and the earlier
        // value kept.
        if (parts == null)
        {
            return false;
        }
        else if (!parts.matches("[012]"))
        {
            return false;
        }
        this.parts = parts;
        return true;
    }

    public boolean setComponent(String component)
    {
        // The null test must come first so matches is never called on null; an empty string would
        // also fail the 32-hex-digit pattern.
        if (component == null || component.length() == 0 || !component.matches("\\p{XDigit}{32}"))
        {
            return false;
        }
        this.component = component;
        return true;
    }

    public boolean setKey(String key)
    {
        // A null key is stored as the EMPTYSM4KEY marker instead of being rejected, so the request
        // can still be built without an intermediate key.
        if (key == null)
        {
            this.interKey = HsmCmdConstant.EMPTYSM4KEY;
            return true;
        }
        // Exactly 56 hex digits, in either case.
        if (!key.matches("\\p{XDigit}{56}"))
        {
            return false;
        }
        this.interKey = key;
        return true;
    }

    @Override
    public void setResponse(byte[] response)
    {
        setResponseData(response);
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        setCommonHead();
        // Fields past offset 68 are read only after the base class reports a normal return code.
        if (!isReturnCodeNormal())
            return; // 由于返回码的正常与否直接决定后面的操作是否需要，故必须加上这句

        // Same layout as SM4_KGL: 56 characters of key under the LMK at 68..123 and a 32-character
        // KCV at 124..155; a shorter reply makes System.arraycopy throw.
        byte[] bTmpVal = new byte[56];
        System.arraycopy(responseData, 68, bTmpVal, 0, bTmpVal.length);
        rKeyUnLMK = Strings.fromByteArray(bTmpVal);

        bTmpVal = new byte[32];
        System.arraycopy(responseData, 124, bTmpVal, 0, bTmpVal.length);
        rKCV = Strings.fromByteArray(bTmpVal);
    }

    public boolean setkeyType(String keytype)
    {
        if (keytype == null)
        {
            return false;
        }
        // Accepted when String.indexOf finds the value in the space-separated code list; for
        // example "0110" is found at index 40, while "0090" gives -1 and is rejected.
        if ("0010 0020 0030 0040 0050 0060 0070 0080 0110 0120 0140 0150 0160 0170".indexOf(keytype) >= 0)
        {
            this.keyType = keytype;
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean setkeyUsage(String keyUsage)
    {
        // Null defaults to eight zeros; otherwise exactly eight decimal digits.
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
        return new StringBuffer().append("KPI [").append("head=").append(header).append(", ").append("ID=").append(CMDID).append(", ").append("keyType=").append(keyType).append(", ")
                .append("keyUsage=").append(keyUsage).append(", ").append("keyLength=").append(keyLength).append(", ").append("parts=").append(parts).append(", ").append("interKey=").append(interKey)
                .append(", ").append("component=").append(component).append(", ").append("rHeader=").append(toHex(rHeader)).append(", ").append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
                .append("return code=").append(returnCode).append(", ").append("rKeyUnLMK=").append(rKeyUnLMK).append(", ").append("rKCV=").append(rKCV).append("] ").toString();
    }
}
