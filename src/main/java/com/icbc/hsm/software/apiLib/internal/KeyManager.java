/*
 * Creates, wraps, imports and backs up symmetric session keys for one algorithm chosen when the
 * instance is built. Each exchangeKey overload makes a fresh key, either as random PBKDF2 output
 * or through KeyManagerHandle, and encrypts it under the caller's public or symmetric key. It
 * returns a KeyHolder that pairs the usable local key with the hex ciphertext; the importKey
 * overloads reverse that wrap. generateEnvelope and decryptEnvelope put the ciphertext into a
 * URL-safe Base64 JSON envelope and take it back out. backupKeyHolder and restoreKeyHolder turn a
 * holder into a semicolon-separated string, masking the key bytes with the environment's unique id
 * and checking them with an SM3 digest.
 */
package com.icbc.hsm.software.apiLib.internal;

import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.json.bean.GenerateEnvelopeBean;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.KeyManagerHandle;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.software.security.KeyLoader;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

import java.security.SecureRandom;
import java.util.HashMap;

public class KeyManager {
    public static final String API_NAME = "keyExchange";
    /**
     * RSA padding name used by AsymmetricWrap; it stays null until setParm is called, and null
     * means PKCS1PADDING. SM2 wrapping ignores it.
     */
    private String wrapMode;
    /**
     * Algorithm name fixed per instance. It decides the accepted key sizes, the check-value block
     * size, the cipher used on the symmetric wrap and import paths, and the algorithm of every key
     * object built here.
     */
    private String algorithmType;

    private KeyManager(String algorithmType) {
        this.algorithmType = algorithmType;

    }

    /**
     * Encrypts when wrap is true and decrypts when it is false, using the key's own algorithm
     * matched case-insensitively: RSA uses wrapMode and SM2 uses the SM2 scheme. Any other
     * algorithm matches neither branch and yields null.
     */
    private byte[] AsymmetricWrap(HsmKeyParameter key, byte[] plain, boolean wrap) throws Exception {

        byte[] encodeData = null;
        if ("RSA".equalsIgnoreCase(key.getAlgorithm())) {
            encodeData = AsymmetricCipher.encipher((wrapMode == null ? "PKCS1PADDING" : wrapMode), wrap, key, plain);
        }
        if ("SM2".equalsIgnoreCase(key.getAlgorithm())) {
            encodeData = AsymmetricCipher.encipher("SM2", wrap, key, plain);
        }


        return encodeData;
    }

    /**
     * Accepted byte lengths: DES 8, DESede 16 or 24, AES 16, 24 or 32, SM4 16. Algorithms not
     * listed, such as SM2, pass with any size including 0. For example, DES with 16 is rejected
     * and AES with 24 is accepted.
     */
    private boolean checkKeySize(int size) {
        if ("DES".equalsIgnoreCase(algorithmType) && size != 8) {
            return false;
        }
        if ("DESede".equalsIgnoreCase(algorithmType) && (size != 16 && size != 24)) {
            return false;
        }
        if ("AES".equalsIgnoreCase(algorithmType) && (size != 16 && size != 24 && size != 32)) {
            return false;
        }
        if ("SM4".equalsIgnoreCase(algorithmType) && size != 16) {
            return false;
        }
        return true;
    }

