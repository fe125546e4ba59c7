/*
 * Builds an SM4_MAC request of header, command id, a 56-hex key, a 16-digit card serial number, a
 * 4-hex ATC and a 4-hex data length as text, followed by the raw data bytes, and takes an
 * 8-character MAC from the reply. dataLen comes from the caller rather than from data.length, so
 * nothing here ties the two together. getCommandinByte returns null until all fields are set or
 * when the request would exceed 8192 bytes; setResponse reads the MAC only after the base-class
 * return-code check.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * SM4_MAC 基于加密密钥对数据进行mac运算
 */
public class SM4_MAC extends AbstractHsmCmd
{
    private String inIMKsmi = null, /* 密钥 */
    cardSn = null, /* IC卡序列号 */
    atc = null, /* IC卡应用事务计数器 */
    dataLen = null;/* 数据长度 */
    /**
     * Private copy made by setData, so the caller's later changes are not sent.
     */
    private byte[] data; // 数据信息

    public SM4_MAC()
    {
        CMDID = "SM4_MAC";
    }

    private String mac;

    @Override
    public byte[] getCommandinByte()
    {
        requestData = null;
        rHeader = null;
        rBackMsg = null; // 每次调用都清空上次的返回结果
        // mac is cleared by setResponse rather than here, so getMac keeps the earlier result until
        // the next reply is parsed.
        returnCode = null;
        // 根据命令规约进行组装指令
        if (header != null && inIMKsmi != null && cardSn != null && atc != null && dataLen != null && data != null)
        {
            StringBuffer headBuf = new StringBuffer(128);
            StringBuffer outDateBuf = new StringBuffer(128);

            headBuf.append(header);
            headBuf.append(CMDID);

            headBuf.append(inIMKsmi);
            headBuf.append(cardSn);
            headBuf.append(atc);
            headBuf.append(dataLen);

            int dataLength = data.length;

            // The size is the text's character count plus the data bytes; the text is copied by
            // character count below, so it must stay single-byte characters.
            requestData = new byte[headBuf.length() + dataLength + outDateBuf.length()];
            // Requests larger than 8 KiB (8192 bytes) make the method return null.
            if (requestData.length > 1024 * 8)
            {
                return null;
            }

            System.arraycopy(headBuf.toString().getBytes(), 0, requestData, 0, headBuf.length());
            System.arraycopy(data, 0, requestData, headBuf.length(), dataLength);
            System.arraycopy(outDateBuf.toString().getBytes(), 0, requestData, headBuf.length() + dataLength, outDateBuf.length());

        }
        return requestData;
    }

    /**
     * 获取返回的MAC
     */
    public String getMac()
    {
        return mac;
    }

    /**
     * 请求信息赋值
     * 
     * @param inIMKsmi
     *            密钥
     * @param cardSn
     *            卡序列号
     * @param atc
     *            IC卡应用事务计数器
     * @param dataLen
     *            数据长度
     * @param data
     *            数据信息
     */
    public void init(String head/* 报文头 */, String inIMKsmi /* 密钥 */, String cardSn/* 卡序列号 */, String atc/* IC卡应用事务计数器 */, String dataLen/* 数据长度 */, byte[] data/* 数据信息 */)
    {
        setHead(CMDID);
        setIncomeAck(inIMKsmi);
        setCardSn(cardSn);
        setAtc(atc);
        setDataLen(dataLen);
        setData(data);
    }

    public boolean setAtc(String atc)
    {
        if (atc == null)
        {
            return false;
        }
        // Exactly four hex digits, upper or lower case.
        if (!atc.matches("\\p{XDigit}{4}"))
        {// 支持大小写的十六进制字符
            return false;
        }
        this.atc = atc;
        return true;
    }

    public boolean setCardSn(String cardSn)
    {
        if (cardSn == null)
        {
            return false;
        }
        // Exactly sixteen decimal digits; hex letters are rejected.
        if (!cardSn.matches("\\p{Digit}{16}"))
        {// SN为数字字符串，而不是十六进制的
            return false;
        }
        this.cardSn = cardSn;
        return true;
    }

    public boolean setData(byte[] data)
    {
        if (data == null)
        {
            return false;
        }
        // The copy keeps later changes to the caller's array out of the request; an empty array is
        // accepted.
        this.data = Arrays.copyOfRange(data, 0, data.length);
        return true;
    }

    public boolean setDataLen(String dataLen)
    {
        if (dataLen == null)
        {
            return false;
        }
        // Four hex digits, not checked against the actual data size.
        if (!dataLen.matches("\\p{XDigit}{4}"))
        {
            return false;
        }
        this.dataLen = dataLen;
        return true;
    }

    public boolean setIncomeAck(String incomeAck)
    {
        if (incomeAck == null)
        {
            return false;
        }
        // The key must be exactly 56 hex digits.
        if (!incomeAck.matches("\\p{XDigit}{56}"))
        {
            return false;
        }
        this.inIMKsmi = incomeAck;
        return true;
    }

    @Override
    public void setResponse(byte[] response)
    {
        setResponseData(response);
        returnCode = null;
        mac = null;

        setCommonHead();
        if (!isReturnCodeNormal())
            return; // 由于返回码的正常与否直接决定后面的操作是否需要，故必须加上这句

        // The MAC is bytes 68..75. copyOfRange pads with zero bytes if the reply ends before 76,
        // and throws if it is shorter than 68.
        mac = Strings.fromByteArray(Arrays.copyOfRange(responseData, 68, 76));
    }

    @Override
    public String toString()
    {
        return new StringBuffer().append("SM4_AQC").append(" [").append("ID=").append(CMDID).append(", ").append("inIMKac=").append(inIMKsmi).append(", ").append("cardSn=").append(cardSn).append(", ")
                .append("atc=").append(atc).append(", ").append("dataLen=").append(dataLen).append(", ").append("data=").append(toHex(data)).append(", ").append("rHeader=").append(rHeader)
                .append(", ").append("rBackMsg=").append(toHex(rBackMsg)).append(", ").append("rcode=").append(returnCode).append(", ").append("return mac=").append(mac).append("]").toString();
    }
}
