/*
 * Exposes symmetric-key operations of a hardware security module (HSM) as String-array APIs: DES
 * and SM4 data encryption, decryption and re-encryption, MAC generation and checks, PIN block
 * handling, and key import, export, generation and derivation. Each public method builds one
 * command object, fills it with init or a constructor, sends it through the inherited
 * CryptoRequest and copies the command's getters into the result array. Data longer than 4096
 * bytes is split into 4096-byte slices, one request per slice. The chaining vector each slice
 * returns becomes the IV of the next, so slices must be sent in order. The file methods stream a
 * source file through the same per-slice pattern into a destination file.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.DES_CPE;
import com.icbc.hsm.crypto.commands.DES_CTT;
import com.icbc.hsm.crypto.commands.DES_DEC;
import com.icbc.hsm.crypto.commands.DES_DK2;
import com.icbc.hsm.crypto.commands.DES_DKG;
import com.icbc.hsm.crypto.commands.DES_ENC;
import com.icbc.hsm.crypto.commands.DES_KCV;
import com.icbc.hsm.crypto.commands.DES_KGL;
import com.icbc.hsm.crypto.commands.DES_LTZ;
import com.icbc.hsm.crypto.commands.DES_MAG;
import com.icbc.hsm.crypto.commands.DES_MAV;
import com.icbc.hsm.crypto.commands.DES_MPG;
import com.icbc.hsm.crypto.commands.DES_PT1;
import com.icbc.hsm.crypto.commands.DES_PT2;
import com.icbc.hsm.crypto.commands.DES_PTR;
import com.icbc.hsm.crypto.commands.DES_RNG;
import com.icbc.hsm.crypto.commands.DES_RPG;
import com.icbc.hsm.crypto.commands.DES_Z4L;
import com.icbc.hsm.crypto.commands.DES_ZTL;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.SM4_KXG;
import com.icbc.hsm.crypto.commands.SM4_MPG;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Results use one convention throughout: element 0 is a return code, first set to "9999" so any
 * early exit reports that code. It is replaced by the command's error code once a request has been
 * made. The other elements are filled only when the command reports a normal return code, so
 * callers must check element 0 before reading them. Codes "9997" and "9991" mark argument errors
 * found locally, before any request is sent. CryptoRequest and logger come from HsmPoolPolicy.
 */
public class HsmDESAPIs extends HsmPoolPolicy {
    /**
     * Checks every argument before one DES_DEC request is built, so bad input fails fast with
     * ParmErrorException and no HSM call is made. The command is returned whatever the HSM
     * answered, so the caller must test isReturnCodeNormal itself. dek must not be null, because
     * dek.matches would throw NullPointerException. chainMode has no default, so a null or empty
     * chainMode fails the chainMode check.
     */
    private DES_DEC decipherDESbasic(String dek, byte[] data, String chainMode, String padMode, String blkMode, String IV) throws ParmErrorException {
        // Only padMode, blkMode and IV get defaults: padMode "2", blkMode "0" and the fixed
        // DEFAULTDESIV. A null and an empty string are treated alike.
        padMode = (padMode != null && padMode.length() != 0) ? padMode : "2";
        blkMode = (blkMode != null && blkMode.length() != 0) ? blkMode : "0";
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;

        // The key must be exactly 72 hex digits, in either case, with nothing before or after
        // them, because String.matches tests the whole string.
        if ((!dek.matches("\\p{XDigit}{72}"))) {

            String notice = "Modulus: decipherDES(DES_DEC) Code: 9998  Reason: dek error " + dek;
            throw new ParmErrorException(notice);
        }
        if (!"0".equalsIgnoreCase(chainMode) && !"1".equalsIgnoreCase(chainMode)) {

            String notice = "Module: decipherDES(DES_DEC) Code: 9998  Reason: chainMode error " + chainMode;
            throw new ParmErrorException(notice);
        }
        if (!"0".equalsIgnoreCase(padMode) && !"1".equalsIgnoreCase(padMode) && !"2".equalsIgnoreCase(padMode)) {

            String notice = "Module: decipherDES(DES_DEC) Code: 9998  Reason: padMode error " + padMode;
            throw new ParmErrorException(notice);

        }
        if (!"0".equalsIgnoreCase(blkMode) && !"1".equalsIgnoreCase(blkMode) && !"2".equalsIgnoreCase(blkMode)) {

            String notice = "Module: decipherDES(DES_DEC) Code: 9998  Reason: blkMode error " + blkMode;
            throw new ParmErrorException(notice);

        }
        // The IV check runs after defaulting, so it only rejects values the caller supplied that
        // are not 16 hex digits.
        if (!IV.matches("\\p{XDigit}{16}")) {

            String notice = "Module: decipherDES(DES_DEC) Code: 9998  Reason: IV error " + IV;
            throw new ParmErrorException(notice);

        }
        if (data == null || data.length == 0) {

            String notice = "Module: decipherDES(DES_DEC) Code: 9998  Reason: decryption data is NULL";
            throw new ParmErrorException(notice);

        }
        // Ciphertext must be a whole number of 8-byte blocks, for example 4096 bytes passes and
        // 4100 bytes is rejected. encipherDESbasic has no such check, because plaintext may still
        // need padding.
        if ((data.length % 8) != 0) {

            String notice = "Module: decipherDES(DES_DEC) Code: 9998  Reason: decryption data size is not 8*n :" + data.length;
            throw new ParmErrorException(notice);

        }
        // init gets null as its first argument and the arguments in the order dek, chainMode,
        // padMode, blkMode, IV, data. That order differs from this method's own parameter order.
        DES_DEC des = new DES_DEC();
        des.init(null, dek, chainMode, padMode, blkMode, IV, data);
        super.CryptoRequest(des);
        return des;
    }

    /**
     * Mirrors decipherDESbasic with the same defaults and checks, except that data only has to be
     * non-null and non-empty, with no 8-byte multiple required. It returns the DES_ENC command,
     * whose getReturnedData and getOV the chunking callers read.
     */
    private DES_ENC encipherDESbasic(String dek, byte[] data, String chainMode, String padMode, String blkMode, String IV) throws ParmErrorException {
        padMode = (padMode != null && padMode.length() != 0) ? padMode : "2";
        blkMode = (blkMode != null && blkMode.length() != 0) ? blkMode : "0";
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;

        if ((!dek.matches("\\p{XDigit}{72}"))) {
            String notice = "Modulus: encipherDES(DES_ENC) Code: 9998  Reason: dek error " + dek;
            throw new ParmErrorException(notice);
        }
        if (!"0".equalsIgnoreCase(chainMode) && !"1".equalsIgnoreCase(chainMode)) {

            String notice = "Module: encipherDES(DES_ENC) Code: 9998  Reason: chainMode error " + chainMode;
            throw new ParmErrorException(notice);
        }
        if (!"0".equalsIgnoreCase(padMode) && !"1".equalsIgnoreCase(padMode) && !"2".equalsIgnoreCase(padMode)) {

            String notice = "Module: encipherDES(DES_ENC) Code: 9998  Reason: padMode error " + padMode;
            throw new ParmErrorException(notice);
        }
        if (!"0".equalsIgnoreCase(blkMode) && !"1".equalsIgnoreCase(blkMode) && !"2".equalsIgnoreCase(blkMode)) {

            String notice = "Module: encipherDES(DES_ENC) Code: 9998  Reason: blkMode error " + blkMode;
            throw new ParmErrorException(notice);
        }
        if (!IV.matches("\\p{XDigit}{16}")) {

            String notice = "Module: encipherDES(DES_ENC) Code: 9998  Reason: IV error " + IV;
            throw new ParmErrorException(notice);
        }
        if (data == null || data.length == 0) {

            String notice = "Module: encipherDES(DES_ENC) Code: 9998  Reason: encryption data is NULL";
            throw new ParmErrorException(notice);
        }
        DES_ENC des = new DES_ENC();
        des.init(null, dek, chainMode, padMode, blkMode, IV, data);
        super.CryptoRequest(des);
        return des;
    }

