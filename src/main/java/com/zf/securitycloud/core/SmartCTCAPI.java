/*
 * Java face of the native SecurityCloud library: each SKF_ method and SetParam is a synchronized
 * native call on this instance that returns a long status. Outputs come back through one-element
 * arrays or through the nested blob classes, whose byte arrays are preallocated at fixed maximum
 * sizes. Init must run first: it builds a pipe-separated device description from the phone's
 * model, brand and an identifier, stores it in devInfo, and passes host and port to SetParam.
 * SKF_ConnectDev then sends the fixed app ID, the user ID and that description to SKF_Connect.
 */
package com.zf.securitycloud.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SmartCTCAPI {
    static {
        // The library loads when the class is first initialized; if it cannot be found, an
        // UnsatisfiedLinkError is thrown then, before any native method can run.
        System.loadLibrary("SecurityCloud");
    }

    /**
     * SGD_SM2_1 and SGD_SM3 are int, so they go straight into int parameters such as
     * SKF_DigestInit's ulAlgID; the other algorithm IDs are long.
     */
    public static final int SGD_SM2_1 = 0x00020100;    //ECDSA 签名及验签
    public static final long SGD_SM2_2 = 0X00020200;    //ECDSA 密钥协商
    public static final long SGD_SM2_3 = 0x00020400;    //ECDSA 加密及解密
    public static final int SGD_SM3 = 0x00000001;    //SM3 杂凑算法
    public static final long SGD_SHA1 = 0X00000002;    //SHA 杂凑算法
    public static final long SGD_SHA256 = 0X00000004;    //SHA 杂凑算法

    //USER:用户Pin码，ADM:管理员Pin码
    public static final int ADMIN_TYPE = 0;
    /**
     * Both PIN types are int to match the int ulPINType of SKF_ChangePIN and SKF_VerifyPIN.
     */
    public static final int USER_TYPE = 1;

    //对称算法加密
    public static final long SGD_SMS4_ECB = 0x00000401;    //SMS4 加密算法和解密算法
    /**
     * Within each symmetric family the low bits pick the mode (0x01 ECB, 0x02 CBC, 0x04 CFB, 0x08
     * OFB, 0x10 MAC) on top of a family bit: 0x400 for SMS4, 0x100 for SM1, 0x200 for SSF33. For
     * example, SGD_SMS4_CBC is 0x400 + 0x02 = 0x402.
     */
    public static final long SGD_SMS4_CBC = 0x00000402;    //SMS4 加密算法和解密算法
    public static final long SGD_SMS4_CFB = 0x00000404;    //SMS4 加密算法和解密算法
    public static final long SGD_SMS4_OFB = 0x00000408;    //SMS4 加密算法和解密算法
    public static final long SGD_SMS4_MAC = 0x00000410;    //SMS4 加密算法和解密算法

    public static final long SGD_SM1_ECB = 0x00000101;    //SM1 加密算法和解密算法
    public static final long SGD_SM1_CBC = 0x00000102;    //SM1 加密算法和解密算法
    public static final long SGD_SM1_CFB = 0x00000104;    //SM1 加密算法和解密算法
    public static final long SGD_SM1_OFB = 0x00000108;    //SM1 加密算法和解密算法
    public static final long SGD_SM1_MAC = 0x00000110;    //SM1 加密算法和解密算法

    public static final long SGD_SSF33_ECB = 0x00000201;    //SSF33 加密算法和解密算法
    public static final long SGD_SSF33_CBC = 0x00000202;    //SSF33 加密算法和解密算法
    public static final long SGD_SSF33_CFB = 0x00000204;    //SSF33 加密算法和解密算法
    public static final long SGD_SSF33_OFB = 0x00000208;    //SSF33 加密算法和解密算法
    public static final long SGD_SSF33_MAC = 0x00000210;    //SSF33 加密算法和解密算法

    /**
     * With no family bit, the 3DES IDs share values with the hash IDs: SGD_3DES_ECB and SGD_SM3
     * are both 1, SGD_3DES_CBC and SGD_SHA1 both 2, and SGD_3DES_CFB and SGD_SHA256 both 4. Such
     * an ID therefore means only what the method receiving it reads it as.
     */
    public static final long SGD_3DES_ECB = 0x00000001;    //3DES 加密算法和解密算法
    public static final long SGD_3DES_CBC = 0x00000002;    //3DES 加密算法和解密算法
    public static final long SGD_3DES_CFB = 0x00000004;    //3DES 加密算法和解密算法
    public static final long SGD_3DES_OFB = 0x00000008;    //3DES 加密算法和解密算法
    public static final long SGD_3DES_MAC = 0x00000010;    //3DES 加密算法和解密算法

    public static final long SGD_RSA = 0x00010000;	//RSA 加密算法

    /**
     * Sizes for the blob classes below. The RSA and IV limits are in bytes; the ECC limits are in
     * bits and are divided by 8 there, so 512 bits gives 64-byte arrays.
     */
    private static final int MAX_RSA_MODULUS_LEN = 256;
    private static final int ECC_MAX_XCOORDINATE_BITS_LEN = 512;
    private static final int ECC_MAX_YCOORDINATE_BITS_LEN = 512;
    private static final int ECC_MAX_MODULUS_BITS_LEN = 512;
    private static final int MAX_IV_LEN = 32;
    private static final int MAX_RSA_EXPONENT_LEN = 4;
    /**
     * Fixed application ID that SKF_ConnectDev sends as szAppID on every connect.
     */
    private static final String  mAPPID  = "0000";
    /**
     * Set by SKF_ConnectDev from the given bytes, decoded in the platform default charset.
     */
    private String mUserID  = null;
    /**
     * Null until Init builds it. SKF_ConnectDev calls getBytes() on it, so connecting before a
     * successful Init throws NullPointerException.
     */
    private String devInfo = null;
    /**
     * Assigned by Init before its permission check, so it stays set even when Init returns -1.
     */
    private Context mContext;

    /**
     * Only logs; all setup is done by Init.
     */
    public SmartCTCAPI() {
        Log.i("zfSecurityCore", "new zfSecrityCore");
    }

    /**
     * The byte arrays are allocated at fixed lengths: 64 bytes for Manufacturer, Issuer and
     * Reserved, and 32 for Label and SerialNumber. The three VERSION fields start null, and
     * VERSION is an inner class that needs an enclosing SmartCTCAPI to create.
     */
    public static class DEVICEINFO {
        public SmartCTCAPI.VERSION Version;
        public byte[] Manufacturer = new byte[64];
        public byte[] Issuer = new byte[64];
        public byte[] Label = new byte[32];
        public byte[] SerialNumber = new byte[32];
        public SmartCTCAPI.VERSION HWVersion;
        public SmartCTCAPI.VERSION FirmwareVersion;
        public int AlgSymCap;
        public int AlgAsymCap;
        public int AlgHashCap;
        public int DevAuthAlgId;
        public int TotalSpace;
        public int FreeSpace;
        public int MaxECCBufferSize;
        public int MaxBufferSize;
        public byte[] Reserved = new byte[64];

    }

    public static class FILEATTRIBUTE {
        public byte[] FileName = new byte[32];
        public long FileSize;
        public long ReadRights;
        public long WriteRights;
    }

    /**
     * Modulus is 256 bytes, room for 2048 bits, and PublicExponent is 4 bytes.
     */
    public static class RSAPUBLICKEYBLOB {
        public long AlgID;
        public int BitLen;
        public byte[] Modulus = new byte[MAX_RSA_MODULUS_LEN];
        public byte[] PublicExponent = new byte[MAX_RSA_EXPONENT_LEN];
    }

    /**
     * Modulus and PrivateExponent take the full 256 bytes; the five arrays from Prime1 to
     * Coefficient are half that, 256 / 2 = 128 bytes each.
     */
    public static class RSAPRIVATEKEYBLOB {
        public long AlgID;
        public int BitLen;
        public byte[] Modulus = new byte[MAX_RSA_MODULUS_LEN];
        public byte[] PublicExponent = new byte[MAX_RSA_EXPONENT_LEN];
        public byte[] PrivateExponent = new byte[MAX_RSA_MODULUS_LEN];
        public byte[] Prime1 = new byte[MAX_RSA_MODULUS_LEN / 2];
        public byte[] Prime2 = new byte[MAX_RSA_MODULUS_LEN / 2];
        public byte[] Prime1Exponent = new byte[MAX_RSA_MODULUS_LEN / 2];
        public byte[] Prime2Exponent = new byte[MAX_RSA_MODULUS_LEN / 2];
        public byte[] Coefficient = new byte[MAX_RSA_MODULUS_LEN / 2];
    }

    /**
     * Each coordinate array is 512 / 8 = 64 bytes, whatever BitLen is set to.
     */
    public static class ECCPUBLICKEYBLOB {
        public int BitLen;
        public byte[] XCoordinate = new byte[ECC_MAX_XCOORDINATE_BITS_LEN / 8];
        public byte[] YCoordinate = new byte[ECC_MAX_YCOORDINATE_BITS_LEN / 8];
    }

    public static class ECCPRIVATEKEYBLOB {
        public int BitLen;
        public byte[] PrivateKey = new byte[ECC_MAX_MODULUS_BITS_LEN / 8];
    }

    /**
     * Both coordinates use the X-coordinate bit limit, so each is 64 bytes. HASH is 32 bytes, and
     * Cipher is sized by the RSA modulus limit, 256 bytes, with CipherLen held as a separate long.
     */
    public static class ECCCIPHERBLOB {
        public byte[] XCoordinate = new byte[ECC_MAX_XCOORDINATE_BITS_LEN / 8];
        public byte[] YCoordinate = new byte[ECC_MAX_XCOORDINATE_BITS_LEN / 8];
        public byte[] HASH = new byte[32];
        public long CipherLen;
        public byte[] Cipher = new byte[MAX_RSA_MODULUS_LEN];
    }

    /**
     * Both arrays are 64 bytes, sized from the X-coordinate bit limit.
     */
    public static class ECCSIGNATUREBLOB {
        public byte[] r = new byte[ECC_MAX_XCOORDINATE_BITS_LEN / 8];
        public byte[] s = new byte[ECC_MAX_XCOORDINATE_BITS_LEN / 8];
    }

    /**
     * Unlike the byte arrays, ECCCipherBlob and PubKey are not allocated here and stay null until
     * assigned; cbEncryptedPriKey is 64 bytes.
     */
    public static class ENVELOPEDKEYBLOB {
        public long Version;
        public long ulSymmAlgID;
        public ECCCIPHERBLOB ECCCipherBlob;
        public ECCPUBLICKEYBLOB PubKey;
        public byte[] cbEncryptedPriKey = new byte[ECC_MAX_MODULUS_BITS_LEN / 8];
        public long ulBits;
    }

    /**
     * IV is always 32 bytes long; IVLen is a separate field, apart from the array length.
     */
    public static class BLOCKCIPHERPARAM {
        public byte[] IV = new byte[MAX_IV_LEN];
        public long IVLen;
        public long PaddingType;
        public long FeedBitLen;
    }

    /**
     * Every native method is synchronized on this instance, so calls from several threads into one
     * SmartCTCAPI run one at a time, while separate instances do not block each other.
     */
    public synchronized native long SKF_GetDevInfo(long phDev, DEVICEINFO pDevInfo);

    /**
     * SECURE_EVERYONE_ACCOUNT, 0xff, has both the admin bit 0x01 and the user bit 0x10 set.
     */
    public static final long SECURE_NEVER_ACCOUNT = 0x00000000;
    public static final long SECURE_ADM_ACCOUNT = 0x00000001;
    public static final long SECURE_USER_ACCOUNT = 0X00000010;
    public static final long SECURE_EVERYONE_ACCOUNT = 0x000000ff;
    public synchronized native long SKF_ClearSecureState(long phDev);

    public synchronized native long SetParam(byte[] ip, int port);

    /**
     * phApp is a one-element array because a Java method cannot assign a caller's long. The same
     * kind of long[] slot appears in SKF_CreateApplication, SKF_OpenApplication,
     * SKF_CreateContainer, SKF_OpenContainer and SKF_SetSymmKey.
     */
    public synchronized native long SKF_Connect(byte[] szAppID, byte[] szUserID, byte[] szDevInfo, long[] phApp);
    public synchronized native long SKF_DisConnectDev(long hApp);
    public synchronized native long SKF_ChangePIN(long hApplication, int ulPINType, byte[] szOldPIN, byte[] szNewPIN, int[] pulRetryCount);
    public synchronized native long SKF_VerifyPIN(long hApplication, int ulPINType, byte[] szPIN, int[] pulRetryCount);
    /**
     * The enumeration calls pair a byte buffer with an int[] size slot. Java passes arrays by
     * reference, so the native side can write into both.
     */
    public synchronized native long SKF_EnumApplication( long hDev, byte[] szAppName, int[] pulSize);
    public synchronized native long SKF_DeleteApplication(long hDev, byte[] szAppName);
    public synchronized native long SKF_CreateApplication(long phDev, byte[] szAppName, byte[] szAdminPIN,
                    long dwAdminPINRetryCount, byte[] szUserPIN, long dwUserPINRetryCount,
                    long dwCreateFileRights,
                    long[] phApplication);
    public synchronized native long SKF_OpenApplication(long hDev, byte[] szAppName, long[] phApplication);
    public synchronized native long SKF_CloseApplication(long hApp);


    public synchronized native long SKF_EnumContainer(long phApplication, byte[] szContainerName, int[] pulSize);
    public synchronized native long SKF_CreateContainer(long phApplication, byte[] szContainerName, long[] phContainer);
    public synchronized native long SKF_OpenContainer(long phApplication, byte[] szContainerName, long[] phContainer);
    public synchronized native long SKF_CloseContainer(long phContainer);
    public synchronized native long SKF_DeleteContainer(long phContainer, byte[] szContainerName);
    public synchronized native long SKF_GetContainerType(long phContainer, long[] pulContainerType);


    public synchronized native long SKF_ECCSignData(long phContainer, byte[] pbData, long ulDataLen, ECCSIGNATUREBLOB st_sign);
    public synchronized native long SKF_ECCVerify(long phDev, ECCPUBLICKEYBLOB pst_pk, byte[] pbData, long ulDataLen, ECCSIGNATUREBLOB st_sign);
    public synchronized native long SKF_GenECCKeyPair(long phContainer, long ulAlgID, ECCPUBLICKEYBLOB st_real);
    public synchronized native long SKF_ExportPublicKey(long phContainer, boolean bSignFlag, byte[] pbBlob, long[] pulBlobLen);

    public synchronized native  long SKF_GenRandom(long phDev, byte[] pbRandom, byte[] pbEncRandom, long ulRandomLen);
    /**
     * ulAlgID is int here, so SGD_SM3 fits directly, while the long IDs SGD_SHA1 and SGD_SHA256
     * need a cast to int.
     */
    public synchronized native long SKF_DigestInit(long phDev, int ulAlgID, ECCPUBLICKEYBLOB pPubKey, byte[] pucID, int ulIDLen, long[] phHash);
    public synchronized native  long SKF_Digest(long phHash, byte[] pbData, int ulDataLen, byte[] pHashData, int[] pulHashLen);

    public synchronized native long SKF_ExportCertificate(long phContainer, boolean bSignFlag, byte[] pbCert, int[] certLen);
    public synchronized native long SKF_ImportCertificate(long phContainer, boolean bSignFlag, byte[] pbCert, int certLen);
    /**
     * Key handles line up by type: SKF_SetSymmKey has a long[] slot, and the encrypt and decrypt
     * init and data calls take a plain long handle.
     */
    public synchronized native long SKF_SetSymmKey(long hDev, byte[] pbKey, long ulAlgID, long[] phKey);
    public synchronized native long SKF_EncryptInit(long phKey, BLOCKCIPHERPARAM encryptParam);
    public synchronized native long SKF_Encrypt(long phKey, byte[] pbData, long ulDataLen, byte[] encDataBuf, long[] pulEncDataLen);
    public synchronized native long SKF_DecryptInit(long hKey, BLOCKCIPHERPARAM decryptParam);
    public synchronized native long SKF_Decrypt(long hKey, byte[] pbEncData, long ulEncDataLen, byte[] outDataBuf, long[] pulOutDataLen);

    /**
     * The only native method with no handle argument; the app ID, user ID and PIN each go as a
     * byte array with its own length.
     */
    public synchronized native long SKF_SM3(byte[] APPID, long APPIDLen, byte[] USERID, long USERIDLen, byte[] PIN, long PINLen, byte[] pbData, long ulDataLen, byte[] pbHash, long[] pulHashLen);

    public synchronized native long SKF_RecoverKey(long phContainer, byte[] DecKey, byte[] SavePIN, byte[] Key, long[] keyLen);

    public synchronized native long SKF_CloseHandle(long phHandle);

    // Collects the device description passed to SKF_Connect and hands the shield's address to the native layer
    public int Init(Context context, String ip, int port){
        // Five slots start as "blank". Slots 3 and 4 are never overwritten, and slots 1 and 2 are
        // set only on API 23 to 28.
        String[] device_info_s = {"blank","blank","blank","blank","blank",};
        this.mContext = context;
        TelephonyManager phoneMgr=(TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;

        // On API 23 to 28 without READ_PHONE_STATE, the method returns -1 before devInfo or
        // SetParam are touched. The SDK checks come first, so checkSelfPermission, which needs API
        // 23, is not reached on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        // String concatenation turns a null ID into the text "null", so slot 0 still gets a value:
        // model X and brand Y give "XYnull".
        if(Build.VERSION.SDK_INT < 23){
            device_info_s[0] = model +brand +phoneMgr.getDeviceId();
        }
        // The three getDeviceId calls fill slots 0, 1 and 2 in turn, each prefixed with model and
        // brand.
        if ( Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29){
            String device_id1 = phoneMgr.getDeviceId(TelephonyManager.PHONE_TYPE_CDMA);
            Log.i("PHONE_TYPE_CDMA",String.valueOf(device_id1));
            device_info_s[0]=model +brand +device_id1;
            String device_id2 = phoneMgr.getDeviceId(TelephonyManager.PHONE_TYPE_GSM);
            Log.i("PHONE_TYPE_GSM",String.valueOf(device_id2));

            device_info_s[1]=model +brand +device_id2;
            String device_id3 = phoneMgr.getDeviceId(TelephonyManager.PHONE_TYPE_SIP);
            Log.i("PHONE_TYPE_SIP",String.valueOf(device_id3));

            device_info_s[2]=model +brand +device_id3;
        } else if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the identifier comes from Settings.Secure.ANDROID_ID instead, and only
            // slot 0 is set.
            device_info_s[0]=model +brand +android.provider.Settings.Secure.getString(mContext.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
        }

        // Joins the five slots with "|". On API 30 the result is model, brand and ANDROID_ID
        // followed by "|blank|blank|blank|blank".
        this.devInfo = device_info_s[0] + "|" + device_info_s[1] + "|" + device_info_s[2] + "|" + device_info_s[3] + "|" + device_info_s[4];
        Log.e("deviceinfo",this.devInfo);
        // The shield's host goes as the bytes from getBytes() in the platform default charset, with
        // its port. Init returns 0 whatever SetParam returns.
        SetParam(ip.getBytes(), port);

        return 0;
    }

    public long SKF_ConnectDev(byte[] szUserID, long[] phApp) {
        // mUserID is stored before the native call, so it is set even if SKF_Connect fails.
        mUserID = new String(szUserID);
        // mAPPID and devInfo are both encoded in the platform default charset, and the status from
        // SKF_Connect is returned unchanged.
        return SKF_Connect(mAPPID.getBytes(), szUserID, devInfo.getBytes(), phApp);
    }

    /**
     * VERSION is a non-static inner class, so creating one needs an enclosing instance, as in
     * api.new VERSION().
     */
    public class VERSION {
        public byte major; // 主版本号
        public byte minor; // 次版本号
    }
}
