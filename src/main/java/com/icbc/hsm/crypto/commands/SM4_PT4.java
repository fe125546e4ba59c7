/*
 * Builds the request bytes for the SM4_PT4 command, which carries two 56-hex-digit keys, an
 * incoming and an outgoing 16-byte value, a Base64 PIN text, a rule table in 5-byte entries and a
 * block of map data. It reads a length and a PIN text back from the reply. Values go in through
 * init or the checking setters, and getCommandinByte lays them out in a fixed order. setResponse
 * then parses the reply for getEncryptedPwd and getEncryptedPwdLen. Building and parsing both
 * clear the earlier result first.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * <pre>
 * SM4_PT4  接口 PIN明密文转换
 * SM4_PT4  命令用于将输入的加密PIN通过映射规则转换为以新工作密钥加密的PIN 
 * </pre>
 */
public class SM4_PT4 extends AbstractHsmCmd
{
    private String inPik = null;
    private String outPik = null;
    private byte[] inRandID = null;
    private String encPinL = null;
    private String encPin = null;
    private String ruleL = null;
    private byte[] rule = null;
    private String mapDataL = null;
    private byte[] mapData = null;
    private byte[] outRandID = null;

    /**
     * Reply fields, set by setResponse only on a normal return code: rEncPinLen is the 4
     * characters at offsets 68 to 71, and rEncPin is the rest of the reply.
     */
    private String rEncPin = null;
    private String rEncPinLen = null;

    public SM4_PT4()
    {
        super();
        this.CMDID = "SM4_PT4";
    }

    @Override
    public byte[] getCommandinByte()
    {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rEncPinLen = null;
        rEncPin = null;

        // Any null field, including one whose setter rejected its argument, makes this return null
        // without building a request.
        if (header == null || inPik == null || outPik == null || inRandID == null || encPinL == null || encPin == null || ruleL == null || rule == null
                || mapDataL == null || mapData == null || outRandID == null)
        {
            return requestData;
        }

        // Order of the request: head text, inRandID bytes, PIN length + PIN + rule length as text,
        // raw rule bytes, map-data length text, raw map data, then outRandID bytes. Each arraycopy
        // offset below is the sum of the lengths before it in this order.
        String head = header + CMDID + inPik + outPik;
        String data = encPinL + encPin + ruleL;

        // Example: a 24-char PIN and 10 rule bytes give a middle text of "0024" + PIN + "000A", 32
        // chars. The size is then head length + 16 + 32 + 10 + 4 + map data length + 16.
        requestData = new byte[head.length() + inRandID.length + data.length() + rule.length + mapDataL.length() + mapData.length + outRandID.length];
        if (requestData.length > 8192)
        {
            return null;
        }

        System.arraycopy(head.getBytes(), 0, requestData, 0, head.length());
        System.arraycopy(inRandID, 0, requestData, head.length(), inRandID.length);
        System.arraycopy(data.getBytes(), 0, requestData, head.length() + inRandID.length, data.length());
        System.arraycopy(rule, 0, requestData, head.length() + inRandID.length + data.length(), rule.length);
        System.arraycopy(mapDataL.getBytes(), 0, requestData, head.length() + inRandID.length + data.length() + rule.length, mapDataL.length());
        System.arraycopy(mapData, 0, requestData, head.length() + inRandID.length + data.length() + rule.length + mapDataL.length(), mapData.length);
        System.arraycopy(outRandID, 0, requestData, head.length() + inRandID.length + data.length() + rule.length + mapDataL.length() + mapData.length,
                outRandID.length);

        return requestData;
    }

    public String getEncryptedPwd()
    {
        return rEncPin;
    }

    public String getEncryptedPwdLen()
    {
        return rEncPinLen;
    }

    /**
     * The setters' results are ignored, so a rejected argument leaves that field as it was (null
     * on a new object), and getCommandinByte then returns null.
     */
    public void init(String head, String incomePik, String outletPik, byte[] inRandID, String encPin, byte[] rule, byte[] mapData, byte[] outRandID)
    {
        setHead(CMDID);
        setIncomePik(incomePik);
        setOutletPik(outletPik);
        setInRandID(inRandID);
        setEncPin(encPin);
        setRule(rule);
        setMapData(mapData);
        setOutRandID(outRandID);
    }

