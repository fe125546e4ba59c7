/*
 * Builds the DES_KPI request, which sends a clear key component to the HSM together with its key
 * type, usage, length code, part count and an optional 72-hex-digit key. It parses the reply into
 * a 72-character key and a 16-character check value. Callers fill the fields through init or the
 * individual setters. A setter stores a value only when it passes its check; otherwise it returns
 * false and the previous value stays. getCommandinByte then joins the fields in a fixed order, and
 * setResponse splits the reply at fixed offsets; both first clear the reply fields, so one
 * instance can be resubmitted.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * KPI 分量密钥明文输入
 * 密钥位数   1=单密钥长度
 * 2=双密钥长度
 * 3=三密钥长度
 * 分量个数   0～2
 * 分量内容   16, 32 或 48 位十六进制密钥分量
 */
public class DES_KPI extends AbstractHsmCmd {
    /**
     * Request fields stay null until a setter accepts a value, and getCommandinByte builds nothing
     * while any of them is null.
     */
    private String keyType = null; // 密钥类型
    private String keyUsage = null; // 密钥用法
    private String keyLength = null;
    private String parts = null;
    private String interKey = null;
    private String component = null;

    /**
     * Reply fields are reset on every build and every parse, so a rejected reply never shows
     * values left over from an earlier one.
     */
    private String rKeyUnLMK = null;
    private String rKCV = null; // returned KCV

    public DES_KPI() {
        CMDID = "DES_KPI";
    }

    @Override
    public byte[] getCommandinByte() {
        // clean data for resubmit
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;

        //check
        if (null != header &&
                null != keyType &&
                null != keyUsage &&
                null != keyLength &&
                null != parts &&
                null != interKey &&
                null != component) {

            // Field order here is the wire layout, with no separators: header, command id, type,
            // usage, length code, part count, key, component. Each field must therefore already
            // have the fixed width its setter enforces.
            String send = header + CMDID + keyType + keyUsage + keyLength + parts + interKey + component;

            // Copies the first send.length() bytes of the platform-default encoding; the hex and
            // digit fields the setters accept are one byte per character, so the whole string is
            // kept.
            requestData = Arrays.copyOfRange(send.getBytes(), 0, send.length());
        }
        // Null here means a required field was never accepted, and callers must not send it.
        return requestData;


    }

    public String getKCV() {
        return rKCV;
    }

    public String getWorkingKey() {
        return rKeyUnLMK;
    }

    /**
     * @param header
     * @param keyType
     * @param keyUsage
     * @param keyLength 1 = single; 2 = double; 3 = triple
     * @param parts     0, 1 or 2
     * @param interKey  72 hex digits, zeros when null
     * @param component 16, 32 or 48 hex digits
     */
    public void init(String header,
                     String keyType,
                     String keyUsage,
                     String keyLength,
                     String parts,
                     String interKey,
                     String component) {
        setHead(CMDID);
        // The setter results are discarded, so a rejected argument silently leaves that field
        // unchanged; call the setters directly to learn which input failed.
        setkeyType(keyType);
        setkeyUsage(keyUsage);
        setkeyLength(keyLength);
        setCompParts(parts);
        setKey(interKey);
        setComponent(component);

    }


    public boolean setCompParts(String parts) {
        boolean r = true;
        if (null == parts) {
            r = false;
        } else {
            // Only the single characters 0, 1 or 2 are stored; null or anything longer returns
            // false.
            if (!parts.matches("[012]")) {
                r = false;
            } else {
                this.parts = parts;
            }
        }
        return r;
    }

    public boolean setComponent(String component) {
        boolean r = true;
        if (null == component || 0 == component.length() || !component.matches("\\p{XDigit}*")) {
            r = false;
        } else {
            // The length must be exactly 16, 32 or 48 hex digits: a 32-digit component is stored,
            // while a 20-digit one returns false.
            if (component.length() == 16 || component.length() == 32 || component.length() == 48) {
                this.component = component;
            } else
                r = false;
        }
        return r;
    }

    public boolean setKey(String key) {
        boolean r = true;
        // A null key stores the EMPTYDESKEY constant and still returns true, so this field is
        // optional; a non-null key must be exactly 72 hex digits.
        if (null == key) {
            this.interKey = HsmCmdConstant.EMPTYDESKEY;
        } else {
            if (!key.matches("\\p{XDigit}{72}")) {
                r = false;
            } else {
                this.interKey = key;
            }
        }
        return r;
    }

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);
        // clean data for resubmit
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        // split
        setCommonHead();
        // The inherited head parse sets returnCode; on any non-normal code this returns early, and
        // the key and check value stay null.
        if (!isReturnCodeNormal()) {
            return;
        }


            // The key occupies bytes 68 to 139 and the check value bytes 140 to 155, so a normal
            // reply must be at least 156 bytes long.
            byte[] data = new byte[72];
            System.arraycopy(responseData, 68, data, 0, 72);
            rKeyUnLMK = Strings.fromByteArray(data);

            data = new byte[16];
            System.arraycopy(responseData, 140, data, 0, 16);
            rKCV = Strings.fromByteArray(data);
        }


    public boolean setkeyLength(String keyLenth) {
        boolean r = false;
        if (null == keyLenth) {
            r = false;
            return r;
        }

        // Only 1, 2 or 3 are stored, matching the single, double and triple lengths in the class
        // comment.
        if (!keyLenth.matches("[123]")) {
            r = false;
        } else {
            this.keyLength = keyLenth;
            r = true;
        }


        return r;
    }

    public boolean setkeyType(String type) {
        boolean r = false;
        if (null == type) {
            r = false;
            return r;
        }

        String ktl = "0010 0020 0030 0040 0050 0060 0070 0080 0110 0120 0140 0150 0160 0170";
        // Membership is decided by a substring search in the space-separated list above: "0020" is
        // found and stored, while "0090" returns false.
        if (ktl.indexOf(type) < 0) {
            r = false;
        } else {
            r = true;
            keyType = type;
        }


        return r;
    }

    /**
     * default is 00000000
     */
    public boolean setkeyUsage(String usage) {
        boolean r = false;
        // A null usage stores eight zeros and succeeds; any other value must be exactly eight
        // decimal digits.
        if (null == usage) {
            keyUsage = "00000000";
            r = true;
        } else if (usage.length() != 8 || !usage.matches("\\p{Digit}{8}+")) {
            r = false;
        } else {
            r = true;
            keyUsage = usage;
        }

        return r;
    }

    @Override
    public String toString() {
        // Includes the clear component, the key and the returned key in plain text; the reply byte
        // arrays are rendered through toHex.
        return new StringBuffer()
                .append("KPI ")
                .append("[")
                .append("head=" + header + ", ")
                .append("ID=" + CMDID + ", ")
                .append("keyType=" + keyType + ", ")
                .append("keyUsage=" + keyUsage + ", ")
                .append("keyLength=" + keyLength + ", ")
                .append("parts=" + parts + ", ")
                .append("interKey=" + interKey + ", ")
                .append("component=" + component + ", ")
                .append("rHeader=" + toHex(rHeader) + ", ")
                .append("rBackMsg=" + toHex(rBackMsg) + ", ")
                .append("return code=" + returnCode + ", ")
                .append("rKeyUnLMK=" + rKeyUnLMK + ", ")
                .append("rKCV=" + rKCV)
                .append("] ")
                .toString();
    }

}
