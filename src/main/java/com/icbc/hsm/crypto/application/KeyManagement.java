/*
 * A thin layer over the HSM DES and SM4 APIs. It converts key type names and master key numbers
 * into HSM codes, calls the API and trims the result arrays. Invalid names or numbers return
 * {"9997"} without calling the HSM. It also takes the SM2 public key from private key ciphertext
 * or from a certificate.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.api.SM2envelope;
import com.icbc.hsm.utils.encoders.GF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 密钥管理（密钥分散、导入、生成，SM2公钥提取）
 * 主密钥编号（1 LMK，2 KEK，3 MK-SYMM）以密钥位置送往加密机：前补0至密钥长度的编号
 */
public class KeyManagement {

    private static Logger logger = LoggerFactory.getLogger(KeyManagement.class);

    /**
     * DES密钥分散
     *
     * @return 0 返回码，1 LMK加密的分散密钥，2 校验值，3 KEK加密的分散密钥
     */
    public String[] diversifyDESkey(String kgk, String kek, String data) {
        // Delegates unchanged; the API's result array is returned as it comes back.
        return new HsmDESAPIs().diversifyKey(kgk, kek, data);
    }

    public String[] diversifyDESkey2(String kgk, String mode, String kek, String data) {
        return new HsmDESAPIs().diversifyKey2(kgk, mode, kek, data);
    }

    public String[] diversifySM4key(String kgk, String kek, String data) {
        return new HsmSM4APIs().diversifyKey(kgk, kek, data);
    }

    /**
     * KEK加密的SM4密钥导入
     *
     * @return 0 返回码，1 LMK加密的密钥，2 校验值
     */
    public String[] importSM4key(String typeName, String kek, String encKey, String kcv) {
        // Case-insensitive mapping, so for example "zmk" becomes "0010".
        String type = keyType(typeName);
        if (type == null) {
            // A one-element result, so callers must check element 0 before reading element 1.
            return new String[]{"9997"};
        }
        return new HsmSM4APIs().importKey(type, encKey, kek, kcv);
    }

    /**
     * 生成SM4密钥
     *
     * @param masterIdx 主密钥编号
     * @return 0 返回码，1 LMK加密的密钥，2 主密钥加密的密钥
     */
    public String[] generateSM4key1(String typeName, String masterIdx) {
        String type = keyType(typeName);
        String master = masterKey(masterIdx);
        if (type == null || master == null) {
            return new String[]{"9997"};
        }
        // The "00000000" argument is passed unchanged on every call.
        String[] ret = new HsmSM4APIs().generateRandomKey(type, "00000000", master);
        // API element 2 is dropped and elements 0, 1 and 3 are returned, so the API result must
        // have at least four elements.
        return new String[]{ret[0], ret[1], ret[3]};
    }

    /**
     * 主密钥加密的SM4密钥导入
     *
     * @param keyId 主密钥编号
     * @param flag  算法标识（SM4为2）
     * @return 0 返回码，1 LMK加密的密钥
     */
    public String[] importSM4key1(String typeName, String encKey, String keyId, String flag) {
        String type = keyType(typeName);
        String master = masterKey(keyId);
        if (type == null || master == null) {
            return new String[]{"9997"};
        }
        // No check value is passed for this import.
        String[] ret = new HsmSM4APIs().importKey(type, encKey, master, null);
        return new String[]{ret[0], ret[1]};
    }

    /**
     * 由216位SM2私钥密文取公钥XY（128位）
     */
    public static String getSM2XYfromPrv(String prv) {
        // A null argument is logged as "null" and gives null, the same as a wrong length.
        if (prv == null || prv.length() != 216) {
            logger.error("SM2 private key length error: [{}]", prv);
            return null;
        }
        // Takes characters 80 to 207. From a 216-character input that is exactly 128 characters.
        return prv.substring(80, 208);
    }

    /**
     * 由证书导入SM2公钥
     *
     * @return 0 返回码，1 加密机SM2公钥
     */
    public String[] parsePublicKeyFromCert2(byte[] cert) {
        try {
            return new String[]{"0000", SM2envelope.getPublicKeyFromCert(cert)};
        } catch (Exception e) {
            logger.error("parse public key from cert error", e);
            // On failure only the code is returned, with no element 1.
            return new String[]{"9999"};
        }
    }

    private static String keyType(String typeName) {
        if ("DEK".equalsIgnoreCase(typeName))
            return "0040";
        // KEK and ZMK map to the same type code.
        if ("KEK".equalsIgnoreCase(typeName) || "ZMK".equalsIgnoreCase(typeName))
            return "0010";
        if ("PIK".equalsIgnoreCase(typeName))
            return "0050";
        if ("MAK".equalsIgnoreCase(typeName))
            return "0070";
        if ("KGK".equalsIgnoreCase(typeName))
            return "0080";
        return null;
    }

    /** 主密钥编号（1-4位数字，非0）前补0至56位SM4密钥长度 */
    private static String masterKey(String idx) {
        // verifyNumber runs before parseInt, so parseInt never sees non-digits. The length limit
        // of 4 keeps the value well within int. "0" and "0000" are rejected.
        if (idx == null || !GF.verifyNumber(idx) || idx.length() > 4 || Integer.parseInt(idx) == 0) {
            return null;
        }
        // Pads with zeros to 56 characters. For example, "3" becomes 55 zeros followed by 3, and
        // "0012" is parsed to 12 and becomes 54 zeros followed by 12.
        return String.format("%056d", Integer.parseInt(idx));
    }
}
