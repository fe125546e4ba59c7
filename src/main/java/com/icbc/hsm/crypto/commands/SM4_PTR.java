/*
 * Builds the request bytes for the SM4_PTR command from two 56-hex-digit keys, an incoming and an
 * outgoing PIN format, a 16-byte binary PIN block and, for each ISO 0 side, its PAN, and reads a
 * 16-byte block back from the reply. Fields are set through init or the setters, and
 * getCommandinByte puts them together. setResponse copies out the result, and getEncryptedPin
 * returns a copy of it. getEncryptedPin needs a parsed normal reply first, because it copies
 * rPinblock directly.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * <pre>
 * SM4_PTR
 * </pre>
 */
public class SM4_PTR extends AbstractHsmCmd
{
    private String inPik = null;
    private String outPik = null;
    private String inPinFormat = null;
    private String outPinFormat = null;
    private byte[] pinblock = null;
    private String inPan = null;
    private String outPan = null;

    /**
     * The 16 reply bytes at offsets 68 to 83; null until a normal reply is parsed.
     */
    private byte[] rPinblock;

    private static final char SEPARATOR = ';';

    public SM4_PTR()
    {
        super();
        this.CMDID = "SM4_PTR";
    }

    @Override
    public byte[] getCommandinByte()
    {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rPinblock = null;

        // PANs are not required here because each is needed only when its side uses ISO 0, which
        // is checked below.
        if (header == null || inPik == null || outPik == null || inPinFormat == null || outPinFormat == null || pinblock == null)
        {
            return requestData;
        }

        // Layout: header, command id, both keys and both formats as text, then the 16 pinblock
        // bytes, then incoming PAN, ';', outgoing PAN, ';'. A PAN is written only for ISO 0, so
        // two format-4 sides give the data part ";;".
        StringBuffer headBuffer = new StringBuffer(128);
        StringBuffer dataBuffer = new StringBuffer(128);
        headBuffer.append(header);
        headBuffer.append(CMDID);
        headBuffer.append(inPik);
        headBuffer.append(outPik);
        headBuffer.append(inPinFormat);
        headBuffer.append(outPinFormat);
        if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
        {
            // An ISO 0 side with no stored PAN yields null; requestData is still null here because
            // it was reset above.
            if (inPan == null)
            {
                return requestData;
            }
            dataBuffer.append(inPan);
        }
        dataBuffer.append(SEPARATOR);
        if (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
        {
            if (outPan == null)
            {
                return requestData;
            }
            dataBuffer.append(outPan);
        }
        dataBuffer.append(SEPARATOR);
        // Size is head length, the fixed 16 pinblock bytes and the data part. For example, two ISO
        // 0 sides with 16-digit PANs give a 34-char data part.
        requestData = new byte[headBuffer.length() + 16 + dataBuffer.length()];
        System.arraycopy(headBuffer.toString().getBytes(), 0, requestData, 0, headBuffer.length());
        System.arraycopy(pinblock, 0, requestData, headBuffer.length(), 16);
        System.arraycopy(dataBuffer.toString().getBytes(), 0, requestData, (headBuffer.length() + 16), dataBuffer.length());

        return requestData;
    }

    public byte[] getEncryptedPin()
    {
        // Returns a new copy, so callers cannot change the stored result. rPinblock must be set by
        // a normal reply first.
        return Arrays.copyOf(rPinblock, rPinblock.length);
    }

    /**
     * The setters' results are ignored, so a rejected argument leaves that field as it was (null
     * on a new object), and getCommandinByte returns null whenever a required field is missing.
     */
    public void init(String head, String incomePik, String outletPik, String incomePinFormat, String outletPinFormat, byte[] pinBlock,
            String incomePan, String outletPan)
    {
        setHead(CMDID);
        setIncomePik(incomePik);
        setOutletPik(outletPik);
        setIncomePinFormat(incomePinFormat);
        setOutletPinFormat(outletPinFormat);
        setPinBlock(pinBlock);
        setIncomePan(incomePan);
        setOutletPan(outletPan);
    }

    public boolean setIncomePan(String inPan)
    {
        if (inPan == null)
        {
            return false;
        }
        // Exactly 12 to 19 digits. Unlike SM4_PT3, the empty string is rejected, and setOutletPan
        // applies the same rule.
        if (!inPan.matches("\\p{Digit}{12,19}+"))
        {
            return false;
        }
        this.inPan = inPan;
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

    public boolean setIncomePinFormat(String inPinFormat)
    {
        if (inPinFormat == null)
        {
            return false;
        }
        if ((inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0) && (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0))
        {
            return false;
        }
        this.inPinFormat = inPinFormat;
        return true;
    }

    public boolean setOutletPan(String outPan)
    {
        if (outPan == null)
        {
            return false;
        }
        if (!outPan.matches("\\p{Digit}{12,19}+"))
        {
            return false;
        }
        this.outPan = outPan;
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

    public boolean setOutletPinFormat(String outPinFormat)
    {
        if (outPinFormat == null)
        {
            return false;
        }
        if ((outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0) && (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0))
        {
            return false;
        }
        this.outPinFormat = outPinFormat;
        return true;
    }

    public boolean setPinBlock(byte[] pinBlock)
    {
        if ((pinBlock == null) || pinBlock.length != 16)
        {
            return false;
        }
        // Keeps a 16-byte copy, so later changes to the caller's array do not reach the request.
        this.pinblock = Arrays.copyOfRange(pinBlock, 0, 16);
        return true;
    }

    @Override
    public void setResponse(byte[] responseData)
    {
        setResponseData(responseData);
        returnCode = null;
        rPinblock = null;

        setCommonHead();
        if (!isReturnCodeNormal())
        {
            return;
        }
        // Only the 16 bytes at offsets 68 to 83 are kept and anything after them is ignored.
        // copyOfRange pads with zeros if the reply ends before byte 84.
        rPinblock = Arrays.copyOfRange(this.responseData, 68, 68 + 16);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SM4_PTR [");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("income pik=").append(inPik).append(", ");
        sb.append("outlet pik=").append(outPik).append(", ");
        sb.append("income pinblockFormat=").append(inPinFormat).append(", ");
        sb.append("outlet pinblockFormat=").append(outPinFormat).append(", ");
        sb.append("pinblock=").append(toHex(pinblock)).append(", ");
        sb.append("income pan=").append(inPan).append(", ");
        sb.append("outlet pan=").append(outPan).append(", ");
        sb.append("rHeader=").append(rHeader).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("rcode=").append(returnCode).append(", ");
        sb.append("return Pinblock=").append(toHex(rPinblock)).append("]");
        return sb.toString();
    }
}
