/*
 * Builds an SM4_KXG request whose text part (header, command id, key type, 32-hex encrypted key,
 * 56-hex ZMK, MAC and a four-hex-digit data length) is followed by raw data bytes, and parses the
 * reply into a key under the LMK and a KCV. setData derives dataLength from the byte count, so the
 * two stay consistent only when set together through it. getCommandinByte returns null until every
 * field is set or when the whole request would exceed 8192 bytes; setResponse reads fixed offsets
 * after the base class confirms a normal return code.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * SM4 KXG
 */
public class SM4_KXG extends AbstractHsmCmd
{
    private String keyType = null, encKey = null, zmk = null, mac = null, dataLength = null;
    /**
     * Private copy made by setData, so later changes to the caller's array do not reach the
     * request.
     */
    private byte[] data = null;

    public SM4_KXG()
    {
        CMDID = "SM4_KXG";
    }

    private String rKeyUnLMK, rKCV;

    @Override
    public byte[] getCommandinByte()
    {
        // Clearing the request and the earlier results first means a failed check returns null and
        // no stale results stay readable.
        requestData = null;
        rHeader = null;
        rBackMsg = null; // 每次调用都清空上次的返回结果
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        if (header != null && zmk != null && keyType != null && encKey != null && dataLength != null && data != null && mac != null)
        {
            String requestDataS = header + CMDID + keyType + encKey + zmk + mac + dataLength;
            // The size is the text's character count plus the data bytes; the copy below takes
            // that many bytes from the encoded text, so the text must stay single-byte characters
            // for the two to match.
            requestData = new byte[requestDataS.length() + data.length];
            // Requests larger than 8 KiB (8192 bytes) make the method return null.
            if (requestData.length > 1024 * 8)
            {
                return null;
            }
            System.arraycopy(requestDataS.getBytes(), 0, requestData, 0, requestDataS.length());
            System.arraycopy(data, 0, requestData, requestDataS.length(), data.length);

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
    public void init(String head/* 报文头 */,
            String keyType /* 密钥类型 */,
            String encKey /* 被加密密钥 */,
            String zmk /* ZMK */,
            String mac/* MAC */,
            byte[] data /* 数据 */)
    {
        setHead(CMDID);
        setKeyType(keyType);
        setEncKey(encKey);
        setZmk(zmk);
        setMAC(mac);
        setData(data);
    }

    public boolean setData(byte[] data)
    {
        if (data == null)
        {
            return false;
        }
        else if (data.length > 8057)
        {
            return false;
        }
        // The length is written as four upper-case hex digits with zero padding: 100 bytes gives
        // "0064" and the maximum 8057 gives "1F79".
        this.dataLength = String.format("%1$04X", Integer.valueOf(data.length));
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }

    public boolean setEncKey(String encKey)
    {
        // The encrypted key must be exactly 32 hex digits, in either case.
        if (encKey == null || encKey.length() == 0 || !encKey.matches("\\p{XDigit}*") || encKey.length() != 32)
        {
            return false;
        }
        this.encKey = encKey;
        return true;
    }

    public boolean setKeyType(String KeyType)
    {
        if (KeyType == null)
        {
            return false;
        }
        // Only PIK or MAK, ignoring case, is accepted.
        if (0 != KeyType.compareToIgnoreCase(HsmCmdConstant.PIK) && 0 != KeyType.compareToIgnoreCase(HsmCmdConstant.MAK))
        {
            return false;
        }
        this.keyType = KeyType;
        return true;
    }

    public boolean setMAC(String mac)
    {
        // The MAC is checked only for null; its format and length go into the request unchanged.
        if (mac == null)
        {
            return false;
        }
        this.mac = mac;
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
        if (!isReturnCodeNormal())
            return; // 由于返回码的正常与否直接决定后面的操作是否需要，故必须加上这句

        // Reply layout: 56 characters of key under the LMK at 68..123 and a 32-character KCV at
        // 124..155; a shorter reply makes System.arraycopy throw.
        byte[] bTmpVal = new byte[56];
        System.arraycopy(responseData, 68, bTmpVal, 0, bTmpVal.length);
        rKeyUnLMK = Strings.fromByteArray(bTmpVal);

        bTmpVal = new byte[32];
        System.arraycopy(responseData, 124, bTmpVal, 0, bTmpVal.length);
        rKCV = Strings.fromByteArray(bTmpVal);
    }

    public boolean setZmk(String ZMK)
    {
        if (ZMK == null)
        {
            return false;
        }
        // The ZMK must be exactly 56 hex digits.
        if (!ZMK.matches("\\p{XDigit}{56}"))
        {
            return false;
        }
        this.zmk = ZMK;
        return true;
    }

    @Override
    public String toString()
    {
        return new StringBuffer().append("KXG [").append("head=").append(header).append(", ").append("ID=").append(CMDID).append(", ").append("KeyType=").append(keyType).append(", ")
                .append("encKey=").append(encKey).append(", ").append("zmk=").append(zmk).append(", ").append("mac=").append(mac).append(", ").append("dataLength=").append(dataLength)
                .append(", ").append("data=").append(toHex(data)).append(", ").append("rHeader=").append(toHex(rHeader)).append(", ").append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
                .append("return code=").append(returnCode).append(", ").append("rKeyUnLMK=").append(rKeyUnLMK).append(", ").append("rKCV=").append(rKCV).append("] ").toString();
    }
}
