/*
 * Builds the SM4_Z2L request as one text string from a 56-hex-digit KEK, the fixed algorithm code
 * "03", a key type, an 8-digit usage code and a 32-hex-digit encrypted key. It reads a
 * 56-character key and a 32-character check value back from the reply. Setters or init fill the
 * fields, and getCommandinByte joins them. setResponse fills the results that getWorkingKey and
 * getKCV return.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * <pre>
 * SM4_Z2L  接口，ZPK转加密存储密钥(SM4)
 * </pre>
 */
public class SM4_Z2L extends AbstractHsmCmd
{
    private String kek = null;
    private String keyAlg = "03"; //目前仅支持0x03，算法标识为SM4
    private String keyType = null;
    private String keyUsage = null;
    private String encryptedKey = null;

    /**
     * Reply results: rKeyUnLMK is the 56 chars at offsets 68 to 123, and rKCV is the 32 chars at
     * 124 to 155. Both are null unless the return code was normal.
     */
    private String rKeyUnLMK;
    private String rKCV;

    public SM4_Z2L()
    {
        super();
        this.CMDID = "SM4_Z2L";
    }

    @Override
    public byte[] getCommandinByte()
    {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;

        if (header == null || kek == null || keyType == null || keyUsage == null || encryptedKey == null)
        {
            return requestData;
        }
        // Fields are joined with no separators, so their fixed widths (56, 2, 8 and 32 chars, plus
        // the key type) are what mark where each one ends.
        requestData = (header + CMDID + kek + keyAlg + keyType + keyUsage + encryptedKey).getBytes();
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

    /**
     * The setters' results are ignored, so a rejected argument leaves that field as it was, and
     * getCommandinByte then returns null.
     */
    public void init(String head, String kek, String keyType, String keyUsage, String encryptedKey)
    {
        setHead(CMDID);
        setKEK(kek);
        setkeyType(keyType);
        setkeyUsage(keyUsage);
        setEncryptedKey(encryptedKey);
    }

    public boolean setEncryptedKey(String encryptedKey)
    {
        // Exactly 32 hex digits; the length test alone already rules out the empty string.
        if ((encryptedKey == null) || (encryptedKey.length() == 0) || (!encryptedKey.matches("\\p{XDigit}*")) || (encryptedKey.length() != 32))
        {
            return false;
        }
        this.encryptedKey = encryptedKey;
        return true;
    }

    public boolean setKEK(String kek)
    {
        if (kek == null)
        {
            return false;
        }
        if (!(kek.length() == 56 && kek.matches("\\p{XDigit}*")))
        {
            return false;
        }
        this.kek = kek;
        return true;
    }

    @Override
    public void setResponse(byte[] responseData)
    {
        setResponseData(responseData);
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        setCommonHead();
        if (!isReturnCodeNormal())
        {
            return;
        }

        // On a normal return code the reply must hold at least 156 bytes, or System.arraycopy
        // throws IndexOutOfBoundsException.
        byte[] rKeyUnLMKByte = new byte[56];
        System.arraycopy(this.responseData, 68, rKeyUnLMKByte, 0, 56);
        rKeyUnLMK = Strings.fromByteArray(rKeyUnLMKByte);
        byte[] rKCVByte = new byte[32];
        System.arraycopy(this.responseData, 124, rKCVByte, 0, 32);
        rKCV = Strings.fromByteArray(rKCVByte);
    }

    public boolean setkeyType(String keyType)
    {
        if (keyType == null)
        {
            return false;
        }
        // Only HsmCmdConstant.KEK is accepted, ignoring case; the caller's text is stored and sent
        // as given.
        if (keyType.compareToIgnoreCase(HsmCmdConstant.KEK) == 0)
        {
            this.keyType = keyType;
            return true;
        }
        return false;
    }

    public boolean setkeyUsage(String keyUsage)
    {
        if (keyUsage == null)
        {
            // A null usage becomes eight zeros instead of being rejected, so leaving usage out
            // still lets a request be built.
            this.keyUsage = "00000000";
            return true;
        }
        // Exactly eight decimal digits, for example "00000001".
        if (keyUsage.length() != 8 || !keyUsage.matches("\\p{Digit}{8}+"))
        {
            return false;
        }
        this.keyUsage = keyUsage;
        return true;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Z2L [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("KEK=").append(kek).append(", ");
        sb.append("keyAlg=").append(keyAlg).append(", ");
        sb.append("keyType=").append(keyType).append(", ");
        sb.append("keyUsage=").append(keyUsage).append(", ");
        sb.append("EncryptedKey=").append(encryptedKey).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
        sb.append("rKCV=").append(rKCV).append("] ");
        return sb.toString();
    }

}