    /**
     * Sends one DES_MAG request and returns {code, value}. chainMode and mode default to "0" and
     * IV to DEFAULTDESIV. None of them is validated here, so anything else reaches the command as
     * it is.
     */
    private String[] magDESbasic(String dak, byte[] data, String chainMode, String mode, String IV) {
        chainMode = (chainMode != null && chainMode.length() != 0) ? chainMode : "0";
        mode = (mode != null && mode.length() != 0) ? mode : "0";
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;

        // "9999" is only a placeholder: getErrorCode overwrites it after the request, even when
        // the request failed.
        String[] result = new String[2];
        result[0] = "9999";
        DES_MAG mag = new DES_MAG();
        mag.init(null, dak, chainMode, mode, IV, data);
        super.CryptoRequest(mag);
        result[0] = mag.getErrorCode();
        if (mag.isReturnCodeNormal()) {
            // Which getter fills result[1] depends on mode. Modes "0" and "3" give the final MAC,
            // and modes "1" and "2" give the chaining vector (getOV). generateDESMac relies on
            // this to feed one slice's output into the next slice. Any other mode leaves result[1]
            // null.
            if ("0".equalsIgnoreCase(mode) || "3".equalsIgnoreCase(mode)) {
                result[1] = mag.getMAC();
            }
            if ("1".equalsIgnoreCase(mode) || "2".equalsIgnoreCase(mode)) {
                result[1] = mag.getOV();
            }
        }
        return result;
    }

    /**
     * Sends one DES_MAV request with the expected MAC in value. Only modes "1" and "2" give a
     * second element, the chaining vector for the next slice. In other modes the outcome of the
     * check is carried by the error code alone.
     */
    private String[] mavDESbasic(String dak, byte[] data, String chainMode, String mode, String IV, String value) {
        chainMode = (chainMode != null && chainMode.length() != 0) ? chainMode : "0";
        mode = (mode != null && mode.length() != 0) ? mode : "0";
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;

        String[] result = new String[2];
        result[0] = "9999";
        DES_MAV mav = new DES_MAV();
        mav.init(null, dak, chainMode, mode, IV, data, value);
        CryptoRequest(mav);
        result[0] = mav.getErrorCode();

        if (mav.isReturnCodeNormal()) {
            if ("1".equalsIgnoreCase(mode) || "2".equalsIgnoreCase(mode)) {
                result[1] = mav.getOV();
            }
        }
        return result;
    }

    /**
     * Validates a request that decrypts data under sourceDek and re-encrypts it under destDek in
     * one DES_CTT command. Both keys must be 72 hex digits and both IVs 16 hex digits after
     * defaulting. On failure it throws ParmErrorException and makes no HSM request.
     */
    private DES_CTT translateDESEncryptionBasic(String sourceDek, String destDek, String chainMode, String padMode, String blkMode, String sourceIV, String destIV, byte[] data) throws ParmErrorException {
        padMode = (padMode != null && padMode.length() != 0) ? padMode : "2";
        blkMode = (blkMode != null && blkMode.length() != 0) ? blkMode : "0";
        sourceIV = (sourceIV != null && sourceIV.length() != 0) ? sourceIV : HsmCmdConstant.DEFAULTDESIV;
        destIV = (destIV != null && destIV.length() != 0) ? destIV : HsmCmdConstant.DEFAULTDESIV;

        if ((!sourceDek.matches("\\p{XDigit}{72}"))) {
            String notice = "Modulus: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: dek error " + sourceDek;
            throw new ParmErrorException(notice);
        }
        if ((!destDek.matches("\\p{XDigit}{72}"))) {
            String notice = "Modulus: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: dek error " + destDek;
            throw new ParmErrorException(notice);
        }
        if (!"0".equalsIgnoreCase(chainMode) && !"1".equalsIgnoreCase(chainMode)) {

            String notice = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: chainMode error " + chainMode;
            throw new ParmErrorException(notice);
        }
        if (!"0".equalsIgnoreCase(padMode) && !"1".equalsIgnoreCase(padMode) && !"2".equalsIgnoreCase(padMode)) {

            String notice = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: padMode error " + padMode;
            throw new ParmErrorException(notice);
        }
        if (!"0".equalsIgnoreCase(blkMode) && !"1".equalsIgnoreCase(blkMode) && !"2".equalsIgnoreCase(blkMode)) {

            String notice = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: blkMode error " + blkMode;
            throw new ParmErrorException(notice);
        }
        if (!sourceIV.matches("\\p{XDigit}{16}")) {

            String notice = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: IV error " + sourceIV;
            throw new ParmErrorException(notice);
        }
        if (!destIV.matches("\\p{XDigit}{16}")) {

            String notice = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: IV error " + destIV;
            throw new ParmErrorException(notice);
        }
        // Empty, null and non-multiple-of-8 data share one message here, unlike decipherDESbasic,
        // which reports them separately.
        if (data == null || data.length == 0 || (data.length % 8) != 0) {

            String notice = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: encryption data is NULL or data length is not 8 integer multiple";
            throw new ParmErrorException(notice);
        }
        DES_CTT c = new DES_CTT();
        c.init(null, sourceDek, destDek, chainMode, padMode, blkMode, sourceIV, destIV, data);
        super.CryptoRequest(c);
        return c;
    }

