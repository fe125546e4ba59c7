/*
 * Runs each runnable of the mobile-key flow on a worker thread, against a local HTTP service and
 * the shield addresses set in a system property. Each runnable reports through a Handler on the
 * main looper. run() joins the worker thread, idles the looper and returns the single message it
 * received. The state is shared between steps: HttpUtils.BASE_URL, the shared preferences of one
 * Activity, and the service's own records of registrations, logs and face tokens. Most flows need
 * an order, first register a key with a passing face check, then issue a certificate, then sign.
 */
package com.zf.safe.runnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.zf.safe.standin.ZfServiceStandin;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.MD5Utils;
import com.zf.safe.utils.SharedPreferenceUtils;
import com.zf.securitycloud.core.SmartCTCAPI;
import com.zf.securitycloud.core.SmartErrCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The runnables of the mobile-key app against the HTTP service stand-in and the cloud-shield stand-in
 * (robolectric.properties), as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class RunnablesTest {

    /**
     * Face-check results handed to the runnables: with PASSED the service accepts the liveness
     * step, and with FAILED it refuses with the message that the register test asserts.
     */
    private static final String PASSED = "m1m7##BAS##u1|F-BAS|encResult##BAS##|*F-BAS*|m10";
    private static final String FAILED = "m1m7##BAS##u1|F-BAS|##BAS##S9|*F-BAS*|m10";

    private ZfServiceStandin service;
    private Activity activity;
    /**
     * Holds copies made with Message.obtain, because the looper recycles each message after
     * handleMessage returns.
     */
    private final List<Message> got = new ArrayList<Message>();
    /**
     * Worker threads post to the main looper, so nothing reaches got until run() idles that
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            got.add(Message.obtain(msg));
        }
    };

    @Before
    public void startService() throws Exception {
        // Two shield addresses in order; QueryShieldAddrRunnable hands back the first one not yet
        // reported as failed.
        System.setProperty("zf.shieldAddrs", "127.0.0.1:9101,127.0.0.1:9102");
        service = new ZfServiceStandin(0);
        // BASE_URL is static, so every runnable in the test reaches this service. It is set again
        // before each test because each test starts its own service.
        HttpUtils.BASE_URL = service.baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs r on a worker thread as the app does and returns the one message it posted. */
    private Message run(Runnable r) throws Exception {
        // Clears earlier results, waits up to 20 s for the thread, and then runs the queued
        // handler callbacks. It fails unless exactly one message arrived.
        got.clear();
        Thread t = new Thread(r);
        t.start();
        t.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        return got.get(0);
    }

    /**
     * Registers keyId with a passing face check, using success code 8 and failure code 5. The
     * certificate and signing tests need this first.
     */
    private void register(String keyId) throws Exception {
        run(new FaceAntiHackRegisterRunnable(activity, handler, keyId, "110101199001011234", "张三", "0",
                PASSED, "ZmFjZQ==", 8, 5, "1"));
    }

    @Test
    public void bizOcrRegistersTheLicenceAndHandsBackTheKeyId() throws Exception {
        // 4113 is the success code and 4114 the failure code. A licence with an empty ou is
        // refused and returns the fixed failure text.
        Message m = run(new BizOcrRunnable(handler, "acct-biz",
                "{\"cn\":\"某某有限公司\",\"ou\":\"91110000MA0000000X\",\"legal_person\":\"李四\"}", "s1", 4113, 4114));
        assertEquals(4113, m.what);
        assertEquals("acct-biz", m.getData().getString("keyId"));

        m = run(new BizOcrRunnable(handler, "acct-biz", "{\"cn\":\"某某有限公司\",\"ou\":\"\"}", "s1", 4113, 4114));
        assertEquals(4114, m.what);
        assertEquals("电子营业执照实名失败，请确保网络连接正常后重试", m.getData().getString("msg"));
    }

    @Test
    public void queryShieldAddrSkipsFailedAddressesAndReportsTheServiceMessageWhenNoneIsLeft() throws Exception {
        Message m = run(new QueryShieldAddrRunnable(activity, handler, "u1", 4119, 4120));
        assertEquals(4119, m.what);
        assertEquals("127.0.0.1", m.getData().getString("ip"));
        assertEquals(9101, m.getData().getInt("port"));

        // The failed address is kept in the activity's preferences, so the next query skips 9101
        // and returns 9102.
        ZfShieldConfig.saveFailedShieldAddr(activity, "127.0.0.1", 9101);
        m = run(new QueryShieldAddrRunnable(activity, handler, "u1", 4119, 4120));
        assertEquals(9102, m.getData().getInt("port"));

        // With both configured addresses failed, none is left, and the failure code carries the
        // no-address message.
        ZfShieldConfig.saveFailedShieldAddr(activity, "127.0.0.1", 9102);
        m = run(new QueryShieldAddrRunnable(activity, handler, "u1", 4119, 4120));
        assertEquals(4120, m.what);
        assertEquals("获取手机盾地址失败:无可用的手机盾地址，请稍后重试", m.getData().getString("msg"));
    }

    @Test
    public void queryNeedFaceAsksForAFaceCheckUntilTheEventPassedOne() throws Exception {
        // successCode = face step needed, failedCode = not needed (CordovaProvider's NEED/NOT_NEED)
        assertEquals(4144, run(new QueryNeedFaceRunnable(activity, handler, "u1", "event-1", 4144, 4145)).what);
        // The face requirement is tracked per event: after event-1 is signed with a passing check
        // it is no longer needed for event-1, but it is still needed for event-2.
        register("u1");
        assertEquals(8, run(new FaceAntiHackSignRunnable(activity, handler, "u1", "event-1", "s1", PASSED, "ZmFjZQ==", 8, 5, "2")).what);
        assertEquals(4145, run(new QueryNeedFaceRunnable(activity, handler, "u1", "event-1", 4144, 4145)).what);
        assertEquals(4144, run(new QueryNeedFaceRunnable(activity, handler, "u1", "event-2", 4144, 4145)).what);
    }

    @Test
    public void operLogReachesTheServiceWithAValidSign() throws Exception {
        // OperLogRunnable takes no handler, so the thread is joined directly and the result is
        // read from the service's log list.
        Thread t = new Thread(new OperLogRunnable("u1", "s1", "自然人实名成功", "u1,张三"));
        t.start();
        t.join(20000);
        assertEquals("[u1|自然人实名成功|u1,张三]", service.logs.toString());
    }

    @Test
    public void facePreQueryHandsOnTheTokenMadeFromTheFirstMessage() throws Exception {
        // Makes the service derive the token from the first message, so the expected value can be
        // computed here.
        service.faceTokens = message -> "token-" + MD5Utils.getMD5(message);
        Message m = run(new FacePreQueryRunnable(activity, handler, "u1", "first-message", 7, 5, "2"));
        assertEquals(7, m.what);
        assertEquals("token-" + MD5Utils.getMD5("first-message"), m.getData().getString("msg"));
    }

    @Test
    public void faceAntiHackRegisterHandsBackTheKeyIdOrTheServiceMessage() throws Exception {
        // On success the registered keyId comes back under "msg".
        Message m = run(new FaceAntiHackRegisterRunnable(activity, handler, "u2", "110101199001011234", "张三", "0",
                PASSED, "ZmFjZQ==", 8, 5, "1"));
        assertEquals(8, m.what);
        assertEquals("u2", m.getData().getString("msg"));

        m = run(new FaceAntiHackRegisterRunnable(activity, handler, "u3", "110101199001011234", "张三", "0",
                FAILED, "ZmFjZQ==", 8, 5, "1"));
        assertEquals(5, m.what);
        assertEquals("活体检测未通过", m.getData().getString("msg"));
    }

    @Test
    public void faceAntiHackSignFailsWithTheServiceCodeForAnUnregisteredKey() throws Exception {
        // A key that was never registered fails with the service's code 4004 in "errCode".
        Message m = run(new FaceAntiHackSignRunnable(activity, handler, "nobody", "event-1", "s1", PASSED, "ZmFjZQ==", 8, 5, "2"));
        assertEquals(5, m.what);
        assertEquals("4004", m.getData().getString("errCode"));
        assertEquals("未实名注册", m.getData().getString("msg"));
    }

    @Test
    public void pernsonOcrStoresTheComparisonSerialOfARegisteredPerson() throws Exception {
        register("u4");
        // After success the stored serial is the given one followed by "-" and more text, so only
        // the prefix is checked.
        Message m = run(new PernsonOcrRunnable(activity, handler, "u4", "ZmFjZQ==", 1, 2, "sn-9"));
        assertEquals(1, m.what);
        assertTrue(SharedPreferenceUtils.getStringValue(activity, "comparisonSignSnum", "").startsWith("sn-9-"));
    }

    /**
     * Must match the first address in zf.shieldAddrs; a later test expects exactly this port to be
     * reported failed.
     */
    private static final String SHIELD_IP = "127.0.0.1";
    private static final int SHIELD_PORT = 9101;

    /** What CordovaProvider stores before a signing: the event and a fresh shield application name. */
    private void prepareSigning(String eventData) {
        SharedPreferenceUtils.putStringValue(activity, "eventData", eventData);
        SharedPreferenceUtils.putStringValue(activity, ZfShieldConfig.SHIELD_APP_NAME, ZfShieldConfig.getAppName());
    }

    /**
     * Person certificate issue, with success code 11 and failure code 12.
     */
    private Message personCert(String keyId) throws Exception {
        return run(new CertRunnable("person", activity, handler, keyId, SHIELD_IP, SHIELD_PORT,
                HttpUtils.URL_PERSON_APPLY_CERT, HttpUtils.URL_PERSON_GET_CERT, 11, 12));
    }

    /**
     * Person signing in two steps, with success code 13 and failure code 14.
     */
    private Message personSign(String keyId, String eventData) throws Exception {
        return run(new SignRunnable(activity, handler, keyId, eventData, SHIELD_IP, SHIELD_PORT,
                HttpUtils.URL_PERSON_SIGN_STEP_1, HttpUtils.URL_PERSON_SIGN_STEP_2, 13, 14));
    }

    @Test
    public void certRunnableSendsAPkcs10ThatVerifiesWithTheShieldsPublicKey() throws Exception {
        // the service checks the request's SM2withSM3 signature against the key activated from the shield
        register("u6");
        // CertRunnable uses the application name stored by prepareSigning, so this must run before
        // the certificate step.
        prepareSigning("event-1");
        assertEquals(11, personCert("u6").what);
    }

    @Test
    public void signRunnableSignsTheStepOneDigestInTheShieldAndGetsTheStepTwoToken() throws Exception {
        // step 2 answers with a token only when the signature verifies over the step-1 digest
        register("u7");
        prepareSigning("contract-1");
        // Signing needs the certificate that this step issues into the shield.
        assertEquals(11, personCert("u7").what);
        Message m = personSign("u7", "contract-1");
        assertEquals(13, m.what);
        // The step-two token is base64 that decodes to exactly 32 bytes.
        assertEquals(32, Base64.decode(m.getData().getString("accToken"), Base64.NO_WRAP).length);
    }

    @Test
    public void aWrongPinIsRefusedWithTheShieldsPinErrorAndSigningStops() throws Exception {
        register("u8");
        prepareSigning("contract-2");
        assertEquals(11, personCert("u8").what);
        // the user changes the PIN of the application CertRunnable made, through the shield's own calls
        SmartCTCAPI shield = new SmartCTCAPI();
        // Each array is an out-parameter: the shield call writes the handle into element 0.
        long[] dev = {0, 0};
        long[] app = {0, 0};
        int[] retry = {0, 0};
        assertEquals(0, shield.Init(activity, SHIELD_IP, SHIELD_PORT));
        // The device name comes from the keyId and port, so it finds the device that CertRunnable
        // used.
        assertEquals(SmartErrCode.SAR_OK, shield.SKF_ConnectDev(ZfShieldConfig.getDevName("u8", SHIELD_PORT), dev));
        // The application name is read from preferences, which holds the name CertRunnable created
        // the application under.
        String appName = SharedPreferenceUtils.getStringValue(activity, ZfShieldConfig.SHIELD_APP_NAME, "");
        assertEquals(SmartErrCode.SAR_OK, shield.SKF_OpenApplication(dev[0], appName.getBytes(), app));
        // Replaces the configured PIN with another one, so the PIN that SignRunnable sends is now
        // refused.
        assertEquals(SmartErrCode.SAR_OK, shield.SKF_ChangePIN(app[0], SmartCTCAPI.USER_TYPE,
                ZfShieldConfig.SHIELD_PIN_CODE.getBytes(), "654321".getBytes(), retry));

        // SignRunnable's configured PIN is now wrong: refused, logged with the code, the address reported failed
        assertEquals(14, personSign("u8", "contract-2").what);
        // The log line carries the shield's return code in hexadecimal.
        assertTrue(service.logs.toString().contains(
                "SKF_VerifyPIN, ret:" + Long.toHexString(SmartErrCode.SAR_PIN_INCORRECT)));
        // The failed-address list is stored as JSON, with the port as a string.
        assertTrue(ZfShieldConfig.getFailedShieldAddr(activity).contains("\"port\":\"9101\""));
    }
}
