/*
 * Shields, devices and open handles sit in static maps, so every SmartCTCAPI instance in the JVM
 * shares them and they outlive any one instance; only the target address belongs to each instance.
 * Handles come from a single counter, and a handle of the wrong kind is treated as invalid.
 */
package com.zf.securitycloud.core;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native SecurityCloud library behind SmartCTCAPI (the cloud shield, an SKF-style
 * key store on a remote server; neither can be had here). A Robolectric shadow of SmartCTCAPI,
 * applied by src/test/resources/robolectric.properties: it skips the class's System.loadLibrary and
 * answers its native methods in Java on BouncyCastle.
 * The shields are the addresses of the setting zf.shieldAddrs ("ip:port,...", default 127.0.0.1:9000,
 * the ones the mobile-key HTTP service stand-in hands out); SetParam takes the host and port Init is
 * given, and SKF_Connect reaches only those. Each shield keeps in memory its devices (by the user ID
 * of SKF_Connect), their applications (admin and user PIN with retry counts) and containers (an SM2
 * signing key pair, certificates). SM2 key generation, SM3 (with the Z value when a public key and an
 * ID are given), SM2 signing and verification of a 32-byte digest and SM4 ECB/CBC are computed for
 * real. Results are SmartErrCode values. The natives nothing calls (SKF_GetDevInfo,
 * SKF_ClearSecureState, SKF_SM3, SKF_RecoverKey) are not stood in for.
 */
@Implements(SmartCTCAPI.class)
public class ShadowSmartCTCAPI {

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** shield address "ip:port" -> device name -> device */
    private static final Map<String, Map<String, Device>> SHIELDS = new ConcurrentHashMap<String, Map<String, Device>>();
    /** open handles: devices, application sessions, containers, hashes and keys */
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    /** the shield this SmartCTCAPI talks to, from SetParam */
    private String address;

    private static class Device {
        final Map<String, Application> applications = new ConcurrentHashMap<String, Application>();
    }

    private static class Application {
        final String[] pins = new String[2];        // by PIN type: ADMIN_TYPE, USER_TYPE
        final long[] retries = new long[2];
        final long[] left = new long[2];
        final Map<String, Container> containers = new ConcurrentHashMap<String, Container>();
    }

    /** An opened application; a user PIN verified through it unlocks its containers' keys. */
    private static class Session {
        final Application application;
        boolean userLoggedIn;

        Session(Application application) {
            this.application = application;
        }
    }

    private static class Container {
        AsymmetricCipherKeyPair signKey;
        final byte[][] certificates = new byte[2][];    // encryption, signing
    }

    private static class OpenContainer {
        final Session session;
        final Container container;

        OpenContainer(Session session, Container container) {
            this.session = session;
            this.container = container;
        }
    }

    /** An SM4 key; EncryptInit / DecryptInit set up one operation, Encrypt / Decrypt run it. */
    private static class SymmKey {
        final byte[] key;
        final boolean cbc;
        BufferedBlockCipher cipher;
        boolean encrypting;
        boolean padded;

