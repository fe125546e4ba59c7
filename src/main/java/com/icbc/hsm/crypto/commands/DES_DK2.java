/*
 * Builds the DES_DK2 request for the hardware security module by joining header, command id, root
 * key (kgk), mode, protection key (kek) and data into one ASCII string. It then splits a
 * successful reply into three text fields at fixed offsets. Callers fill the inputs through init
 * or the setters, call getCommandinByte, pass the device reply to setResponse, and read the
 * results through the three getters. setResponse needs data and kek to still hold the values the
 * request was built from, because the last field's presence and length come from them.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_DK2 extends AbstractHsmCmd {
    /**
     * Each input stays null until its setter accepts a value, and any null input makes
     * getCommandinByte return null.
     */
    private String kgk = null;
    private String mode = null;
    private String kek = null;
    private String data = null;

    /**
     * Results of the latest reply. They are cleared whenever a new request is built or a reply
     * arrives, so they never outlive the exchange they came from.
     */
    private String rKeyUnLMK ;
    private String rKCV;
    private String rKeyUnKEK;

    public DES_DK2() {
        CMDID = "DES_DK2";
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

        // If any part is missing, requestData stays null and the caller gets null rather than a
        // partial command.
        if (header == null || kgk == null
                || mode == null || kek == null || data == null) {
        } else {
            // The parts are joined without separators, so only their lengths mark where one field
            // ends and the next begins.
            String comm = header + CMDID + kgk + mode + kek + data;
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
     * @param kgk               根密钥
     * @param mode              模式
     * @param kek               保护密钥
     * @param data              要分散的数据
     */
    public void init(String head, String kgk,
                     String mode, String kek, String data) {
        setHead(CMDID);
        // The setters' return values are not checked, so a rejected argument leaves its field
        // unchanged.
        setKGK(kgk);

        setMode(mode);
        setKEK(kek);
        setData(data);
    }

    public boolean setData(String data) {
        if (data == null) {
            return false;
        } else {
            // Only 16, 32 or 48 hex characters are accepted. An empty string passes the hex check
            // below but fails here. The length chosen also sizes the exported-key field that
            // setResponse reads.
            if (data.length() != 16 && data.length() != 32 && data.length() != 48) {
                return false;
            }
            if (!data.matches("\\p{XDigit}*")) {

                return false;
            }
            this.data = data;
        }
        return true;
    }

    public boolean setKEK(String kek) {
        if (kek == null) {
            // A null kek is stored as the EMPTYDESKEY placeholder. setResponse compares against
            // that placeholder to skip the exported-key field.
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

    public boolean setKGK(String kgk) {
        if (kgk == null) {
            return false;
        } else {
            if (!kgk.matches("\\p{XDigit}*")) {

                return false;
            }
            this.kgk = kgk;
        }
        return true;
    }

    public boolean setMode(String mode) {
        if (mode == null) {
            return false;
        } else {
            // Accepts exactly "0", "1" or "2". Ignoring case has no effect on digits.
            if (mode.compareToIgnoreCase("1") != 0
                    && mode.compareToIgnoreCase("2") != 0
                    && mode.compareToIgnoreCase("0") != 0) {
                return false;
            }
            this.mode = mode;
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
        // On a return code that is not normal, only the common head fields are filled and all
        // three results stay null.
        if (!isReturnCodeNormal()) {
            return;
        }

        // The fixed layout after offset 68 is a 72-character field at 68–139, then the
        // 16-character KCV at 140–155, then the exported key starting at 156.
        desKey = new byte[72];
        System.arraycopy(responseData, 68, desKey, 0, 72);
        rKeyUnLMK = Strings.fromByteArray(desKey);

        desKey = new byte[16];
        System.arraycopy(responseData, 140, desKey, 0, 16);
        rKCV = Strings.fromByteArray(desKey);

        // For example, 32-character data makes rKeyUnKEK the 32 bytes at 156–187. When the
        // placeholder kek is in use, this field is not read and stays null.
        int i = data.length();
        if (HsmCmdConstant.EMPTYDESKEY.compareToIgnoreCase(kek) == 0) {
        } else {
            desKey = new byte[i];
            System.arraycopy(responseData, 140 + 16, desKey, 0, i);
            rKeyUnKEK = Strings.fromByteArray(desKey);
        }

    }

    @Override
    public String toString() {
        String back = new StringBuffer()
                .append("KGL [").append("head=").append(header).append(", ")
                .append("ID=").append(CMDID).append(", ")
                .append("KGK=").append(kgk).append(", ")
                .append("mode=").append(mode).append(", ")
                .append("KEK=").append(kek).append(", ")
                .append("data=").append(data).append(", ")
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
