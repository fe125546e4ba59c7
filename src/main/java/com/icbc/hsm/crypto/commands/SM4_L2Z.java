/*
 * Converts a working key held under the LMK into one under a given key-encryption key: the request
 * is header, command id, a 56-hex KEK and a 56-hex working key, and the reply carries the
 * converted key followed by a KCV. getCommandinByte returns null until all three inputs are set.
 * After the base-class return-code check, setResponse takes the variable-length key from offset 68
 * up to the last 32 bytes and the KCV from those last 32 bytes.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * SM4 LMK加密的工作密钥转换为ZMK加密的工作密钥指令
 */
public class SM4_L2Z extends AbstractHsmCmd
{
    private String kek = null, workingKey = null;

    public SM4_L2Z()
    {
        CMDID = "SM4_L2Z";
    }

    private String rKeyUnZMK,/* 转换后的工作密钥密文 */
    rKCV;/* 密钥校验值 */

    /** 组装报文byte数组 */
    @Override
    public byte[] getCommandinByte()
    {
        // Clearing the request and the earlier results first means a missing input yields null and
        // no stale results stay readable.
        requestData = null;
        rHeader = null;
        rBackMsg = null; // 每次调用都清空上次的返回结果
        returnCode = null;
        rKeyUnZMK = null;
        rKCV = null;

        if (header != null && kek != null && workingKey != null)
        {
            String requestDataS = header + CMDID + kek + workingKey;
            // The encoded bytes are cut to the string's character count, which matches the byte
            // count for hex-digit fields.
            requestData = Arrays.copyOfRange(requestDataS.getBytes(), 0, requestDataS.length());
        }
        return requestData;
    }

    public String getKCV()
    {
        return rKCV;
    }

    public String getKey()
    {
        return rKeyUnZMK;
    }

    /** 这些参数均可不由用户赋值，此处若由用户调用该方法赋值的话，可在此设置默认的值 */
    public void init(String head/* 报文头 */,
            String kek /* 密钥加密密钥 */,
            String workingKey /* 工作密钥 */)
    {
        setHead(CMDID);
        setKEK(kek);
        setWorkingKey(workingKey);
    }

    public boolean setKEK(String KEK)
    {
        // A null KEK is rejected here, whereas SM4_KGL substitutes the empty-key marker.
        if (KEK == null)
        {
            return false;
        }
        // The pattern uses *, so the length test is what requires exactly 56 hex digits.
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
        rKeyUnZMK = null;
        rKCV = null;

        setCommonHead();
        if (!isReturnCodeNormal())
            return; // 由于返回码的正常与否直接决定后面的操作是否需要，故必须加上这句

        // 密钥密文为可变长，位于第68字节之后、末尾32字节之前
        int iTmpLen = responseData.length - 68 - 32;
        // The key length comes from the reply size: a 132-byte reply gives 132 - 68 - 32 = 32
        // bytes of key. A reply under 100 bytes gives a negative size, which makes new byte[]
        // throw.
        byte[] bTmpVal = new byte[iTmpLen];
        System.arraycopy(responseData, 68, bTmpVal, 0, bTmpVal.length);
        rKeyUnZMK = Strings.fromByteArray(bTmpVal);

        // KCV位于最后的32字节
        bTmpVal = new byte[32];
        System.arraycopy(responseData, responseData.length - 32, bTmpVal, 0, bTmpVal.length);
        rKCV = Strings.fromByteArray(bTmpVal);
    }

    public boolean setWorkingKey(String WorkingKey)
    {
        if (WorkingKey == null)
        {
            return false;
        }
        // The working key must be exactly 56 hex digits.
        if (!WorkingKey.matches("\\p{XDigit}{56}"))
        {
            return false;
        }
        this.workingKey = WorkingKey;
        return true;
    }

    @Override
    public String toString()
    {
        return new StringBuffer().append("L2Z [").append("head=").append(header).append(", ").append("ID=").append(CMDID).append(", ").append("KEK=").append(kek).append(", ").append("workingKey=")
                .append(workingKey).append(", ").append("rHeader=").append(toHex(rHeader)).append(", ").append("rBackMsg=").append(toHex(rBackMsg)).append(", ").append("return code=")
                .append(returnCode).append(", ").append("rKeyUnZMK=").append(rKeyUnZMK).append(", ").append("rKCV=").append(rKCV).append("] ").toString();
    }
}
