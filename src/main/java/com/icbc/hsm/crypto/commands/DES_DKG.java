/*
 * Sends a key-derivation request built as header, command id, root key (kgk), protection key (kek)
 * and data joined into one ASCII string. On a normal reply it reads a 72-character key field, a
 * 16-character KCV and, when a kek was supplied, an exported key as long as the data. Inputs are
 * set through init or the setters before getCommandinByte. setResponse must come after, while data
 * and kek are unchanged, because it uses them to decide what to read.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_DKG extends AbstractHsmCmd {
    /*
     * DES密钥生成
     * 入参：
     * KGK 根密钥
     * KEK 保护密钥
     * DATA 要分散的数据
     * 出参
     * 工作密钥密文
     * KCV 密钥校验值
     * 保护密钥下的密钥密文
     *
     */
    private String kgk = null;
    /**
     * Holds either a hex string or the EMPTYDESKEY placeholder, never null once setKEK has been
     * called.
     */
    private String kek = null;
    private String data = null;

    /**
     * Filled only by a normal setResponse, and nulled both when a request is built and when a new
     * reply is parsed.
     */
    private String rKeyUnLMK ;
    private String rKCV;
    private String rKeyUnKEK;

    public DES_DKG() {
        CMDID = "DES_DKG";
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

        // Any unset input leaves requestData null, which is the only failure signal returned.
        if (header == null || kgk == null || kek == null || data == null) {
        } else {
            String comm = header + CMDID + kgk + kek + data;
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
     * @param kek               保护密钥
     * @param data              要分散的数据
     */
    public void init(String head, String kgk,
                     String kek, String data) {
        setHead(CMDID);
        // Each setter validates its argument and reports through a boolean that init ignores, so a
        // bad value simply leaves that field as it was.
        setKGK(kgk);
        setKEK(kek);
        setData(data);
    }

    public boolean setData(String data) {
        if (data == null) {
            return false;
        } else {
            // The length must be one of 16, 32 or 48 characters. It later decides how many bytes
            // of exported key are copied from the reply.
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
            // Substituting the placeholder lets the request still carry a kek field, while telling
            // setResponse not to expect an exported key.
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

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);

        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;

        byte[] desKey;
        setCommonHead();
        // An abnormal return code leaves every result null.
        if (!isReturnCodeNormal()) {
            return;
        }

        // The key field occupies offsets 68–139, and the KCV follows at 140–155.
        desKey = new byte[72];
        System.arraycopy(responseData, 68, desKey, 0, 72);
        rKeyUnLMK = Strings.fromByteArray(desKey);

        desKey = new byte[16];
        System.arraycopy(responseData, 140, desKey, 0, 16);
        rKCV = Strings.fromByteArray(desKey);

        // For example, 48-character data reads 48 bytes from 156–203 as the exported key. This
        // happens only when kek is not the placeholder.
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
