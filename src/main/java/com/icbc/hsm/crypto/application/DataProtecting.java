/*
 * Exposes one facade for symmetric, RSA, SM2 and envelope operations by forwarding each request to
 * the matching algorithm-specific API object and then recording a performance sample with
 * StatService. Symmetric calls pick DES, SM4 or AES only from the key handle's string length,
 * refuse inputs above 32 MiB with code "9999", and narrow the lower layer's result array to a
 * two-slot [code, payload] pair. File variants return only a boolean, envelope calls return the
 * map built by SM2envelope, and the SM2 calls add a third format that rearranges ciphertext with
 * C1C2C3ToAns1. seal and unSeal chain a KeyManagement key step with encipherCBCWithIv or
 * decipherCBCWithIv, so they rely on the two-slot shape those methods return. No state survives
 * between calls; every method builds fresh API objects.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.HsmAESAPIs;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.api.SM2envelope;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.extend.C1C2C3ToAns1;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds no fields, so the instance methods share no state here; only the two static RSA methods
 * are synchronized, on the class object, so RSA calls from all threads run one at a time.
 */
public class DataProtecting {


    /**
     * Decrypts pData with the RSA key named by rsakey and returns RSAdec's result array unchanged,
     * without the two-slot narrowing the symmetric methods apply; element 0 is the return code.
     */
    public static synchronized String[] rsaDecipher(String rsakey, byte[] pData) {
        long beginTime = System.nanoTime();

        HsmRSAAPIs hsmrap = new HsmRSAAPIs();
        int inputType = 1;//1是二进制,2是十六进制
        // The int becomes the string "1" by concatenation because RSAdec takes its format as a
        // String.
        String[] returnCodes = hsmrap.RSAdec(rsakey, inputType + "", pData);

        long statLenth = pData.length;
        // pData must not be null, since its length is read here for the statistic; the success
        // flag is taken from returnCodes[0].
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.rsaDecipher", statLenth, AbstractHsmCmd.isReturnCodeNormal(returnCodes[0]), beginTime);

        return returnCodes;
    }

    private String[] rsaDecipherZeroPad(String keyHandle, byte[] pDataX) {
        return null;
    }


    /**
     * Counterpart of rsaDecipher: encrypts through RSAenc with output format "1" and returns the
     * full result array as the lower layer built it.
     */
    public static synchronized String[] rsaEncipher(String rsakey, byte[] pData) {

        long beginTime = System.nanoTime();

        HsmRSAAPIs hsmrap = new HsmRSAAPIs();
        int outputType = 1;//1是二进制,2是十六进制
        String[] returnCodes = hsmrap.RSAenc(rsakey, outputType + "", pData);

        long statLenth = pData.length;
        // The statistic is written after the call so its success flag reflects the code RSAenc
        // returned.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.rsaEncipher", statLenth, AbstractHsmCmd.isReturnCodeNormal(returnCodes[0]), beginTime);

        return returnCodes;
    }

    private String[] rsaEncipherZeroPad(String keyHandle, byte[] pData) {
        return null;
    }

    private String[] unwrapDigitEnvelope(String keyHandle, byte[] pData, String format) {
        return null;
    }

    private String[] wrapDigitEnvelope(String keyHandle, byte[] pData, String format) {
        return null;
    }

    private String[] wrapDigitEnvelope(byte[] pData, byte[] publicKey) {
        return null;
    }