        SymmKey(byte[] key, boolean cbc) {
            this.key = key;
            this.cbc = cbc;
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    private static long open(Object o, long[] handle) {
        long h = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(h, o);
        handle[0] = h;
        return SmartErrCode.SAR_OK;
    }

    private static <T> T get(long handle, Class<T> type) {
        Object o = HANDLES.get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    private static long close(long handle, Class<?> type) {
        if (get(handle, type) == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        HANDLES.remove(handle);
        return SmartErrCode.SAR_OK;
    }

    @Implementation
    protected long SetParam(byte[] ip, int port) {
        address = new String(ip) + ":" + port;
        return SmartErrCode.SAR_OK;
    }

    @Implementation
    protected long SKF_Connect(byte[] szAppID, byte[] szUserID, byte[] szDevInfo, long[] phApp) {
        if (address == null) {
            return SmartErrCode.SAR_NOTINITIALIZEERR;
        }
        if (!Arrays.asList(System.getProperty("zf.shieldAddrs", "127.0.0.1:9000").split("\\s*,\\s*")).contains(address)) {
            return SmartErrCode.SAR_SOCKETCREATERR;
        }
        if (szUserID == null || szUserID.length == 0 || szUserID.length > 32) {
            return SmartErrCode.SAR_NAMELENERR;
        }
        Map<String, Device> devices = SHIELDS.computeIfAbsent(address, a -> new ConcurrentHashMap<String, Device>());
        return open(devices.computeIfAbsent(new String(szUserID), n -> new Device()), phApp);
    }

    @Implementation
    protected long SKF_DisConnectDev(long hApp) {
        return close(hApp, Device.class);
    }

    /** Checks pin against the application's PIN of that type, counting down its retries. */
    private static long checkPIN(Application app, int type, byte[] pin, int[] retryCount) {
        if (type != SmartCTCAPI.ADMIN_TYPE && type != SmartCTCAPI.USER_TYPE) {
            return SmartErrCode.SAR_USER_TYPE_INVALID;
        }
        synchronized (app) {
            if (app.left[type] == 0) {
                return SmartErrCode.SAR_PIN_LOCKED;
            }
            if (pin != null && new String(pin).equals(app.pins[type])) {
                app.left[type] = app.retries[type];
                return SmartErrCode.SAR_OK;
            }
            app.left[type]--;
            if (retryCount != null) {
                retryCount[0] = (int) app.left[type];
            }
            return app.left[type] == 0 ? SmartErrCode.SAR_PIN_LOCKED : SmartErrCode.SAR_PIN_INCORRECT;
        }
    }

    @Implementation
    protected long SKF_ChangePIN(long hApplication, int ulPINType, byte[] szOldPIN, byte[] szNewPIN, int[] pulRetryCount) {
        Session session = get(hApplication, Session.class);
        if (session == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (szNewPIN == null || szNewPIN.length == 0) {
            return SmartErrCode.SAR_PIN_INVALID;
        }
        long ret = checkPIN(session.application, ulPINType, szOldPIN, pulRetryCount);
        if (ret == SmartErrCode.SAR_OK) {
            session.application.pins[ulPINType] = new String(szNewPIN);
        }
        return ret;
    }

    @Implementation
    protected long SKF_VerifyPIN(long hApplication, int ulPINType, byte[] szPIN, int[] pulRetryCount) {
        Session session = get(hApplication, Session.class);
        if (session == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        long ret = checkPIN(session.application, ulPINType, szPIN, pulRetryCount);
        if (ret == SmartErrCode.SAR_OK && ulPINType == SmartCTCAPI.USER_TYPE) {
            session.userLoggedIn = true;
        }
        return ret;
    }

    /** The names as an SKF name list (each ends with a 0 byte, the list with one more) into buf. */
    private static long nameList(Iterable<String> names, byte[] buf, int[] pulSize) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (String name : names) {
            byte[] b = name.getBytes();
            list.write(b, 0, b.length);
            list.write(0);
        }
        list.write(0);
        int size = list.size();
        if (buf != null) {
            if (pulSize[0] < size || buf.length < size) {
                pulSize[0] = size;
                return SmartErrCode.SAR_BUFFER_TOO_SMALL;
            }
            System.arraycopy(list.toByteArray(), 0, buf, 0, size);
        }
        pulSize[0] = size;
        return SmartErrCode.SAR_OK;
    }

    @Implementation
    protected long SKF_EnumApplication(long hDev, byte[] szAppName, int[] pulSize) {
        Device device = get(hDev, Device.class);
        return device == null ? SmartErrCode.SAR_INVALIDHANDLEERR : nameList(device.applications.keySet(), szAppName, pulSize);
    }

    @Implementation
    protected long SKF_DeleteApplication(long hDev, byte[] szAppName) {
        Device device = get(hDev, Device.class);
        if (device == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        return device.applications.remove(new String(szAppName)) == null
                ? SmartErrCode.SAR_APPLICATION_NOT_EXISTS : SmartErrCode.SAR_OK;
    }

    /** The arguments are, in order: admin PIN, its retry count, user PIN, its retry count, file rights. */
    @Implementation
    protected long SKF_CreateApplication(long phDev, byte[] szAppName, byte[] szAdminPIN, long dwAdminPINRetryCount,
            byte[] szUserPIN, long dwUserPINRetryCount, long dwCreateFileRights, long[] phApplication) {
        Device device = get(phDev, Device.class);
        if (device == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (szAppName == null || szAppName.length == 0 || szAppName.length > 32) {
            return SmartErrCode.SAR_APPLICATION_NAME_INVALID;
        }
        if (szAdminPIN == null || szAdminPIN.length == 0 || szUserPIN == null || szUserPIN.length == 0
                || dwAdminPINRetryCount <= 0 || dwUserPINRetryCount <= 0) {
            return SmartErrCode.SAR_INVALIDPARAMERR;
        }
        Application app = new Application();
        app.pins[SmartCTCAPI.ADMIN_TYPE] = new String(szAdminPIN);
        app.pins[SmartCTCAPI.USER_TYPE] = new String(szUserPIN);
        app.retries[SmartCTCAPI.ADMIN_TYPE] = app.left[SmartCTCAPI.ADMIN_TYPE] = dwAdminPINRetryCount;
        app.retries[SmartCTCAPI.USER_TYPE] = app.left[SmartCTCAPI.USER_TYPE] = dwUserPINRetryCount;
        if (device.applications.putIfAbsent(new String(szAppName), app) != null) {
            return SmartErrCode.SAR_APPLICATION_EXISTS;
        }
        return open(new Session(app), phApplication);
    }

    @Implementation
    protected long SKF_OpenApplication(long hDev, byte[] szAppName, long[] phApplication) {
        Device device = get(hDev, Device.class);
        if (device == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        Application app = device.applications.get(new String(szAppName));
        return app == null ? SmartErrCode.SAR_APPLICATION_NOT_EXISTS : open(new Session(app), phApplication);
    }

    @Implementation
    protected long SKF_CloseApplication(long hApp) {
        return close(hApp, Session.class);
    }

    @Implementation
    protected long SKF_EnumContainer(long phApplication, byte[] szContainerName, int[] pulSize) {
        Session session = get(phApplication, Session.class);
        return session == null ? SmartErrCode.SAR_INVALIDHANDLEERR
                : nameList(session.application.containers.keySet(), szContainerName, pulSize);
    }

    @Implementation
    protected long SKF_CreateContainer(long phApplication, byte[] szContainerName, long[] phContainer) {
        Session session = get(phApplication, Session.class);
        if (session == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (!session.userLoggedIn) {
            return SmartErrCode.SAR_USER_NOT_LOGGED_IN;
        }
        if (szContainerName == null || szContainerName.length == 0 || szContainerName.length > 64) {
            return SmartErrCode.SAR_NAMELENERR;
        }
        Container container = new Container();
        if (session.application.containers.putIfAbsent(new String(szContainerName), container) != null) {
            return SmartErrCode.SAR_FILE_ALREADY_EXIST;
        }
        return open(new OpenContainer(session, container), phContainer);
    }

    @Implementation
    protected long SKF_OpenContainer(long phApplication, byte[] szContainerName, long[] phContainer) {
        Session session = get(phApplication, Session.class);
        if (session == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        Container container = session.application.containers.get(new String(szContainerName));
        return container == null ? SmartErrCode.SAR_FILE_NOT_EXIST : open(new OpenContainer(session, container), phContainer);
    }

    @Implementation
    protected long SKF_CloseContainer(long phContainer) {
        return close(phContainer, OpenContainer.class);
    }

    /** Deletes the named container of the application whose handle is given. */
    @Implementation
    protected long SKF_DeleteContainer(long phContainer, byte[] szContainerName) {
        Session session = get(phContainer, Session.class);
        if (session == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        return session.application.containers.remove(new String(szContainerName)) == null
                ? SmartErrCode.SAR_FILE_NOT_EXIST : SmartErrCode.SAR_OK;
    }

    /** 0: empty, 2: ECC (1 would be RSA, which this shield makes none of). */
    @Implementation
    protected long SKF_GetContainerType(long phContainer, long[] pulContainerType) {
        OpenContainer con = get(phContainer, OpenContainer.class);
        if (con == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        pulContainerType[0] = con.container.signKey == null ? 0 : 2;
        return SmartErrCode.SAR_OK;
    }

    /** value as 32 bytes right-aligned in a 64-byte field */
    private static void putCoordinate(BigInteger value, byte[] field) {
        Arrays.fill(field, (byte) 0);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, value), 0, field, field.length - 32, 32);
    }

    private static ECPoint point(SmartCTCAPI.ECCPUBLICKEYBLOB blob) {
        byte[] xy = new byte[65];
        xy[0] = 4;
        System.arraycopy(blob.XCoordinate, blob.XCoordinate.length - 32, xy, 1, 32);
        System.arraycopy(blob.YCoordinate, blob.YCoordinate.length - 32, xy, 33, 32);
        return SM2.getCurve().decodePoint(xy);
    }

    @Implementation
    protected long SKF_GenECCKeyPair(long phContainer, long ulAlgID, SmartCTCAPI.ECCPUBLICKEYBLOB st_real) {
        OpenContainer con = get(phContainer, OpenContainer.class);
        if (con == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        // the signing key pair is generated here; only SGD_SM2_1 names it
        if (ulAlgID != SmartCTCAPI.SGD_SM2_1) {
            return SmartErrCode.SAR_NOTSUPPORTYETERR;
        }
        if (!con.session.userLoggedIn) {
            return SmartErrCode.SAR_USER_NOT_LOGGED_IN;
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        con.container.signKey = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) con.container.signKey.getPublic()).getQ().normalize();
        st_real.BitLen = 256;
        putCoordinate(q.getAffineXCoord().toBigInteger(), st_real.XCoordinate);
        putCoordinate(q.getAffineYCoord().toBigInteger(), st_real.YCoordinate);
        return SmartErrCode.SAR_OK;
    }

    /** The signing public key as a 132-byte blob: BitLen (4 bytes, little-endian), X[64], Y[64]. */
    @Implementation
    protected long SKF_ExportPublicKey(long phContainer, boolean bSignFlag, byte[] pbBlob, long[] pulBlobLen) {
        OpenContainer con = get(phContainer, OpenContainer.class);
        if (con == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (!bSignFlag || con.container.signKey == null) {
            return SmartErrCode.SAR_KEYNOTFOUNTERR;
        }
        if (pbBlob != null && (pulBlobLen[0] < 132 || pbBlob.length < 132)) {
            pulBlobLen[0] = 132;
            return SmartErrCode.SAR_BUFFER_TOO_SMALL;
        }
        pulBlobLen[0] = 132;
        if (pbBlob != null) {
            ECPoint q = ((ECPublicKeyParameters) con.container.signKey.getPublic()).getQ().normalize();
            byte[] x = new byte[64];
            byte[] y = new byte[64];
            putCoordinate(q.getAffineXCoord().toBigInteger(), x);
            putCoordinate(q.getAffineYCoord().toBigInteger(), y);
            pbBlob[0] = 0;
            pbBlob[1] = 1;    // 256, little-endian
            pbBlob[2] = 0;
            pbBlob[3] = 0;
            System.arraycopy(x, 0, pbBlob, 4, 64);
            System.arraycopy(y, 0, pbBlob, 68, 64);
        }
        return SmartErrCode.SAR_OK;
    }

    /** SM2 signature of the 32-byte digest e (already hashed with Z by the caller). */
    @Implementation
    protected long SKF_ECCSignData(long phContainer, byte[] pbData, long ulDataLen, SmartCTCAPI.ECCSIGNATUREBLOB st_sign) {
        OpenContainer con = get(phContainer, OpenContainer.class);
        if (con == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (!con.session.userLoggedIn) {
            return SmartErrCode.SAR_USER_NOT_LOGGED_IN;
        }
        if (con.container.signKey == null) {
            return SmartErrCode.SAR_KEYNOTFOUNTERR;
        }
        if (pbData == null || ulDataLen != 32 || pbData.length < 32) {
            return SmartErrCode.SAR_INDATALENERR;
        }
        BigInteger n = SM2.getN();
        BigInteger d = ((ECPrivateKeyParameters) con.container.signKey.getPrivate()).getD();
        BigInteger e = new BigInteger(1, Arrays.copyOf(pbData, 32));
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                putCoordinate(r, st_sign.r);
                putCoordinate(s, st_sign.s);
                return SmartErrCode.SAR_OK;
            }
        }
    }

    /** SM2 verification of a signature over the 32-byte digest e; SAR_FAIL when it does not hold. */
    @Implementation
    protected long SKF_ECCVerify(long phDev, SmartCTCAPI.ECCPUBLICKEYBLOB pst_pk, byte[] pbData, long ulDataLen,
            SmartCTCAPI.ECCSIGNATUREBLOB st_sign) {
        if (get(phDev, Device.class) == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (pbData == null || ulDataLen != 32 || pbData.length < 32) {
            return SmartErrCode.SAR_INDATALENERR;
        }
        ECPoint q;
        try {
            q = point(pst_pk);
        } catch (IllegalArgumentException ex) {
            return SmartErrCode.SAR_INVALIDPARAMERR;
        }
        BigInteger n = SM2.getN();
        BigInteger r = new BigInteger(1, st_sign.r);
        BigInteger s = new BigInteger(1, st_sign.s);
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return SmartErrCode.SAR_FAIL;
        }
        ECPoint p = SM2.getG().multiply(s).add(q.multiply(t)).normalize();
        BigInteger e = new BigInteger(1, Arrays.copyOf(pbData, 32));
        return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r) ? SmartErrCode.SAR_OK : SmartErrCode.SAR_FAIL;
    }

    /** pbRandom gets ulRandomLen random bytes (pbEncRandom is left as it is). */
    @Implementation
    protected long SKF_GenRandom(long phDev, byte[] pbRandom, byte[] pbEncRandom, long ulRandomLen) {
        if (get(phDev, Device.class) == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (pbRandom == null || ulRandomLen <= 0 || pbRandom.length < ulRandomLen) {
            return SmartErrCode.SAR_INDATALENERR;
        }
        byte[] random = new byte[(int) ulRandomLen];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, pbRandom, 0, random.length);
        return SmartErrCode.SAR_OK;
    }

    /** SM3; with a public key and an ID the hash starts with the SM2 Z value of both. */
    @Implementation
    protected long SKF_DigestInit(long phDev, int ulAlgID, SmartCTCAPI.ECCPUBLICKEYBLOB pPubKey, byte[] pucID, int ulIDLen,
            long[] phHash) {
        if (get(phDev, Device.class) == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (ulAlgID != SmartCTCAPI.SGD_SM3) {
            return SmartErrCode.SAR_NOTSUPPORTYETERR;
        }
        SM3Digest digest = new SM3Digest();
        if (pPubKey != null) {
            if (pucID == null || ulIDLen <= 0 || pucID.length < ulIDLen) {
                return SmartErrCode.SAR_INVALIDPARAMERR;
            }
            ECPoint q;
            try {
                q = point(pPubKey);
            } catch (IllegalArgumentException ex) {
                return SmartErrCode.SAR_INVALIDPARAMERR;
            }
            int bits = ulIDLen * 8;
            SM3Digest z = new SM3Digest();
            z.update((byte) (bits >> 8));
            z.update((byte) bits);
            z.update(pucID, 0, ulIDLen);
            for (byte[] b : new byte[][]{SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(),
                    SM2.getG().getAffineXCoord().getEncoded(), SM2.getG().getAffineYCoord().getEncoded(),
                    q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded()}) {
                z.update(b, 0, b.length);
            }
            byte[] zValue = new byte[32];
            z.doFinal(zValue, 0);
            digest.update(zValue, 0, 32);
        }
        return open(digest, phHash);
    }

    @Implementation
    protected long SKF_Digest(long phHash, byte[] pbData, int ulDataLen, byte[] pHashData, int[] pulHashLen) {
        SM3Digest digest = get(phHash, SM3Digest.class);
        if (digest == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (pHashData != null && (pulHashLen[0] < 32 || pHashData.length < 32)) {
            pulHashLen[0] = 32;
            return SmartErrCode.SAR_BUFFER_TOO_SMALL;
        }
        pulHashLen[0] = 32;
        if (pHashData != null) {
            digest.update(pbData, 0, ulDataLen);
            digest.doFinal(pHashData, 0);
            HANDLES.remove(phHash);
        }
        return SmartErrCode.SAR_OK;
    }

    @Implementation
    protected long SKF_ImportCertificate(long phContainer, boolean bSignFlag, byte[] pbCert, int certLen) {
        OpenContainer con = get(phContainer, OpenContainer.class);
        if (con == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (pbCert == null || certLen <= 0 || pbCert.length < certLen) {
            return SmartErrCode.SAR_INDATALENERR;
        }
        con.container.certificates[bSignFlag ? 1 : 0] = Arrays.copyOf(pbCert, certLen);
        return SmartErrCode.SAR_OK;
    }

    @Implementation
    protected long SKF_ExportCertificate(long phContainer, boolean bSignFlag, byte[] pbCert, int[] certLen) {
        OpenContainer con = get(phContainer, OpenContainer.class);
        if (con == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        byte[] cert = con.container.certificates[bSignFlag ? 1 : 0];
        if (cert == null) {
            return SmartErrCode.SAR_CERTNOTFOUNTERR;
        }
        if (pbCert != null && (certLen[0] < cert.length || pbCert.length < cert.length)) {
            certLen[0] = cert.length;
            return SmartErrCode.SAR_BUFFER_TOO_SMALL;
        }
        certLen[0] = cert.length;
        if (pbCert != null) {
            System.arraycopy(cert, 0, pbCert, 0, cert.length);
        }
        return SmartErrCode.SAR_OK;
    }

    /** An SM4 key (the first 16 bytes of pbKey) for ECB or CBC. */
    @Implementation
    protected long SKF_SetSymmKey(long hDev, byte[] pbKey, long ulAlgID, long[] phKey) {
        if (get(hDev, Device.class) == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (ulAlgID != SmartCTCAPI.SGD_SMS4_ECB && ulAlgID != SmartCTCAPI.SGD_SMS4_CBC) {
            return SmartErrCode.SAR_NOTSUPPORTYETERR;
        }
        if (pbKey == null || pbKey.length < 16) {
            return SmartErrCode.SAR_INVALIDPARAMERR;
        }
        return open(new SymmKey(Arrays.copyOf(pbKey, 16), ulAlgID == SmartCTCAPI.SGD_SMS4_CBC), phKey);
    }

    /** PaddingType 0: none, 1: PKCS#5; CBC takes a 16-byte IV. */
    private static long cipherInit(long hKey, SmartCTCAPI.BLOCKCIPHERPARAM param, boolean encrypt) {
        SymmKey key = get(hKey, SymmKey.class);
        if (key == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (param == null || param.PaddingType < 0 || param.PaddingType > 1 || key.cbc && param.IVLen != 16) {
            return SmartErrCode.SAR_INVALIDPARAMERR;
        }
        BlockCipher engine = key.cbc ? CBCBlockCipher.newInstance(new SM4Engine()) : new SM4Engine();
        key.padded = param.PaddingType == 1;
        key.cipher = key.padded ? new PaddedBufferedBlockCipher(engine) : new DefaultBufferedBlockCipher(engine);
        key.cipher.init(encrypt, key.cbc ? new ParametersWithIV(new KeyParameter(key.key), param.IV, 0, 16)
                : new KeyParameter(key.key));
        key.encrypting = encrypt;
        return SmartErrCode.SAR_OK;
    }

    /** One whole encryption or decryption; with out null only its length is given. */
    private static long cipher(long hKey, byte[] in, long inLen, byte[] out, long[] outLen, boolean encrypt) {
        SymmKey key = get(hKey, SymmKey.class);
        if (key == null) {
            return SmartErrCode.SAR_INVALIDHANDLEERR;
        }
        if (key.cipher == null || key.encrypting != encrypt) {
            return SmartErrCode.SAR_NOTINITIALIZEERR;
        }
        if (in == null || inLen < 0 || in.length < inLen || !(key.padded && encrypt) && inLen % 16 != 0) {
            return SmartErrCode.SAR_INDATALENERR;
        }
        int size = key.cipher.getOutputSize((int) inLen);
        if (out != null && (outLen[0] < size || out.length < size)) {
            outLen[0] = size;
            return SmartErrCode.SAR_BUFFER_TOO_SMALL;
        }
        outLen[0] = size;
        if (out == null) {
            return SmartErrCode.SAR_OK;
        }
        try {
            int n = key.cipher.processBytes(in, 0, (int) inLen, out, 0);
            outLen[0] = n + key.cipher.doFinal(out, n);
            return SmartErrCode.SAR_OK;
        } catch (InvalidCipherTextException ex) {
            return SmartErrCode.SAR_DECRYPTPADERR;
        } finally {
            key.cipher = null;
        }
    }

    @Implementation
    protected long SKF_EncryptInit(long phKey, SmartCTCAPI.BLOCKCIPHERPARAM encryptParam) {
        return cipherInit(phKey, encryptParam, true);
    }

    @Implementation
    protected long SKF_Encrypt(long phKey, byte[] pbData, long ulDataLen, byte[] encDataBuf, long[] pulEncDataLen) {
        return cipher(phKey, pbData, ulDataLen, encDataBuf, pulEncDataLen, true);
    }

    @Implementation
    protected long SKF_DecryptInit(long hKey, SmartCTCAPI.BLOCKCIPHERPARAM decryptParam) {
        return cipherInit(hKey, decryptParam, false);
    }

    @Implementation
    protected long SKF_Decrypt(long hKey, byte[] pbEncData, long ulEncDataLen, byte[] outDataBuf, long[] pulOutDataLen) {
        return cipher(hKey, pbEncData, ulEncDataLen, outDataBuf, pulOutDataLen, false);
    }

    /** Closes a hash or key handle. */
    @Implementation
    protected long SKF_CloseHandle(long phHandle) {
        return HANDLES.remove(phHandle) == null ? SmartErrCode.SAR_INVALIDHANDLEERR : SmartErrCode.SAR_OK;
    }
}
