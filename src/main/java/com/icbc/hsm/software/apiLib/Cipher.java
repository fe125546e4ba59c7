/*
 * Applies one fixed set of symmetric settings (algorithm, chain mode, padding, IV) to byte arrays,
 * streams and several self-describing envelope formats. Plain encipher and decipher go through the
 * private cipher methods, which check that the key fits the algorithm and then delegate to
 * SymmetricCipher. The hash and seal-hash variants build two beans that share the same version,
 * algorithm string, IV and key check value or CEK. One bean carries the ciphertext and a mac. The
 * other has a digest or HMAC of the plaintext in place of the ciphertext, and the mac is computed
 * over it; the receiving methods rebuild that second bean and compare. The iv field is shared
 * state: decipherHash, sealHash, sealHash2, unSealHash, unSealHash2 and setIV overwrite it, and
 * later calls on the same instance reuse the new value.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.engine.ICBC_SWSOFT_JNI_UTILS;
import com.icbc.hsm.json.bean.EncipherHashBean;
import com.icbc.hsm.json.bean.SealHashBean;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.KeyManagerHandle;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SansceAlgHandle;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;

public class Cipher {
    /**
     * Label passed to Rules.parmCheck with the algorithm and key; the check throws
     * ParmErrorException when parmCheck returns false.
     */
    private static final String apiName = "cipher";
    private String algorithm = null;
    private String chainMode = null;
    private String padMode = null;
    private byte[] iv = null;
    /**
     * The IV is copied here, so the caller can reuse its array. setIV, in contrast, stores the
     * caller's array itself.
     */
    private Cipher(String Algorithm,String ChainMode,String PadMode,byte[] iv){
        this.algorithm = Algorithm;
        this.chainMode = ChainMode;
        this.padMode = PadMode;
        if (iv != null) {
            this.iv = new byte[iv.length];
            System.arraycopy(iv, 0, this.iv, 0, iv.length);
        }
    }
    /**
     * Streaming counterpart of the byte-array cipher; the long result is whatever
     * SymmetricCipher.streamCipher reports for the processed stream.
     */
    private long cipher(HsmKeyParameter keyParameter,InputStream in,OutputStream out,boolean isEncryption)throws Exception{
        if(Rules.parmCheck(this.algorithm, keyParameter, this.apiName)== false){
            throw new ParmErrorException("key type error!");
        }
        return SymmetricCipher.streamCipher(this.algorithm,this.chainMode,this.padMode,isEncryption,keyParameter,this.iv,in,out);
    }
    private byte[] cipher(HsmKeyParameter keyParameter,byte[] in,boolean isEncryption)throws Exception{
        if(Rules.parmCheck(this.algorithm, keyParameter, this.apiName)== false){
            throw new ParmErrorException("key type error!");
        }
        return SymmetricCipher.blockCipher(this.algorithm,this.chainMode,this.padMode,isEncryption,keyParameter,this.iv,in);
    }
    /**
     * Asymmetric names get null chain mode and padding; any other name defaults to CBC with
     * PKCS5PADDING and no IV, e.g. "SM4" becomes SM4/CBC/PKCS5PADDING with iv null.
     */
    public static Cipher getInstance(String Algorithm){
        if("SM2".equalsIgnoreCase(Algorithm) || "RSA".equalsIgnoreCase(Algorithm) || "RSA-OAEP".equalsIgnoreCase(Algorithm)) {
            return getInstance(Algorithm, null, null, null);
        } else {
            return getInstance(Algorithm, "CBC", "PKCS5PADDING", null);
        }
    }
    public static Cipher getInstance(String Algorithm,String Mode,String PadMode){
        return getInstance(Algorithm,Mode,PadMode,null);
    }
    /**
     * No validation happens at construction; an unsupported algorithm, mode or padding only fails
     * when a cipher method runs.
     */
    public static Cipher getInstance(String Algorithm,String Mode,String PadMode,byte[] iv){
        return new Cipher(Algorithm,Mode,PadMode,iv);
    }
    public long decipher(HsmKeyParameter keyParameter,InputStream in,OutputStream out) throws Exception{
        return cipher(keyParameter,in,out,false);
    }
    public byte[] decipher(HsmKeyParameter keyParameter,byte[] in) throws Exception{
        return cipher(keyParameter,in,false);
    }

    /**
     * Accepts the output of encipherHash (version E0) or encipherHash2 (version E1), as URL-safe
     * Base64 of JSON or as the JSON text itself. It decrypts with the IV carried in the data,
     * rebuilds the sender's MAC input and returns the plaintext only if the recomputed mac
     * matches.
     */
    public byte[] decipherHash(HsmKeyParameter keyParameter,String plainLiteral)throws Exception{
        ICBC_SWSOFT_JNI_UTILS native_api = new ICBC_SWSOFT_JNI_UTILS();
        String checkMac = null;
        EncipherHashBean encipherHashBean = new EncipherHashBean(null);
        if(Rules.parmCheck(this.algorithm,keyParameter,apiName)==false){
            throw new ParmErrorException("decipherHash:key&algorithm&apiName inconformity!");
        }
        if(plainLiteral==null || plainLiteral.length()<=0){
            throw new ParmErrorException("decipherHash:encipher data is empty！");
        }
        String jsonStr = null;
        try {
            // When the input does not pass the URL-safe Base64 check, it is taken to already be
            // the JSON string.
            if(GF.verifyUrlBase64(plainLiteral)) jsonStr = new String(UrlBase64.decode(plainLiteral));
            else jsonStr = plainLiteral;
        }catch (Exception e){
            throw new ParmErrorException("decipherHash:data from Base64String to JsonString fail!"+e.getMessage());
        }
        try {
            encipherHashBean.stringToMap(jsonStr);
        }catch (Exception e){
            throw new ParmErrorException("decipherHash:stringToMap fail!"+e.getMessage());
        }
        // The mac is read before the bean is altered, because removeKey("mac") later drops it from
        // the map.
        String mac = encipherHashBean.getMac();
        byte[] plainData = null;
        try {
            // 解密业务密文
            byte[] data = UrlBase64.decode(encipherHashBean.getEncData());
            // The IV embedded by the sender replaces this.iv, so it stays on the instance after
            // this call returns.
            this.iv = UrlBase64.decode(encipherHashBean.getIv());
            // E0 uses the plain block cipher call; E1 passes the extra "1" argument, matching how
            // encipherHash2 and sealHash2 produce or consume their data.
            if(encipherHashBean.getVer().equals("E0")){
                plainData = SymmetricCipher.blockCipher(this.algorithm,this.chainMode,this.padMode,false,keyParameter,this.iv,data);
            }else if (encipherHashBean.getVer().equals("E1")){
                plainData = SymmetricCipher.blockCipher(this.algorithm,this.chainMode,this.padMode,false,keyParameter,this.iv,data,"1");
            }
        }catch (Exception e){
            throw new ParmErrorException("decipherHash:decipher fail!"+e.getMessage());
        }

        // 摘要比对
        if(encipherHashBean.getVer().equals("E0")){
            Hash futu_hash = Hash.getInstance("SM3");
            byte[] hashData = null;
            try {
                hashData = futu_hash.GenerateHash(plainData);
            }catch (Exception e){
                throw new ParmErrorException("decipherHash:first Hash fail!"+e.getMessage());
            }
            try{
                // With mac removed and encData set to the plaintext digest, the bean holds the
                // same fields encipherHash hashed in its second bean. mapToString must therefore
                // serialise them the same way for the values to agree.
                encipherHashBean.removeKey("mac");// 去除"mac"属性
                encipherHashBean.setEncData(UrlBase64.toBase64String(hashData));// 把h2密文数据替换成业务密文的摘要
            }catch(Exception e){
                throw new ParmErrorException("decipherHash:modify hash data fail!"+e.getMessage());
            }
            // 重新生成摘要字符串。
            String hStr = encipherHashBean.mapToString();
            try {
                checkMac = UrlBase64.toBase64String(futu_hash.GenerateHash(hStr.getBytes("UTF-8")));
            }catch (Exception e){
                throw new ParmErrorException("decipherHash:second Hash fail! maybe the hashData is error"+e.getMessage());
            }
        }else if (encipherHashBean.getVer().equals("E1")){
            // E1 check: the macKey field holds the MAC key encrypted under the data key, so
            // decrypting it with the same key and IV recovers the key whose hex form drives both
            // MAC calls.
            byte[] checkDigit = SymmetricCipher.blockCipher(this.algorithm,this.chainMode,this.padMode,false,keyParameter,this.iv,UrlBase64.decode(encipherHashBean.map.get("macKey")),"1");
            // The first MAC, over the plaintext, replaces encData, just as encipherHash2 set
            // encData in its second bean before computing the outer MAC.
            encipherHashBean.setEncData(UrlBase64.toBase64String(SansceAlgHandle.processReturnCode(native_api.WRP_ICBC_Symetric_Mac_generate(plainData,1,this.iv,Hex.toHexString(checkDigit),0,null,32),"decipherHash(WRP_ICBC_Symetric_Mac_generate): first Hmac fail!",false)));
            encipherHashBean.removeKey("mac");
            checkMac = UrlBase64.toBase64String(SansceAlgHandle.processReturnCode(native_api.WRP_ICBC_Symetric_Mac_generate(encipherHashBean.mapToString().getBytes("UTF-8"),1,this.iv,Hex.toHexString(checkDigit),0,null,32),"decipherHash(WRP_ICBC_Symetric_Mac_generate): second Hmac fail!",false));
        }

        // Both sides are URL-safe Base64 strings, compared without regard to case; a mismatch
        // throws instead of returning the plaintext.
        if(!mac.equalsIgnoreCase(checkMac)) throw new ParmErrorException("decipherHash:hash verify fail！");
        return plainData;
    }
    public long encipher(HsmKeyParameter keyParameter,InputStream in,OutputStream out) throws  Exception{
        return cipher(keyParameter,in,out,true);
    }
    public byte[] encipher(HsmKeyParameter keyParameter,byte[] in) throws  Exception{
        return cipher(keyParameter,in,true);
    }
    /**
     * Produces the E0 format: ciphertext, IV, key check value and algorithm string, plus a mac
     * equal to SM3 over a copy of those fields whose encData is SM3(message). The result is
     * URL-safe Base64 of the JSON form of the outgoing bean.
     */
    public String encipherHash(HsmKeyParameter keyParameter,byte[] message) throws Exception{
        EncipherHashBean recipherHashBean = new EncipherHashBean();
        EncipherHashBean encipherHashBean = new EncipherHashBean(null);
        recipherHashBean.setVer("E0");
        encipherHashBean.setVer("E0");
        if(Rules.parmCheck(this.algorithm,keyParameter,apiName)==false){
            throw new ParmErrorException("encipherHash:key&algorithm&apiName inconformity!");
        }
        if(message==null || message.length<=0){
            throw new ParmErrorException("encipherHash:encipher data is empty！");
        }
        BlockCipher encBlock = null;
        // The engine is only used for its block size when a random IV is needed: SM4 and AES give
        // 16 bytes, DES and DESede give 8.
        if("SM4".equalsIgnoreCase(this.algorithm)){
            encBlock = new SM4Engine();
        }else if("DES".equalsIgnoreCase(this.algorithm)){
            encBlock = new DESEngine();
        }else if("DESede".equalsIgnoreCase(this.algorithm)){
            encBlock = new DESedeEngine();
        }else if("AES".equalsIgnoreCase(this.algorithm)){
            encBlock = new AESEngine();
        }else{
            throw new ParmErrorException("encipherHash:symmetrical key Algorithm Name error:"+this.algorithm);
        }
        recipherHashBean.setEncAlg(this.algorithm+"/"+this.chainMode+"/"+this.padMode);
        encipherHashBean.setEncAlg(new String(this.algorithm+"/"+this.chainMode+"/"+this.padMode));
        // A local copy of the reference is used, so a generated IV is never stored in this.iv;
        // each call with no preset IV gets a fresh one, carried only in the output.
        byte[] iv = this.iv;
        if(iv == null){
            iv = new byte[encBlock.getBlockSize()];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(iv);
        }
        recipherHashBean.setIv(UrlBase64.toBase64String(iv));
        encipherHashBean.setIv(UrlBase64.toBase64String(iv));
        try {
            byte[] data = SymmetricCipher.blockCipher(this.algorithm,this.chainMode,this.padMode,true,keyParameter,iv,message);
            encipherHashBean.setEncData(UrlBase64.toBase64String(data));
        }catch (Exception e){
            throw new ParmErrorException("encipherHash:encipher fail!"+e.getMessage());
        }
        // The key check value goes into kid in both beans, so the mac also covers which key was
        // used.
        byte[] k = SymmetricCipher.getCheckValue(this.algorithm,keyParameter);
        recipherHashBean.setKid(UrlBase64.toBase64String(k));
        encipherHashBean.setKid(UrlBase64.toBase64String(k));
        Hash futu_hash = Hash.getInstance("SM3");
        byte[] h1 = null;
        try {
            h1 = futu_hash.GenerateHash(message);
        }catch (Exception e){
            throw new ParmErrorException("encipherHash:first Hash fail!"+e.getMessage());
        }
        // After this line the second bean differs from the outgoing one only in having encData =
        // SM3(message) and no mac field; its UTF-8 JSON is what gets hashed into the mac.
        recipherHashBean.setEncData(UrlBase64.toBase64String(h1));
        String hStr = recipherHashBean.mapToString();
        try {
            encipherHashBean.setMac(UrlBase64.toBase64String(futu_hash.GenerateHash(hStr.getBytes("UTF-8"))));
        }catch (Exception e){
            throw new ParmErrorException("encipherHash:second Hash fail!"+e.getMessage());
        }
        hStr = encipherHashBean.mapToString();
        // The outgoing JSON is Base64-wrapped, which is the form decipherHash detects with its
        // URL-safe Base64 check.
        return UrlBase64.toBase64String(hStr.getBytes("UTF-8"));
    }
    /**
     * Produces the E1 format: the same layout as encipherHash, but the integrity value is a MAC
     * computed by the native routine. Its key comes from exchangeKey and travels encrypted under
     * the data key in the macKey field.
     */
    public String encipherHash2(HsmKeyParameter keyParameter,byte[] message) throws Exception{
        EncipherHashBean recipherHashBean = new EncipherHashBean();
        EncipherHashBean encipherHashBean = new EncipherHashBean(null);
        recipherHashBean.setVer("E1");
        encipherHashBean.setVer("E1");
        if(Rules.parmCheck(this.algorithm,keyParameter,apiName)==false){
            throw new ParmErrorException("encipherHash2:key&algorithm&apiName inconformity!");
        }
        if(message==null || message.length<=0){
            throw new ParmErrorException("encipherHash2:encipher data is empty！");
        }
        recipherHashBean.setEncAlg(new String(this.algorithm + "/" + this.chainMode + "/" + this.padMode + "&&HMAC/SM3"));
        encipherHashBean.setEncAlg(new String(this.algorithm + "/" + this.chainMode + "/" + this.padMode + "&&HMAC/SM3"));
        SecureRandom random = new SecureRandom();
        byte[] ivBytes = this.iv;
        // A random IV is only generated when none is set and the chain mode is CBC: 8 bytes for
        // 3des, desede or des, and 16 bytes otherwise. As in encipherHash, it is not stored back
        // in this.iv.
        if (ivBytes == null && this.chainMode.equalsIgnoreCase("cbc")) {
            if (this.algorithm.equalsIgnoreCase("3des") || this.algorithm.equalsIgnoreCase("desede") || this.algorithm.equalsIgnoreCase("des")){
                ivBytes = new byte[8];
            } else {
                ivBytes = new byte[16];
            }
            random.nextBytes(ivBytes);
        }
        recipherHashBean.setIv(UrlBase64.toBase64String(ivBytes));
        encipherHashBean.setIv(UrlBase64.toBase64String(ivBytes));
        ICBC_SWSOFT_JNI_UTILS native_api = new ICBC_SWSOFT_JNI_UTILS();

        try {
            byte[] data = SymmetricCipher.blockCipher(this.algorithm,this.chainMode,this.padMode,true,keyParameter,ivBytes,message);
            encipherHashBean.setEncData(UrlBase64.toBase64String(data));
        }catch (Exception e){
            throw new ParmErrorException("encipherHash2:encipher fail!"+e.getMessage());
        }
        byte[] k = SymmetricCipher.getCheckValue(this.algorithm,keyParameter);
        recipherHashBean.setKid(UrlBase64.toBase64String(k));
        encipherHashBean.setKid(UrlBase64.toBase64String(k));

        KeyManagerHandle hander = new KeyManagerHandle();
        String modeParms;
        modeParms = new String(this.chainMode  + "&" + this.padMode);
        // exchangeKey returns the MAC key both in clear, under "key", and encrypted under the
        // caller's key with the same mode, padding and IV, under "encryptedKey". The encrypted
        // form is what decipherHash E1 later decrypts from macKey.
        HashMap<String,Object> hashMap = hander.exchangeKey(keyParameter, 16, this.algorithm, modeParms, ivBytes, "1");
        byte[] encryptedKey;
        encryptedKey = (byte[]) hashMap.get("encryptedKey");
        recipherHashBean.map.put("macKey",UrlBase64.toBase64String(encryptedKey));
        encipherHashBean.map.put("macKey",UrlBase64.toBase64String(encryptedKey));
        // The MAC routine takes the key as a hex string, so the clear key bytes are hex-encoded
        // once and reused for both MAC calls.
        String dudk = Hex.toHexString((byte[]) hashMap.get("key"));
        //计算原文的hmac值h2
        recipherHashBean.setEncData(UrlBase64.toBase64String(SansceAlgHandle.processReturnCode(native_api.WRP_ICBC_Symetric_Mac_generate(message,1,ivBytes,dudk,0,null,32),"encipherHash2: first Hmac fail!",false)));
        //计算所有属性值的hmac值
        encipherHashBean.setMac(UrlBase64.toBase64String(SansceAlgHandle.processReturnCode(native_api.WRP_ICBC_Symetric_Mac_generate(recipherHashBean.mapToString().getBytes("UTF-8"),1,ivBytes,dudk,0,null,32),"encipherHash2: second Hmac fail!",false)));
        // macKey is present in both beans, so it is part of the MAC input as well as the output.
        return UrlBase64.toBase64String(encipherHashBean.mapToString().getBytes("UTF-8"));
    }
    /**
     * Returns the internal array itself, so it reflects the last IV stored by the constructor,
     * setIV or any envelope method that overwrote it.
     */
    public byte[] getIV(){
        return this.iv;
    }
    /**
     * Human-readable summary of the current settings; the IV is shown in hex, or as the text null
     * when unset.
     */
    public String getParameter(){
        StringBuffer sb = new StringBuffer();
        sb.append("algorithm: ").append(this.algorithm).append("; ");
        sb.append("chainMode: ").append(this.chainMode).append("; ");
        sb.append("padMode: ").append(this.padMode).append("; ");
        sb.append("iv: ").append(this.iv==null? "null": Hex.toHexString(this.iv));

        return sb.toString();
    }

    /**
     * Both the 20-byte salt and the 32-byte password are fresh random values that are thrown away.
     * The PBKDF2/SM3 output of rootKeyLen bytes is therefore just a random session key and cannot
     * be re-derived.
     */
    private byte[] generateRandom(int rootKeyLen) throws Exception{
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[20];
        random.nextBytes(salt);
        byte[] password = new byte[32];
        random.nextBytes(password);
        return PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, rootKeyLen,
                salt, password, 16);
    }


    /**
     * 获取 RSA 公钥加密的数字信封密文
     * @param rsaKey RSA 公钥
     * @param msg 待加密数据
     * @return 对称密钥秘钥密文   业务密文tag  业务密文

     */
    public String[] rsaDigitalEnvelope(HsmKeyParameter rsaKey,byte[] msg) throws Exception {

        // Returns hex strings of the wrapped key, the last 16 bytes of the symmetric ciphertext,
        // and the bytes before them. For 48 bytes of ciphertext, str[1] is bytes 32 to 47 and
        // str[2] is bytes 0 to 31, so the ciphertext must be at least 16 bytes long.
        if(rsaKey == null || msg == null)
            throw new Exception("Rsa public key or data is null. Please check.");

        // OAEP with SHA-256 is forced here; seal only falls back to PKCS1PADDING when padding is
        // null.
        SealedPackage sealedPackage=this.seal(rsaKey,msg,"OAEPWITHSHA-256ANDMGF1PADDING");
        byte[] encryptedData =sealedPackage.getEncryptedData();
        String[] str =new String[3];
        str[0] = Hex.toHexString(sealedPackage.getEncryptedKey());
        str[1] = Hex.toHexString(encryptedData,encryptedData.length-16,16);
        str[2] = Hex.toHexString(encryptedData,0,encryptedData.length-16);
        return str;
    }

    /**
     * 生成数字信封密文
     *
     * @param encryKey 加密公钥
     * @param msg      待加密数据
     * @return SealedPackage
     */
    public SealedPackage seal(HsmKeyParameter encryKey, byte[] msg,String padding) throws Exception {
        // Key length follows the algorithm name: DES 8, DESede 24, AES 32, SM4 16. Any other name
        // leaves 0, which is passed to the key generator as is.
        HsmKeyParameter keyParm = null;
        int rootKeyLen = 0;
        if("DES".equalsIgnoreCase(this.algorithm)){
            rootKeyLen = 8;
        }else if("DESede".equalsIgnoreCase(this.algorithm)){
            rootKeyLen = 24;
        }else if("AES".equalsIgnoreCase(this.algorithm)){
            rootKeyLen = 32;
        }else if("SM4".equalsIgnoreCase(this.algorithm)){
            rootKeyLen = 16;
        }
        // A new session key is made on every call; it leaves this method only wrapped in
        // sessionKey.
        byte[] randomSessionKey = this.generateRandom(rootKeyLen);

        byte[] sessionKey =null;
        // 加密会话密钥
        if ("RSA".equalsIgnoreCase(encryKey.getAlgorithm())) {

            // For an RSA key a null padding becomes PKCS1PADDING, and the effective padding is
            // what ends up in cipherParameters.
            if(padding==null)
                padding="PKCS1PADDING";
            sessionKey = AsymmetricCipher.encipher(padding, true, encryKey, randomSessionKey);
        }
        // For an SM2 key a null padding becomes "SM2". Key algorithms other than RSA and SM2 leave
        // sessionKey null.
        if ("SM2".equalsIgnoreCase(encryKey.getAlgorithm())) {

            if(padding==null)
                padding="SM2";
            sessionKey = AsymmetricCipher.encipher(padding, true, encryKey, randomSessionKey);
        }
        // 加密业务密文
        if (IcbcEnvironment.isICBCEnvironment())
            keyParm = TempKeyBuilder.LoadKey(algorithm, false, randomSessionKey);
        else
            keyParm = ClearKeyParameter.getInstance(algorithm, false, randomSessionKey);

        // The data is encrypted with this.iv as configured; seal does not generate or return an
        // IV, so unseal must be given the same IV through getInstance or setIV.
        byte[] encryptedData = SymmetricCipher.blockCipher(algorithm, chainMode, padMode, true, keyParm, this.iv, msg);

        // 加密参数
        String cipherParameters = padding + ";" + algorithm + "/" + chainMode + "/" + padMode;

        // The format is padding;algorithm/mode/pad. For example, an RSA key with null padding and
        // SM4/CBC/PKCS5PADDING gives "PKCS1PADDING;SM4/CBC/PKCS5PADDING".
        return new SealedPackage(sessionKey, encryptedData, cipherParameters);
    }
    /**
     * 数字信封封装器
     */
    public class SealedPackage {

        /** 加密对称密钥包 */
        private byte[] encryptedKey;

        /** 加密业务文件包 */
        private byte[] encryptedData;

        /** 加密参数 */
        private String cipherParameters;
        /**
         * The arrays are stored as given, without copies, and the getters return those same
         * arrays.
         */
        SealedPackage(byte[] encryptedKey, byte[] encryptedData, String parameters) {
            this.encryptedKey = null;
            this.encryptedData = null;
            this.cipherParameters = null;
            this.encryptedKey = encryptedKey;
            this.encryptedData = encryptedData;
            this.cipherParameters = parameters;
        }
        public String getCipherParameters() {
            return this.cipherParameters;
        }

        public byte[] getEncryptedData() {
            return this.encryptedData;
        }

        public byte[] getEncryptedKey() {
            return this.encryptedKey;
        }
    }

    /**
     * 数字信封（SM3摘要校验）
     * @param envelopePublicKey 数字信封公钥
     * @param originContents 待加密原文
     * @return 数字信封密文 base64编码
     * @throws Exception
     */
    public String sealHash(String envelopePublicKey,byte[] originContents)throws Exception{
        // Seals with the E0 layout. A random symmetric key and its CEK come from generateEnvelope
        // on the given public key; the data is encrypted under that key, and the mac is SM3 over a
        // copy of the bean whose encData is SM3 of the plaintext.
        SealHashBean recipherHashBean = new SealHashBean();
        HsmKeyParameter keyParameter = null;
        SealHashBean encipherHashBean = new SealHashBean(null);
        String secretKey;
        String cek ;
        if(envelopePublicKey==null || envelopePublicKey.length()<=0 || originContents==null || originContents.length<=0){
            throw new ParmErrorException("sealHash:key is empty !");
        }
        // These names are compared case-sensitively, so "sm4" is rejected here even though the
        // engine selection below ignores case.
        if(!this.algorithm.equals("SM4") && !this.algorithm.equals("DESede") && !this.algorithm.equals("DES") && !this.algorithm.equals("AES")){
            throw new ParmErrorException("sealHash:algorithm is error!");
        }
        try {
            String keys[] = null;
            // The environment check decides whether the random key comes from KeyManager or from
            // ClearKeyFunction; restoreKeyHolder below must use the same source.
            if (IcbcEnvironment.isICBCEnvironment()) {
                keys = KeyManager.getInstance(this.algorithm).generateEnvelope(envelopePublicKey);     // 密钥管理器模式
            } else {
                keys = ClearKeyFunction.getInstance(this.algorithm).generateEnvelope(envelopePublicKey);     // 明文密钥模式
            }
            // keys[0] is a serialised key holder, turned into a usable key below; keys[1] is the
            // CEK that goes into the output so the private-key holder can recover the key.
            secretKey = keys[0];   // 秘钥
            cek =keys[1];
        }catch (Exception e){
            throw new ParmErrorException("sealHash:generateEnvelope to get random symmetric key fail!"+e.getMessage());
        }
        try {
            if (IcbcEnvironment.isICBCEnvironment()){
                keyParameter = KeyManager.restoreKeyHolder(secretKey).getHsmKeyParameter();     // 密钥管理器模式
            } else {
                keyParameter = ClearKeyFunction.restoreKeyHolder(secretKey).getHsmKeyParameter();  // 明文密钥模式
            }
        }catch (Exception e){
            throw new ParmErrorException("sealHash:Get symmetric key object fail!"+e.getMessage());
        }
        recipherHashBean.setVer("E0");
        encipherHashBean.setVer("E0");
        BlockCipher encBlock = null;
        if("SM4".equalsIgnoreCase(this.algorithm)){
            encBlock = new SM4Engine();
        }else if("DES".equalsIgnoreCase(this.algorithm)){
            encBlock = new DESEngine();
        }else if("DESede".equalsIgnoreCase(this.algorithm)){
            encBlock = new DESedeEngine();
        }else if("AES".equalsIgnoreCase(this.algorithm)){
            encBlock = new AESEngine();
        }
        recipherHashBean.setEncAlg(new String(this.algorithm + "/" + this.chainMode + "/" + this.padMode));
        encipherHashBean.setEncAlg(new String(this.algorithm + "/" + this.chainMode + "/" + this.padMode));
        // Unlike encipherHash, a generated IV is written into this.iv, so later calls on this
        // instance reuse it.
        if (this.iv == null) {
            this.iv = new byte[encBlock.getBlockSize()];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(this.iv);
        }
        recipherHashBean.setIv(UrlBase64.toBase64String(this.iv));
        encipherHashBean.setIv(UrlBase64.toBase64String(this.iv));

        try {
            byte[] data = SymmetricCipher.blockCipher(this.algorithm, this.chainMode, this.padMode, true, keyParameter, this.iv, originContents);
            encipherHashBean.setEncData(UrlBase64.toBase64String(data));
        }catch (Exception e){
            throw new ParmErrorException("sealHash:encipher fail!"+e.getMessage());
        }

        // The CEK is placed in both beans, so the mac also covers it.
        recipherHashBean.setCEK(cek);
        encipherHashBean.setCEK(cek);
        Hash futu_hash = Hash.getInstance("SM3");
        byte[] enchashData = null;
        try {
            enchashData = futu_hash.GenerateHash(originContents);
        }catch (Exception e){
            throw new ParmErrorException("sealHash:first Hash fail!"+e.getMessage());
        }
        recipherHashBean.setEncData(UrlBase64.toBase64String(enchashData));
        String hStr = recipherHashBean.mapToString();
        try {
            encipherHashBean.setMac(UrlBase64.toBase64String(futu_hash.GenerateHash(hStr.getBytes("UTF-8"))));
        }catch (Exception e){
            throw new ParmErrorException("sealHash:second Hash fail!"+e.getMessage());
        }
        // The result is URL-safe Base64 of the outgoing JSON, the form unSealHash decodes.
        hStr = encipherHashBean.mapToString();
        return UrlBase64.toBase64String(hStr.getBytes("UTF-8"));
    }

    /**
     * 数字信封（HMAC/SM3校验）
     * @param envelopePublicKey 数字信封公钥
     * @param originContents 待加密原文
     * @return 数字信封密文 base64编码
     * @throws Exception
     */
    public String sealHash2(String envelopePublicKey,byte[] originContents)throws Exception{
        // Seals with the E1 layout: the structure of sealHash, with the key always from
        // KeyManager, the "1" cipher variant, and a native MAC in place of the SM3 digests. The
        // MAC key is carried encrypted under the session key in macKey.
        SealHashBean recipherHashBean = new SealHashBean();
        SealHashBean encipherHashBean = new SealHashBean(null);
        String secretKey;
        String cek ;
        if(envelopePublicKey==null || envelopePublicKey.length()<=0 || originContents==null || originContents.length<=0){
            throw new ParmErrorException("sealHash2:key is empty !");
        }
        if(!this.algorithm.equals("SM4") && !this.algorithm.equals("DESede") && !this.algorithm.equals("DES") && !this.algorithm.equals("AES")){
            throw new ParmErrorException("sealHash2:algorithm is error!");
        }
        try {
            // 生成数字信封：keys[0] 为密钥信息，keys[1] 为 CEK
            String keys[] = KeyManager.getInstance(this.algorithm).generateEnvelope(envelopePublicKey);
            // keys[0] is restored into a key holder below; keys[1], the CEK, is copied into both
            // beans.
            secretKey = keys[0];
            cek =keys[1];
        }catch (Exception e){
            throw new ParmErrorException("sealHash2: generateEnvelope to get random symmetric key fail!"+e.getMessage());
        }
        recipherHashBean.setVer("E1");
        encipherHashBean.setVer("E1");
        SansceAlgHandle.selectAlgId(this.algorithm,this.padMode,this.chainMode);
        recipherHashBean.setEncAlg(new String(this.algorithm + "/" + this.chainMode + "/" + this.padMode + "&&HMAC/SM3"));
        encipherHashBean.setEncAlg(new String(this.algorithm + "/" + this.chainMode + "/" + this.padMode + "&&HMAC/SM3"));
        SecureRandom random = new SecureRandom();
        ICBC_SWSOFT_JNI_UTILS native_api = new ICBC_SWSOFT_JNI_UTILS();
        // When no IV is set, only the names 3des and desede get an 8-byte IV; every other
        // algorithm gets 16 random bytes. The IV is stored in this.iv.
        if (this.iv == null) {
            if (this.algorithm.equalsIgnoreCase("3des") || this.algorithm.equalsIgnoreCase("desede")) {
                this.iv = new byte[8];
            } else {
                this.iv = new byte[16];
            }
            random.nextBytes(this.iv);
        }
        recipherHashBean.setIv(UrlBase64.toBase64String(this.iv));
        encipherHashBean.setIv(UrlBase64.toBase64String(this.iv));
        // The restored holder supplies the session key both for encrypting the data and for
        // wrapping the MAC key.
        KeyManager.KeyHolder keyHolder = KeyManager.restoreKeyHolder(secretKey);
        byte[] encryRet = SymmetricCipher.blockCipher(this.algorithm, this.chainMode, this.padMode, true, keyHolder.getHsmKeyParameter(), this.iv, originContents, "1");
        encipherHashBean.setEncData(UrlBase64.toBase64String(encryRet));
        recipherHashBean.setCEK(cek);
        encipherHashBean.setCEK(cek);

        KeyManagerHandle hander = new KeyManagerHandle();
        String modeParms;
        modeParms = new String(this.chainMode  + "&" + this.padMode);
        // Same key exchange as encipherHash2, but under the session key. The encrypted MAC key is
        // what unSealHash2 decrypts from macKey.
        HashMap<String,Object> hashMap = hander.exchangeKey(keyHolder.getHsmKeyParameter(), 16, this.algorithm, modeParms, this.iv, "1");
        byte[] encryptedKey;
        encryptedKey = (byte[]) hashMap.get("encryptedKey");
        recipherHashBean.map.put("macKey",UrlBase64.toBase64String(encryptedKey));
        encipherHashBean.map.put("macKey",UrlBase64.toBase64String(encryptedKey));
        String dudk = Hex.toHexString((byte[]) hashMap.get("key"));

        // 计算原文的hmac值h2
        recipherHashBean.setEncData(UrlBase64.toBase64String(SansceAlgHandle.processReturnCode(native_api.WRP_ICBC_Symetric_Mac_generate(originContents,1,this.iv,dudk,0,null,32),"sealHash2: first Hmac fail!",false)));
        // 计算所有属性值的hmac值
        encipherHashBean.setMac(UrlBase64.toBase64String(SansceAlgHandle.processReturnCode(native_api.WRP_ICBC_Symetric_Mac_generate(recipherHashBean.mapToString().getBytes(),1,this.iv,dudk,0,null,32),"sealHash2: second Hmac fail!",false)));
        // Output is URL-safe Base64 of the JSON holding version, algorithm, IV, CEK, macKey,
        // ciphertext and mac.
        return UrlBase64.toBase64String(encipherHashBean.mapToString().getBytes("UTF-8"));
    }
    /**
     * Stores the caller's array without copying, so later changes to that array change the IV this
     * instance uses.
     */
    public void setIV(byte[] iv){
        this.iv = iv;
    }
    /**
     *
     * @param secretKey 解密数字信封的密钥
     * @param msg  数字信封密文 base64编码
     * @return 解密后的原文
     * @throws Exception
     */
    public byte[] unSealHash(HsmKeyParameter secretKey, String msg) throws Exception {
        // Reverses sealHash: it unwraps the session key from the CEK, decrypts, then recomputes
        // the two SM3 values and compares them with mac. A null or empty msg returns null instead
        // of throwing.
        HsmKeyParameter keyParameter = null;
        SealHashBean encipherHashBean = new SealHashBean(null);
        byte[] plainData = null;
        if(msg==null || msg.length()<=0){
            return plainData;
        }
        String jsonStr = null;
        try {
            jsonStr = new String(UrlBase64.decode(msg));
        }catch (Exception e){
            throw new ParmErrorException("unSealHash:data from UrlBase64String to JsonString fail!"+e.getMessage());
        }
        try {
            encipherHashBean.stringToMap(jsonStr);
        }catch (Exception e){
            throw new ParmErrorException("unSealHash:stringToMap fail!");
        }
        // mac is captured before removeKey drops it from the map.
        String mac = encipherHashBean.getMac();
        String cek = encipherHashBean.getCEK();
        String encData = encipherHashBean.getEncData();
        if(cek==null || cek.length()<=0 || encData==null || encData.length()<=0){
            throw new ParmErrorException("unSealHash:from SealHashBean map to get data is empty!");
        }
        // The same case-sensitive name check as sealHash, so both sides must use exactly SM4,
        // DESede, DES or AES.
        if(!this.algorithm.equals("SM4") && !this.algorithm.equals("DESede") && !this.algorithm.equals("DES") && !this.algorithm.equals("AES")){
            throw new ParmErrorException("unSealHash:algorithm is error!");
        }
        try {
            // Outside the key-manager environment secretKey is cast to ClearKeyParameter; any
            // other type fails there, and the catch below wraps the failure.
            if (IcbcEnvironment.isICBCEnvironment()) {
                keyParameter = KeyManager.getInstance(this.algorithm).decryptEnvelope(secretKey, cek);
            } else {
                keyParameter = ClearKeyFunction.getInstance(this.algorithm).decryptEnvelope((ClearKeyParameter) secretKey, cek);
            }
        }catch (Exception e){
            throw new ParmErrorException("unSealHash:decryptEnvelope to get random symmetric key fail!"+e.getMessage());
        }
        try {
            // 解密业务密文
            this.iv = UrlBase64.decode(encipherHashBean.getIv());
            byte[] data = UrlBase64.decode(encData);
            plainData = SymmetricCipher.blockCipher(this.algorithm, this.chainMode, this.padMode, false, keyParameter, this.iv, data);
        }catch (Exception e){
            throw new ParmErrorException("unSealHash:decipher business ciphertext fail!"+e.getMessage());
        }
        // 摘要比对
        Hash futu_hash = Hash.getInstance("SM3");
        byte[] hashData = null;
        try {
            hashData = futu_hash.GenerateHash(plainData);
        }catch (Exception e){
            throw new ParmErrorException("unSealHash:first Hash fail!"+e.getMessage());
        }
        try{
            // With mac removed and encData replaced by SM3(plaintext), the bean carries the fields
            // sealHash hashed in its second bean, including the CEK.
            encipherHashBean.removeKey("mac");// 去除"mac"属性
            encipherHashBean.setEncData(UrlBase64.toBase64String(hashData));// 把h2密文数据替换成业务密文的摘要
        }catch(Exception e){
            throw new ParmErrorException("unSealHash:modify hash data fail!"+e.getMessage());
        }
        // 重新生成摘要字符串。
        String hStr = encipherHashBean.mapToString();
        String checkMac = null;
        try {
            checkMac = UrlBase64.toBase64String(futu_hash.GenerateHash(hStr.getBytes("UTF-8")));
        }catch (Exception e){
            throw new ParmErrorException("unSealHash:second Hash fail! maybe the hashData is error"+e.getMessage());
        }
        // A mismatch throws, so the plaintext is only returned once the digest chain verifies.
        if(!mac.equalsIgnoreCase(checkMac)) throw new ParmErrorException("unSealHash:hash verify fail！");
        return plainData;
    }

    /**
     * 解数字信封（HMAC/SM3校验）
     * @param secretKey 解密数字信封的密钥
     * @param msg 数字信封密文 base64编码
     * @return 解密后的原文
     * @throws Exception
     */
    public byte[] unSealHash2(HsmKeyParameter secretKey, String msg) throws Exception {
        // Reverses sealHash2: it unwraps the session key via KeyManager, decrypts data and macKey
        // with the "1" variant, recomputes the inner and outer MACs, and compares the result with
        // mac. An empty msg returns null.
        HsmKeyParameter keyParameter = null;
        ICBC_SWSOFT_JNI_UTILS native_api = new ICBC_SWSOFT_JNI_UTILS();
        SealHashBean encipherHashBean = new SealHashBean(null);
        byte[] plainData = null;
        if(msg==null || msg.length()<=0){
            return plainData;
        }
        String jsonStr = null;
        try {
            jsonStr = new String(UrlBase64.decode(msg));
        }catch (Exception e){
            throw new ParmErrorException("unSealHash:data from UrlBase64String to JsonString fail!"+e.getMessage());
        }
        try {
            encipherHashBean.stringToMap(jsonStr);
        }catch (Exception e){
            throw new ParmErrorException("unSealHash2:stringToMap fail!");
        }
        String cek = encipherHashBean.getCEK();
        String encData = encipherHashBean.getEncData();
        if(cek==null || cek.length()<=0 || encData==null || encData.length()<=0){
            throw new ParmErrorException("unSealHash2: from SealHashBean map to get data is empty!");
        }
        if(!this.algorithm.equals("SM4") && !this.algorithm.equals("DESede") && !this.algorithm.equals("DES") && !this.algorithm.equals("AES")){
            throw new ParmErrorException("unSealHash2:algorithm is error!");
        }
        try {
            keyParameter = KeyManager.getInstance(this.algorithm).decryptEnvelope(secretKey, cek);
        }catch (Exception e){
            throw new ParmErrorException("unSealHash2: decryptEnvelope to get random symmetric key fail!"+e.getMessage());
        }
        // The IV from the envelope replaces this.iv and is reused for both decryptions and both
        // MAC calls.
        this.iv = UrlBase64.decode(encipherHashBean.getIv());
        byte[] data = UrlBase64.decode(encData);
        plainData = SymmetricCipher.blockCipher(this.algorithm, this.chainMode, this.padMode, false, keyParameter, this.iv, data, "1");
        // Decrypting macKey recovers the MAC key that sealHash2 obtained from exchangeKey, so the
        // MACs here use the same key as the sender's.
        byte[] checkDigit = SymmetricCipher.blockCipher(this.algorithm,this.chainMode,this.padMode,false,keyParameter,this.iv,UrlBase64.decode(encipherHashBean.map.get("macKey")),"1");
        // The inner MAC of the plaintext replaces encData, rebuilding the second bean sealHash2
        // used for the outer MAC.
        encipherHashBean.setEncData(UrlBase64.toBase64String(SansceAlgHandle.processReturnCode(native_api.WRP_ICBC_Symetric_Mac_generate(plainData,1,this.iv,Hex.toHexString(checkDigit),0,null,32),"unSealHash2: first Hmac fail!",false)));
        // mac is read only now, but before removeKey, so the stored value is still present.
        String mac = encipherHashBean.getMac();
        encipherHashBean.removeKey("mac");
        byte[] checkMac = SansceAlgHandle.processReturnCode(native_api.WRP_ICBC_Symetric_Mac_generate(encipherHashBean.mapToString().getBytes("UTF-8"),1,this.iv,Hex.toHexString(checkDigit),0,null,32),"unSealHash2: second Hmac fail!",false);
        // The recomputed MAC is Base64-encoded before the case-insensitive compare, matching how
        // sealHash2 stored it.
        if(!mac.equalsIgnoreCase(UrlBase64.toBase64String(checkMac))) throw new ParmErrorException("unSealHash2:Hmac verify fail！");
        return plainData;
    }
    /**
     * The false flag makes AsymmetricCipher unwrap the session key from encryptedKey with the
     * private key and given padding. The stream is then decrypted with this instance's mode,
     * padding and iv, which must match the values seal used.
     */
    public long unseal(HsmKeyParameter decKey,byte[] encryptedKey,String padding,InputStream dataInput,OutputStream dataOutput) throws Exception{
        byte[] key = AsymmetricCipher.encipher(padding,false,decKey,encryptedKey);
        HsmKeyParameter symmertricKey = null;
        if (IcbcEnvironment.isICBCEnvironment())
            symmertricKey = TempKeyBuilder.LoadKey(this.algorithm, false, key);
        else
            symmertricKey = ClearKeyParameter.getInstance(this.algorithm, false, key);
        return this.cipher(symmertricKey,dataInput,dataOutput,false);
    }
    /**
     * Byte-array form of unseal; note that padding comes last here but third in the stream form.
     * Like the stream form, it uses the iv currently stored on the instance.
     */
    public byte[] unseal(HsmKeyParameter decKey,byte[] encryptedKey,byte[] encryptedData,String padding) throws Exception{
        byte[] key = AsymmetricCipher.encipher(padding,false,decKey,encryptedKey);
        HsmKeyParameter symmertricKey = null;
        if (IcbcEnvironment.isICBCEnvironment())
            symmertricKey = TempKeyBuilder.LoadKey(this.algorithm, false, key);
        else
            symmertricKey = ClearKeyParameter.getInstance(this.algorithm, false, key);
        return this.cipher(symmertricKey,encryptedData,false);
    }



}