    public boolean setEncPin(String encPin)
    {
        if ((encPin == null) || (encPin.length() % 4) != 0)
        {
            return false;
        }
        if (!encPin.matches("[\\p{Alnum}+/]+[=]{0,2}"))
        {
            return false;
        }
        // The PIN length is four decimal digits, while the rule and map-data lengths are four hex
        // digits. A 24-char PIN gives "0024".
        this.encPinL = String.format("%1$04d", encPin.length());
        this.encPin = encPin;
        return true;
    }

    public boolean setInRandID(byte[] inRandID)
    {
        if ((inRandID == null) || inRandID.length != 16)
        {
            return false;
        }
        // Both random-value setters keep a 16-byte copy, so later changes to the caller's array
        // have no effect.
        this.inRandID = Arrays.copyOfRange(inRandID, 0, 16);
        return true;
    }

    public boolean setIncomePik(String inPik)
    {
        if (inPik == null)
        {
            return false;
        }
        if (!inPik.matches("\\p{XDigit}{56}"))
        {
            return false;
        }
        this.inPik = inPik;
        return true;
    }

    public boolean setMapData(byte[] mapdata)
    {
        if (mapdata == null)
        {
            return false;
        }
        // Map data size as four uppercase hex digits, so 300 bytes give "012C". The caller's array
        // is kept, not copied, so changes to it before getCommandinByte reach the request.
        this.mapDataL = String.format("%04X", mapdata.length);
        this.mapData = mapdata;
        return true;
    }

    public boolean setOutRandID(byte[] outRandID)
    {
        if ((outRandID == null) || outRandID.length != 16)
        {
            return false;
        }
        this.outRandID = Arrays.copyOfRange(outRandID, 0, 16);
        return true;
    }

    public boolean setOutletPik(String outPik)
    {
        if (outPik == null)
        {
            return false;
        }
        if (!outPik.matches("\\p{XDigit}{56}"))
        {
            return false;
        }
        this.outPik = outPik;
        return true;
    }

    @Override
    public void setResponse(byte[] responseData)
    {
        setResponseData(responseData);
        returnCode = null;
        rEncPinLen = null;
        rEncPin = null;

        setCommonHead();
        if (!isReturnCodeNormal())
        {
            return;
        }
        // The four length characters are stored as text and not parsed. Nothing ties them to the
        // PIN text that follows.
        byte[] rEncPinlenHex = Arrays.copyOfRange(this.responseData, 68, 68 + 4);
        byte[] rEncPinByte = Arrays.copyOfRange(this.responseData, 68 + 4, this.responseData.length);
        rEncPinLen = Strings.fromByteArray(rEncPinlenHex);
        rEncPin = Strings.fromByteArray(rEncPinByte);
    }

    public boolean setRule(byte[] rule)
    {
        // Rule bytes must form whole 5-byte entries: 10 bytes give ruleL "000A", and an empty
        // array passes with "0000". As with map data, the caller's array is kept without copying.
        if ((rule == null) || (rule.length % 5 != 0))
        {
            return false;
        }
        this.ruleL = String.format("%04X", rule.length);
        this.rule = rule;
        return true;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SM4_PT4 [");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("income pik=").append(inPik).append(", ");
        sb.append("outlet pik=").append(outPik).append(", ");
        sb.append("income randID=").append(toHex(inRandID)).append(", ");
        sb.append("encPinL=").append(encPinL).append(", ");
        sb.append("encPin=").append(encPin).append(", ");
        sb.append("ruleL=").append(ruleL).append(", ");
        sb.append("rule=").append(toHex(rule)).append(", ");
        sb.append("mapDataL=").append(mapDataL).append(", ");
        sb.append("mapData=").append(toHex(mapData)).append(", ");
        sb.append("outlet randID=").append(toHex(outRandID)).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("rcode=").append(returnCode).append(", ");
        sb.append("return ebankPwd Length=").append(rEncPinLen).append(", ");
        sb.append("return ebankPwd=").append(rEncPin).append("]");
        return sb.toString();
    }
}
