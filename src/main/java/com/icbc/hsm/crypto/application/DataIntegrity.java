/*
 * Wraps HSM API calls for MAC generation and verification and for SHA and SM3 hashing behind one
 * class, passing through each API's String[] result whose first element is a return code. Each
 * in-memory method rejects messages above 33554432 bytes (32 × 1024 × 1024), hands the API its own
 * copy of the message, and picks a DES or SM4 routine by key length: 72 characters for DES, 56 for
 * SM4. After the call it records elapsed time, a byte count and a success flag through
 * StatService, then returns. Early size rejections return before any statistics are recorded, and
 * the file-path hash overloads skip both the size check and the statistics. The verify methods
 * reduce the return code to a boolean.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;

import java.util.Arrays;

/**
 * @Description 数据完整性（计算散列，产生、验证MAC）
 */
public class DataIntegrity {
    /**
     * 产生MAC（DES或SM4密钥）
     *
     * @param key 加密密钥 - LMK加密的MAC密钥
     * @param message MAC计算信息
     * @return 结果数组，首元素为返回码
     */
    public String[] generateMac(String key, byte[] message) {
        // Taken first so the recorded duration covers the key dispatch and the HSM round trip.
        long begin = System.nanoTime();
        String[] result = null;

        // A null message is not checked here, so message.length throws NullPointerException. An
        // oversize message returns "9999" at once and leaves no statistics entry.
        if (message.length > 33554432) {
            return new String[]{"9999"};
        }

        // The API receives a separate array, so anything it does to its input cannot reach the
        // caller's buffer.
        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        //DES密钥
        if (key.length() == 72) {
            // The key length alone selects the algorithm. A 72-character key goes to the DES
            // routine with mode "0" and no padding argument.
            result = new HsmDESAPIs().generateDESMac(key, msg, "0", null);
        }
        //SM4密钥
        else if (key.length() == 56) {
            result = new HsmSM4APIs().generateSM4Mac(key, msg, "0", null);
        } else {
            // Any other key length, including 0, yields "9003" without an HSM call. This result is
            // still recorded below as an abnormal return code.
            result = new String[]{"9003"};
        }

        long length = message.length;
        // The success flag is derived from result[0] alone, so the statistics reflect whatever
        // code the API or the local checks produced.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.generateMac", length, AbstractHsmCmd.isReturnCodeNormal(result[0]),
                begin);