    /**
     * Returns size bytes from PBKDF2 over SM3, fed a fresh 20-byte random salt and a 32-byte
     * random password. Both inputs are discarded, so the output cannot be derived again and serves
     * as a random key.
     */
    private byte[] generateRandom(int size) throws Exception {
        // generate random
        SecureRandom r = new SecureRandom();
        byte[] salt = new byte[20];
        r.nextBytes(salt);
        byte[] password = new byte[32];
        r.nextBytes(password);

        return PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, size, salt, password, 16);
    }

    /**
     * Check value: enciphers one all-zero block (8 bytes for DES/DESede, 16 for AES/SM4) in ECB
     * without padding and returns the ciphertext as upper-case hex. Cipher failures propagate to
     * the caller.
     */
    public static String getCheckValue(ClearKeyParameter key) throws Exception {
        String algorithm = key.getAlgorithm();

        Cipher keyCipher = Cipher.getInstance(algorithm, "ECB", "NOPADDING");
        byte[] checkValue = null;

        if ("DES".equalsIgnoreCase(algorithm) || "DESede".equalsIgnoreCase(algorithm)) {

            checkValue = new byte[8];
        }
        if ("AES".equalsIgnoreCase(algorithm) || "SM4".equalsIgnoreCase(algorithm)) {
            checkValue = new byte[16];
        }

        checkValue = keyCipher.encipher(key, checkValue);

        return Hex.toHexString(checkValue).toUpperCase();
    }

    /**
     * Computes the same zero-block check value through SymmetricCipher. Any exception, including
     * one from an algorithm not listed, yields null instead of being thrown.
     */
    public static String getCheckValue(IcbcSymmetricKeyParameter key) {
        byte[] checkValue = null;

        if ("DES".equalsIgnoreCase(key.getAlgorithm()) || "DESede".equalsIgnoreCase(key.getAlgorithm())) {

            checkValue = new byte[8];
        }
        if ("AES".equalsIgnoreCase(key.getAlgorithm()) || "SM4".equalsIgnoreCase(key.getAlgorithm())) {
            checkValue = new byte[16];
        }

        try {
            checkValue = SymmetricCipher.blockCipher(key.getAlgorithm(), "ECB", "NOPADDING", true, key, null, checkValue);
            return Hex.toHexString(checkValue).toUpperCase();
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Every call returns a new, independent instance whose wrapMode starts as null.
     */
    public static KeyManager getInstance(String algorithmType) {

        return new KeyManager(algorithmType);
    }

    /**
     * Reverses backupKeyHolder. The input must split into exactly four ';' fields: algorithm,
     * masked key hex, SM3 digest hex and exported key. Malformed input, a digest mismatch or a
     * key-building failure returns null instead of throwing.
     */
    public static KeyHolder restoreKeyHolder(String algorithTypeHolder) {
        boolean isSm2 = false;
        ClearKeyParameter key = null;
        if (algorithTypeHolder == null || algorithTypeHolder.length() == 0) {
            return null;
        }
        String[] params = algorithTypeHolder.split(";");
        if (params.length != 4) {
            return null;
        }
        // This match is case-sensitive. The flag tells the key builders that the bytes are an SM2
        // private scalar rather than a symmetric key.
        if (params[0].equals("SM2")) {
            isSm2 = true;
        }

        byte[] plainKeyByte = Hex.decode(params[1]);
        //the next code to reverse the key
        byte[] isu = IcbcEnvironment.getUniqueId();
        // XOR is its own inverse, so repeating the backup's mask restores the plain key, over the
        // first min(key length, id length) bytes only. For example, a 24-byte key with a 16-byte
        // id unmasks bytes 0 to 15, and bytes 16 to 23 were never masked.
        int len = plainKeyByte.length > isu.length ? isu.length : plainKeyByte.length;
        for (int i = 0; i < len; i++) {
            plainKeyByte[i] = (byte) ((plainKeyByte[i] ^ isu[i]) & 0xff);
        }

        try {
            // get sm3 digest
            byte[] digest = MessageDigest.digest("SM3", plainKeyByte);
            // The digest was stored from the unmasked key. A different unique id or an altered
            // field therefore fails here; the hex comparison ignores case.
            if (!params[2].equalsIgnoreCase(Hex.toHexString(digest))) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        if (IcbcEnvironment.isICBCEnvironment()) {
            try {
                key = TempKeyBuilder.LoadKey(params[0], isSm2, plainKeyByte);
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                key = ClearKeyParameter.getInstance(params[0], isSm2, plainKeyByte);
            } catch (Exception e) {
                return null;
            }
        }
        // KeyHolder is an inner class, so a KeyManager for the stored algorithm is created to own
        // the restored holder.
        KeyManager km = KeyManager.getInstance(params[0]);
        return km.new KeyHolder(key, params[3]);
    }

    /**
     * Accepts the envelope either as URL-safe Base64 or as raw JSON, reads encKey and unwraps it
     * through the three-argument importKey with "1", the same value generateEnvelope passes. The
     * key argument is the unwrapping key and is replaced by the imported key; every failure
     * becomes a ParmErrorException.
     */
    public HsmKeyParameter decryptEnvelope(HsmKeyParameter key, String envelope) throws Exception {
        byte[] keycipher = null;
        GenerateEnvelopeBean GEbean = new GenerateEnvelopeBean();
        if (envelope == null || envelope.length() <= 0) {
            throw new ParmErrorException("decryptEnvelope:Decipher data is empty！" + envelope);
        } else {
//			判断envelope数据是否需要解码
            boolean isBase64 = GF.verifyUrlBase64(envelope);
            String envelopeData = envelope;
            if (isBase64) {
//				调用Base64工具的decode方法将字符串解码
                envelopeData = new String(UrlBase64.decode(envelope));
            }
//			将Json字符串转换成Java对象
            try {
                GEbean.stringToMap(envelopeData);
            } catch (Exception e) {
                throw new ParmErrorException("decryptEnvelope:StringToMap fail!" + e.getMessage());
            }
//			调用信封Java对象的相关方法获取key密文
            String keycipherBase64 = GEbean.getEncKey();
            if (keycipherBase64 == null || keycipherBase64.length() <= 0) {
                throw new ParmErrorException("decryptEnvelope:Key cryptograph is empty!" + keycipherBase64);
            }
//			将key密文进行base64解码
            keycipher = UrlBase64.decode(keycipherBase64);
//			调用importKey方法，得到密钥对象
            try {
                key = importKey(key, Hex.toHexString(keycipher), "1");
            } catch (Exception e) {
                throw new ParmErrorException("decryptEnvelope:Decipher key cryptograph fail!" + e.getMessage());
            }
        }
        return key;
    }

    /**
     * Requires an SM2 public key and a size that checkKeySize accepts. Generation and wrapping
     * happen in KeyManagerHandle, whose result map must carry "keyParm" and "encryptedKey"
     * entries.
     */
    public KeyHolder exchangeKey(HsmKeyParameter publicKey, int size, String info) throws Exception {
        if (!checkKeySize(size) || !publicKey.getAlgorithm().equalsIgnoreCase("SM2")) {
            throw new ParmErrorException("exchangeKey key size parm error! size: " + size);
        }

        KeyManagerHandle kmh = new KeyManagerHandle();
        HashMap<String, Object> map = kmh.exchangeKey(publicKey, size, algorithmType, null, null, info);
        HsmKeyParameter keyParm = (HsmKeyParameter) map.get("keyParm");

        byte[] wappedKeyByte = (byte[]) map.get("encryptedKey");
        return new KeyHolder(keyParm, Hex.toHexString(wappedKeyByte).toUpperCase());
    }

    /**
     * Generates size random bytes, encrypts them under unWrapKey through AsymmetricWrap and keeps
     * the plain bytes as the local key. The holder's exported key is the ciphertext in upper-case
     * hex.
     */
    public KeyHolder exchangeKey(ClearKeyParameter unWrapKey, int size) throws Exception {
        if (!checkKeySize(size)) {
            throw new ParmErrorException("key size parm error! size: " + size);
        }

        byte[] originalKeyByte = generateRandom(size);

        byte[] wappedKeyByte = AsymmetricWrap(unWrapKey, originalKeyByte, true);

        ClearKeyParameter loacalKeyHolder = null;
        if (IcbcEnvironment.isICBCEnvironment()) {
            loacalKeyHolder = TempKeyBuilder.LoadKey(this.algorithmType, false, originalKeyByte);
        }
        else{
            loacalKeyHolder = ClearKeyParameter.getInstance(this.algorithmType, false, originalKeyByte);
        }
        return new KeyHolder(loacalKeyHolder, Hex.toHexString(wappedKeyByte).toUpperCase());
    }

    /**
     * Same flow as the ClearKeyParameter overload. Only the declared type of the wrapping key
     * differs, and that type picks this overload at compile time.
     */
    public KeyHolder exchangeKey(IcbcAsymmetricKeyParameter unWrapKey, int size) throws Exception {
        if (!checkKeySize(size)) {
            throw new ParmErrorException("key size parm error! size: " + size);
        }

        byte[] originalKeyByte = generateRandom(size);

        byte[] wappedKeyByte = AsymmetricWrap(unWrapKey, originalKeyByte, true);

        ClearKeyParameter loacalKeyHolder = null;
        if (IcbcEnvironment.isICBCEnvironment()) {
            loacalKeyHolder = TempKeyBuilder.LoadKey(this.algorithmType, false, originalKeyByte);
        }
        else{
            loacalKeyHolder = ClearKeyParameter.getInstance(this.algorithmType, false, originalKeyByte);

        }
        return new KeyHolder(loacalKeyHolder, Hex.toHexString(wappedKeyByte).toUpperCase());
    }

    public KeyHolder exchangeKey(IcbcSymmetricKeyParameter unWrapKey, int size) throws Exception {
        if (!checkKeySize(size)) {
            throw new ParmErrorException("key size parm error! size: " + size);
        }

        byte[] originalKeyByte = generateRandom(size);

        // Wraps with algorithmType in ECB without padding, so unWrapKey must be a key for the same
        // algorithm as the key being generated.
        byte[] wappedKeyByte = SymmetricCipher.blockCipher(algorithmType, "ECB", "NOPADDING", true, unWrapKey,
                null, originalKeyByte);

        ClearKeyParameter loacalKeyHolder = null;
        if (IcbcEnvironment.isICBCEnvironment()) {
            loacalKeyHolder = TempKeyBuilder.LoadKey(this.algorithmType, false, originalKeyByte);
        }
        else{
            loacalKeyHolder = ClearKeyParameter.getInstance(this.algorithmType, false, originalKeyByte);

        }
        return new KeyHolder(loacalKeyHolder, Hex.toHexString(wappedKeyByte).toUpperCase());
    }

    public String exchangeKey(ClearKeyParameter program, IcbcSymmetricKeyParameter verify, String authKey)
            throws Exception {
        return null;

    }

    /**
     * Accepts puk either as 130 hex digits starting with 04, a 65-byte uncompressed SM2 point, or
     * as a JSON key object. It creates a new key wrapped under puk. It returns the backupKeyHolder
     * string at index 0 and, at index 1, the URL-safe Base64 JSON envelope that decryptEnvelope
     * reads.
     */
    public String[] generateEnvelope(String puk) throws Exception {
//		信封对象数组
        String[] returnenvelopedata4Java = new String[2];
//		Json数据对象
        GenerateEnvelopeBean GEbean = new GenerateEnvelopeBean();
//		创建密钥对象
        HsmKeyParameter publickey = null;
//		公钥
        String publickeystring = puk;
//		空数据验证
        if (publickeystring == null || publickeystring.length() <= 0) {
            throw new ParmErrorException("generateEnvelope:key is empty !");
        } else {
//			判断数据是否是明文形式的hex字符串，正则判断字符串是否由偶数个十六进制组成
            boolean ishex = publickeystring.matches("(\\p{XDigit}{2})+");
//			字符串前2位是04，密钥长度是130
            if (ishex && publickeystring.substring(0, 2).equals("04")) {
                if (publickeystring.length() == 130) {
                    GEbean.setKid(Base64.toBase64String(Hex.decode(publickeystring)));
                } else {
                    throw new ParmErrorException("generateEnvelope:PublicKey plaintext is error !");
                }
//				使用密钥工具类中的loadPublicKey方法加载公钥对象
                try {
                    publickey = KeyLoader.loadPublicKey(publickeystring, "SM2");
                } catch (Exception e) {
                    throw new ParmErrorException("generateEnvelope:PublicKey plaintext Build key object is fail!" + e.getMessage());
                }
            } else {
//				判断字符串为json格式
                boolean isjson = publickeystring.startsWith("{") && publickeystring.endsWith("}");
                if (isjson) {
//					使用密钥工具类中的loadOneKey方法加载公钥对象
                    try {
                        publickey = KeyLoader.loadOneKey(publickeystring, null);
                        // The cast fails for a JSON key that is not asymmetric; that exception is
                        // caught and reported as a build failure.
                        GEbean.setKid(((IcbcAsymmetricKeyParameter) publickey).getPublicKey());
                    } catch (Exception e) {
                        throw new ParmErrorException("generateEnvelope:Json PublicKey Build key object is fail!" + e.getMessage());
                    }
                } else {
                    throw new ParmErrorException("generateEnvelope:PublicKey is error !" + publickeystring);
                }
            }
        }
//		判断对称加密算法的类型
        int keySize = 0;
        // Matched case-sensitively, unlike checkKeySize. Each symmetric algorithm gets its largest
        // accepted size, while SM2 keeps 0, which checkKeySize lets through.
        if (algorithmType.equals("SM4")) {
            keySize = 16;
        } else if (algorithmType.equals("DES")) {
            keySize = 8; // 64bit
        } else if (algorithmType.equals("DESede")) {
            keySize = 24; // 192bit
        } else if (algorithmType.equals("AES")) {
            keySize = 32; // 256bit
        } else if (algorithmType.equals("SM2")) {
//			keySize stays 0 for SM2
        } else {
            throw new ParmErrorException("generateEnvelope:Symmetric key algorithmType is error !" + algorithmType);
        }

        // 生成对称密钥对象
        KeyHolder keyHolder = null;
        try {
            // publickey is declared as HsmKeyParameter, so this binds to the KeyManagerHandle
            // overload, which also rejects keys that are not SM2.
            keyHolder = this.exchangeKey(publickey, keySize, "1");
        } catch (Exception e) {
            throw new ParmErrorException("generateEnvelope:GenerateEnvelope fail!" + e.getMessage());
        }
//		对称密钥机外密钥块
        String plaipinkeyholder = "";
//		获取对称密钥密文和机外密钥块
        String keyCipher = "";
        try {
            plaipinkeyholder = keyHolder.backupKeyHolder();
            keyCipher = keyHolder.getWappedExportedKey();
        } catch (Exception err) {

            throw new ParmErrorException("generateEnvelope:From KeyHolder object to get key fail!" + err.getMessage());
        }
//		密钥密文进行base64转码
        keyCipher = UrlBase64.toBase64String(Hex.decode(keyCipher));
//		将相关密钥数据存入Json数据对象
        GEbean.setVer("K0");
        GEbean.setKwAlg("SM2/ANS1");
        GEbean.setEncKey(keyCipher);
//		将Json数据对象转换成Json字符串
        keyCipher = GEbean.mapToString();
//		对信封数据进行base64转码
        keyCipher = UrlBase64.toBase64String(keyCipher.getBytes("UTF-8"));
//		设置信封数组的返回值
        returnenvelopedata4Java[0] = plaipinkeyholder;
        returnenvelopedata4Java[1] = keyCipher;

        return returnenvelopedata4Java;
    }

    public String generateRandom() {

        return null;

    }

    /**
     * Treats keyHolder as hex of raw key bytes for algorithmType, not as a backupKeyHolder string.
     * It then computes the same zero-block check value as the static overloads.
     */
    public String getCheckValue(String keyHolder) throws Exception {

        ClearKeyParameter key = null;

        if (IcbcEnvironment.isICBCEnvironment()) {

            key = TempKeyBuilder.LoadKey(algorithmType, false, Hex.decode(keyHolder));
        } else {
            key = ClearKeyParameter.getInstance(algorithmType, false, Hex.decode(keyHolder));
        }

        Cipher keyCipher = Cipher.getInstance(algorithmType, "ECB", "NOPADDING");

        byte[] checkValue = null;
        if ("DES".equalsIgnoreCase(algorithmType) || "DESede".equalsIgnoreCase(algorithmType)) {
            checkValue = new byte[8];
        }
        if ("AES".equalsIgnoreCase(algorithmType) || "SM4".equalsIgnoreCase(algorithmType)) {
            checkValue = new byte[16];
        }

        checkValue = keyCipher.encipher(key, checkValue);

        return Hex.toHexString(checkValue).toUpperCase();

    }

    /**
     * Decrypts the hex ciphertext with algorithmType in ECB without padding under unwrapkey and
     * builds a key object from the result, reversing the symmetric exchangeKey.
     */
    public HsmKeyParameter importKey(HsmKeyParameter unwrapkey, String keyCipherString) throws Exception {

        byte[] keycipher = null;
        byte[] key = null;

        keycipher = Hex.decode(keyCipherString);

        key = SymmetricCipher.blockCipher(algorithmType, "ECB", "NOPADDING", false,
                unwrapkey, null, keycipher);

        if (IcbcEnvironment.isICBCEnvironment()) {
            return TempKeyBuilder.LoadKey(algorithmType, false, key);
        } else {
            return ClearKeyParameter.getInstance(algorithmType, false, key);

        }
    }

    /**
     * Delegates the unwrap to KeyManagerHandle, with encAlg selecting its scheme; decryptEnvelope
     * calls this overload with "1".
     */
    public HsmKeyParameter importKey(HsmKeyParameter program, String keyCipherString, String encAlg) throws Exception {

        KeyManagerHandle kmh = new KeyManagerHandle();
        HsmKeyParameter keyParm = kmh.importKey(program, keyCipherString, this.algorithmType, null, null, encAlg);
        return keyParm;
    }

    /**
     * Reverses the asymmetric exchangeKey by decrypting the ciphertext with unwrapkey through
     * AsymmetricWrap, under RSA or SM2 according to the key.
     */
    public HsmKeyParameter importKey(IcbcAsymmetricKeyParameter unwrapkey, String keyCipherString) throws Exception {

        byte[] keycipher = null;
        byte[] key = null;

        keycipher = Hex.decode(keyCipherString);

        key = AsymmetricWrap(unwrapkey, keycipher, false);

        if (IcbcEnvironment.isICBCEnvironment()) {
            return TempKeyBuilder.LoadKey(algorithmType, false, key);
        } else {
            return ClearKeyParameter.getInstance(algorithmType, false, key);

        }
    }

    /**
     * Same body as the two-argument HsmKeyParameter overload. Callers holding a statically typed
     * IcbcSymmetricKeyParameter land here.
     */
    public HsmKeyParameter importKey(IcbcSymmetricKeyParameter unwrapkey, String keyCipherString) throws Exception {

        byte[] keycipher = null;
        byte[] key = null;

        keycipher = Hex.decode(keyCipherString);

        key = SymmetricCipher.blockCipher(algorithmType, "ECB", "NOPADDING", false,
                unwrapkey, null, keycipher);

        if (IcbcEnvironment.isICBCEnvironment()) {
            return TempKeyBuilder.LoadKey(algorithmType, false, key);
        } else {
            return ClearKeyParameter.getInstance(algorithmType, false, key);

        }
    }

    /**
     * Sets the RSA padding for later AsymmetricWrap calls on this instance; passing null restores
     * PKCS1PADDING.
     */
    public void setParm(String parm) {
        this.wrapMode = parm;

    }

    /**
     * Pairs the usable local key with the hex ciphertext that carries it to the other side. The
     * class is non-static, so it is always created through a KeyManager instance.
     */
    public class KeyHolder {
        private HsmKeyParameter internalKey = null;
        private String ExportedKey = null;

        KeyHolder(HsmKeyParameter key, String ExportedKey) {
            internalKey = key;
            this.ExportedKey = ExportedKey;
        }

        /**
         * Produces algorithm;masked key hex;SM3 digest hex;exported key. The digest is taken
         * before masking so that restoreKeyHolder can check it after unmasking. Only
         * ClearKeyParameter keys can be read, any exception is swallowed, and a null or empty key
         * byte array returns null.
         */
        public String backupKeyHolder() {
            String algorithType = internalKey.getAlgorithm();
            byte[] plainKeyByte = null;

            byte[] digest = null;
            try {

                if (!algorithType.equals("SM2")) {
                    plainKeyByte = ((KeyParameter) ((ClearKeyParameter) internalKey).getBCkey()).getKey();
                } else {
                    // The private scalar is zero-padded to 64 hex digits, giving 32 bytes. For
                    // example, a d of 0xABC becomes 61 zeros followed by abc.
                    plainKeyByte = Hex.decode(String.format("%1$064x", ((ECPrivateKeyParameters) ((ClearKeyParameter) internalKey).getBCkey()).getD()));
                }
                digest = MessageDigest.digest("SM3", plainKeyByte);

                //the next code to reverse the key
                byte[] isu = IcbcEnvironment.getUniqueId();
                int len = plainKeyByte.length > isu.length ? isu.length : plainKeyByte.length;
                for (int i = 0; i < len; i++) {
                    plainKeyByte[i] = (byte) ((plainKeyByte[i] ^ isu[i]) & 0xff);
                }
            } catch (Exception e) {
            }

            if (plainKeyByte == null || plainKeyByte.length == 0) {
                return null;
            } else {
                return new StringBuilder(1024).append(algorithType).append(";")
                        .append(Hex.toHexString(plainKeyByte)).append(";")
                        .append(Hex.toHexString(digest)).append(";")
                        .append(this.ExportedKey).toString();
            }

        }

        public HsmKeyParameter getHsmKeyParameter() {
            return internalKey;
        }

        public String getWappedExportedKey() {

            return this.ExportedKey;
        }

        @Override
        public String toString() {

            return null;
        }
    }

}
