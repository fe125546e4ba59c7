/*
 * Exposes e-banking PIN generation, verification and conversion by building a hardware security
 * module command object, filling it through init, sending it with the inherited CryptoRequest call
 * and reading the results back from that object. Every method returns a String array whose element
 * 0 is a return code. That code starts as "9999", becomes "9997" when the local checks on key hex
 * length or random-factor byte length fail before any request, and otherwise takes the command's
 * own code. Later elements are filled only on success. Most methods then record elapsed time and a
 * length count with StatService. The FOVA methods combine SHA-1 hashing, XOR and ECB cipher calls
 * through HsmRSAAPIs and HsmDESAPIs, and fovaPinVerify is built on fovaPinGenerate.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.DES_PCK;
import com.icbc.hsm.crypto.commands.DES_PNG;
import com.icbc.hsm.crypto.commands.DES_PNV;
import com.icbc.hsm.crypto.commands.DES_SD0;
import com.icbc.hsm.crypto.commands.SM4_PC2;
import com.icbc.hsm.crypto.commands.SM4_PCK;
import com.icbc.hsm.crypto.commands.SM4_PNG;
import com.icbc.hsm.crypto.commands.SM4_PNV;
import com.icbc.hsm.crypto.commands.SM4_PT3;
import com.icbc.hsm.crypto.commands.SM4_PT4;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.software.apiLib.Hash;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

/**
 * The request pool and the logger come from HsmPoolPolicy. Every method creates its own command
 * object, so no per-request state is kept in fields of this class.
 */
public class EbankAPIs extends HsmPoolPolicy {

    /**
     * ISO-Pinblock 格式密码转换为 TDES/SHA1 偏移量<br/>
     * 
     * @param pik
     *            TPK（ZMK保护下）
     * @param randId
     *            扰码因子
     * @param isoformat0tdeshex
     *            ISO-Pinblock-format-0 TDES|HEX密码密文
     * @return [0] 返回码, [1] HEX表示的偏移量
     */
    public String[] IsoPinblockToTdesSha1Offset(String pik, String pan, byte[] randId, String isoformat0tdeshex) {

        // No local checks are made here; the PIK, PAN, random factor and format-0 block go
        // straight to the command. As in every command in this class, the first init argument is
        // null.
        DES_SD0 sd0 = new DES_SD0();
        sd0.init(null, pik, pan, randId, isoformat0tdeshex);
        CryptoRequest(sd0);
        String[] ret = new String[2];
        ret[0] = "9999";

        // The placeholder set just above is overwritten unconditionally, so the caller always sees
        // the command's own code.
        ret[0] = sd0.getErrorCode();
        if (sd0.isReturnCodeNormal()) {
            // Each offset byte becomes two hex characters, so an 8-byte offset is returned as 16
            // characters.
            ret[1] = Hex.toHexString(sd0.getOffset());
        }

        return ret;
    }

    /**
     * SM4 模式密码生成<br/>
     * EP SM-Basic-5(密码生成指令)
     * 
     **/
    public String[] SM4pinGenerate(final String pik, final String pan, final String rpwdblk,
            final byte[] rAppAddChar16bytes, final String inputPinLen, final String optPadding) {

        // The start time is taken before validation, but statistics are written only on paths that
        // reach the command; the early "9997" returns record nothing.
        long m = System.nanoTime();
        String[] ret = new String[4];
        ret[0] = "9999";

        // String.matches must cover the whole string, so a PIK of 55 or 57 characters, or one with
        // any non-hex character, is rejected. A null pik throws a NullPointerException instead.
        if (!pik.matches("\\p{XDigit}{56}")) {
            logger.error("PIK must 56 HEX: [{}] ", pik);
            ret[0] = "9997";
            return ret;
        }

        // The random factor must be exactly 16 bytes. A null array throws rather than returning
        // "9997".
        if (rAppAddChar16bytes.length != 16) {
            logger.error("RandID must 16 byte! but: [{}] ", rAppAddChar16bytes.length);
            ret[0] = "9997";
            return ret;
        }

        SM4_PNG c = new SM4_PNG();
        // init takes rpwdblk before pan, which is the reverse of this method's parameter order.
        c.init(null, pik, rpwdblk, pan, rAppAddChar16bytes, inputPinLen, optPadding);
        CryptoRequest(c);

        ret[0] = c.getErrorCode();

        // Success is a case-insensitive match with "0000". A null code fails the test and leaves
        // the three PIN forms null.
        if (ret[0] != null && "0000".compareToIgnoreCase(ret[0]) == 0) {
            ret[1] = c.getSM4PWD();
            ret[2] = c.getTDESPWD();
            ret[3] = c.getSHA1PWD();
        }

        /* 记录性能统计 */
        long count = c.getCommandLength();
        // The success flag is recomputed from ret[0] with isReturnCodeNormal, and the count is the
        // command's length rather than the caller's input size.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.SM4pinGenerate",
                count, AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);