        return result;
    }

    /**
     * 产生MAC（SM4，可指定填充方式）
     *
     * @param key 加密密钥 - LMK加密的MAC密钥
     * @param message MAC计算信息
     * @return 信息鉴别码 MAC
     */
    public String[] generateMac2(String key, byte[] message, String padding) {
        long begin = System.nanoTime();
        // Starts at 0 so that a null message is recorded as zero bytes processed.
        long length = 0;
        String[] result;

        //3.check data
        if (message != null) {
            //3.1 Check data length
            if (message.length > 33554432) {
                return new String[]{"9999"};
            }

            //input
            byte[] msg = Arrays.copyOfRange(message, 0, message.length);

            //3.4 check key
            if (key == null || key.length() <= 0 || key.length() != 56) {
                // The length-56 test by itself already rejects null and empty keys. This method
                // accepts only SM4 keys and never takes the DES path.
                result = new String[]{"9003"};
            } else {
                //only sm4
                result = new HsmSM4APIs().generateSM4Mac2(key, msg, padding, null);
            }

            length = message.length;
        } else {
            // A null message yields "9008" and, unlike an oversize one, is still recorded.
            result = new String[]{"9008"};
        }

        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.generateMac2", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 产生MAC（DES或SM4密钥，可指定填充方式）
     *
     * @param key 加密密钥 - LMK加密的MAC密钥
     * @param message MAC计算信息
     * @return 信息鉴别码 MAC
     */
    public String[] generateMac3(String key, byte[] message, String padding) {
        long begin = System.nanoTime();

        // Both API objects are created up front, although only one of them is used per call.
        HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
        HsmSM4APIs hsmSM4APIs = new HsmSM4APIs();

        String[] result;
        long length;

        //3.check data
        if (message == null) {
            // A null message yields "9999" here, the same code as an oversize message, whereas
            // generateMac2 uses "9008".
            result = new String[]{"9999"};
            // With no message, the recorded size is just the combined length of key and padding as
            // computed by Util.getStrLenth.
            length = Util.getStrLenth(new String[]{key, padding});
        } else {
            //3.1 Check data length
            if (message.length > 33554432) {
                return new String[]{"9999"};
            }

            //input
            byte[] msg = Arrays.copyOfRange(message, 0, message.length);

            //3.4 check key
            if (key == null || key.length() <= 0) {
                result = new String[]{"9003"};
            } else {
                //DES密钥
                if (key.length() == 72) {
                    // Same dispatch as generateMac, but the caller's padding is forwarded instead
                    // of null.
                    result = hsmDESAPIs.generateDESMac(key, msg, "0", padding);
                }
                //SM4密钥
                else if (key.length() == 56) {
                    result = hsmSM4APIs.generateSM4Mac(key, msg, "0", padding);
                } else {
                    result = new String[]{"9003"};
                }
            }

            // The recorded size counts the key and padding strings as well as the message bytes,
            // so it is not comparable with the figures from the other methods.
            length = Util.getStrLenth(new String[]{key, padding}) + message.length;
        }

        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.generateMac3", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     *  产生MAC（PBOC，SM4）
     * @param key 加密密钥 - LMK加密的SM4密钥
     * @param message MAC计算信息
     * @return 信息鉴别码 MAC
     */
    public String[] generatePBOCMac(String key, byte[] message){
        long begin = System.nanoTime();
        String[] result;
        long length = 0;

        //1.check data
        if (message != null) {
            //1.1 check len
            if (message.length > 33554432) {
                return new String[]{"9999"};
            }

            HsmSM4APIs hsmSM4APIs = new HsmSM4APIs();
            // PBOC framing: when the length is 15 modulo 16, appending a single 0x80 byte
            // completes the last block, and the padded data is sent with mode "0". For example, 31
            // bytes become 32. Every other length is sent unchanged with mode "1". The key is not
            // length-checked here and goes straight to the SM4 API.
            if(message.length %16 ==15){ // (报文长度 % 16) = 15:MAC_Mode=0	// 结果：n%16=0;pad
                //packing
                byte[] HexStr80 = Hex.decode("80");
                // One byte longer than the message, with the message copied to the front and 0x80
                // written into the final slot.
                byte[] pad = new byte[message.length + HexStr80.length];
                System.arraycopy(message, 0, pad, 0, message.length);
                System.arraycopy(HexStr80, 0, pad, message.length, HexStr80.length);
                result = hsmSM4APIs.generateSM4Mac(key, pad, "0", null);
            }else{ // 结果：n%16!=0;不pad
                //cmd use normal mac
                byte[] msg = Arrays.copyOfRange(message, 0, message.length);
                // This path also covers lengths that are already multiples of 16, such as 0 or 32,
                // since 0 and 32 modulo 16 are not 15.
                result = hsmSM4APIs.generateSM4Mac(key, msg, "1", null);
            }

            // The original length is recorded, not the padded length.
            length = message.length;
        } else {
            result = new String[]{"9008"};
        }

        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.generatePBOCMac", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 产生文件的安全散列(SHA1)
     *
     * @param filepath 本地文件路径
     *
     * @return 结果哈希值
     */
    public String[] sha1(String filepath) {
        // The selector "1" picks SHA-1, matching "2", "3" and "4" in the SHA-256, SHA-384 and
        // SHA-512 overloads. File hashing has no size limit here and records no statistics.
        return new HsmRSAAPIs().hashFile(filepath, "1");
    }

    /**
     * 计算SHA-1安全散列
     *
     * @param message 文件内容
     * @return 结果哈希值
     */
    public String[] sha1(byte[] message) {
        long begin = System.nanoTime();
        String[] result;

        if (message.length > 33554432) {
            return new String[]{"9999"};
        }

        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        HsmRSAAPIs hsmRSAAPIs = new HsmRSAAPIs();
        // The same SHA-1 selector as the file overload, applied to the copied bytes.
        result = hsmRSAAPIs.SHAx("1", msg);

        long length = message.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.sha1", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 产生文件的安全散列(SHA-256)
     *
     * @param filepath 本地文件路径
     *
     * @return 结果哈希值
     */
    public String[] sha256(String filepath){
        // The selector "2" picks SHA-256. Any size handling for the file is left to hashFile.
        return new HsmRSAAPIs().hashFile(filepath, "2");
    }

    /**
     * 计算SHA-256安全散列
     *
     * @param message 文件内容
     * @return 结果哈希值
     */
    public String[] sha256(byte[] message) {
        long begin = System.nanoTime();
        String[] result;

        if (message.length > 33554432) {
            return new String[]{"9999"};
        }

        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        HsmRSAAPIs hsmRSAAPIs = new HsmRSAAPIs();
        // The selector "2" picks SHA-256 and is shared with the file-path overload.
        result = hsmRSAAPIs.SHAx("2", msg);

        long length = message.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.sha256", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 产生文件的安全散列(SHA-384)
     *
     * @param filepath 本地文件路径
     *
     * @return 结果哈希值
     */
    public String[] sha384(String filepath){
        // The selector "3" picks SHA-384.
        return new HsmRSAAPIs().hashFile(filepath, "3");
    }

    /**
     * 计算SHA-384安全散列
     *
     * @param message 文件内容
     * @return 结果哈希值
     */
    public String[] sha384(byte[] message) {
        long begin = System.nanoTime();
        String[] result;

        if (message.length > 33554432) {
            return new String[]{"9999"};
        }

        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        HsmRSAAPIs hsmRSAAPIs = new HsmRSAAPIs();
        // The selector "3" picks SHA-384 and is shared with the file-path overload.
        result = hsmRSAAPIs.SHAx("3", msg);

        long length = message.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.sha384", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 产生文件的安全散列(SHA-512)
     *
     * @param filepath 本地文件路径
     *
     * @return 结果哈希值
     */
    public String[] sha512(String filepath){
        // The selector "4" picks SHA-512.
        return new HsmRSAAPIs().hashFile(filepath, "4");
    }

    /**
     * 计算SHA-512安全散列
     *
     * @param message 文件内容
     * @return 结果哈希值
     */
    public String[] sha512(byte[] message) {
        long begin = System.nanoTime();
        String[] result;

        if (message.length > 33554432) {
            return new String[]{"9999"};
        }

        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        HsmRSAAPIs hsmRSAAPIs = new HsmRSAAPIs();
        // The selector "4" picks SHA-512 and is shared with the file-path overload.
        result = hsmRSAAPIs.SHAx("4", msg);

        long length = message.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.sha512", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 产生文件的安全散列(SM3)
     *
     * @param filepath 本地文件路径
     * @return 结果哈希值
     */
    public String[] sm3(String filepath){
        // The SM3 file hash comes from the SM2 API and takes no algorithm selector.
        return new HsmSM2APIs().hashFile(filepath);
    }

    /**
     * 计算SM3安全散列（无ID）
     * @param message 信息
     * @return 结果哈希值
     */
    public String[] sm3(byte[] message) {
        long begin = System.nanoTime();
        String[] result;

        if (message.length > 33554432) {
            return new String[]{"9999"};
        }

        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        HsmSM2APIs hsmSM2APIs = new HsmSM2APIs();
        // Mode "0" with null hex ID and null user ID requests a plain SM3 digest of the message.
        result = hsmSM2APIs.sm3Hash("0", null, null, msg);

        long length = message.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.sm3", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 计算SM3安全散列（带ID-默认ID）
     * @param message 信息
     * @return 结果哈希值
     */
    public String[] sm3_withid(byte[] message, String hexid) {
        long begin = System.nanoTime();
        String[] result;

        if (message.length > 33554432) {
            return new String[]{"9999"};
        }

        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        HsmSM2APIs hsmSM2APIs = new HsmSM2APIs();
        // SM2默认用户ID
        result = hsmSM2APIs.sm3Hash("3", hexid, "1234567812345678".getBytes(), msg);

        long length = message.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.sm3_withid", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 计算SM3安全散列（带ID）
     * @param message 信息
     * @param id 用户ID
     * @return 结果哈希值
     */
    public String[] sm3_withid_2(byte[] message, String hexid,byte[] id) {
        long begin = System.nanoTime();
        String[] result;

        if (message.length > 33554432) {
            return new String[]{"9999"};
        }

        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        HsmSM2APIs hsmSM2APIs = new HsmSM2APIs();
        // Same mode "3" call as sm3_withid, but the user ID comes from the caller. It is passed on
        // unchecked, even if null.
        result = hsmSM2APIs.sm3Hash("3", hexid, id, msg);

        long length = message.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.sm3_withid_2", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);

        return result;
    }

    /**
     * 验证MAC（DES或SM4密钥）
     *
     * @param key 加密密钥 - LMK加密的MAC密钥
     * @param message MAC计算信息
     * @param mac 信息鉴别码
     *
     * @return 结果：true-一致 false-不一致
     */
    public boolean verfiyMac(String key, byte[] message, String mac) {
        long begin = System.nanoTime();
        // Oversize input returns false, with no statistics entry. Callers cannot tell this apart
        // from a MAC mismatch.
        if (message.length > 33554432) {
            return false;
        }
        byte[] msg = Arrays.copyOfRange(message, 0, message.length);

        String[] result = null;
        //DES密钥
        if (key.length() == 72) {
            // Verification mirrors generateMac: mode "0", no padding argument, and the expected
            // MAC passed for the HSM to compare.
            result = new HsmDESAPIs().verifyDESMac(key, msg, "0", null, mac);
        }
        //SM4密钥
        else if (key.length() == 56) {
            result = new HsmSM4APIs().verifySM4Mac(key, msg, "0", null, mac);
        } else {
            // An unsupported key length becomes "9003" and therefore false below.
            result = new String[]{"9003"};
        }

        long length = message.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.verfiyMac", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);
        // Any abnormal code, whether a mismatch, a bad key or an HSM error, collapses to false.
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *  验证MAC（PBOC，SM4）
     * @param key 加密密钥 - LMK加密的SM4密钥
     * @param message MAC计算信息
     * @param mac MAC
     * @return true 验证通过，false 验证不通过
     */
    public boolean verifyPBOCMac(String key, byte[] message, String mac){
        long begin = System.nanoTime();
        String[] result;
        long length = 0;

        //1.check data
        if (message != null) {
            //1.1 check len
            if (message.length > 33554432) {
                return false;
            }

            HsmSM4APIs hsmSM4APIs = new HsmSM4APIs();
            // Uses the same 15-modulo-16 padding rule as generatePBOCMac. A MAC produced there
            // must be verified with this same framing, or the comparison fails.
            if(message.length %16 ==15){ // (报文长度 % 16) = 15:MAC_Mode=0	// 结果：n%16=0;pad
                //packing
                byte[] HexStr80 = Hex.decode("80");
                byte[] pad = new byte[message.length + HexStr80.length];
                System.arraycopy(message, 0, pad, 0, message.length);
                System.arraycopy(HexStr80, 0, pad, message.length, HexStr80.length);
                result = hsmSM4APIs.verifySM4Mac(key, pad, "0", null, mac);
            }else{ // 结果：n%16!=0;不pad
                //cmd use normal mac
                byte[] msg = Arrays.copyOfRange(message, 0, message.length);
                result = hsmSM4APIs.verifySM4Mac(key, msg, "1", null, mac);
            }

            length = message.length;
        } else {
            // A null message becomes "9008", which is recorded and then reported as false.
            result = new String[]{"9008"};
        }

        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DataIntegrity.verifyPBOCMac", length, AbstractHsmCmd.isReturnCodeNormal(result[0]), begin);
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            return true;
        } else {
            return false;
        }
    }
}