    /**
     * Sends DES_KCV for the given key. Only element 1, the KCV, is filled on success, even though
     * the array has four slots.
     */
    public String[] GetDESKcv(String lmk) {
        String[] result = new String[4];
        result[0] = "9999";

        DES_KCV des = new DES_KCV();
        des.init(null, lmk);
        CryptoRequest(des);
        result[0] = des.getErrorCode();

        // Success here means the code equals "0000" ignoring case. Other methods use
        // isReturnCodeNormal instead.
        if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
            result[1] = des.getKCV();
        }
        return result;
    }

    /**
     * Hex-decodes the plaintext and delegates to the byte[] overload. If the text is not valid
     * hex, the result is a one-element array {"9999"}, so callers must not index past element 0
     * without checking its length.
     */
    public String[] dataEncryption(String key, String plaintext, String flag, String chainMode) {
        String[] res = {"9999"};
        byte[] data;
        try {
            data = Hex.decode(plaintext);
        } catch (Exception e) {
            return res;
        }
        return dataEncryption(key, data, flag, chainMode);
    }

    /**
     * Encrypts (flag "0") or decrypts (flag "1") in a single request with padMode "2", blkMode "0"
     * and the default DES IV. Input is not sliced, and the key and data are not checked locally.
     * Results are {code, output length, hex output}.
     */
    public String[] dataEncryption(String key, byte[] data, String flag, String chainMode) {
        String IV = HsmCmdConstant.DEFAULTDESIV;

        String[] res = new String[3];
        res[0] = "9999";

        // Only chainMode "0" or "1" is accepted. Anything else, including null, returns "9997"
        // before any request is made.
        if (!"0".equalsIgnoreCase(chainMode) && !"1".equalsIgnoreCase(chainMode)) {
            res[0] = "9997";
            return res;
        }
        if ("0".equalsIgnoreCase(flag)) {
            DES_ENC encipherDES = new DES_ENC();
            encipherDES.init(null, key, chainMode, "2", "0", IV, data);
            super.CryptoRequest(encipherDES);
            res[0] = encipherDES.getErrorCode();
            if (encipherDES.isReturnCodeNormal()) {
                res[2] = Hex.toHexString(encipherDES.getReturnedData());
                res[1] = encipherDES.getOutLen().toString();
            }
        }
        if ("1".equalsIgnoreCase(flag)) {
            DES_DEC decipherDES = new DES_DEC();
            decipherDES.init(null, key, chainMode, "2", "0", IV, data);
            super.CryptoRequest(decipherDES);
            res[0] = decipherDES.getErrorCode();
            if (decipherDES.isReturnCodeNormal()) {
                res[2] = Hex.toHexString(decipherDES.getrOutData());
                res[1] = decipherDES.getOutLen().toString();
            }
        }

        // A flag other than "0" or "1" runs neither branch, so the result stays {"9999", null,
        // null}.
        return res;
    }

    /**
     * Fixed settings for decipherDES: chainMode "1", padMode "2", default IV.
     */
    public String[] decipherCBC(String dek, byte[] encryptData) {
        return decipherDES(dek, encryptData, "1", "2", null);
    }

    /**
     * Same as decipherCBC but with padMode "0", so the input must already be whole 8-byte blocks.
     */
    public String[] decipherCBCNoPadding(String dek, byte[] encryptData) {
        return decipherDES(dek, encryptData, "1", "0", null);
    }

    /**
     * Decrypts data of any size by sending it in 4096-byte slices, each through decipherDESbasic.
     * Every slice but the last is sent with blkMode "1" and the last with blkMode "2". Each
     * slice's output vector (getOV) becomes the IV of the next. Results are {code, ciphertext
     * length, hex of the first k decrypted bytes}, where k is the total number of bytes the HSM
     * returned.
     */
    public String[] decipherDES(String dek, byte[] encryptData, String chainMode, String padMode, String IV) {
        String[] result = new String[3];
        result[0] = "9999";

        // encryptData must not be null, because .length is read here. Empty input passes this
        // check, but its zero-length final slice then fails in decipherDESbasic, so the result
        // stays "9999".
        if ((encryptData.length % 8) != 0) {
            logger.error("9991  DES_DEC decipher data length must be 8n ");
            result[0] = "9991";
            return result;
        }

        padMode = (padMode != null && padMode.length() != 0) ? padMode : "2";
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;

        // Example for 8200 bytes: at j=4096 the loop sends bytes 0–4095, and at j=8192 it sends
        // bytes 4096–8191. j then becomes 12288, which stops the loop. The final slice is
        // 8200−12288+4096 = 8 bytes taken from offset 8192. For an exact 8192 bytes the loop sends
        // one slice and the final slice is the remaining 4096 bytes.
        byte[] encryptSlice = new byte[4096];
        byte[] decipherRes = new byte[encryptData.length];
        int j = 4096, k = 0;
        for (; j < encryptData.length; j = j + 4096) {
            System.arraycopy(encryptData, j - 4096, encryptSlice, 0, 4096);

            DES_DEC c;
            try {
                // A ParmErrorException from validation is logged and returns "9999". An HSM error
                // returns the HSM code instead. Either way result[1] and result[2] stay null.
                c = decipherDESbasic(dek, encryptSlice, chainMode, padMode, "1", IV);
            } catch (ParmErrorException e) {
                String notice = e.getMessage();
                logger.error(notice);
                return result;
            }
            result[0] = c.getErrorCode();
            if (!c.isReturnCodeNormal()) {
                String notice = c.toString();
                logger.info(notice);
                return result;
            }

            byte[] dec = c.getrOutData();
            k = k + dec.length;
            System.arraycopy(dec, 0, decipherRes, (j / 4096 - 1) * 4096, dec.length);
            // The IV is chained only between slices, so every HSM request after the first
            // continues from the previous slice's state.
            IV = c.getOV();
        }
        // This condition always holds once the loop ends, so the final slice, between 1 and 4096
        // bytes for non-empty input, is always sent.
        if (j >= encryptData.length) {
            encryptSlice = new byte[encryptData.length - j + 4096];
            System.arraycopy(encryptData, j - 4096, encryptSlice, 0, encryptData.length - j + 4096);
            DES_DEC c;
            try {
                c = decipherDESbasic(dek, encryptSlice, chainMode, padMode, "2", IV);
            } catch (ParmErrorException e) {
                String notice = e.getMessage();
                logger.error(notice);
                return result;
            }
            result[0] = c.getErrorCode();
            if (!c.isReturnCodeNormal()) {
                String notice = c.toString();
                logger.info(notice);
                return result;
            }

            byte[] dec = c.getrOutData();
            k = k + dec.length;
            // (j/4096 − 1)·4096 is the final slice's own offset, for example 8192 when j is 12288,
            // so output lands where its ciphertext came from.
            System.arraycopy(dec, 0, decipherRes, (j / 4096 - 1) * 4096, dec.length);
        }

        // result[1] reports the ciphertext length, while result[2] holds only the k bytes actually
        // returned. With padding removed the two can differ.
        result[1] = Integer.toString(decipherRes.length);
        result[2] = Hex.toHexString(decipherRes, 0, k);
        return result;
    }

    /**
     * Fixed settings for decipherDES: chainMode "0", padMode "2", default IV.
     */
    public String[] decipherECB(String dek, byte[] encryptData) {
        return decipherDES(dek, encryptData, "0", "2", null);
    }

    public String[] decipherECBNoPadding(String dek, byte[] encryptData) {
        return decipherDES(dek, encryptData, "0", "0", null);
    }

    /**
     * Decrypts a file in 4096-byte reads, writing each decrypted slice to the destination as soon
     * as it comes back. It returns true only when the last read slice was processed normally. On
     * any failure it returns false, and whatever was already written stays in the destination,
     * because closing the stream flushes its buffer. padMode is always "2" here, and the IV
     * carries from one read to the next.
     */
    public boolean decipherFile(String key, String decipherSource, String decipherDestination, String chainMode, String IV) {
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;
        // The source must be readable. An existing destination must be writable, and a destination
        // that does not exist yet is created by FileOutputStream.
        if (!Util4file.checkFileReadAccess(decipherSource)) {
            logger.error("encipherFile souce file error! 上送的是源文件sourcePath [{}] ", decipherSource);
            return false;
        } else if (Util4file.checkFileExists(decipherDestination) && (!Util4file.checkFileWriteAccess(decipherDestination))) {
            logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ", decipherDestination);
            return false;
        }

        File sourceFile = new File(decipherSource);
        File destinationFile = new File(decipherDestination);
        BufferedInputStream bufferedInputSteam;
        BufferedOutputStream bufferedOutputSteam;
        long fileBytes = sourceFile.length();
        try {
            // Both streams use 131072-byte buffers, so the HSM requests, not disk I/O, set the
            // pace.
            bufferedInputSteam = new BufferedInputStream(new FileInputStream(sourceFile), 131072);
            bufferedOutputSteam = new BufferedOutputStream(new FileOutputStream(destinationFile), 131072);
        } catch (Exception e) {
            logger.error("open file exception!", e);
            return false;
        }

        byte[] buffer = new byte[4096];
        try {
            int readLength, i = 1;
            DES_DEC decipherDES;
            do {
                // An empty source makes the first read return -1, so the method returns false even
                // though no block failed.
                readLength = bufferedInputSteam.read(buffer, 0, 4096);
                if (readLength == -1) {
                    bufferedInputSteam.close();
                    bufferedOutputSteam.close();
                    return false;
                }
                // A full 4096-byte read with more data still available is a middle slice and gets
                // blkMode "1". A short read, or a full read that ends the file, is the last slice
                // and gets blkMode "2". The end of the file is decided by available(), not by
                // reading until -1.
                if (readLength == 4096 && bufferedInputSteam.available() > 0) {
                    try {
                        decipherDES = decipherDESbasic(key, buffer, chainMode, "2", "1", IV);
                    } catch (ParmErrorException e) {
                        String notice = e.getMessage();
                        logger.error(notice, e);
                        bufferedInputSteam.close();
                        bufferedOutputSteam.close();
                        return false;
                    }
                    if (decipherDES.isReturnCodeNormal()) {
                        bufferedOutputSteam.write(decipherDES.getrOutData());
                        IV = decipherDES.getOV();
                    }
                } else {
                    // The final slice is copied into an array of exactly readLength bytes, so
                    // stale bytes from the earlier, longer read are never sent.
                    byte[] decipherFileTemp = new byte[readLength];
                    System.arraycopy(buffer, 0, decipherFileTemp, 0, readLength);
                    try {
                        decipherDES = decipherDESbasic(key, decipherFileTemp, chainMode, "2", "2", IV);
                    } catch (ParmErrorException e) {
                        String notice = e.getMessage();
                        logger.error(notice, e);
                        bufferedInputSteam.close();
                        bufferedOutputSteam.close();
                        return false;
                    }

                    if (decipherDES.isReturnCodeNormal()) {
                        bufferedOutputSteam.write(decipherDES.getrOutData());
                        IV = decipherDES.getOV();
                    }
                }

                // An HSM error on any slice is logged with its return code and trace, and the
                // streams are closed. Earlier slices have already been written, so the destination
                // is left truncated.
                if (!decipherDES.isReturnCodeNormal()) {
                    logger.error("[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ", Util.getDateTime(), readLength, decipherDES.getErrorCode(), decipherDES.toString());
                    bufferedInputSteam.close();
                    bufferedOutputSteam.close();
                    return false;
                }
                // Progress is logged every 500 slices, that is every 500·4096 = 2,048,000 bytes,
                // against the source size read before streaming began.
                if (i % 500 == 0) {
                    logger.info("[{}] process data(byte): [{}] of total: [{}] ", Util.getDateTime(), i * 4096, fileBytes);
                }
                i++;
            } while (bufferedInputSteam.available() > 0);
            // The loop has ended because available() reported 0 after a normally processed slice.
            return true;
        } catch (Exception e) {
            logger.error("encrypt file exception!", e);
            return false;
        } finally {
            // The finally block also runs after the early returns that already closed the streams,
            // so each stream may be closed twice.
            try {
                bufferedInputSteam.close();
                bufferedOutputSteam.close();
            } catch (IOException e) {
                logger.error("close file exception!", e);
            }
        }
    }

    /**
     * Sends DES_DKG to derive a working key from kgk and deriveData with kek. On a "0000" code it
     * returns {code, working key, KCV, exported key}.
     */
    public String[] diversifyKey(String kgk, String kek, String deriveData) {
        String[] result = new String[4];
        result[0] = "9999";

        DES_DKG dkg = new DES_DKG();
        dkg.init(null, kgk, kek, deriveData);
        CryptoRequest(dkg);
        result[0] = dkg.getErrorCode();

        if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
            result[1] = dkg.getWorkingKey();
            result[2] = dkg.getKCV();
            result[3] = dkg.getExportedKey();
        }
        return result;
    }

    /**
     * Same as diversifyKey, but the DES_DK2 command also takes a mode argument, passed through
     * unchecked.
     */
    public String[] diversifyKey2(String kgk, String mode, String kek, String data) {
        String[] result = new String[4];
        result[0] = "9999";

        DES_DK2 dk2 = new DES_DK2();
        dk2.init(null, kgk, mode, kek, data);
        CryptoRequest(dk2);
        result[0] = dk2.getErrorCode();

        if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
            result[1] = dk2.getWorkingKey();
            result[2] = dk2.getKCV();
            result[3] = dk2.getExportedKey();
        }
        return result;
    }

    /**
     * Fixed settings for encipherDES: chainMode "1", padMode "2", default IV.
     */
    public String[] encipherCBC(String dek, byte[] data) {
        return encipherDES(dek, data, "1", "2", null);
    }

    /**
     * Same as encipherCBC with padMode "0", so data must be a whole number of 8-byte blocks or the
     * result stays "9999".
     */
    public String[] encipherCBCNoPadding(String dek, byte[] data) {
        return encipherDES(dek, data, "1", "0", null);
    }

    /**
     * Encrypts data in 4096-byte slices through encipherDESbasic. Middle slices are sent with
     * blkMode "1" and the final slice with blkMode "2". Each slice's output vector is chained as
     * the next IV. Results are {code, output buffer length, hex of the whole output buffer}.
     */
    public String[] encipherDES(String dek, byte[] data, String chainMode, String padMode, String IV) {
        String[] result = new String[3];
        result[0] = "9999";

        padMode = (padMode != null && padMode.length() != 0) ? padMode : "2";
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;

        byte[] encryptSlice = new byte[4096];
        byte[] encRes;
        // padMode "0" needs input already in whole blocks, and the output is exactly as long as
        // the input. Any padMode other than "0", "1" or "2" returns "9999" without a request.
        if ("0".equalsIgnoreCase(padMode)) {
            if ((data.length % 8) != 0) {
                return result;
            }
            encRes = new byte[data.length];
        } else if ("2".equalsIgnoreCase(padMode) || "1".equals(padMode)) {
            // With padding, the output buffer is sized for one extra block past the last whole
            // one. For example 10000 bytes gives (1250+1)·8 = 10008, and 4096 bytes gives
            // (512+1)·8 = 4104. So an input that is already a multiple of 8 still gets a full
            // block of padding room.
            encRes = new byte[(data.length / 8 + 1) * 8];
        } else {
            return result;
        }
        int enLen;
        int j = 4096;
        // Example for 10000 bytes: slices 0–4095 and 4096–8191 go through the loop. The final
        // slice is 10000−12288+4096 = 1808 bytes from offset 8192. Its ciphertext is copied to
        // offset 8192 in encRes.
        for (; j < data.length; j = j + 4096) {
            System.arraycopy(data, j - 4096, encryptSlice, 0, 4096);

            DES_ENC c;
            try {
                c = encipherDESbasic(dek, encryptSlice, chainMode, padMode, "1", IV);
            } catch (ParmErrorException e) {
                String notice = e.getMessage();
                logger.error(notice);
                return result;
            }
            result[0] = c.getErrorCode();
            if (!c.isReturnCodeNormal()) {
                String notice = c.toString();
                logger.info(notice);
                return result;
            }

            byte[] enc = c.getReturnedData();
            System.arraycopy(enc, 0, encRes, (j / 4096 - 1) * 4096, enc.length);
            IV = c.getOV();
        }
        // This condition always holds after the loop, so the final slice is always sent. For empty
        // data that slice is zero bytes long, and encipherDESbasic rejects it, which leaves
        // "9999".
        if (j >= data.length) {
            encryptSlice = new byte[data.length - j + 4096];
            System.arraycopy(data, j - 4096, encryptSlice, 0, data.length - j + 4096);
            DES_ENC c;
            try {
                c = encipherDESbasic(dek, encryptSlice, chainMode, padMode, "2", IV);
            } catch (ParmErrorException e) {
                String notice = e.getMessage();
                logger.error(notice);
                return result;
            }
            result[0] = c.getErrorCode();
            if (!c.isReturnCodeNormal()) {
                String notice = c.toString();
                logger.info(notice);
                return result;
            }

            byte[] enc = c.getReturnedData();
            System.arraycopy(enc, 0, encRes, (j / 4096 - 1) * 4096, enc.length);
        }
        // The reported length is the size of the whole output buffer, not the count of bytes the
        // HSM returned.
        enLen = encRes.length;
        result[1] = Integer.toString(enLen);
        result[2] = Hex.toHexString(encRes);
        return result;
    }

    /**
     * Fixed settings for encipherDES: chainMode "0", padMode "2", default IV.
     */
    public String[] encipherECB(String dek, byte[] data) {
        return encipherDES(dek, data, "0", "2", null);
    }

    /**
     * Same as encipherECB but with padMode "0", so unpadded input must be a multiple of 8 bytes.
     */
    public String[] encipherECBNoPadding(String dek, byte[] data) {
        return encipherDES(dek, data, "0", "0", null);
    }

    /**
     * Encrypts a file slice by slice with the same streaming, IV chaining and failure handling as
     * decipherFile. Middle slices go to encipherDESbasic with blkMode "1" and the last slice with
     * blkMode "2". padMode "2" is always used, so the final slice need not be a multiple of 8
     * bytes. Encrypted output is written as it arrives.
     */
    public boolean encipherFile(String key, String encipherSource, String encipherDestination, String chainMode, String IV) {
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;
        if (!Util4file.checkFileReadAccess(encipherSource)) {
            logger.error("encipherFile souce file error! 上送的是源文件sourcePath [{}] ", encipherSource);
            return false;
        } else if (Util4file.checkFileExists(encipherDestination) && (!Util4file.checkFileWriteAccess(encipherDestination))) {
            logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ", encipherDestination);
            return false;
        }

        File sourceFile = new File(encipherSource);
        File destinationFile = new File(encipherDestination);
        BufferedInputStream bufferedInputSteam;
        BufferedOutputStream bufferedOutputSteam;
        long fileBytes = sourceFile.length();
        try {
            bufferedInputSteam = new BufferedInputStream(new FileInputStream(sourceFile), 131072);
            bufferedOutputSteam = new BufferedOutputStream(new FileOutputStream(destinationFile), 131072);
        } catch (Exception e) {
            logger.error("open file exception!", e);
            return false;
        }

        byte[] buffer = new byte[4096];
        try {
            int readLength, i = 1;
            DES_ENC encipherDES;
            do {
                readLength = bufferedInputSteam.read(buffer, 0, 4096);
                if (readLength == -1) {
                    bufferedInputSteam.close();
                    bufferedOutputSteam.close();
                    return false;
                }
                // Each full middle slice is exactly 4096 bytes, a whole number of 8-byte blocks.
                // Padding can therefore only affect the final slice.
                if (readLength == 4096 && bufferedInputSteam.available() > 0) {
                    try {
                        encipherDES = encipherDESbasic(key, buffer, chainMode, "2", "1", IV);
                    } catch (ParmErrorException e) {
                        String notice = e.getMessage();
                        logger.error(notice);
                        bufferedInputSteam.close();
                        bufferedOutputSteam.close();
                        return false;
                    }
                    if (encipherDES.isReturnCodeNormal()) {
                        bufferedOutputSteam.write(encipherDES.getReturnedData());
                        IV = encipherDES.getOV();
                    }
                } else { //最后一块按 blkMode "2" 处理
                    // Copying to an exact-length array keeps leftovers of the previous 4096-byte
                    // read out of the last request.
                    byte[] encryptFileTemp = new byte[readLength];
                    System.arraycopy(buffer, 0, encryptFileTemp, 0, readLength);
                    try {
                        encipherDES = encipherDESbasic(key, encryptFileTemp, chainMode, "2", "2", IV);
                    } catch (ParmErrorException e) {
                        String notice = e.getMessage();
                        logger.error(notice, e);
                        bufferedInputSteam.close();
                        bufferedOutputSteam.close();
                        return false;
                    }
                    if (encipherDES.isReturnCodeNormal()) {
                        bufferedOutputSteam.write(encipherDES.getReturnedData());
                        IV = encipherDES.getOV();
                    }
                }

                if (!encipherDES.isReturnCodeNormal()) {
                    logger.error("[{}] process [{}] block fail, return code: [{}] hsm trace [{}] ", Util.getDateTime(), readLength, encipherDES.getErrorCode(), encipherDES.toString());
                    bufferedInputSteam.close();
                    bufferedOutputSteam.close();
                    return false;
                }
                // Progress messages count slices, so the reported byte total can overstate the
                // bytes actually processed by up to one slice.
                if (i % 500 == 0) {
                    logger.info("[{}] process data(byte): [{}] of total: [{}] ", Util.getDateTime(), i * 4096, fileBytes);
                }

                i++;
            } while (bufferedInputSteam.available() > 0);
            return true;
        } catch (Exception e) {
            logger.error("encrypt file exception!", e);
            return false;
        } finally {
            try {
                bufferedInputSteam.close();
                bufferedOutputSteam.close();
            } catch (IOException e) {
                logger.error("file close exception!", e);
            }
        }
    }

    /**
     * Sends DES_CPE with the fixed argument "0", the PIN and the account number. On success it
     * returns the encrypted PIN block as hex.
     */
    public String[] encipherPin(String pinKey, String accountNumber, String pin) {
        String[] result = new String[2];
        result[0] = "9999";

        DES_CPE c = new DES_CPE();
        c.init(null, pinKey, "0", pin, accountNumber);
        CryptoRequest(c);
        result[0] = c.getErrorCode();

        if (c.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(c.getEncryptedPin());
        }

        return result;
    }

    /**
     * Chooses the algorithm from rootTmk's length: 72 hex digits takes the DES path and 56 hex
     * digits the SM4 path. Any other rootTmk makes no request and returns {"9999", null, null}.
     * Results are {code, key, KCV}.
     */
    public String[] gcfResetKey(String rootTmk, String Kplmk, String N, String engaugePasswd, byte[] slotCode) {
        String[] result = new String[3];
        result[0] = "9999";

        // The DES path has up to three steps. It imports N under rootTmk as key type "0070" and
        // uses that key to check engaugePasswd as a MAC over slotCode. Then, depending on Kplmk,
        // it returns that key or imports N again as "0050".
        if (rootTmk.matches("\\p{XDigit}{72}")) {
            // The import and the MAC check run on a newly built HsmDESAPIs instance rather than on
            // this one.
            HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
            result = hsmDESAPIs.importKey("0070", N, rootTmk);
            if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                return result;
            }
            String dbLmk = result[1];
            String dbLmkKcv = result[2];
            // The MAC check uses chainMode "0" and the default IV through verifyDESMac. If it
            // fails, the imported key and KCV are cleared from the result, so nothing from the
            // first import leaks out on failure.
            String[] macResult = hsmDESAPIs.verifyDESMac(dbLmk, slotCode, "0", null, engaugePasswd);
            if (!AbstractHsmCmd.isReturnCodeNormal(macResult[0])) {
                result[0] = macResult[0];
                result[1] = null;
                result[2] = null;
                return result;
            }
            // Kplmk must not be null, because equals is called on it. A Kplmk other than "0070" or
            // "0050" skips both branches. The method then returns the result of the first import,
            // because a 72-digit rootTmk never matches the 56-digit test below.
            if (Kplmk.equals("0070")) {
                result[0] = "0000";
                result[1] = dbLmk;
                result[2] = dbLmkKcv;
                return result;
            }
            // The "0050" import repeats the same call with only the key type changed. Its own code
            // is returned, so a failure here is reported even though the MAC check passed.
            if (Kplmk.equals("0050")) {
                result = hsmDESAPIs.importKey("0050", N, rootTmk);
                if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                    String lowerLevelTmk = result[1];
                    String lowerLevelTmkKcv = result[2];
                    result[0] = "0000";
                    result[1] = lowerLevelTmk;
                    result[2] = lowerLevelTmkKcv;
                }
                return result;
            }
        }

        //SM4对称密钥
        if (rootTmk.matches("\\p{XDigit}{56}")) {
            // The SM4 path does import and check in one SM4_KXG request, passing Kplmk, N,
            // rootTmk, engaugePasswd and slotCode together.
            SM4_KXG c = new SM4_KXG();
            c.init(null, Kplmk, N, rootTmk, engaugePasswd, slotCode);
            CryptoRequest(c);
            result[0] = c.getErrorCode();

            if (c.isReturnCodeNormal()) {
                result[1] = c.getWorkingKey();
                result[2] = c.getKCV();
            }
        }
        return result;
    }

    /**
     * Computes a MAC over data in one request, choosing DES_MPG for a 72-hex-digit tmk and SM4_MPG
     * for a 56-hex-digit tmk. Each uses its own default IV. Any other tmk leaves {"9999", null}.
     * Both commands get "0" for their two mode arguments.
     */
    public String[] gcfResetKeyMac(String tmk, byte[] data) {
        String[] result = new String[2];
        result[0] = "9999";

        if (tmk.matches("\\p{XDigit}{72}")) {
            String IV = HsmCmdConstant.DEFAULTDESIV;

            DES_MPG mpg_des = new DES_MPG();
            mpg_des.init(null, tmk, "0", "0", IV, data);
            CryptoRequest(mpg_des);
            result[0] = mpg_des.getErrorCode();

            if (mpg_des.isReturnCodeNormal()) {
                result[1] = mpg_des.getMAC();
            }
        }

        if (tmk.matches("\\p{XDigit}{56}")) {
            String IV = HsmCmdConstant.DEFAULTSM4IV;
            SM4_MPG mpg_sm4 = new SM4_MPG();
            mpg_sm4.init(null, tmk, "0", "0", IV, data);
            CryptoRequest(mpg_sm4);
            result[0] = mpg_sm4.getErrorCode();

            if (mpg_sm4.isReturnCodeNormal()) {
                result[1] = mpg_sm4.getMAC();
            }
        }
        return result;
    }

    /**
     * Computes a DES MAC over data of any size in 4096-byte slices. Every slice but the last uses
     * mode "2", which returns only a chaining vector. The last uses mode "3", which returns the
     * MAC. If a middle slice fails, its code is returned with no MAC.
     */
    public String[] generateDESMac(String dak, byte[] data, String chainMode, String IV) {
        String[] result = new String[2];
        result[0] = "9999";
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;

        byte[] dataSlice = new byte[4096];
        int j = 4096;
        // For 4096 bytes or less the loop is skipped and the whole input goes in one mode "3"
        // request.
        for (; j < data.length; j = j + 4096) {
            System.arraycopy(data, j - 4096, dataSlice, 0, 4096);
            String[] r = magDESbasic(dak, dataSlice, chainMode, "2", IV);
            if (!AbstractHsmCmd.isReturnCodeNormal(r[0])) {
                result[0] = r[0];
                return result;
            }
            // The chaining vector returned for this slice becomes the IV of the next, so the final
            // MAC covers all slices in order.
            IV = r[1];
        }
        if (j >= data.length) {
            dataSlice = new byte[data.length - j + 4096];
            System.arraycopy(data, j - 4096, dataSlice, 0, data.length - j + 4096);
            // The final slice reuses the last chained IV. Its code is copied in both branches, and
            // the MAC is copied only on success.
            String[] r = magDESbasic(dak, dataSlice, chainMode, "3", IV);
            if (!AbstractHsmCmd.isReturnCodeNormal(r[0])) {
                result[0] = r[0];
            } else {
                result[0] = r[0];
                result[1] = r[1];
            }
        }
        return result;
    }

    /**
     * Sends DES_RNG with length passed through as given. On success element 1 holds the random
     * data, and elements 2 and 3 are unused.
     */
    public String[] generateRandomData(String length) {
        String[] result = new String[4];
        result[0] = "9999";
        DES_RNG random = new DES_RNG();
        random.init(null, length);
        CryptoRequest(random);
        result[0] = random.getErrorCode();

        if (random.isReturnCodeNormal()) {
            result[1] = random.getRandomData();
        }
        return result;
    }

    /**
     * Sends DES_KGL to generate a key. On success it returns {code, working key, KCV, exported
     * key}.
     */
    public String[] generateRandomKey(String keyType, String keyLength, String keyUsage, String kek) {
        String[] result = new String[4];
        result[0] = "9999";

        DES_KGL kgl = new DES_KGL();
        // init takes keyUsage before keyLength, the reverse of this method's parameter order, so
        // the arguments are swapped on purpose.
        kgl.init(null, keyType, keyUsage, keyLength, kek);
        CryptoRequest(kgl);
        result[0] = kgl.getErrorCode();

        if (kgl.isReturnCodeNormal()) {
            result[1] = kgl.getWorkingKey();
            result[2] = kgl.getKCV();
            result[3] = kgl.getExportedKey();
        }
        return result;
    }

    /**
     * Generates a random PIN of 4 to 12 digits, encrypted under TPINK with the account number. A
     * length outside that range returns "9999" and only logs an error.
     */
    public String[] generateRandomPin(String TPINK, String accountNumber, int pinLength) {
        String[] result = new String[2];
        result[0] = "9999";
        if (pinLength < 4 || pinLength > 12) {
            logger.error("pinLength error!");
            return result;
        }

        DES_RPG c = new DES_RPG();
        // The length is sent as a lowercase hex digit, for example 4 becomes "4" and 12 becomes
        // "c".
        c.init(null, TPINK, "0", Integer.toHexString(pinLength), accountNumber);
        CryptoRequest(c);
        result[0] = c.getErrorCode();

        if (c.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(c.getEncryptedPin());
        }

        return result;
    }

    /**
     * Imports a key that is wrapped under a key-block protection key. On a "0000" code it returns
     * {code, key, KCV}.
     */
    public String[] importDESkeyFromKBPK(String kbpkDek, String desKeyUnderKbpk, String kbpkType, String desKeyType) {
        String[] result = new String[3];
        result[0] = "9999";
        // The DES_Z4L constructor takes kbpkDek, desKeyType, kbpkType and then the wrapped key, an
        // order different from this method's parameters.
        DES_Z4L z4l = new DES_Z4L(kbpkDek, desKeyType, kbpkType, desKeyUnderKbpk);
        CryptoRequest(z4l);
        result[0] = z4l.getErrorCode();

        if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
            result[1] = z4l.getrKey();
            result[2] = z4l.getrKcv();
        }
        return result;
    }

    /**
     * Imports encKeyUnderPK, wrapped under kek, as keyType with the fixed usage "00000000". On
     * success it returns {code, working key, KCV}.
     */
    public String[] importKey(String keyType, String encKeyUnderPK, String kek) {
        String[] result = new String[3];
        result[0] = "9999";

        DES_ZTL ztl = new DES_ZTL();
        ztl.init(null, kek, keyType, "00000000", encKeyUnderPK);
        CryptoRequest(ztl);
        result[0] = ztl.getErrorCode();
        if (ztl.isReturnCodeNormal()) {
            result[1] = ztl.getWorkingKey();
            result[2] = ztl.getKCV();
        }
        return result;
    }

    //导入密钥(指定密钥用途)
    public String[] importKey2(String keyType, String encKeyUnderPK, String kek, String keyUsage) {
        // Same as importKey, but the caller chooses the key usage.
        String[] result = new String[3];
        result[0] = "9999";

        // A usage that is null or not exactly 8 hex digits silently falls back to "00000000"
        // rather than failing.
        keyUsage = (keyUsage != null && keyUsage.matches("\\p{XDigit}{8}")) ? keyUsage : "00000000";
        DES_ZTL ztl = new DES_ZTL();
        ztl.init(null, kek, keyType, keyUsage, encKeyUnderPK);
        CryptoRequest(ztl);
        result[0] = ztl.getErrorCode();
        if (ztl.isReturnCodeNormal()) {
            result[1] = ztl.getWorkingKey();
            result[2] = ztl.getKCV();
        }
        return result;
    }

    /**
     * Sends DES_LTZ with kek first and key second. On success it returns {code, exported key,
     * KCV}.
     */
    public String[] keyExport(String key, String kek) {
        String[] result = new String[3];
        result[0] = "9999";

        DES_LTZ c = new DES_LTZ();
        c.init(null, kek, key);
        CryptoRequest(c);
        result[0] = c.getErrorCode();
        if (c.isReturnCodeNormal()) {
            result[1] = c.getKey();
            result[2] = c.getKCV();
        }

        return result;
    }

    /**
     * One DES_MAG request with chainMode "0", mode "0" and the default IV. The input is not
     * sliced, so all of data goes in one request.
     */
    public String[] macGenerate(String dek, byte[] data) {
        String IV = HsmCmdConstant.DEFAULTDESIV;

        String[] result = new String[2];
        result[0] = "9999";
        DES_MAG mag = new DES_MAG();
        mag.init(null, dek, "0", "0", IV, data);
        CryptoRequest(mag);
        result[0] = mag.getErrorCode();
        if (mag.isReturnCodeNormal()) {
            result[1] = mag.getMAC();
        }
        return result;
    }

    /**
     * First reduces data to a single 8-byte block by XOR-ing all its blocks. It then MACs the
     * uppercase hex text of that block, 16 ASCII bytes, through macGenerate.
     */
    public String[] macGenerate8583(String dek, byte[] data) {
        byte[] data8583;
        // Input that is not a multiple of 8 is extended with zero bytes. For example 13 bytes grow
        // to 13+8−5 = 16, and bytes 13–15 are zero. The explicit zeroing repeats Java's default
        // zero fill.
        if (data.length % 8 == 0) {
            data8583 = new byte[data.length];
            System.arraycopy(data, 0, data8583, 0, data.length);
        } else {
            data8583 = new byte[data.length + 8 - data.length % 8];
            System.arraycopy(data, 0, data8583, 0, data.length);
            for (int i = 0; i < 8 - data.length % 8; i++) {
                data8583[data8583.length - 1 - i] = '\0';
            }
        }
        // The accumulator starts at all zero bytes, so for a single block the result is that block
        // itself.
        byte[] xorTemp1 = {'\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0'};
        byte[] xorTemp2 = new byte[8];
        for (int i = 0; i < data8583.length / 8; i++) {
            System.arraycopy(data8583, i * 8, xorTemp2, 0, 8);
            xorTemp1 = Util.Xor(xorTemp1, xorTemp2);
        }
        // The MAC covers the hex text, not the raw XOR bytes. For example a result of 0x1A becomes
        // the characters "1A".
        return macGenerate(dek, Hex.toHexString(xorTemp1).toUpperCase().getBytes());
    }

    /**
     * One DES_MAV request with chainMode "0", mode "0" and the default IV. It returns a
     * one-element array holding only the code, and whether the MAC matched must be read from that
     * code.
     */
    public String[] macVerify(String dek, byte[] data, String mac) {
        String IV = HsmCmdConstant.DEFAULTDESIV;

        String[] result = {"9999"};
        DES_MAV mav = new DES_MAV();
        mav.init(null, dek, "0", "0", IV, data, mac);
        CryptoRequest(mav);
        result[0] = mav.getErrorCode();
        //结果码由调用方判断
        return result;
    }

    /**
     * Fixed settings for translateDES: chainMode "1", padMode "2", default source and destination
     * IVs.
     */
    public String[] translateCBC(String sourceDek, String destDek, byte[] dataEnc) {
        return translateDES(sourceDek, destDek, "1", "2", null, null, dataEnc);
    }

    /**
     * Re-encrypts ciphertext from sourceDek to destDek in 4096-byte slices, each in one DES_CTT
     * request. Middle slices use blkMode "1" and the last slice blkMode "2". Results are {code,
     * input length, hex of the k bytes returned}.
     */
    public String[] translateDES(String sourceDek, String destDek, String chainMode, String padMode, String sourceIV, String destIV, byte[] dataEnc) {
        String[] result = new String[3];
        result[0] = "9999";
        // dataEnc must be non-null and a whole number of blocks, otherwise the result is "9991".
        // Empty input passes this check but is rejected by translateDESEncryptionBasic, which
        // leaves "9999".
        if ((dataEnc.length % 8) != 0) {
            logger.error("9991  DES_CTT转换前的密文数据不满足分组整数倍！");
            result[0] = "9991";
            return result;
        }
        padMode = (padMode != null && padMode.length() != 0) ? padMode : "2";
        sourceIV = (sourceIV != null && sourceIV.length() != 0) ? sourceIV : HsmCmdConstant.DEFAULTDESIV;
        destIV = (destIV != null && destIV.length() != 0) ? destIV : HsmCmdConstant.DEFAULTDESIV;

        byte[] encryptSliceTemp = new byte[4096];
        // The output buffer is sized to the input, and the HSM's output for each slice is copied
        // back at that slice's offset.
        byte[] encryptResultTemp = new byte[dataEnc.length];

        int j = 4096, k = 0;
        for (; j < dataEnc.length; j = j + 4096) {
            System.arraycopy(dataEnc, j - 4096, encryptSliceTemp, 0, 4096);

            DES_CTT c;
            try {
                c = translateDESEncryptionBasic(sourceDek, destDek, chainMode, padMode, "1", sourceIV, destIV, encryptSliceTemp);
            } catch (ParmErrorException e) {
                String notice = e.getMessage();
                logger.error(notice);
                return result;
            }
            result[0] = c.getErrorCode();
            if (!c.isReturnCodeNormal()) {
                String notice = c.toString();
                logger.info(notice);
                return result;
            }

            byte[] dec = c.getrOutData();
            k = k + dec.length;
            System.arraycopy(dec, 0, encryptResultTemp, (j / 4096 - 1) * 4096, dec.length);
            // Two vectors are chained: getInputV continues decryption under the source key, and
            // getOutputV continues encryption under the destination key. Both must be carried
            // forward for the next slice to join up on each side.
            sourceIV = c.getInputV();
            destIV = c.getOutputV();
        }
        if (j >= dataEnc.length) {
            encryptSliceTemp = new byte[dataEnc.length - j + 4096];
            System.arraycopy(dataEnc, j - 4096, encryptSliceTemp, 0, dataEnc.length - j + 4096);
            DES_CTT c;
            try {
                c = translateDESEncryptionBasic(sourceDek, destDek, chainMode, padMode, "2", sourceIV, destIV, encryptSliceTemp);
            } catch (ParmErrorException e) {
                String notice = e.getMessage();
                logger.error(notice);
                return result;
            }
            result[0] = c.getErrorCode();
            if (!c.isReturnCodeNormal()) {
                String notice = c.toString();
                logger.info(notice);
                return result;
            }

            byte[] dec = c.getrOutData();
            k = k + dec.length;
            System.arraycopy(dec, 0, encryptResultTemp, (j / 4096 - 1) * 4096, dec.length);
        }
        // As in decipherDES, result[1] reports the buffer length while result[2] holds only the k
        // bytes the HSM returned.
        result[1] = Integer.toString(encryptResultTemp.length);
        result[2] = Hex.toHexString(encryptResultTemp, 0, k);
        return result;
    }

    /**
     * Fixed settings for translateDES: chainMode "0", padMode "2", default IVs.
     */
    public String[] translateECB(String sourceDek, String destDek, byte[] dataEnc) {
        return translateDES(sourceDek, destDek, "0", "2", null, null, dataEnc);
    }

    /**
     * Same as translateECB with padMode "0".
     */
    public String[] translateECBNoPadding(String sourceDek, String destDek, byte[] dataEnc) {
        return translateDES(sourceDek, destDek, "0", "0", null, null, dataEnc);
    }

    /**
     * Translates a 16-hex-digit PIN block from sourcePik to destPik with DES_PTR, passing both PIN
     * formats and both account numbers. The input must not be null, because its length is read
     * first. On success it returns the new block as hex.
     */
    public String[] translatePinblock(String sourcePik, String destPik, String accountNumber, String newPAN, String inputIso4PinBlock, String inputPinFormat, String newPinFormat) {
        String[] result = new String[2];
        result[0] = "9999";

        // A length other than 16 gives "9997" with no request.
        if (inputIso4PinBlock.length() != 16 || inputIso4PinBlock.matches("\\p{XDigit}")) {
            result[0] = "9997";
            return result;
        }
        byte[] pinblock;
        try {
            // Text that Hex.decode cannot parse is logged and also gives "9997".
            pinblock = Hex.decode(inputIso4PinBlock);
        } catch (Exception e) {
            result[0] = "9997";
            String notice = "translatePinblock pinblock error! " + inputIso4PinBlock;
            logger.error(notice);
            return result;
        }

        DES_PTR c = new DES_PTR();
        c.init(null, sourcePik, destPik, inputPinFormat, newPinFormat, pinblock, accountNumber, newPAN);
        CryptoRequest(c);
        result[0] = c.getErrorCode();

        if (c.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(c.getEncryptedPin());
        }

        return result;
    }

    /**
     * Identical in behaviour to translatePinblock: same checks, same DES_PTR command and same
     * result layout.
     */
    public String[] translatePinblock012(String sourcePik, String destPik, String primaryACCTNbr, String newPAN, String inputIso4PinBlock, String inputPinFormat, String newPinFormat) {
        String[] result = new String[2];
        result[0] = "9999";

        if ((inputIso4PinBlock.length() != 16) || inputIso4PinBlock.matches("\\p{XDigit}")) {
            result[0] = "9997";
            return result;
        }
        byte[] pinblock;
        try {
            pinblock = Hex.decode(inputIso4PinBlock);
        } catch (Exception e) {
            result[0] = "9997";
            String notice = "translatePinblock pinblock error! " + inputIso4PinBlock;
            logger.error(notice);
            return result;
        }

        DES_PTR c = new DES_PTR();
        c.init(null, sourcePik, destPik, inputPinFormat, newPinFormat, pinblock, primaryACCTNbr, newPAN);
        CryptoRequest(c);
        result[0] = c.getErrorCode();

        if (c.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(c.getEncryptedPin());
        }

        return result;
    }

    /**
     * Like translatePinblock012, but the source key is derived from kgk and deriveData inside
     * DES_PT1 instead of being passed in.
     */
    public String[] translatePinblock012Z(String kgk, String deriveData, String destPik, String primaryACCTNbr, String newPAN, String inputIso4PinBlock, String inputPinFormat, String newPinFormat) {
        String[] result = new String[2];
        result[0] = "9999";

        if ((inputIso4PinBlock.length() != 16) || inputIso4PinBlock.matches("\\p{XDigit}")) {
            result[0] = "9997";
            return result;
        }
        byte[] pinblock;
        try {
            pinblock = Hex.decode(inputIso4PinBlock);
        } catch (Exception e) {
            result[0] = "9997";
            String notice = "translatePinblock pinblock error! " + inputIso4PinBlock;
            logger.error(notice);
            return result;
        }

        DES_PT1 c = new DES_PT1();
        // init gets kgk and deriveData where the other translations pass the source PIN key,
        // followed by the same destination key, formats, block and account numbers.
        c.init(null, kgk, deriveData, destPik, inputPinFormat, newPinFormat, pinblock, primaryACCTNbr, newPAN);
        CryptoRequest(c);
        result[0] = c.getErrorCode();

        if (c.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(c.getEncryptedPin());
        }

        return result;
    }

    /**
     * Translates a PIN block with DES_PT2. A null block is handled here and returns "9997" instead
     * of throwing.
     */
    public String[] translatePinblock05(String sourcePik, String destPik, String primaryACCTNbr, String newPAN, String srcPinblock, String inputPinFormat, String newPinFormat) {
        String[] result = new String[2];
        result[0] = "9999";

        if ((srcPinblock == null) || (srcPinblock.length() != 16) || srcPinblock.matches("\\p{XDigit}")) {
            result[0] = "9997";
            return result;
        }
        // Only "0" and "5" are accepted as input and output formats. Any other value returns
        // "9997" before the block is decoded.
        if (!"0".equalsIgnoreCase(inputPinFormat) && !"5".equalsIgnoreCase(inputPinFormat)) {
            result[0] = "9997";
            return result;
        }
        if (!"0".equalsIgnoreCase(newPinFormat) && !"5".equalsIgnoreCase(newPinFormat)) {
            result[0] = "9997";
            return result;
        }
        byte[] pinblock;
        try {
            pinblock = Hex.decode(srcPinblock);
        } catch (Exception e) {
            result[0] = "9997";
            String notice = "translatePinblock pinblock error! " + srcPinblock;
            logger.error(notice);
            return result;
        }

        DES_PT2 c = new DES_PT2();
        c.init(null, sourcePik, destPik, inputPinFormat, newPinFormat, pinblock, primaryACCTNbr, newPAN);
        CryptoRequest(c);
        result[0] = c.getErrorCode();

        if (c.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(c.getEncryptedPin());
        }

        return result;
    }

    /**
     * Verifies a DES MAC over data of any size with the same slicing as generateDESMac. Middle
     * slices use mode "2" to obtain chaining vectors, and the final slice uses mode "3" with the
     * expected MAC. Only a code is returned: {code, null}.
     */
    public String[] verifyDESMac(String dak, byte[] data, String chainMode, String IV, String mac) {
        String[] result = new String[2];
        result[0] = "9999";
        IV = (IV != null && IV.length() != 0) ? IV : HsmCmdConstant.DEFAULTDESIV;

        byte[] dataSlice = new byte[4096];
        int j = 4096;
        for (; j < data.length; j = j + 4096) {
            System.arraycopy(data, j - 4096, dataSlice, 0, 4096);
            // mac is passed with every slice, but only the final mode "3" request carries a value
            // that is checked. Middle slices only yield the next IV.
            String[] r = mavDESbasic(dak, dataSlice, chainMode, "2", IV, mac);
            if (!AbstractHsmCmd.isReturnCodeNormal(r[0])) {
                result[0] = r[0];
                return result;
            }
            // The chained vector makes the final request cover all earlier slices, so slices must
            // be sent in order.
            IV = r[1];
        }
        if (j >= data.length) {
            dataSlice = new byte[data.length - j + 4096];
            System.arraycopy(data, j - 4096, dataSlice, 0, data.length - j + 4096);
            // The final slice's code alone decides the result, since every earlier failure has
            // already returned.
            String[] r = mavDESbasic(dak, dataSlice, chainMode, "3", IV, mac);
            result[0] = r[0];
        }
        return result;
    }
}