        return ret;

    }

    /**
     * 密码验证 SM4模式<br/>
     * EP SM-Basic-4(密码验证)<br/>
     * 
     **/
    public String[] SM4pinValidate(final String pik, final byte[] rAppAddChar16bytes, final String pan,
            final int inPinOffsetLen, final int usrInputPinLen, final boolean pinType, final String pinOffset) {

        long m = System.nanoTime();
        String[] ret = { "9999" };
        // Both checks are combined here and nothing is logged, unlike the generate and verify
        // methods.
        if (!pik.matches("\\p{XDigit}{56}") || rAppAddChar16bytes.length != 16) {
            ret[0] = "9997";
            return ret;
        }

        String pinType1 = pinType ? "1" : "0";// pinType=true 传 "1"，否则传 "0"
        SM4_PCK c = new SM4_PCK();
        // Only the return code comes back from SM4_PCK; whether the PIN matched is carried
        // entirely in ret[0].
        c.init(null, pik, rAppAddChar16bytes, pan, inPinOffsetLen, usrInputPinLen, pinType1, pinOffset);
        CryptoRequest(c);

        ret[0] = c.getErrorCode();

        /* 记录性能统计 */
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.SM4pinValidate", count,
                AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);
        return ret;
    }

    /**
     * SM4 模式密码验证并输出转换后的数据<br/>
     * 
     * @return [0] 返回码, [1] 输出数据长度, [2] 输出数据
     */
    public String[] SM4pinValidate2(final String pik, final byte[] rAppAddChar16bytes, final String pan,
            final int inPinOffsetLen, final int usrInputPinLen, final int pinType, final int inPinBlockType,
            final int inEncAlgMode, final int inOptPadding, final int outPinOffsetLen, final int outPinType,
            final int outPinBlockType, final int outEncAlgMode, final int outOptPadding, final int outPinLeni,
            final String pinOffset, final String outPwdMinLen, final int ckFlag, final String outPwdMaxLen) {

        long m = System.nanoTime();
        String[] ret = new String[3];

        ret[0] = "9999";

        // No local checks are made on pik or the random factor, so bad input shows up only in the
        // command's return code.
        SM4_PC2 c = new SM4_PC2();
        c.init(null, pik, rAppAddChar16bytes, pan, inPinOffsetLen, usrInputPinLen, pinType, inPinBlockType,
                inEncAlgMode, inOptPadding, outPinOffsetLen, outPinType, outPinBlockType, outEncAlgMode,
                outOptPadding, outPinLeni, pinOffset, outPwdMinLen, ckFlag, outPwdMaxLen);
        CryptoRequest(c);

        ret[0] = c.getErrorCode();

        // The output length and output data are copied only on a normal return; otherwise ret[1]
        // and ret[2] stay null.
        if (c.isReturnCodeNormal()) {
            ret[1] = c.getROutDataLen();
            ret[2] = c.getROutData();
        }

        /* 记录性能统计 */
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.SM4pinValidate2", count,
                AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);

        return ret;
    }

    /**
     * 密码验证 SM4模式,不用PIKtype参数<br/>
     * EP SM-Basic-6：(新密码验证)<br/>
     * 
     **/
    public String[] SM4pinVerify(String pik, String pan, String rpwdblk, byte[] rAppAddChar16bytes,
            String inputPinLen, String usrInputPinLen, String inPinOffset) {

        long m = System.nanoTime();
        String[] ret = new String[1];
        ret[0] = "9999";

        // These are the same two checks as SM4pinGenerate, each logged separately.
        if (!pik.matches("\\p{XDigit}{56}")) {
            logger.error("PIK must 56 HEX: [{}] ", pik);
            ret[0] = "9997";
            return ret;
        }

        if (rAppAddChar16bytes.length != 16) {
            logger.error("RandID must 16 byte! but: [{}] ", rAppAddChar16bytes.length);
            ret[0] = "9997";
            return ret;
        }

        SM4_PNV c = new SM4_PNV();
        // The init order is pik, rpwdblk, pan, random factor, then the three length and offset
        // strings.
        c.init(null, pik, rpwdblk, pan, rAppAddChar16bytes, inputPinLen, usrInputPinLen, inPinOffset);
        CryptoRequest(c);
        ret[0] = c.getErrorCode();

        /* 记录性能统计 */
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.SM4pinVerify", count,
                AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);

        return ret;
    }

    /**
     * 密码生成 EP-TDES-Basic-1(密码生成指令)
     *
     */
    public String[] TDESpinGenerate(String pik, String pan, String rPINLMK, byte[] rpinKSN, String inputPinLen,
            String optPadding) {

        long m = System.nanoTime();
        String[] ret = new String[4];
        ret[0] = "9999";

        // TDES mode needs a 72-hex-digit PIK and an 8-byte KSN, compared with 56 hex digits and 16
        // bytes in the SM4 methods. Either failure gives "9997" without logging.
        if (!pik.matches("\\p{XDigit}{72}") || rpinKSN.length != 8) {
            ret[0] = "9997";
            return ret;
        }

        DES_PNG c = new DES_PNG();
        // rPINLMK takes the second slot, the same position rpwdblk has in the SM4 generate call.
        c.init(null, pik, rPINLMK, pan, rpinKSN, inputPinLen, optPadding);
        CryptoRequest(c);

        ret[0] = c.getErrorCode();

        if (ret[0] != null && "0000".compareToIgnoreCase(ret[0]) == 0) {
            // DES_PNG offers the same three getters as SM4_PNG, getSM4PWD included, and they fill
            // the same three slots.
            ret[1] = c.getSM4PWD();
            ret[2] = c.getTDESPWD();
            ret[3] = c.getSHA1PWD();
        }

        /* 记录性能统计 */
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.TDESpinGenerate", count,
                AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);
        return ret;
    }

    /**
     * EP-TDES-Basic-4(密码验证)
     * 
     * pik: PIK密钥密文为72个HEX字符
     *
     */
    public String[] TDESpinValidate(String pik, byte[] rpinKSN, String pan, int lenofPinOffset, int lenofUsrInputPin,
            boolean inPinType, String pinOffset) {
        long m = System.nanoTime();
        String[] ret = { "9999" };
        if (!pik.matches("\\p{XDigit}{72}")) {
            logger.error("PIK must 72 HEX: [{}] ", pik);
            ret[0] = "9997";
            return ret;
        }

        if (rpinKSN.length != 8) {
            logger.error("RandID must 8 byte! but: [{}] ", rpinKSN.length);
            ret[0] = "9997";
            return ret;
        }

        // The boolean is sent to the command as the text "1" or "0".
        String inPinType1 = inPinType ? "1" : "0";
        DES_PCK c = new DES_PCK();
        c.init(null, pik, rpinKSN, pan, lenofPinOffset, lenofUsrInputPin, inPinType1, pinOffset);
        CryptoRequest(c);

        ret[0] = c.getErrorCode();

        /* 记录性能统计 */
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.TDESpinValidate", count,
                AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);

        return ret;
    }

    /**
     * 密码验证 TDES模式
     **/
    public String[] TDESpinVerify(String pik, String pan, String rpwdblk, byte[] rpinKSN, String inputPinLen,
            String usrInputPinLen, String inPinOffset) {

        long m = System.nanoTime();
        String[] ret = new String[1];
        ret[0] = "9999";

        if (!pik.matches("\\p{XDigit}{72}")) {
            logger.error("PIK must 72 HEX: [{}] ", pik);
            ret[0] = "9997";
            return ret;
        }

        if (rpinKSN.length != 8) {
            logger.error("RandID must 8 byte! but: [{}] ", rpinKSN.length);
            ret[0] = "9997";
            return ret;
        }

        DES_PNV c = new DES_PNV();
        // This mirrors SM4pinVerify, with the 8-byte KSN in place of the 16-byte random factor.
        c.init(null, pik, rpwdblk, pan, rpinKSN, inputPinLen, usrInputPinLen, inPinOffset);
        CryptoRequest(c);
        ret[0] = c.getErrorCode();

        /* 记录性能统计 */
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.TDESpinVerify", count,
                AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);

        return ret;
    }

    /**
     * 密码转加密密文 <br/>
     * EP SM-Basic-P (密码转换指令) <br/>
     * 
     * @return [0] 返回码, [1] 转换后的密码密文
     */
    public String[] ebankSM4PinToIsop(final String pik_one, final String pik_two, final byte[] rpin,
            final String pinLen, final String pinMinLen, final String pinMAxLen) {

        long m = System.nanoTime();
        String[] ret = new String[2];
        ret[0] = "9999";

        // Both keys must be 56 hex digits; if either fails, both values are logged and "9997" is
        // returned.
        if (!pik_one.matches("\\p{XDigit}{56}") || !pik_two.matches("\\p{XDigit}{56}")) {
            logger.error("inPik and outPik must 56 HEX ! but inPik is [{}], outPik is [{}] !", pik_one, pik_two);
            ret[0] = "9997";
            return ret;
        }

        if (rpin.length != 16) {
            logger.error("randID must 16 byte! but randIDLen is [{}] !", rpin.length);
            ret[0] = "9997";
            return ret;
        }

        SM4_PT3 c = new SM4_PT3();
        // A single random factor serves both keys here; ebankSM4PinTransfer takes a separate one
        // for each side.
        c.init(null, pik_one, pik_two, rpin, pinLen, pinMinLen, pinMAxLen);
        CryptoRequest(c);

        ret[0] = c.getErrorCode();
        if (c.isReturnCodeNormal()) {
            ret[1] = c.getEncryptedPin();
        }

        /* 记录性能统计 */
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.ebankSM4PinToIsop",
                count, AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);

        return ret;
    }

    /**
     * 密码转换（SM4）<br/>
     * 以 pik_one、rpin1 解出的密码，用 pik_two、rpin2 重新加密<br/>
     * 
     * @param rsm4pwd32len
     *            SM4密码密文
     * @return [0] 返回码, [1] 密码密文长度, [2] 密码密文
     */
    public String[] ebankSM4PinTransfer(final String pik_one, final String pik_two, final String rsm4pwd32len,
            final byte[] rpin1, final byte[] rpin2, final byte[] pinLen, final byte[] tdesLen) {

        long m = System.nanoTime();
        String[] ret = new String[3];
        ret[0] = "9999";

        if (!pik_one.matches("\\p{XDigit}{56}") || !pik_two.matches("\\p{XDigit}{56}")) {
            logger.error("inPik and outPik must 56 HEX ! but inPik is [{}], outPik is [{}] !", pik_one, pik_two);
            ret[0] = "9997";
            return ret;
        }

        // Each of the two random factors must be 16 bytes. The pinLen and tdesLen arrays are not
        // checked here.
        if (rpin1.length != 16 || rpin2.length != 16) {
            logger.error("inRandID and outRandID must 16 byte! but inRandIDLen is [{}], outRandIDLen is [{}] !",
                    rpin1.length, rpin2.length);
            ret[0] = "9997";
            return ret;
        }

        SM4_PT4 c = new SM4_PT4();
        // The init order differs from the parameters: rpin1 comes before the ciphertext, and rpin2
        // is passed last.
        c.init(null, pik_one, pik_two, rpin1, rsm4pwd32len, pinLen, tdesLen, rpin2);
        CryptoRequest(c);

        ret[0] = c.getErrorCode();
        if (c.isReturnCodeNormal()) {
            ret[1] = c.getEncryptedPwdLen();
            ret[2] = c.getEncryptedPwd();
        }

        /* 记录性能统计 */
        long count = c.getCommandLength();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.ebankSM4PinTransfer",
                count, AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);

        return ret;

    }

    /**
     * FOVA App密码加密，旨在生成一个符合FOVA密码格式的密文。
     * <p>
     * 过程：用户口令变量的SHA1哈希值与PIN Block的SHA1哈希值进行XOR<br/>
     * encrypted PIN = 使用PIK以3DES进行加密(XOR结果)，以Base64返回<br/>
     * 
     * @param variable1
     *            pinBlock
     * @param pik
     *            PIK（ZMK保护下）
     * @param variable2
     *            用户口令变量
     * @return encrypted PIN
     */
    public String[] fovaPinEncrypt(final byte[] variable1, final String pik, final byte[] variable2) {

        long m = System.nanoTime();
        String[] ret = new String[2];
        ret[0] = "9999";

        // 1.计算matchVector
        HsmRSAAPIs hd1 = new HsmRSAAPIs();

        // variable2 is hashed by the module through SHAx, whose result[1] is hex and is decoded to
        // bytes below. A failing code is passed straight back to the caller.
        String[] result = hd1.SHAx("1", variable2);
        if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            logger.error("fovaPinEncrypt call hash failed! 上送的是SHA1算法的返回码 [{}] ", result[0]);
            ret[0] = result[0];
            return ret;
        }
        byte[] matchVector = Hex.decode(result[1]);
        byte[] v1 = variable1;

        // variable1 is hashed in software instead. If that throws, the method returns with "9999"
        // and records no statistics.
        Hash hash = Hash.getInstance("SHA1");
        byte[] h_v1 = null;// 变量1的HASH
        try {
            h_v1 = hash.GenerateHash(v1);
        } catch (Exception e) {
            logger.error("fovaPinEncrypt Hash.GenerateHash failed! Exception: ", e);
            return ret;
        }

        // The module hash of variable2 is XORed with the local hash of variable1, and the result
        // is the plaintext handed to the PIK.
        byte[] matchVectorXORHash = Util.Xor(matchVector, h_v1);

        // 加密
        HsmDESAPIs hd = new HsmDESAPIs();
        // encipherECB returns an array whose [0] is the code and whose [2] is the hex ciphertext,
        // which is why a length of 3 is checked below.
        String[] encrypted_pin = hd.encipherECB(pik, matchVectorXORHash);

        // No single command covers the whole operation, so the count is the total input length:
        // the two arrays plus the PIK characters.
        long count = variable1.length + pik.length() + variable2.length;// 即应用发来的数据总长
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.fovaPinEncrypt", count,
                AbstractHsmCmd.isReturnCodeNormal(encrypted_pin[0]), m);

        if (AbstractHsmCmd.isReturnCodeNormal(encrypted_pin[0]) && encrypted_pin.length == 3) {// 有返回码有返回值才会赋新值

            // Hex is turned into raw bytes before Base64. For example, "00FF" becomes the bytes
            // 0x00 0xFF, which encode as "AP8=".
            ret[1] = Base64.toBase64String(Hex.decode(encrypted_pin[2]));
            ret[0] = "0000";

        } else {
            logger.error("fovaPinEncrypt call hd.encipherECB failed! 上送的是DES(3DES)数据加密的返回码 [{}] ", encrypted_pin[0]);
            ret[0] = encrypted_pin[0];
            return ret;
        }
        return ret;
    }

    /**
     * FOVA 密码验证<br/>
     * 按 fovaPinGenerate 生成密文后与 nPwdHashedPinBlockBySHA1 比较（忽略大小写）<br/>
     * 
     * @return 相同为 0000，不同为 1111；生成失败时返回 fovaPinGenerate 的结果
     */
    public String[] fovaPinVerify(final String encryptedPIN, final String kek, final String tpik,
            final byte[] nPwdHashedPinBlock, final byte[] variable2, final String nPwdHashedPinBlockBySHA1) {

        long m = System.nanoTime();
        // fovaPinGenerate always returns a two-element array, with ret[1] set only on success.
        String[] ret = fovaPinGenerate(encryptedPIN, kek, tpik, nPwdHashedPinBlock, variable2);

        // When generation fails, its return code is passed through unchanged and no statistics are
        // recorded here.
        if (ret.length == 2 && ret[1] != null) {
            // The two strings are compared ignoring case. A mismatch gives "1111" and a match
            // gives "0000".
            if (!ret[1].equalsIgnoreCase(nPwdHashedPinBlockBySHA1)) {
                // 比较p1向量是否相等，相等则正确
                ret[0] = "1111";
            } else {
                ret[0] = "0000";
            }

            // The generated ciphertext is cleared, so the caller receives only the verdict code.
            ret[1] = null;// 清空

            long count = encryptedPIN.length() + kek.length() + tpik.length()
                    + nPwdHashedPinBlock.length + variable2.length + nPwdHashedPinBlockBySHA1.length();// 即应用发来的数据总长
            StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.fovaPinVerify", count,
                    AbstractHsmCmd.isReturnCodeNormal(ret[0]), m);
        }
        return ret;
    }

    /**
     * FOVA 密码转加密密文<br/>
     * Base64解码后的PIN与口令变量的SHA1哈希值进行XOR<br/>
     * encrypted PIN = 使用srcPik以3DES进行加密(XOR结果)<br/>
     * 
     * @param pin
     *            Base64编码的密码
     * @param srcPik
     * @param bVariable1
     *            口令变量
     * @return 目标密文（Base64）
     */
    public String[] fovaPinMigration(final byte[] pin, final String srcPik, final byte[] bVariable1) {
        long m = System.nanoTime();
        String[] ret = new String[2];

        // 1.计算matchVector
        HsmRSAAPIs hd1 = new HsmRSAAPIs();

        /* 计算口令变量的哈希值 */
        String[] result = hd1.SHAx("1", bVariable1);
        if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            logger.error("fovaPinEncrypt call hash failed! 上送的是SHA1算法的返回码 [{}] ", result[0]);
            ret[0] = result[0];
            return ret;
        }
        byte[] matchVector = Hex.decode(result[1]);

        // The pin bytes hold Base64 text, so they are decoded before being XORed with the variable
        // hash.
        byte[] matchVectorXORHash = Util.Xor(matchVector, Base64.decode(pin));

        // 明文加密
        HsmDESAPIs hd = new HsmDESAPIs();
        // The XOR result is encrypted under srcPik, and the ciphertext goes back to Base64 the
        // same way as in fovaPinEncrypt.
        String[] encrypted_pin = hd.encipherECB(srcPik, matchVectorXORHash);

        long count = pin.length + srcPik.length() + bVariable1.length;// 即应用发来的数据总长
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.fovaPinEncrypt", count,
                AbstractHsmCmd.isReturnCodeNormal(encrypted_pin[0]), m);

        if (AbstractHsmCmd.isReturnCodeNormal(encrypted_pin[0]) && encrypted_pin.length == 3) {// 有返回码有返回值才会赋新值
            ret[1] = Base64.toBase64String(Hex.decode(encrypted_pin[2]));
            ret[0] = "0000";
        } else {
            logger.error("fovaPinEncrypt call hd.encipherECB failed! 上送的是DES(3DES)数据加密的返回码 [{}] ", encrypted_pin[0]);
            ret[0] = encrypted_pin[0];
            return ret;
        }

        return ret;
    }

    /**
     * 密码生成，旨在生成一个符合FOVA密码格式的密文。<br/>
     * 用kek解密encryptedPIN，与两个哈希值XOR后再用tpik加密<br/>
     * 
     * @param encryptedPIN
     *            网银传过来的密码密文（Base64，32个字符）
     * @param kek
     *            解密encryptedPIN的TDES密钥
     * @param tpik
     *            重新加密的TDES密钥
     * @param nPwdHashedPinBlock
     *            参与SHA1哈希的数据
     * @param variable2
     *            参与SHA1哈希的口令变量
     * @return [0] 返回码, [1] Base64格式的密码密文
     */
    public String[] fovaPinGenerate(final String encryptedPIN, final String kek, final String tpik,
            final byte[] nPwdHashedPinBlock, final byte[] variable2) {
        long m = System.nanoTime();
        String[] ret = new String[2];
        // 输入校验
        if (encryptedPIN.length() != 32 || !encryptedPIN.matches("[\\p{Alnum}+/]+[=]{0,2}")) {// Base64用+/字符
            logger.error("fovaPinGenerate input encPin data format error! 上送的是网银传输密码密文encPin [{}] ", encryptedPIN);
            ret[0] = "9999";
            return ret;
        }

        byte[] a = Base64.decode(encryptedPIN);
        if (a.length != 24) {
            logger.error("fovaPinGenerate decoded encPin must 24 byte! 上送的是网银传输密码密文encPin [{}] ", encryptedPIN);
            ret[0] = "9999";
            return ret;
        }

        // 2. 计算matchVector
        HsmRSAAPIs hd1 = new HsmRSAAPIs();
        // Two separate module hashes follow: this one is of nPwdHashedPinBlock and the next is of
        // variable2. Either failure returns that hash's code.
        String[] result = hd1.SHAx("1", nPwdHashedPinBlock);
        if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            logger.error("fovaPinGenerate call hash failed! 上送的是SHA1算法的返回码 [{}] ", result[0]);
            ret[0] = result[0];
            return ret;
        }
        byte[] matchVector = Hex.decode(result[1]);

        // 3.计算口令哈希
        result = hd1.SHAx("1", variable2);
        if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            logger.error("fovaPinGenerate call hash failed! 上送的是SHA1算法的返回码 [{}] ", result[0]);
            ret[0] = result[0];
            return ret;
        }
        byte[] v2 = Hex.decode(result[1]);// 变量2的HASH

        // 4.解密
        HsmDESAPIs hd = new HsmDESAPIs();
        // The 24 decoded bytes are deciphered under kek. The call must report success and return
        // all three elements before the result is used.
        String[] plainText_result = hd.decipherECB(kek, a);
        if (!AbstractHsmCmd.isReturnCodeNormal(plainText_result[0]) || plainText_result.length != 3) {// 有返回码有返回值才会赋新值
            logger.error("fovaPinGenerate call hd.decipherECB failed! 上送的是DES(3DES)数据解密的返回码 [{}] ",
                    plainText_result[0]);
            ret[0] = plainText_result[0];
            return ret;
        }

        byte[] matchVector2 = Hex.decode(plainText_result[2]); // 密码解密后的明文
        // The deciphered value must be exactly 20 bytes before it takes part in the XOR; any other
        // length gives "9999".
        if (matchVector2.length != 20) {
            logger.error("fovaPinGenerate decoded encPin error! 上送的是网银传输密码密文encPin [{}] 和 解密结果数据长度 [{}] ",
                    encryptedPIN, matchVector2.length);
            ret[0] = "9999";
            return ret;
        }

        // 5.加密
        byte[] plainText = Util.Xor(Util.Xor(matchVector, v2), matchVector2);
        String[] encrypted_pin = hd.encipherECB(tpik, plainText);

        long count = encryptedPIN.length() + kek.length() + tpik.length() + nPwdHashedPinBlock.length
                + variable2.length;// 即应用发来的数据总长
        // Statistics are recorded only when the method reaches this point; every earlier failure
        // returns without a record.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.fovaPinGenerate", count,
                AbstractHsmCmd.isReturnCodeNormal(encrypted_pin[0]), m);
        if (AbstractHsmCmd.isReturnCodeNormal(encrypted_pin[0]) && encrypted_pin.length == 3) {// 有返回码有返回值才会赋新值
            ret[1] = Base64.toBase64String(Hex.decode(encrypted_pin[2]));// 返回Base64格式
            ret[0] = "0000";
            return ret;
        } else {
            logger.error("fovaPinGenerate call hd.encipherECB failed! 上送的是DES(3DES)数据加密的返回码 [{}] ",
                    encrypted_pin[0]);
            ret[0] = encrypted_pin[0];
            return ret;
        }

    }

}
