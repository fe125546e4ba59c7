/*
 * Builds a request from a key, a mode, a padding choice, a block type, an IV and a binary payload,
 * then parses the length-prefixed output and an optional chaining value out of the reply. The text
 * fields are joined in a fixed order, a four-hex-digit length follows, and the raw payload bytes
 * come last. Setters store values only when they pass, so getCommandinByte returns null until
 * every field is set. After setResponse, getOutLen, getrOutData, getOV and getRC expose the parsed
 * parts, and building a new request clears them first.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class SM4_DEC extends AbstractHsmCmd {
    private String dek;
    private String mode;
    private String padding;
    private String blockType;
    private String iv;
    private String dataLength;
    private byte[] data;
    private Integer rOutLength;
    private byte[] rOutData;
    private String rIV;

    public SM4_DEC() {
        this.dek = null;
        this.mode = null;
        this.padding = null;
        this.blockType = null;
        this.iv = null;
        this.dataLength = null;
        this.data = null;
        this.rOutLength = null;
        this.rOutData = null;
        this.rIV = null;
        this.CMDID = "SM4_DEC";
    }

    public byte[] getCommandinByte() {
        this.requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        // The length is reset to 0 rather than null, the same starting value setResponse uses
        // before it parses.
        this.rOutLength = 0;
        this.rOutData = null;
        this.rIV = null;
        if (this.header != null && this.dek != null && this.mode != null && this.padding != null && this.blockType != null && this.iv != null && this.dataLength != null && this.data != null) {
            String ec = this.header + this.CMDID + this.dek + this.mode + this.padding + this.blockType + this.iv + this.dataLength;
            // The text part is copied using ec.length() as its byte count. That matches getBytes()
            // only while every field holds single-byte characters, as the hex and fixed-name
            // values do.
            this.requestData = new byte[ec.length() + this.data.length];
            // A request longer than 8192 bytes in total is refused and null is returned.
            if (this.requestData.length > 8192) {
                return null;
            }

            System.arraycopy(ec.getBytes(), 0, this.requestData, 0, ec.length());
            System.arraycopy(this.data, 0, this.requestData, ec.length(), this.data.length);
        }

        return this.requestData;
    }

    public String getOV() {
        return this.rIV;
    }

    public Integer getOutLen() {
        return this.rOutLength;
    }

    public String getRC() {
        return this.returnCode;
    }

    /**
     * Meaningful only after a normal reply. Returns a copy of the output bytes.
     */
    public byte[] getrOutData() {
        return Arrays.copyOf(this.rOutData, this.rOutData.length);
    }

    public void init(String head, String sourceDek, String encDecMode, String paddingVal, String blockType, String iv, byte[] content) {
        this.setHead(this.CMDID);
        this.setDek(sourceDek);
        this.setMode(encDecMode);
        this.setPad(paddingVal);
        this.setblockType(blockType);
        this.setIV(iv);
        this.setData(content);
    }

    public boolean setData(byte[] value) {
        // The payload must be non-null and a multiple of 8 bytes long. An empty array passes and
        // gives the length "0000".
        if (value != null && value.length % 8 <= 0) {
            if (value.length > 8042) {
                return false;
            } else {
                // The length is written as four upper-case hex digits, e.g. 24 bytes gives "0018".
                // The payload is copied, so later changes by the caller do not reach the request.
                this.dataLength = String.format("%1$04X", value.length);
                this.data = new byte[value.length];
                System.arraycopy(value, 0, this.data, 0, value.length);
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean setDek(String value) {
        if (value == null) {
            return false;
        } else if (value.length() != 56 || !value.matches("^[0-9a-fA-F]*" + "$")) {
            return false;
        } else {
            this.dek = value;
            return true;
        }
    }

    public void setHead(String value) {
        // Only a 32-character header is kept. Any other value leaves the previous header in place.
        if (value != null && value.length() == 32) {
            this.header = value;
        }

    }

    public boolean setIV(String value) {
        if (value == null) {
            // A null IV is replaced by the default constant, so null never makes this setter fail.
            this.iv = HsmCmdConstant.DEFAULTSM4IV;
            return true;
        } else if (value.length() != 32 || !value.matches("^[0-9a-fA-F]*" + "$")) {
            return false;
        } else {
            this.iv = value;
            return true;
        }
    }

    public boolean setMode(String value) {
        if (value == null) {
            return false;
        } else if (value.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) != 0 && value.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) != 0) {
            return false;
        } else {
            this.mode = value;
            return true;
        }
    }

    public boolean setPad(String value) {
        if (value == null) {
            return false;
        } else if (value.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) != 0 && value.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923) != 0 && value.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS) != 0) {
            return false;
        } else {
            this.padding = value;
            return true;
        }
    }

    public void setResponse(byte[] responseData) {
        this.setResponseData(responseData);
        this.returnCode = null;
        this.rOutLength = new Integer(0);
        this.rOutData = null;
        this.rIV = null;
        this.setCommonHead();
        // When the return code is not normal, the output fields keep their cleared values: length
        // 0, and data and IV null.
        if (!this.isReturnCodeNormal()) {
        } else {
            byte[] tmp = new byte[4];
            System.arraycopy(this.responseData, 68, tmp, 0, 4);
            // Four ASCII hex characters at bytes 68 to 71 give the output length, e.g. "0010"
            // means 16 bytes are read starting at offset 72.
            this.rOutLength = Integer.valueOf(Strings.fromByteArray(tmp), 16);
            this.rOutData = new byte[this.rOutLength];
            System.arraycopy(this.responseData, 72, this.rOutData, 0, this.rOutLength.intValue());
            // A chaining value follows the output only for CBC with a non-final block. It is 32
            // characters starting right after the data, e.g. at offset 88 when the length is 16.
            // This step reads this.mode and this.blockType, so setResponse needs the same object
            // that built the request.
            if (this.mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0 && this.blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0) {
                byte[] btmp = new byte[32];
                System.arraycopy(this.responseData, 72 + this.rOutLength.intValue(), btmp, 0, 32);
                this.rIV = Strings.fromByteArray(btmp);
            }

        }
    }

    public boolean setblockType(String value) {
        if (value == null) {
            return false;
        } else if (value.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) != 0 && value.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) != 0 && value.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL) != 0) {
            return false;
        } else {
            this.blockType = value;
            return true;
        }
    }

    public String toString() {
        return (new StringBuffer()).append("DEC [").append("head=").append(this.header).append(", ").append("ID=").append(this.CMDID).append(", ").append("dek=").append(this.dek).append(", ").append("mode=").append(this.mode).append(", ").append("padding=").append(this.padding).append(", ").append("blockType=").append(this.blockType).append(", ").append("iv=").append(this.iv).append(", ").append("dataLength=").append(this.dataLength).append(", ").append("data=").append(this.toHex(this.data)).append(", ").append("rHeader=").append(this.toHex(this.rHeader)).append(", ").append("rBackMsg=").append(this.toHex(this.rBackMsg)).append(", ").append("rCode=").append(this.returnCode).append(", ").append("rOutLength=").append(this.rOutLength).append(", ").append("rOutData=").append(this.toHex(this.rOutData)).append(", ").append("rIV=").append(this.rIV).append("] ").toString();
    }
}
