/*
 * Builds the request bytes for the SM4_PT3 command from two 56-hex-digit keys, a 16-byte value, a
 * Base64 PIN text with its length, a PIN format and a PAN, and reads a result block out of the
 * reply. Callers fill the fields through init or the checking setters and call getCommandinByte to
 * get the bytes to send. They then pass the reply to setResponse and read getEncryptedPin. Both
 * getCommandinByte and setResponse clear the earlier result first, so one object can serve one
 * exchange after another.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Hex;

import java.util.Arrays;

/**
 * <pre>
 * SM4_PT3  接口 密钥转加密
 * </pre>
 */
public class SM4_PT3 extends AbstractHsmCmd
{
    private String inPik = null;
    private String outPik = null;
    private byte[] randID = null;
    private String encPinL = null;
    private String encPin = null;
    private String inPinFormat = null;
    private String inPan = null;

    /**
     * Hex text of the reply bytes from offset 68 to the end; null until setResponse sees a normal
     * return code.
     */
    private String rPinblock;

    private final char SEPARATOR = ';';

    public SM4_PT3()
    {
        super();
        this.CMDID = "SM4_PT3";
    }

    @Override
    public byte[] getCommandinByte()
    {
        // Results of an earlier exchange are cleared first, so a build that stops early leaves no
        // stale reply values behind.
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rPinblock = null;

        // Any field still null, including one whose setter rejected its argument, makes this
        // return null with no request built. inPan must be non-null even for format 4, where it is
        // never sent; the empty string is accepted for that case.
        if (header == null || inPik == null || outPik == null || randID == null || inPinFormat == null || inPan == null || encPinL == null || encPin == null)
        {
            return requestData;
        }

        // Layout: header, command id and both keys as text, then the 16 raw randID bytes, then PIN
        // length, Base64 PIN, format, the PAN only for ISO 0, and a closing ';'.
        StringBuffer headBuffer = new StringBuffer(128);
        StringBuffer dataBuffer = new StringBuffer(128);
        headBuffer.append(header);
        headBuffer.append(CMDID);
        headBuffer.append(inPik);
        headBuffer.append(outPik);
        dataBuffer.append(encPinL);
        dataBuffer.append(encPin);
        dataBuffer.append(inPinFormat);
        if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
        {
            dataBuffer.append(inPan);
        }
        dataBuffer.append(SEPARATOR);
        // Size is head length + 16 + data length. For example, a 24-char PIN with format 4 gives a
        // data part of 4 + 24 + the format's length + 1 separator.
        requestData = new byte[headBuffer.length() + randID.length + dataBuffer.length()];
        if (requestData.length > 8192)
        {
            return null;

        }
        System.arraycopy(headBuffer.toString().getBytes(), 0, requestData, 0, headBuffer.length());
        System.arraycopy(randID, 0, requestData, headBuffer.length(), randID.length);
        System.arraycopy(dataBuffer.toString().getBytes(), 0, requestData, (headBuffer.length() + randID.length), dataBuffer.length());

        return requestData;
    }

    public String getEncryptedPin()
    {
        return rPinblock;
    }

    /**
     * The setters' results are ignored, so a rejected argument leaves that field as it was (null
     * on a new object), and getCommandinByte then returns null.
     */
    public void init(String head, String incomePik, String outletPik, byte[] randID, String encPin, String incomePinFormat, String incomePan)
    {
        setHead(CMDID);
        setIncomePik(incomePik);
        setOutletPik(outletPik);
        setRandID(randID);
        setEncPin(encPin);
        setIncomePinFormat(incomePinFormat);
        setIncomePan(incomePan);
    }

    public boolean setEncPin(String encPin)
    {
        // Accepts only Base64 text: a length that is a multiple of 4, letters, digits, '+' and
        // '/', and at most two trailing '='. The length is stored as four decimal digits, so a
        // 24-char value gives "0024".
        if ((encPin == null) || (encPin.length() % 4) != 0)
        {
            return false;
        }
        if (!encPin.matches("[\\p{Alnum}+/]+[=]{0,2}"))
        {
            return false;
        }
        encPinL = String.format("%1$04d", encPin.length());
        this.encPin = encPin;
        return true;
    }

    public boolean setIncomePan(String inPan)
    {
        if (inPan == null)
        {
            return false;
        }
        // Either 12 to 19 digits or the empty string. The empty form suits format 4, where
        // getCommandinByte leaves the PAN out.
        if (!((inPan.matches("\\p{Digit}{12,19}+")) || inPan.equals("")))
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
        // Only HsmCmdConstant.PIN_FORMAT_ISO_0 and PIN_FORMAT_4 pass, compared ignoring case; the
        // stored text keeps the caller's case and is sent as is.
        if ((inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0) && (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0))
        {
            return false;
        }
        this.inPinFormat = inPinFormat;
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

    public boolean setRandID(byte[] randID)
    {
        if ((randID == null) || randID.length != 16)
        {
            return false;
        }
        // Stores a copy, so later changes to the caller's array do not reach the request.
        this.randID = Arrays.copyOfRange(randID, 0, 16);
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

        // Everything from offset 68 to the end of the reply becomes the result as hex text; this
        // is reached only when the return code is normal.
        rPinblock = Hex.toHexString(Arrays.copyOfRange(this.responseData, 68, this.responseData.length));
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SM4_PT3 [");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("income pik=").append(inPik).append(", ");
        sb.append("outlet pik=").append(outPik).append(", ");
        sb.append("randID=").append(toHex(randID)).append(", ");
        sb.append("encPinL=").append(encPinL).append(", ");
        sb.append("encPin=").append(encPin).append(", ");
        sb.append("income pinblockFormat=").append(inPinFormat).append(", ");
        sb.append("income pan=").append(inPan).append(", ");
        sb.append("rHeader=").append(rHeader).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("rcode=").append(returnCode).append(", ");
        sb.append("return Pinblock=").append(rPinblock).append("]");
        return sb.toString();
    }
}
