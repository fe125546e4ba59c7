/*
 * Carries out online-banking PIN operations by building request beans, sending them with
 * Communication.travel and reading the reply beans. Each public method first checks its inputs,
 * then sets an API name, the domestic flag and the values, sends the request, and maps the reply's
 * return code. On failure it records return code, reason code and message through the HSMResult
 * setters and returns null or false, so callers read the message after a null or false result.
 * generate, the envelope methods, modify and verify read storeFactor, and modify and verify also
 * read storeSha1 and storeSm4pass; these come from the three-argument getInstance, so build the
 * instance that way before calling them. generate, modify and verify write results back into
 * fields that the getters expose.
 */
package com.icbc.hsmv.crypto.verifyService.Ebank;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.EbankpAlterpassBean;
import com.icbc.hsmv.json.api.EbankpEnvelopeOffsetBean;
import com.icbc.hsmv.json.api.EbankpOffsetBean;
import com.icbc.hsmv.json.api.EbankpTransferBean;
import com.icbc.hsmv.json.api.EbankpVesha1OffsetBean;
import com.icbc.hsmv.json.api.EbankpVesm4Bean;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 网银PIN相关
 * @Description: 包括修改口令、验证口令、生成储存因子，以及PINBLOCK加密
 */

 public class EbankPassword extends HSMResult{

    /**
     * Set only by a successful modify, from the reply's getStoreSha1o value, and read through
     * getNewStore3DesSha1.
     */
    private String newStore3DesSha1;    //修改后口令HASH值(新储存因子+修改后)
    /**
     * Set only by a successful modify, from the reply's getStoreSm4passo value; the old
     * storeSm4pass is left as it was.
     */
    private String newStoreSm4pass;     //修改后SM4口令密文（新储存因子+修改后口令）
    /**
     * Written by a successful generate from the reply's SHA1 value, whatever algorithm was asked
     * for.
     */
    private String store3DesSha1;       //口令HASH值（储存因子+口令）
    /**
     * Input from getInstance, read by modify and verify, and overwritten by generate and by a
     * successful verify, so a later call on the same instance sends the refreshed ciphertext.
     */
    private String storeSm4pass;        //SM4口令密文
    /**
     * Sent unchanged as the store factor in every generate, envelope, modify and verify request;
     * it stays null when the instance comes from the no-argument getInstance.
     */
    private String storeFactor;         //储存因子
    /**
     * Stored hash checked as hex and sent only in the SHA1 paths of modify and verify.
     */
    private String storeSha1;

    /**
     * All fields start null, which only suits Ebankptransfer, since that method reads no instance
     * field.
     */
    public static EbankPassword getInstance(){return new EbankPassword();}

    /**
     * 生成储存因子--用于实例类的构造
     * @param storeSha1: HASH
     * @param storeFactor: 储存因子
     * @param storeSm4pass：密文
     * @return
     */
    public static EbankPassword getInstance(String storeSha1, String storeFactor, String storeSm4pass) {
        // The three values are stored as given, without checks; the checks happen later in modify
        // and verify, and only for the value that the chosen algorithm uses.
        EbankPassword instance = new EbankPassword();
        instance.storeFactor = storeFactor;
        instance.storeSha1 = storeSha1;
        instance.storeSm4pass = storeSm4pass;
        return instance;
    }

    /**
     * EbankpTransfer.transfer
     * 接口功能：PINBLOCK从传输密钥到存储密钥的转换
     * @param brno 查询账号所属的机构号
     * @param cardno 账号
     * @param pinblock 传输密文
     * @return String类型Base64编码的存储密文
     */
    public String Ebankptransfer(String brno,String workdate,String workface,String cardno, byte[] pinblock){
        //输入参数校验
        if(!GF.verifyNumber(brno, 15)){
            // Each failed input check sets return code 0008 and reason 8996, puts the rejected
            // value in the message, and returns null before any request is sent; brno is checked
            // with GF.verifyNumber using the argument 15.
            setreturncode("0008");
            setresoncode("8996");
            setmessage(HSMConstants.errCodeTable.get(resoncode)+" brno "+brno);
            return null;
        }
        if(!GF.verifyNumber(cardno)){
            setreturncode("0008");
            setresoncode("8996");
            setmessage(HSMConstants.errCodeTable.get(resoncode)+" cardno "+cardno);
            return null;
        }
        // The pinblock bytes are hex-encoded for this check, again for the message and again for
        // the request, so the request carries a hex string.
        if (!GF.verifyHex(Hex.toHexString(pinblock))) {
            setreturncode("0008");
            setresoncode("8996");
            setmessage(HSMConstants.errCodeTable.get(resoncode)+" pinblock "+Hex.toHexString(pinblock));
            return null;
        }
        // workdate and workface are forwarded without any check.
        EbankpTransferBean bean = new EbankpTransferBean();
        bean.setApiName("EbankpTransfer.transfer");
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setBrno(brno);
        bean.setCardno(cardno);
        bean.setPinBlock(Hex.toHexString(pinblock));
        bean.setWorkdate(workdate);
        bean.setWorkface(workface);
        EbankpTransferBean bean_reback = (EbankpTransferBean)(Communication.travel(bean));
        // A null reply means no usable answer came back, and gets reason 8999 with the whole
        // request dumped into the message.
        if(bean_reback == null){
            setreturncode("0008");
            setresoncode("8999");
            setmessage(HSMConstants.errCodeTable.get(resoncode)+" "+bean.mapToString());
            return null;
        }
        // This local holds the reply's return code; any code that isn't normal is recorded
        // together with both the request and the reply dumps.
        String resoncode = bean_reback.getReturnCode();
        if(!isReturnCodeNormal(resoncode)){
            SetReturnCodeAbnormal(resoncode,bean.mapToString(),bean_reback.mapToString());
            return null;
        }
        // On success the caller gets the reply's getredecpass value.
        return bean_reback.getredecpass();
    }

    /**
     * EbankpOffset.generate
     * 接口功能：生成储存因子
     * @param inputBean 包含置换后的存储密文、密钥，传输因子
     * @param algo 算法
     * @return String[] String类型Base64编码的存储密文 //DES , key way
     * @description: 如果返回结果为null，可以调用getMessage获取错误码和错误信息
     **/
    public String[] generate(SM4TransferPinblock inputBean, String algo) {
        // The factor arrives already hex-encoded from SM4TransferPinblock.getTransferFactor, and
        // is null when no factor bytes were given, which the hex check below then has to handle.
        String bTransferPBBase64 = inputBean.getTransferPinblock();
        String sPikFrom = inputBean.getPikFrom();
        String bTransferFactor_Hex = inputBean.getTransferFactor();

        // Only four algorithm names pass, compared without regard to case; null or any other name
        // sets reason 8995 and returns null before anything else is checked.
        if (!(algo != null &&(algo.equalsIgnoreCase("3DESwithSHA1&&SM4withSM3") || algo.equalsIgnoreCase("3DESwithSHA1") || algo.equalsIgnoreCase("SM4withSM3") || algo.equalsIgnoreCase("SM4withSM3withCMAC")))) {
            SetReturnCodeAbnormal("8995", algo);
            return null;
        }
        // The result always has two slots; the second is filled only for the combined
        // 3DESwithSHA1&&SM4withSM3 algorithm.
        String[] result = new String[2];

        //输入因子格式校验
        if (!GF.verifyHex(bTransferFactor_Hex)) {
            SetReturnCodeAbnormal("8996", bTransferFactor_Hex);
            return null;
        }
        if (!GF.verifyBase64(bTransferPBBase64)) {
            SetReturnCodeAbnormal("8996", bTransferPBBase64);
            return null;
        }
        // The transfer key is only checked for null here; its format is left to the remote side.
        if (sPikFrom == null) {
            SetReturnCodeAbnormal("8996", sPikFrom);
            return null;
        }

        // The request carries this instance's storeFactor and the three transfer values, whatever
        // algorithm was chosen.
        EbankpOffsetBean bean = new EbankpOffsetBean();
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setPikfrom(sPikFrom);
        bean.setStoreFactor(storeFactor);
        bean.setTransferFactor(bTransferFactor_Hex);
        bean.setTransferPinblock(bTransferPBBase64);
        String apiName=null;
        // Only SM4withSM3withCMAC goes to generate2; the other three names share generate and
        // differ only in which reply fields are returned below.
        if(algo.equalsIgnoreCase("SM4withSM3withCMAC")){
            apiName="EbankpOffset.generate2";
        } else{
            apiName="EbankpOffset.generate";
        }
        bean.setApiName(apiName);
        EbankpOffsetBean bean_reback = (EbankpOffsetBean) (Communication.travel(bean));
        if (bean_reback == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }

        String resoncode = bean_reback.getReturnCode();
        if (isReturnCodeNormal(resoncode)) {
            // For example, 3DESwithSHA1 returns {sha1, null}, while SM4withSM3 and
            // SM4withSM3withCMAC return {sm4pass, null}.
            if(algo.equalsIgnoreCase("3DESwithSHA1&&SM4withSM3")){
                result[0] = bean_reback.getStoreSha1();
                result[1] = bean_reback.getStoreSm4pass();
            }
            else if(algo.equalsIgnoreCase("3DESwithSHA1")){
                result[0] = bean_reback.getStoreSha1();
                result[1] = null;
            }
            else if(algo.equalsIgnoreCase("SM4withSM3") || algo.equalsIgnoreCase("SM4withSM3withCMAC")){
                result[0] = bean_reback.getStoreSm4pass();
                result[1] = null;
            }
            // Both reply values are kept in the fields for every algorithm, so getStoreSm4pass
            // shows the latest generate result even when only the hash was returned.
            this.store3DesSha1 = bean_reback.getStoreSha1();
            this.storeSm4pass = bean_reback.getStoreSm4pass();
        } else {
            SetReturnCodeAbnormal(resoncode, bean.mapToString(), bean_reback.mapToString());

            return null;
        }
        return result;
    }

    /**
     * EbankpEnvelope.Offset.Gen
     * 接口功能：从信封导致存放因子
     * @param inputBean 包含信封，存储因子
     * @return String[] String类型Base64编码的存储密文 //DES, key way
     * @description: 如果返回结果为null，可以调用getMessage获取错误码和错误信息
     **/
    public String[] generateFromPinblockEnvelope(PinblockEnvelope inputBean){
        // Uses the combined algorithm, so a successful call returns a two-element {sha1, sm4pass}
        // array.
        return generateFromPinblockEnvelope(inputBean,"3DESwithSHA1&&SM4withSM3");
    }

    /**
     * EbankpEnvelope.Offset.Gen
     * 接口功能：生成储存因子
     * @param inputBean 包含置换后的存储密文、密钥，传输因子
     * @param algo 算法
     * @return String[] String类型Base64编码的存储密文 //DES , key way
     * @description: 如果返回结果为null，可以调用getMessage获取错误码和错误信息
     **/
    public String[] generateFromPinblockEnvelope(PinblockEnvelope inputBean, String algo){
        // The envelope pinblock is sent as it is, with no format check in this method.
        String sEnvelopePB = inputBean.getPinblock();

        // The bean is held as the base TranMessageBean type, so each setter call casts it back to
        // EbankpEnvelopeOffsetBean.
        TranMessageBean bean = new EbankpEnvelopeOffsetBean();
        // Only the combined name, which selects Gen, and SM4withSM3withCMAC, which selects Gen2,
        // are accepted; any other name gets reason 8995 and returns null.
        if(algo.equalsIgnoreCase("3DESwithSHA1&&SM4withSM3")){
            ((EbankpEnvelopeOffsetBean) bean).setApiName("EbankpEnvelope.Offset.Gen");
        }
        else if(algo.equalsIgnoreCase("SM4withSM3withCMAC")){
            ((EbankpEnvelopeOffsetBean) bean).setApiName("EbankpEnvelope.Offset.Gen2");
        }
        else{
            SetReturnCodeAbnormal("8995", algo);
            return null;
        }
        ((EbankpEnvelopeOffsetBean) bean).setEnvelope(sEnvelopePB);
        ((EbankpEnvelopeOffsetBean) bean).setFlag(HSMConstants.DOMESTIC_FLAG);
        ((EbankpEnvelopeOffsetBean) bean).setStoreFactor(storeFactor);
        TranMessageBean tmpBean_reback = Communication.travel(bean);
        if(tmpBean_reback == null){
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }
        EbankpEnvelopeOffsetBean bean_reback = (EbankpEnvelopeOffsetBean)tmpBean_reback;
        String resoncode = bean_reback.getReturnCode();
        if(isReturnCodeNormal(resoncode))
        {
            // The array length depends on the algorithm: two elements {sha1, sm4pass} for the
            // combined name and one element {sm4pass} for CMAC. Unlike generate, this method
            // doesn't update any field.
            String[] result = null;
            if(algo.equalsIgnoreCase("3DESwithSHA1&&SM4withSM3")){
                result = new String[2];
                result[0] = bean_reback.getStoreSha1();
                result[1] = bean_reback.getStoreSm4pass();

            }
            else if(algo.equalsIgnoreCase("SM4withSM3withCMAC")){
                result = new String[1];
                result[0] = bean_reback.getStoreSm4pass();
            }
            return result;
        }
        else
        {
            SetReturnCodeAbnormal(resoncode,bean.mapToString(),bean_reback.mapToString());
            return null;
        }
    }

    /**
     * EbankpEnvelope.Offset.Gen2
     * 接口功能：生成储存因子
     * @param inputBean 包含置换后的存储密文、密钥，传输因子
     * @return String[] String类型Base64编码的存储密文 //DES , key way
     * @description: 如果返回结果为null，可以调用getMessage获取错误码和错误信息
     **/
    public String[] generateFromPinblockEnvelope2(PinblockEnvelope inputBean){
        // Same as calling generateFromPinblockEnvelope with SM4withSM3withCMAC, so a successful
        // call returns a one-element array.
        return generateFromPinblockEnvelope(inputBean,"SM4withSM3withCMAC");
    }

    public String getNewStore3DesSha1() {
        return newStore3DesSha1;
    }

    public String getNewStoreSm4pass() {
        return newStoreSm4pass;
    }

    public String getStoreSm4pass() {
        return storeSm4pass;
    }

    /**
     * EbankpAlterpass.generate
     * 接口功能：生成储存因子
     * @param inputBean 包含置换后的存储密文  密钥，传输因子
     * @param inputBeanN 包含置换后的新存储密文  密钥，传输因子
     * @param algo 算法
     * @return String[] String类型Base64编码的存储密文 //DES , key way
     * @description: 如果返回结果为null，可以调用getMessage获取错误码和错误信息
     **/
    public String[] modify(SM4TransferPinblock inputBean, SM4TransferPinblock inputBeanN, String algo) {
        // The accepted names SHA1, SM4withSM3 and SM4withSM3&&SM4withSM3withCMAC later select
        // alter type 1, 2 or 3; any other name, or null, gets reason 8995.
        if (!(algo != null && (algo.equalsIgnoreCase("SHA1") || algo.equalsIgnoreCase("SM4withSM3") || algo.equalsIgnoreCase("SM4withSM3&&SM4withSM3withCMAC")))) {
            SetReturnCodeAbnormal("8995", algo);
            return null;
        }

        // inputBean carries the current PIN and inputBeanN the new PIN; both are checked the same
        // way before any request is built.
        String bTransferPBBase64 = inputBean.getTransferPinblock();
        String sPikFrom = inputBean.getPikFrom();
        String bTransferFactor_Hex = inputBean.getTransferFactor();

        String bTransferPBBase64n = inputBeanN.getTransferPinblock();
        String sPikFromn = inputBeanN.getPikFrom();
        String bTransferFactor_Hexn = inputBeanN.getTransferFactor();

        String[] result = new String[2];

        //检查输入因子是否能通过格式校验
        if (!GF.verifyHex(bTransferFactor_Hex)) {
            SetReturnCodeAbnormal("8996", bTransferFactor_Hex);
            return null;
        }

        if (!GF.verifyBase64(bTransferPBBase64)) {
            SetReturnCodeAbnormal("8996", bTransferPBBase64);
            return null;
        }

        if (!GF.verifyHex(bTransferFactor_Hexn)) {
            SetReturnCodeAbnormal("8996", bTransferFactor_Hexn);
            return null;
        }

        if (!GF.verifyBase64(bTransferPBBase64n)) {
            SetReturnCodeAbnormal("8996", bTransferPBBase64n);
            return null;
        }

        //检查新旧传输因子是否一致
        if (!bTransferFactor_Hex.equalsIgnoreCase(bTransferFactor_Hexn)) {
            // The request below carries a single transfer factor, so the old and new pinblocks
            // must use the same one; the hex strings are compared without regard to case.
            SetReturnCodeAbnormal("8996", "新旧传输密文的传输因子不一致");
            return null;
        }

        if (sPikFrom == null) {
            SetReturnCodeAbnormal("8996", sPikFrom);
            return null;
        }

        if (sPikFromn == null) {
            SetReturnCodeAbnormal("8996", sPikFromn);
            return null;
        }

        //检查新旧传输密钥是否一致
        if (!sPikFrom.equalsIgnoreCase(sPikFromn)) {
            // The request likewise carries a single pikFrom, so both inputs must name the same
            // transfer key.
            SetReturnCodeAbnormal("8996", "新旧传输密文的传输密钥pikFrom上送不一致");
            return null;
        }

        EbankpAlterpassBean bean = new EbankpAlterpassBean();
        bean.setApiName("EbankpAlterpass.generate");
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setPikfrom(sPikFrom);
        bean.setStoreFactor(storeFactor);
        bean.setTransferFactor(bTransferFactor_Hex);
        bean.setTransferPinblock(bTransferPBBase64);
        bean.setTransferPinblockn(bTransferPBBase64n);

        // Since algo was limited above, exactly one of these three branches runs. SHA1 needs a hex
        // storeSha1, SM4withSM3 needs a Base64 storeSm4pass, and the combined name only needs a
        // storeSm4pass that isn't blank.
        if (algo.equalsIgnoreCase("SHA1")) {
            if (!GF.verifyHex(storeSha1)) {
                SetReturnCodeAbnormal("8996", storeSha1);
                return null;
            }
            bean.setStoreSha1(storeSha1);
            bean.setAlterType("1");
        }

        if (algo.equalsIgnoreCase("SM4withSM3")) {
            if (!GF.verifyBase64(storeSm4pass)) {
                SetReturnCodeAbnormal("8996", storeSm4pass);
                return null;
            }
            bean.setStoreSm4pass(storeSm4pass);
            bean.setAlterType("2");
        }

        if (algo.equalsIgnoreCase("SM4withSM3&&SM4withSM3withCMAC")) {
            if (GF.isBlank(storeSm4pass)) {
                SetReturnCodeAbnormal("8996", storeSm4pass);
                return null;
            }
            bean.setStoreSm4pass(storeSm4pass);
            bean.setAlterType("3");
        }

        EbankpAlterpassBean bean_reback = (EbankpAlterpassBean) (Communication.travel(bean));
        if (bean_reback == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }

        String resoncode = bean_reback.getReturnCode();
        if (isReturnCodeNormal(resoncode)) {
            // On success both new values go into the new* fields and are returned as {sha1,
            // sm4pass}; the old store fields are not changed.
            result[0] = newStore3DesSha1 = bean_reback.getStoreSha1o();
            result[1] = newStoreSm4pass = bean_reback.getStoreSm4passo();

        } else {
            SetReturnCodeAbnormal(resoncode, bean.mapToString(), bean_reback.mapToString());

            return null;
        }
        return result;
    }

    /**
     * EbankpVesha1Offset.generate&EbankpVesm4.verify
     * 接口功能：校验密保口令
     * @param inputBean 包含置换后的存储密文、密钥，传输因子
     * @param algo 算法
     * @return boolean true表示通过，false表示失败
     * @description: 如果返回结果为false，可以调用getMessage获取错误码和错误信息
     **/
    public boolean verify(SM4TransferPinblock inputBean, String algo) {
        // Same input extraction as generate; the stored values compared against come from this
        // instance's fields.
        String bTransferPBBase64 = inputBean.getTransferPinblock();
        String sPikFrom = inputBean.getPikFrom();
        String bTransferFactor_Hex = inputBean.getTransferFactor();

        // Accepts the same three names as modify; anything else, or null, gets reason 8995 and
        // returns false.
        if (!(algo != null && (algo.equalsIgnoreCase("SHA1") ||
                algo.equalsIgnoreCase("SM4withSM3") || algo.equalsIgnoreCase("SM4withSM3&&SM4withSM3withCMAC")))) {
            SetReturnCodeAbnormal("8995", algo);
            return false;
        }

        if (!GF.verifyHex(bTransferFactor_Hex)) {
            SetReturnCodeAbnormal("8996", bTransferFactor_Hex);
            return false;
        }
        if (!GF.verifyBase64(bTransferPBBase64)) {
            SetReturnCodeAbnormal("8996", bTransferPBBase64);
            return false;
        }

        // The result only becomes false through an early return, so a true result means every
        // request sent for the chosen algorithm answered with a normal code.
        boolean result = true;

        // The SHA1 branch checks the stored hash and, on success, copies the reply's SM4
        // ciphertext into storeSm4pass, so a SHA1 verify can supply the ciphertext used by later
        // SM4 calls.
        if (algo.equalsIgnoreCase("SHA1")) {
            if (!GF.verifyHex(storeSha1)) {
                SetReturnCodeAbnormal("8996", storeSha1);
                return false;
            }

            EbankpVesha1OffsetBean bean = new EbankpVesha1OffsetBean();
            bean.setApiName("EbankpVesha1Offset.generate");
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
            // pikFrom is checked only after the stored value, so errors are reported in this
            // order: algorithm, factor, pinblock, stored value, then transfer key.
            if (sPikFrom == null) {
                SetReturnCodeAbnormal("8996", sPikFrom);
                return false;
            } else bean.setPikfrom(sPikFrom);
            bean.setStoreFactor(storeFactor);
            bean.setTransferFactor(bTransferFactor_Hex);
            bean.setTransferPinblock(bTransferPBBase64);
            bean.setStoreSha1(storeSha1);
            EbankpVesha1OffsetBean bean_reback = (EbankpVesha1OffsetBean) (Communication.travel(bean));
            if (bean_reback == null) {
                SetReturnCodeToBeanNullError("8999", bean.mapToString());
                return false;
            }
            String resoncode = bean_reback.getReturnCode();
            if (isReturnCodeNormal(resoncode)) {
                result = true;   //3Des走成功，SM4是两个变量
                this.storeSm4pass = bean_reback.getStoreSm4pass();
            } else {
                SetReturnCodeAbnormal(resoncode, bean.mapToString(), bean_reback.mapToString());

                return false;
            }
        }

        //sm4的验证算法
        if (algo.equalsIgnoreCase("SM4withSM3") || algo.equalsIgnoreCase("SM4withSM3&&SM4withSM3withCMAC")) {
            // Both SM4 names use the same EbankpVesm4.verify request; the combined name isn't
            // marked any differently in what is sent.
            if (GF.isBlank(storeSm4pass)) {
                SetReturnCodeAbnormal("8996", storeSm4pass);
                return false;
            }

            EbankpVesm4Bean bean = new EbankpVesm4Bean();
            bean.setApiName("EbankpVesm4.verify");
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
            if (sPikFrom == null) {
                SetReturnCodeAbnormal("8996", sPikFrom);
                return false;
            } else bean.setPikfrom(sPikFrom);
            bean.setStoreFactor(storeFactor);
            bean.setTransferFactor(bTransferFactor_Hex);
            bean.setTransferPinblock(bTransferPBBase64);
            bean.setStoreSm4pass(storeSm4pass);
            EbankpVesm4Bean bean_reback = (EbankpVesm4Bean) (Communication.travel(bean));
            if (bean_reback == null) {
                SetReturnCodeToBeanNullError("8999", bean.mapToString());
                return false;
            }
            String resoncode = bean_reback.getReturnCode();
            if (isReturnCodeNormal(resoncode)) {
                // A successful check replaces storeSm4pass with the ciphertext the reply returns.
                this.storeSm4pass = bean_reback.getStoreSm4pass();
            } else {
                SetReturnCodeAbnormal(resoncode, bean.mapToString(), bean_reback.mapToString());

                return false;
            }
        }
        return result;
    }

    /**
     * SM4口令因子判断生成存储密文
     * @param storeFactor 储存因子
     * @param storeSm4pass 校验后传回的口令密文
     * @return String[]
     * @description: 密文保存格式E02#@因子#@口令密文
     **/
    public String[] storeSm4PassJudge(String storeFactor, String storeSm4pass){
        // Works only on its parameters and leaves the fields alone. For example, factor "01" with
        // a ciphertext c that passes GF.verifyBase64 gives {"E02#@01#@c"}; a null factor or a
        // ciphertext that fails the check is returned unchanged, still in a one-element array.
        String[] result = {storeSm4pass};
        if(GF.verifyBase64(storeSm4pass) && storeFactor != null) {
            result[0] = String.format("E02#@%s#@%s", storeFactor, storeSm4pass);
        }
        return result;
    }
 }