    /**
     * 对短时间的，0-32M的明文数据进行解密，长时间的，不限制数据长度解密，请用文件解密接口。
     * @param keyHandle
     * @param pEncData
     * @return
     */
    public String[] decipherCBC(String keyHandle, byte[] pEncData) {

        // Timing starts here so the recorded duration covers the size check, the copy, the API
        // call and the narrowing. pEncData and keyHandle must not be null, since their lengths are
        // read without checks.
        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            // The limit is 32 * 1024 * 1024 = 33,554,432 bytes; a 33,554,433-byte input takes this
            // branch, skips every API call below and is reported as "9999". An input of exactly
            // 33,554,432 bytes is still accepted because the test is strictly greater than.
            returnCodes = new String[]{"9999"};
        }
        // The lower API receives a fresh copy of the whole array, so nothing it does to its buffer
        // can alter the caller's pEncData.
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);

        // 按密钥句柄长度区分算法：72为DES，56为SM4，88为AES
        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            // Example: a handle of 72 characters lands here; one of 64 characters matches no
            // branch and gets "9999" without reaching any API.
            returnCodes = new HsmDESAPIs().decipherCBC(keyHandle, data);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().decipherCBC(keyHandle, data);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().decipherCBC(keyHandle, data);
        } else {
            returnCodes = new String[]{"9999"};
        }

        // Narrows the API result to [code, payload]: a three-element result such as [code, x,
        // payload] yields [code, payload], dropping the middle element, while any other length,
        // including the one-element "9999" array, leaves slot 1 null.
        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        // The original input length is recorded even when the request was refused, and the success
        // flag comes from the narrowed code.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.decipherCBC", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }


    /**
     * @param keyHandle
     * @param pEncData  输入的加密数据
     * @return
     */
    public String[] decipherCBCNoPadding(String keyHandle, byte[] pEncData) {

        // Same flow as decipherCBC but dispatches to each API's decipherCBCNoPadding; the size
        // limit, handle-length dispatch and [code, payload] narrowing are identical.
        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);

        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().decipherCBCNoPadding(keyHandle, data);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().decipherCBCNoPadding(keyHandle, data);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().decipherCBCNoPadding(keyHandle, data);
        } else {
            returnCodes = new String[]{"9999"};
        }

        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.decipherCBCNoPadding", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }

    /**
     * CBC decryption with a caller-chosen IV; unlike decipherCBC it calls the generic decipherDES,
     * decipherSM4 or decipherAES entry points with the fixed string flags "1" and "2" plus the IV.
     */
    public String[] decipherCBCWithIv(String keyHandle, byte[] pEncData, String IV) {

        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        // A null IV is replaced by the default for the algorithm the handle length selects; a
        // handle of unrecognised length leaves IV null, but that case ends in "9999" below without
        // any API call.
        if (IV == null) {
            if (keyHandle.length() == 72) {
                IV = HsmCmdConstant.DEFAULTDESIV;
            } else if (keyHandle.length() == 56) {
                IV = HsmCmdConstant.DEFAULTSM4IV;
            } else if (keyHandle.length() == 88) {
                IV = HsmCmdConstant.DEFAULTAESIV;
            }
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);
        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().decipherDES(keyHandle, data, "1", "2", IV);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().decipherSM4(keyHandle, data, "1", "2", IV);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().decipherAES(keyHandle, data, "1", "2", IV);
        } else {
            returnCodes = new String[]{"9999"};
        }

        // Same narrowing as decipherCBC; unSeal reads slot 1 of this pair as the plaintext.
        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.decipherCBCWithIv", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }


    /**
     * ECB variant of decipherCBC with the same size limit, dispatch and narrowing, and no IV
     * involved.
     */
    public String[] decipherECB(String keyHandle, byte[] pEncData) {

        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);

        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().decipherECB(keyHandle, data);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().decipherECB(keyHandle, data);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().decipherECB(keyHandle, data);
        } else {
            returnCodes = new String[]{"9999"};
        }

        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.decipherECB", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);


        return stringTemp;
    }


    /**
     * Dispatches to the selected API's decipherECBNoPadding; everything else matches decipherECB.
     */
    public String[] decipherECBNoPadding(String keyHandle, byte[] pEncData) {

        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);

        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().decipherECBNoPadding(keyHandle, data);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().decipherECBNoPadding(keyHandle, data);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().decipherECBNoPadding(keyHandle, data);
        } else {
            returnCodes = new String[]{"9999"};
        }

        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.decipherECBNoPadding", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }


    /**
     * 文件加解密接口，输入文件名
     * @param keyHandle
     * @param srcFileName
     * @param desFileName
     * @return true成功，false失败
     */
    public boolean decipherFile(String keyHandle, String srcFileName, String desFileName) {
        // Unlike the in-memory methods there is no size limit and no statistics call; a handle of
        // unrecognised length returns false without touching either file. The mode argument is "0"
        // with a null IV, where the CBC file methods pass "1" and an IV.
        boolean flag = false;
        if (keyHandle.length() == 72) {
            flag = new HsmDESAPIs().decipherFile(keyHandle, srcFileName, desFileName, "0", null);
        } else if (keyHandle.length() == 56) {
            flag = new HsmSM4APIs().decipherFile(keyHandle, srcFileName, desFileName, "0", null);
        } else if (keyHandle.length() == 88) {
            flag = new HsmAESAPIs().decipherFile(keyHandle, srcFileName, desFileName, "0", null);
        }
        return flag;
    }

    /**
     * 文件加解密接口，输入文件名
     * @param keyHandle
     * @param srcFileName
     * @param desFileName
     * @return
     */
    public boolean decipherFileCBC(String keyHandle, String srcFileName, String desFileName) {
        // Delegates with a null IV, leaving the IV choice to the selected API's decipherFile.
        return decipherFileCBC(keyHandle, srcFileName, desFileName, null);
    }

    /**
     * 文件加解密接口，输入文件名
     * @param keyHandle
     * @param srcFileName
     * @param desFileName
     * @param IV
     * @return
     */
    public boolean decipherFileCBC(String keyHandle, String srcFileName, String desFileName, String IV) {

        // Same dispatch as decipherFile but with mode "1"; the IV is passed through unchanged,
        // null included.
        boolean flag = false;
        if (keyHandle.length() == 72) {
            flag = new HsmDESAPIs().decipherFile(keyHandle, srcFileName, desFileName, "1", IV);
        } else if (keyHandle.length() == 56) {
            flag = new HsmSM4APIs().decipherFile(keyHandle, srcFileName, desFileName, "1", IV);
        } else if (keyHandle.length() == 88) {
            flag = new HsmAESAPIs().decipherFile(keyHandle, srcFileName, desFileName, "1", IV);
        }
        return flag;
    }


    /**
     * Encrypting counterpart of decipherCBC, where pEncData holds the plaintext; limit, dispatch
     * and narrowing are the same.
     */
    public String[] encipherCBC(String keyHandle, byte[] pEncData) {

        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);

        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().encipherCBC(keyHandle, data);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().encipherCBC(keyHandle, data);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().encipherCBC(keyHandle, data);
        } else {
            returnCodes = new String[]{"9999"};
        }

        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.encipherCBC", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }

    /**
     * Dispatches to encipherCBCNoPadding; size limit, dispatch and narrowing follow encipherCBC.
     */
    public String[] encipherCBCNoPadding(String keyHandle, byte[] pEncData) {

        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);

        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().encipherCBCNoPadding(keyHandle, data);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().encipherCBCNoPadding(keyHandle, data);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().encipherCBCNoPadding(keyHandle, data);
        } else {
            returnCodes = new String[]{"9999"};
        }

        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.encipherCBCNoPadding", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }


    /**
     * Counterpart of decipherCBCWithIv using encipherDES, encipherSM4 or encipherAES with flags
     * "1" and "2"; seal reads slot 1 of the returned pair as the ciphertext.
     */
    public String[] encipherCBCWithIv(String keyHandle, byte[] pEncData, String IV) {

        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        // The default is picked from the handle length, so a caller that already supplies an IV,
        // as seal does, bypasses this step.
        if (IV == null) {
            if (keyHandle.length() == 72) {
                IV = HsmCmdConstant.DEFAULTDESIV;
            } else if (keyHandle.length() == 56) {
                IV = HsmCmdConstant.DEFAULTSM4IV;
            } else if (keyHandle.length() == 88) {
                IV = HsmCmdConstant.DEFAULTAESIV;
            }
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);
        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().encipherDES(keyHandle, data, "1", "2", IV);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().encipherSM4(keyHandle, data, "1", "2", IV);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().encipherAES(keyHandle, data, "1", "2", IV);
        } else {
            returnCodes = new String[]{"9999"};
        }

        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.encipherCBCWithIv", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }


    /**
     * ECB encryption through the API chosen by handle length, with the same limit and narrowing as
     * encipherCBC.
     */
    public String[] encipherECB(String keyHandle, byte[] pEncData) {

        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);

        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().encipherECB(keyHandle, data);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().encipherECB(keyHandle, data);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().encipherECB(keyHandle, data);
        } else {
            returnCodes = new String[]{"9999"};
        }

        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.encipherECB", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }

    /**
     * No-padding ECB encryption; otherwise the same as encipherECB.
     */
    public String[] encipherECBNoPadding(String keyHandle, byte[] pEncData) {

        long beginTime = System.nanoTime();

        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);

        if (returnCodes != null) {
            // 数据过大，保留错误码
        } else if (keyHandle.length() == 72) {
            returnCodes = new HsmDESAPIs().encipherECBNoPadding(keyHandle, data);
        } else if (keyHandle.length() == 56) {
            returnCodes = new HsmSM4APIs().encipherECBNoPadding(keyHandle, data);
        } else if (keyHandle.length() == 88) {
            returnCodes = new HsmAESAPIs().encipherECBNoPadding(keyHandle, data);
        } else {
            returnCodes = new String[]{"9999"};
        }

        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }

        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.encipherECBNoPadding", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }


    /**
     * 文件加解密接口，输入文件名
     * @param keyHandle
     * @param srcFileName
     * @param desFileName
     * @return
     */
    public boolean encipherFile(String keyHandle, String srcFileName, String desFileName) {

        // File encryption with mode "0" and no IV; returns false for an unrecognised handle length
        // and records no statistics.
        boolean flag = false;
        if (keyHandle.length() == 72) {
            flag = new HsmDESAPIs().encipherFile(keyHandle, srcFileName, desFileName, "0", null);
        } else if (keyHandle.length() == 56) {
            flag = new HsmSM4APIs().encipherFile(keyHandle, srcFileName, desFileName, "0", null);
        } else if (keyHandle.length() == 88) {
            flag = new HsmAESAPIs().encipherFile(keyHandle, srcFileName, desFileName, "0", null);
        }
        return flag;
    }


    /**
     * 文件加解密接口，输入文件名
     * @param keyHandle
     * @param srcFileName
     * @param desFileName
     * @return
     */
    public boolean encipherFileCBC(String keyHandle, String srcFileName, String desFileName) {
        // Forwards with a null IV to the four-argument overload.
        return encipherFileCBC(keyHandle, srcFileName, desFileName, null);
    }


    /**
     * Passes mode "1" and the IV straight to the selected API's encipherFile and returns its
     * boolean unchanged.
     */
    public boolean encipherFileCBC(String keyHandle, String srcFileName, String desFileName, String IV) {

        boolean flag = false;
        if (keyHandle.length() == 72) {
            flag = new HsmDESAPIs().encipherFile(keyHandle, srcFileName, desFileName, "1", IV);
        } else if (keyHandle.length() == 56) {
            flag = new HsmSM4APIs().encipherFile(keyHandle, srcFileName, desFileName, "1", IV);
        } else if (keyHandle.length() == 88) {
            flag = new HsmAESAPIs().encipherFile(keyHandle, srcFileName, desFileName, "1", IV);
        }
        return flag;
    }


    /**
     * Parses envelopedData with SM2envelope.getDataFromEnvelope and returns that map; the
     * statistic's success flag comes from its "returnCode" entry, so neither the map nor
     * envelopedData may be null here.
     */
    public HashMap<String, String> envelopedAnalysis(byte[] envelopedData) {
        long beginTime = System.nanoTime();

        SM2envelope s = new SM2envelope();
        HashMap<String, String> hm = s.getDataFromEnvelope(envelopedData);

        long statLenth = envelopedData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.envelopedAnalysis", statLenth, AbstractHsmCmd.isReturnCodeNormal(hm.get("returnCode")), beginTime);

        return hm;
    }


    /**
     * Hands the envelope and key handle to SM2envelope.unWap and returns its map, whose
     * "returnCode" entry also drives the statistic's success flag.
     */
    public HashMap<String, String> envelopedDecrypt(byte[] envelopedData, String keyHandle) {
        long beginTime = System.nanoTime();

        // map->returnCode表示返回码，如果密态表示成功标志变量为"0000",则将成功的密钥句柄取出为map->keyHandle;
        // 否则keyHandle为空。
        HashMap<String, String> hm = new HashMap<String, String>();
        SM2envelope s = new SM2envelope();
        hm = s.unWap(envelopedData, keyHandle);

        long statLenth = envelopedData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.envelopedDecrypt", statLenth, AbstractHsmCmd.isReturnCodeNormal(hm.get("returnCode")), beginTime);
        return hm;
    }

    /**
     * 信封加密，直接利用公钥值加密
     * @param envelopedData
     * @param publicKey
     * @return
     */
    public HashMap<String, String> envelopedEncrypt(byte[] envelopedData, byte[] publicKey) {
        // Hands envelopedData and the raw public key bytes to SM2envelope.wap and returns its map;
        // envelopedData must not be null because its length is read for the statistic.
        long beginTime = System.nanoTime();

        HashMap<String, String> hm = new HashMap<String, String>();
        SM2envelope s = new SM2envelope();
        hm = s.wap(envelopedData, publicKey);

        long statLenth = envelopedData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.envelopedEncrypt", statLenth, AbstractHsmCmd.isReturnCodeNormal(hm.get("returnCode")), beginTime);
        return hm;
    }

    /**
     * 传入原文、公钥和IV向量，使用公钥对该数据进行数字信封生成
     *
     * @param data          原始数据
     * @param publicKey    公钥值
     * @param vectorIV      随机IV向量
     * @return out
     */
    public HashMap<String, String> envelopedEncryptCBC(byte[] data, byte[] publicKey, byte[] vectorIV) {
        // Same as envelopedEncrypt but through wapCBC with the caller-supplied vectorIV.
        long beginTime = System.nanoTime();
        HashMap<String, String> hm = new HashMap<String, String>();
        SM2envelope s = new SM2envelope();
        hm = s.wapCBC(data, publicKey, vectorIV);
        // Unlike the other envelope methods, a null data array is recorded as length 0 instead of
        // throwing here.
        long statLenth = data != null ? data.length : 0;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.envelopedEncryptCBC", statLenth, AbstractHsmCmd.isReturnCodeNormal(hm.get("returnCode")), beginTime);
        return hm;
    }

    /**
     * Description
     * .SM4加密并生成密钥索引值 .
     *
     * @param MIFlag  .密钥索引编号【2】1 LMK，2 KEK，3 MK-SYMM
     * @param plain   明文数据【n】
     * @param iv      初始向量【32】
     * @return
     */
    public String[] seal(String MIFlag, byte[] plain, String iv) {
        //返回结果
        String[] out = new String[3];
        //2. 生成DEK
        //2.1 接收参数
        String hsmId = MIFlag;
        //2.2 调密码机接口
        String[] tmpResults = new KeyManagement().generateSM4key1("DEK", hsmId);
        // generateSM4key1 must succeed first: its slot 1 is the key handle used for encryption and
        // slot 2 is the key id handed back to the caller. On failure only out[0] is set, to the
        // generator's code, and out[1] and out[2] stay null.
        if (AbstractHsmCmd.isReturnCodeNormal(tmpResults[0])) {
            String DEK = tmpResults[1];
            String keyId = tmpResults[2];
            //3 进行SM4加密
            //3.1 接收参数
            //iv由调用方传入
            String ivX = iv;
            // Applying the SM4 default here, rather than relying on encipherCBCWithIv, guarantees
            // the SM4 IV even if the generated handle's length is not 56.
            if (ivX == null) {
                ivX = HsmCmdConstant.DEFAULTSM4IV;
            }
            //3.2 调密码机接口
            tmpResults = new DataProtecting().encipherCBCWithIv(DEK, plain, ivX);
            // encipherCBCWithIv returns [code, ciphertext]; on failure only its code is returned,
            // so the new key id is not reported back.
            if (AbstractHsmCmd.isReturnCodeNormal(tmpResults[0])) {
                String result = tmpResults[1];
                //3.3 返回结果
                out[0] = "0000";
                // Success layout is ["0000", keyId, ciphertext].
                out[1] = keyId;
                out[2] = result;
                return out;
            } else {
                //3.3 返回结果
                out[0] = tmpResults[0];
                return out;
            }
        } else {
            //2.3 返回结果
            out[0] = tmpResults[0];
            return out;
        }
    }


    /**
     * Format "1" or "2" is passed to decipherSM2 unchanged; format "3" input is first rearranged
     * with C1C2C3ToAns1.toC1C3C2 and then decrypted as format "1". Any other format skips the call
     * and leaves both slots null; a null InputFormat throws at the first comparison. The plaintext
     * is taken from slot 2 of decipherSM2's result.
     */
    public String[] sm2Decipher(String keyHandle, byte[] inData, String InputFormat) throws ParmErrorException {

        long beginTime = System.nanoTime();

        HsmSM2APIs hsmsm2 = new HsmSM2APIs();

        String[] out = new String[2];

        if (InputFormat.equalsIgnoreCase("1") || InputFormat.equalsIgnoreCase("2")) {
            String[] decResult = hsmsm2.decipherSM2(keyHandle, InputFormat, inData);
            if (AbstractHsmCmd.isReturnCodeNormal(decResult[0])) {
                out[0] = decResult[0];
                out[1] = decResult[2];
            } else {
                out[0] = decResult[0];
                out[1] = null;
            }
        } else if (InputFormat.equalsIgnoreCase("3")) {
            // The conversion runs before the call, so decipherSM2 only ever receives format "1"
            // data in this branch.
            byte[] tData = C1C2C3ToAns1.toC1C3C2(inData);
            String[] decResult = hsmsm2.decipherSM2(keyHandle, "1", tData);
            if (AbstractHsmCmd.isReturnCodeNormal(decResult[0])) {
                out[0] = decResult[0];
                out[1] = decResult[2];
            } else {
                out[0] = decResult[0];
                out[1] = null;
            }
        }

        long statLenth = inData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.sm2Decipher", statLenth, AbstractHsmCmd.isReturnCodeNormal(out[0]), beginTime);
        return out;
    }


    /**
     * Formats "1" and "2" go straight to encipherSM2 and the ciphertext from slot 2 is returned;
     * format "3" encrypts as "1" and then converts the result's layout. Other formats leave both
     * slots null.
     */
    public String[] sm2Encipher(String keyHandle, byte[] inData, String OutputFormat) throws ParmErrorException {

        long beginTime = System.nanoTime();

        HsmSM2APIs hsmsm2 = new HsmSM2APIs();

        String[] out = new String[2];

        if (OutputFormat.equalsIgnoreCase("1") || OutputFormat.equalsIgnoreCase("2")) {
            String[] encResult = hsmsm2.encipherSM2(keyHandle, OutputFormat, inData);
            if (AbstractHsmCmd.isReturnCodeNormal(encResult[0])) {
                out[0] = encResult[0];
                out[1] = encResult[2];
            } else {
                out[0] = encResult[0];
                out[1] = null;
            }
        } else if (OutputFormat.equalsIgnoreCase("3")) {
            String[] encResult = hsmsm2.encipherSM2(keyHandle, "1", inData);
            if (AbstractHsmCmd.isReturnCodeNormal(encResult[0])) {
                // Slot 2 is hex text: it is decoded to bytes, reordered with toC1C2C3 and encoded
                // back to hex, so format "3" also returns a hex string.
                byte[] ansc1c2c3 = C1C2C3ToAns1.toC1C2C3(Hex.decode(encResult[2]));
                String c1c2c3 = Hex.toHexString(ansc1c2c3);
                // The code is set to the literal "0000" rather than copied from encResult[0].
                out[0] = "0000";
                out[1] = c1c2c3;
            } else {
                out[0] = encResult[0];
                out[1] = null;
            }

        }
        long statLenth = inData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.sm2Encipher", statLenth, AbstractHsmCmd.isReturnCodeNormal(out[0]), beginTime);

        return out;
    }


    /**
     * Re-encrypts data from srckeyHandle to dekKeyHandle; always routed through HsmDESAPIs
     * whatever the handle lengths, so no length dispatch applies. Oversize input still gets
     * "9999", and the result gets the same [code, payload] narrowing.
     */
    public String[] translateCBC(String srckeyHandle, String dekKeyHandle, byte[] pEncData) {

        long beginTime = System.nanoTime();
        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);
        if (returnCodes == null) {
            returnCodes = new HsmDESAPIs().translateCBC(srckeyHandle,dekKeyHandle,data);
        }
        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }
        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.translateCBC", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }

    /**
     * ECB counterpart of translateCBC, also always routed through HsmDESAPIs.
     */
    public String[] translateECB(String srckeyHandle, String dekKeyHandle, byte[] pEncData) {
        long beginTime = System.nanoTime();
        String[] returnCodes = null;
        // 接口约束短数据数据，如果数据过大，则要输入1错误码。
        if (pEncData.length > 32 * 1024 * 1024) {
            returnCodes = new String[]{"9999"};
        }
        byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);
        if (returnCodes == null) {
            returnCodes = new HsmDESAPIs().translateECB(srckeyHandle,dekKeyHandle,data);
        }
        String[] stringTemp = new String[2];
        stringTemp[0] = returnCodes[0];
        if (returnCodes.length == 3) {
            stringTemp[1] = returnCodes[2];
        }
        long statLenth = pEncData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.translateECB", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);

        return stringTemp;
    }

    /**
     * The only in-memory method that checks its arguments for null: a missing data array or handle
     * yields ["9999", null] without any API call.
     */
    public String[] translateECBNoPadding(String srckeyHandle, String dekKeyHandle, byte[] pEncData) {
        long beginTime = System.nanoTime();

        String[] stringTemp = new String[2];

        if (pEncData != null && srckeyHandle != null && dekKeyHandle != null) {// 检查必传入参是否为空
            String[] returnCodes = null;
            // 接口约束短数据数据，如果数据过大，则要输入1错误码。
            if (pEncData.length > 32 * 1024 * 1024) {
                returnCodes = new String[]{"9999"};
            }
            byte[] data = Arrays.copyOfRange(pEncData, 0, pEncData.length);
            if (returnCodes == null) {
                returnCodes = new HsmDESAPIs().translateECBNoPadding(srckeyHandle,dekKeyHandle,data);
            }
            stringTemp[0] = returnCodes[0];
            if (returnCodes.length == 3) {
                stringTemp[1] = returnCodes[2];
            }
        } else {
            stringTemp[0] = "9999";
        }
        // The statistic counts data bytes plus the two handles as measured by Util.getStrLenth;
        // with null data only the handle part is counted, so the null case allowed above cannot
        // throw here.
        long statLenth = pEncData != null
                ? (long) pEncData.length + Util.getStrLenth(new String[]{srckeyHandle, dekKeyHandle})
                : Util.getStrLenth(new String[]{srckeyHandle, dekKeyHandle});
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.translateECBNoPadding", statLenth, AbstractHsmCmd.isReturnCodeNormal(stringTemp[0]), beginTime);
        return stringTemp;
    }

    /**
     * Description
     *  .SM4解密并导入密钥索引值 .
    *
     * @param key     npk公钥或kek密钥或密钥索引【32】
     * @param keyId   密钥索引【1】1-4个字节，标识主密钥编号或工作密钥区加密密钥号
     * @param data    数据密文或分发密钥【n】
     * @param iv      初始向量【32】
     * @return
     */
    public String[] unSeal(String key, String keyId, byte[] data, String iv) {
        //返回结果
        String[] out = new String[2];
        //2. 导入DEK
        //2.1 接收参数
        String encKey = key;//来源：调用方传入
        //2.2 调密码机接口
        String[] tmpResults = new KeyManagement().importSM4key1( "DEK", encKey,keyId,"2");
        // importSM4key1 imports the SM4 key from key and keyId with the fixed arguments "DEK" and
        // "2"; slot 1 of its result is the handle used for decryption. On failure out[0] carries
        // the import code and out[1] stays null.
        if (AbstractHsmCmd.isReturnCodeNormal(tmpResults[0])) {
            String DEK = tmpResults[1];
            //3 进行SM4解密
            //3.1 接收参数
            //iv由调用方传入
            String ivX = iv;
            // As in seal, the SM4 default IV is applied here so it does not depend on the imported
            // handle's length.
            if (ivX == null) {
                ivX = HsmCmdConstant.DEFAULTSM4IV;
            }
            //3.2 调密码机接口
            tmpResults = new DataProtecting().decipherCBCWithIv(DEK, data, ivX);
            // Success returns ["0000", plaintext] with the plaintext from slot 1 of
            // decipherCBCWithIv's pair; a decryption failure returns that method's code alone.
            if (AbstractHsmCmd.isReturnCodeNormal(tmpResults[0])) {
                String result = tmpResults[1];
                //3.3 返回结果
                out[0] = "0000";
                out[1] = result;
                return out;
            } else {
                //3.3 返回结果
                out[0] = tmpResults[0];
                return out;
            }
        } else {
            //2.3 返回结果
            out[0] = tmpResults[0];
            return out;
        }

    }


}
