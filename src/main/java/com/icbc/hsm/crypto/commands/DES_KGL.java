/*
 * Requests generation of a new key, sending header, command id, key type, usage, length flag and
 * protection key (kek) as one ASCII string. A normal reply yields a 72-character key field at
 * offset 68 and a 16-character KCV at 140. When a real kek was given, it also yields an exported
 * key from 156 whose size follows the length flag. Inputs are set through init or the setters
 * before getCommandinByte. setResponse relies on kek and keyLength still matching the request.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_KGL extends AbstractHsmCmd {
    /*
     * DES密钥生成
     * 入参：
     * 密钥类型 KeyType-密钥组代码
     * KeyUsage-密钥用途
     * KeyLength-密钥长度标识  单长度，双倍长，三倍长
     * KEK 保护密钥
     *
     * 出参
     * 工作密钥密文
     * KCV 密钥校验值
     * 保护密钥下的密钥密文
     */
    private String keyType = null;
    /**
     * Eight decimal digits, defaulting to "00000000" when null is given.
     */
    private String keyUsage = null;
    /**
     * Holds only the SINGLE, DOUBLE or TRIPLE constant once accepted, and this decides the
     * exported-key size.
     */
    private String keyLength = null;
    /**
     * Either a hex string or the EMPTYDESKEY placeholder once setKEK has run.
     */
    private String kek = null;

    private String rKeyUnLMK ;
    private String rKCV;
    private String rKeyUnKEK;

    public DES_KGL() {
        CMDID = "DES_KGL";
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;

        // Any missing field makes the method return null without building a command.
        if (header == null || keyType == null || keyUsage == null
                || keyLength == null || kek == null) {
        } else {
            String comm = header + CMDID + keyType + keyUsage + keyLength + kek;
            requestData = comm.getBytes();

        }
        return requestData;
    }

    public String getExportedKey() {
        return rKeyUnKEK;
    }

    public String getKCV() {
        return rKCV;
    }

    public String getWorkingKey() {
        return rKeyUnLMK;
    }

    /**
     * 初始化方法
     * @param head              头
     * @param keyType           密钥组代码
     * @param keyUsage          密钥用途
     * @param keyLength         密钥长度标识
     * @param kek               保护密钥
     */
    public void init(String head, String keyType, String keyUsage,
                     String keyLength, String kek) {
        setHead(CMDID);

        // The setters report rejection only through return values that init drops, so invalid
        // arguments leave earlier values in place.
        setkeyType(keyType);
        setkeyUsage(keyUsage);
        setkeyLength(keyLength);

        setKEK(kek);
    }

    public boolean setKEK(String kek) {
        if (kek == null) {
            this.kek = HsmCmdConstant.EMPTYDESKEY;
            return true;
        } else {
            if (!kek.matches("\\p{XDigit}*")) {
                return false;
            }
            this.kek = kek;
        }
        return true;
    }

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);

        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;

        byte[] desKey;
        setCommonHead();
        // An abnormal return code leaves all three results null.
        if (!isReturnCodeNormal()) {
            return;
        }

        int i;

        // The key field lies at 68–139, and the KCV follows at 140–155.
        desKey = new byte[72];
        System.arraycopy(responseData, 68, desKey, 0, 72);
        rKeyUnLMK = Strings.fromByteArray(desKey);

        desKey = new byte[16];
        System.arraycopy(responseData, 140, desKey, 0, 16);
        rKCV = Strings.fromByteArray(desKey);

        // With the placeholder kek, the exported key is not read. Otherwise its length comes from
        // keyLength.
        if (HsmCmdConstant.EMPTYDESKEY.compareToIgnoreCase(kek) == 0) {
        } else {
            // SINGLE reads 16 characters, DOUBLE 32 and TRIPLE 48, all starting at 156. For
            // example, DOUBLE copies offsets 156–187.
            if (keyLength.compareToIgnoreCase(HsmCmdConstant.SINGLE) == 0) {
                i = 16;
            } else if (keyLength.compareToIgnoreCase(HsmCmdConstant.DOUBLE) == 0) {
                i = 32;
            } else if (keyLength.compareToIgnoreCase(HsmCmdConstant.TRIPLE) == 0) {
                i = 48;
            } else {
                // Any other value gives 0, and the check below then skips the read, leaving
                // rKeyUnKEK null.
                i = 0;
            }
            if (i > 0) {
                desKey = new byte[i];
                System.arraycopy(responseData, 140 + 16, desKey, 0, i);
                rKeyUnKEK = Strings.fromByteArray(desKey);
            }
        }

    }

    public boolean setkeyLength(String keylength) {
        if (keylength == null) {
            return false;
        } else {
            // Only the three length constants are accepted, ignoring case.
            if (keylength.compareToIgnoreCase(HsmCmdConstant.SINGLE) != 0
                    && keylength.compareToIgnoreCase(HsmCmdConstant.DOUBLE) != 0
                    && keylength.compareToIgnoreCase(HsmCmdConstant.TRIPLE) != 0) {
                return false;
            }
            keyLength = keylength;
        }
        return true;
    }

    public boolean setkeyType(String keyType) {
        if (keyType == null) {
            return false;
        } else {
            // The key type must match one of five constants, PIK, MAK, DEK, KEK or KGK, ignoring
            // case.
            if (keyType.compareToIgnoreCase(HsmCmdConstant.PIK) != 0
                    && keyType.compareToIgnoreCase(HsmCmdConstant.MAK) != 0
                    && keyType.compareToIgnoreCase(HsmCmdConstant.DEK) != 0
                    && keyType.compareToIgnoreCase(HsmCmdConstant.KEK) != 0
                    && keyType.compareToIgnoreCase(HsmCmdConstant.KGK) != 0) {
                return false;
            }
            this.keyType = keyType;
        }
        return true;
    }

    public boolean setkeyUsage(String keyUsage) {
        if (keyUsage == null) {
            this.keyUsage = "00000000";
            return true;
        } else {
            // The length test plus the pattern below admit exactly eight ASCII decimal digits,
            // such as "00010002".
            if (keyUsage.length() != 8)
                return false;
            if (!keyUsage.matches("\\p{Digit}{8}+"))
                return false;
            this.keyUsage = keyUsage;
        }
        return true;
    }

    @Override
    public String toString() {
        String back = new StringBuffer()
                .append("KGL [").append("head=").append(header).append(", ")
                .append("ID=").append(CMDID).append(", ")
                .append("keyType=").append(keyType).append(", ")
                .append("keyUsage=").append(keyUsage).append(", ")
                .append("keyLength=").append(keyLength).append(", ")
                .append("KEK=").append(kek).append(", ")
                .append("rHeader=").append(toHex(rHeader)).append(", ")
                .append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
                .append("return code=").append(returnCode).append(", ")
                .append("rKeyUnLMK=").append(rKeyUnLMK).append(", ")
                .append("rKCV=").append(rKCV).append(", ")
                .append("rKeyUnKEK=").append(rKeyUnKEK).append("] ")
                .toString();

        return back;
    }

}
