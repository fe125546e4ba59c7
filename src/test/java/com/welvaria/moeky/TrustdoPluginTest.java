/*
 * Drives the Cordova plugin's actions through CordovaHost under Robolectric and checks the JSON
 * each one answers with. host.await(n) waits until the growing host.results list holds n answers.
 * Each test gets a new ZfServiceStandin, with HttpUtils.BASE_URL pointed at it and its faceTokens
 * hook answering the first handshake. stop closes the service and releases BASFaceApi. Screens are
 * walked by pulling each started intent with started, acting on views, and idling the main looper.
 * Private handler and engine fields are read by reflection.
 */
package com.welvaria.moeky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.cloudwalk.libproject.OcrCameraActivity;

import com.icbc.basface.basApi.BASFaceApi;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.megvii.idcardlib.IDCardScanActivity;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;
import com.tencent.could.huiyansdk.privatization.HuiYanAuthActivity;
import com.zf.safe.card.CardInfoActivity;
import com.zf.safe.card.ManualInputActivity;
import com.zf.safe.card.OCRFacePlusActivity;
import com.zf.safe.card.OCRZsActivity;
import com.zf.safe.card.RegisterInputActivity;
import com.zf.safe.cw.CustomBASFaceActivity;
import com.zf.safe.model.ActivateData;
import com.zf.safe.moeky.R;
import com.zf.safe.runnable.FacePreQueryRunnable;
import com.zf.safe.standin.ZfServiceStandin;
import com.zf.safe.stampimg.SetStampImgActivity;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.ICBCUtils;
import com.zf.safe.utils.MD5Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each plugin action through trustdoPlugin.execute as Cordova calls it (CordovaHost), against the
 * HTTP service stand-in, the cloud-shield shadow and the liveness SDK stand-in. The liveness and OCR
 * SDKs refuse their licences; the face steps begin behind that check: the test does the first
 * handshake with a config result it builds, runs the screen's pre-query into the screen's own
 * handler and plays the check page, as the SDK would after a licence it accepted.
 * The face screens' packages are instrumented so that their System.loadLibrary("swsoft_engine")
 * does not bind the engine file to the sandbox (the plain crypto tests bind it to the JVM's class
 * loader); CordovaHost loads the sandbox's own copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.zf.safe.card", "com.zf.safe.cw"})
public class TrustdoPluginTest {

    // Leads the plaintext that serverToken encrypts, ahead of the fields that follow, each set off
    // by |F-BAS|.
    private static final String SERVER_UI_CONFIG = "{\"authTimeOutMs\":10,\"prepareFaceTimeOutMs\":30,\"safetyLevel\":3,"
            + "\"AuthUiConfig\":{\"videoSize\":\"480P\",\"isShowCountDown\":true,\"isShowErrorDialog\":true,"
            + "\"authLayoutResId\":-1,\"feedBackErrorColor\":-1,\"feedBackTxtColor\":-2,\"authCircleErrorColor\":-1,"
            + "\"authCircleCorrectColor\":-1,\"authLayoutBgColor\":-1}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ZfServiceStandin service;
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        // Set before the service and CordovaHost are created in this method.
        System.setProperty("zf.shieldAddrs", "127.0.0.1:9301");
        // Every media source reports a 100 ms duration and no preparation delay, so Robolectric's
        // media player accepts sounds the screens play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        service = new ZfServiceStandin(0);
        // BASE_URL is static, so it is reset each test to this test's service.
        HttpUtils.BASE_URL = service.baseUrl();
        // the face service's part: the check it asks for, encrypted with the SM4 key of the first handshake
        service.faceTokens = first -> serverToken(first.split("##BAS##")[1].split("\\|F-BAS\\|")[0]);
        host = new CordovaHost();
    }

    @After
    public void stop() {
        service.stop();
        // Released after each test because every test reaches the API through the shared
        // getInstance().
        BASFaceApi.release();
    }

    @Test
    public void doOCRBizRegistersTheLicenceHolder() throws Exception {
        // The second argument is itself a JSON string, escaped twice: once for Java and once for
        // the outer array.
        assertTrue(host.execute("doOCRBiz", "[\"acct-biz\", \"{\\\"cn\\\":\\\"某某有限公司\\\",\\\"ou\\\":\\\"91110000MA0000000X\\\"}\"]"));
        JSONObject r = host.await(1);
        assertEquals("0", r.getString("errorCode"));
        assertEquals("acct-biz", r.getString("keyId"));
        // The serial number is answered as a 36-character string.
        assertEquals(36, r.getString("sNum").length());
    }

    @Test
    public void signBizGetsACertificateOnTheShieldAndSigns() throws Exception {
        host.execute("doOCRBiz", "[\"acct-sb\", \"{\\\"cn\\\":\\\"某某有限公司\\\",\\\"ou\\\":\\\"91110000MA0000000X\\\"}\"]");
        host.await(1);
        host.execute("signBiz", "[\"acct-sb\", \"contract-1\"]");
        JSONObject r = host.await(2);
        // The whole answer is the assertion message, so a failure shows what came back.
        assertEquals(r.toString(), "0", r.getString("errorCode"));
        // The signature comes back as a 44-character string.
        assertEquals(44, r.getString("signValue").length());
    }

    @Test
    public void activateMoKeyWithNoArgumentStopsBeforeAnyWork() throws Exception {
        try {
            // execute itself throws JSONException for an empty argument array.
            host.execute("activateMoKey", "[]");
            fail("a missing key id is refused");
        } catch (JSONException expected) {
        }
        // Running posted work first shows that nothing was queued: the engine field is still null
        // and no result arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, field(host.plugin, "moKeyEngine"));
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void doOCRPersonTakesTheManualInputThroughTheFaceCheckToRegistration() throws Exception {
        host.execute("doOCRPerson", "[\"acct-p\"]");
        ManualInputActivity screen = started(ManualInputActivity.class);
        ((EditText) screen.findViewById(R.id.et_name)).setText("张 三");
        ((EditText) screen.findViewById(R.id.et_number)).setText("110101199001011234");
        screen.findViewById(R.id.bt_start_check).performClick();
        // Runs the screen's own start through to the licence refusal.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the licence refusal leaves no result", host.results.isEmpty());

        // The screen is checked with the entered number as id, channel QUDAO_3 and the plugin's
        // account.
        behindTheLicenceCheck(screen, "110101199001011234", ICBCUtils.QUDAO_3, "acct-p");
        JSONObject r = host.await(1);
        assertEquals("0", r.getString("errorCode"));
        assertEquals("acct-p", r.getString("keyId"));
        assertEquals("张三", r.getString("name"));
        assertEquals("110101199001011234", r.getString("cardno"));
    }

    @Test
    public void personRegisterEndsInTheLicenceRefusalThenRegistersBehindIt() throws Exception {
        // The user details are an escaped JSON string inside the argument array.
        String user = "[\"acct-r\", \"{\\\"idName\\\":\\\"李四\\\",\\\"idNumber\\\":\\\"110101199202021234\\\",\\\"idType\\\":\\\"1\\\"}\"]";
        host.execute("personRegister", user);
        started(RegisterInputActivity.class);
        // One second lets the screen's own start run to the licence refusal, which here does
        // answer, with code "3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject refused = host.await(1);
        assertEquals("3", refused.getString("errorCode"));
        assertEquals("活体检测时初始化数据失败，请稍后重试", refused.getString("msg"));

        // A second execute opens a new screen; the refusal stays as result 1, so this answer is
        // awaited as result 2.
        host.execute("personRegister", user);
        RegisterInputActivity screen = started(RegisterInputActivity.class);
        behindTheLicenceCheck(screen, "110101199202021234", ICBCUtils.QUDAO_1, "acct-r");
        JSONObject r = host.await(2);
        assertEquals("0", r.getString("errorCode"));
        assertEquals("acct-r", r.getString("keyId"));
        assertEquals("李四", r.getString("name"));
    }

    @Test
    public void signPersonFaceCheckOfAnUnregisteredKeyAnswersOnceWithTheServiceCode() throws Exception {
        host.execute("signPerson", "[\"nobody\", \"contract-2\"]");
        CustomBASFaceActivity screen = started(CustomBASFaceActivity.class);
        behindTheLicenceCheck(screen, "nobody", ICBCUtils.QUDAO_2, "nobody");
        JSONObject r = host.await(1);
        // An unregistered key gets the service's 4004 code passed through.
        assertEquals("4004", r.getString("errorCode"));
        assertEquals("未实名注册", r.getString("msg"));
        // A further second of idling must not bring a second answer for the same call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("one result", 1, host.results.size());
    }

    @Test
    public void signPersonAnswersWhenTheFaceCheckCannotStart() throws Exception {
        host.execute("signPerson", "[\"nobody\", \"contract-4\"]");
        CustomBASFaceActivity screen = started(CustomBASFaceActivity.class);
        // No licence bypass is made, so the screen's own start fails and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject refused = host.await(1);
        assertEquals("3", refused.getString("errorCode"));
        assertTrue(refused.getString("msg"), refused.getString("msg").startsWith("授权文件校验失败"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signPersonAfterRegistrationPassesTheFaceCheckThenGetsACertificateAndSigns() throws Exception {
        String user = "[\"acct-s\", \"{\\\"idName\\\":\\\"王五\\\",\\\"idNumber\\\":\\\"110101199303031234\\\",\\\"idType\\\":\\\"1\\\"}\"]";
        host.execute("personRegister", user);
        // Registration uses channel QUDAO_1, and signing below uses QUDAO_2 with the key id as its
        // id.
        behindTheLicenceCheck(started(RegisterInputActivity.class), "110101199303031234", ICBCUtils.QUDAO_1, "acct-s");
        assertEquals("0", host.await(1).getString("errorCode"));

        host.execute("signPerson", "[\"acct-s\", \"contract-3\"]");
        behindTheLicenceCheck(started(CustomBASFaceActivity.class), "acct-s", ICBCUtils.QUDAO_2, "acct-s");
        // Registration was result 1, so signing is result 2.
        JSONObject r = host.await(2);
        assertEquals(r.toString(), "0", r.getString("errorCode"));
        assertEquals(44, r.getString("signValue").length());
    }

    @Test
    public void activateMoKeyThenDoUserPDFStampSignsWithTheActivatedKey() throws Exception {
        registerPerson("acct-a");
        host.execute("activateMoKey", "[\"acct-a\"]");
        JSONObject r = host.await(2);
        // This action answers errorCode as a number, unlike the string codes of the registration
        // answers.
        assertEquals(r.toString(), 0, r.getInt("errorCode"));

        host.execute("doUserPDFStamp", "[\"acct-a\", \"pdf-hash-1\"]");
        // registerPerson and activateMoKey give results 1 and 2, so the stamp's answer is result
        // 3.
        r = host.await(3);
        assertEquals(r.toString(), 0, r.getInt("errorCode"));
        assertEquals(44, r.getString("signValue").length());
    }

    @Test
    public void doUserPDFStampOfAKeyNeverActivatedFailsAtTheSigningStep() throws Exception {
        host.execute("doUserPDFStamp", "[\"acct-none\", \"pdf-hash-2\"]");
        JSONObject r = host.await(1);
        // An unactivated key fails at signing with code 4 and an empty signValue.
        assertEquals(4, r.getInt("errorCode"));
        assertEquals("", r.getString("signValue"));
    }

    @Test
    public void doUserResetFreesTheKeyAndAnswersWithTheNewActivation() throws Exception {
        host.execute("doUserReset", "[\"acct-x\", \"reset\"]");
        JSONObject refused = host.await(1);
        // Reset before any activation comes back through the error callback, with code 4008.
        assertTrue(host.results.get(0).startsWith("ERROR"));
        assertEquals(4008, refused.getInt("errorCode"));

        registerPerson("acct-x");
        host.execute("activateMoKey", "[\"acct-x\"]");
        // Results so far: the failed reset (1), registration (2) and activation (3).
        assertEquals(0, host.await(3).getInt("errorCode"));
        host.execute("doUserReset", "[\"acct-x\", \"reset\"]");
        JSONObject r = host.await(4);
        // The fourth result, index 3, is the second reset's, sent through the success callback.
        assertTrue(host.results.get(3).startsWith("OK"));
        assertEquals(r.toString(), 0, r.getInt("errorCode"));
        assertEquals("激活成功", r.getString("msg"));
    }

    @Test
    public void genChangeImgThenDoUserChangeMovesTheKeyOnce() throws Exception {
        // Records the device key directly at the service, without running the activation screen.
        activateAtTheService("acct-c");
        host.execute("genChangeImg", "[\"acct-c\", \"change\"]");
        JSONObject r = host.await(1);
        assertEquals(0, r.getInt("errorCode"));
        // The image is Base64 without line wraps.
        byte[] png = Base64.decode(r.getString("changeImg"), Base64.NO_WRAP);
        // ISO_8859_1 maps each byte to one char, so the first four bytes compare as the PNG
        // signature 0x89 'P' 'N' 'G'.
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));

        // The service stored exactly one code for genChangeImg, so the first key is that code.
        String code = service.changeCodes.keySet().iterator().next();
        host.execute("doUserChange", "[\"" + code + "\"]");
        r = host.await(2);
        assertEquals(0, r.getInt("errorCode"));
        assertEquals("换机成功", r.getString("msg"));
    }

    @Test
    public void setStampImgSavesTheDrawnStampAndGetStampImgReadsItBack() throws Exception {
        host.execute("setStampImg", "[\"acct-st\"]");
        SetStampImgActivity screen = started(SetStampImgActivity.class);
        // Waits for the screen's opening progress dialog to close before drawing.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        View pad = ((FrameLayout) screen.findViewById(R.id.tablet_view)).getChildAt(0);
        // Every event shares time t, so the strokes need no real time to pass.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 60, 0));
        // OK sends the drawing as the stamp image.
        screen.findViewById(R.id.tablet_ok).performClick();
        JSONObject r = host.await(1);
        assertEquals(r.toString(), 0, r.getInt("errorCode"));
        // The saved image is decoded with DEFAULT and the queried one below with NO_WRAP; their
        // bytes must match.
        byte[] stamp = Base64.decode(r.getString("imgValue"), Base64.DEFAULT);
        assertEquals("\u0089PNG", new String(stamp, 0, 4, StandardCharsets.ISO_8859_1));

        host.execute("getStampImg", "[\"acct-st\"]");
        r = host.await(2);
        assertEquals(0, r.getInt("errorCode"));
        assertArrayEquals(stamp, Base64.decode(r.getString("imgValue"), Base64.NO_WRAP));
    }

    @Test
    public void getStampImgAnswersNoStampUntilOneIsSent() throws Exception {
        host.execute("getStampImg", "[\"acct-g\"]");
        JSONObject r = host.await(1);
        // An account with no stamp answers code 2 and an empty image.
        assertEquals(2, r.getInt("errorCode"));
        assertEquals("", r.getString("imgValue"));
    }

    @Test
    public void twoStampImageQueriesInARowEachAnswerTheirOwnCaller() throws Exception {
        // Thread-safe lists, because answers may be added by worker threads while the test thread
        // polls their sizes.
        List<String> first = new CopyOnWriteArrayList<String>();
        List<String> second = new CopyOnWriteArrayList<String>();
        // The plugin's execute is called directly with separate callbacks, so an answer sent to
        // the wrong caller shows up in the counts.
        host.plugin.execute("getStampImg", new JSONArray("[\"acct-g1\"]"), recording(first));
        host.plugin.execute("getStampImg", new JSONArray("[\"acct-g2\"]"), recording(second));
        idleUntil(() -> first.size() + second.size() >= 2);
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }

    @Test
    public void doOCRRunsTheLiveCheckThenTheCardOcrAndTheCompare() throws Exception {
        host.execute("doOCR", "[]");
        // The engine's live check first answers a refusal with code 210 and an empty card number.
        JSONObject refused = host.await(1);
        assertEquals(210, refused.getInt("errorCode"));
        assertEquals("", refused.getString("cardno"));

        // The live check then continues, so the OCR screen opens.
        behindTheEngineLicenceCheck();
        OCRZsActivity screen = started(OCRZsActivity.class);
        photograph(screen, R.id.iv_idfront, 0xFF3366CC);
        photograph(screen, R.id.iv_idback, 0xFFCC6633);
        // The service keys OCR results by MD5 of the front photo's Base64, read from the screen's
        // private field, so this card answers for that photo.
        service.idCards.put(MD5Utils.getMD5((String) field(screen, "imgAbase64")), card("赵六", "110101199404041234"));
        screen.findViewById(R.id.bt_ocr).performClick();

        CardInfoActivity info = started(CardInfoActivity.class);
        assertEquals("赵六", ((EditText) info.findViewById(R.id.et_name)).getText().toString());
        info.findViewById(R.id.tv_confirm).performClick();
        // The positive button of the confirmation dialog submits the card details.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject r = host.await(2);
        assertEquals(0, r.getInt("errorCode"));
        assertEquals("赵六", r.getString("name"));
        assertEquals("110101199404041234", r.getString("cardno"));
    }

    @Test
    public void cardScreenWithoutItsDataSendsNoEarlierFaceAndClosesItsProgress() throws Exception {
        // The static face fields are filled as if an earlier screen had left them, before this
        // screen is built without any intent data.
        CardInfoActivity.bestFace = jpeg(0xFF808080);
        CardInfoActivity.bestFaceBase64Str = Base64.encodeToString(CardInfoActivity.bestFace, Base64.NO_WRAP);
        CardInfoActivity info = Robolectric.buildActivity(CardInfoActivity.class).setup().get();
        ((EditText) info.findViewById(R.id.et_name)).setText("周九");
        ((EditText) info.findViewById(R.id.et_idcard_code)).setText("110101199707071234");
        ((EditText) info.findViewById(R.id.tv_valid_date)).setText("20200101-20400101");
        info.findViewById(R.id.tv_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After confirming, the static face is cleared and the screen shows a toast that the face
        // image is invalid.
        assertEquals(null, CardInfoActivity.bestFace);
        assertEquals("人脸图像无效，请重新识别。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doOCRManualInputAfterAnUnreadCardAnswersThroughTheEngine() throws Exception {
        host.execute("doOCR", "[]");
        host.await(1);
        behindTheEngineLicenceCheck();
        OCRZsActivity screen = started(OCRZsActivity.class);
        photograph(screen, R.id.iv_idfront, 0xFF3366CC);
        photograph(screen, R.id.iv_idback, 0xFFCC6633);
        // No idCards entry matches these photos, so the OCR fails and the screen shows its failure
        // dialog.
        screen.findViewById(R.id.bt_ocr).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "识别失败，请重新拍摄或手动输入信息！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The positive button of the failure dialog leads to manual input.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ManualInputActivity manual = started(ManualInputActivity.class);
        ((EditText) manual.findViewById(R.id.et_name)).setText("钱七");
        ((EditText) manual.findViewById(R.id.et_number)).setText("110101199505051234");
        manual.findViewById(R.id.bt_start_check).performClick();
        // The account is empty, as for the engine's own live check.
        behindTheLicenceCheck(manual, "110101199505051234", ICBCUtils.QUDAO_3, "");
        JSONObject r = host.await(2);
        assertEquals(0, r.getInt("errorCode"));
        assertEquals("钱七", r.getString("name"));
        assertEquals("110101199505051234", r.getString("cardno"));
    }

    @Test
    public void theMegviiOcrScreenShowsItsLicenceRefusalAndStillTakesTheCard() throws Exception {
        // Built directly; on start the screen shows an authorisation-failure dialog.
        OCRFacePlusActivity screen = Robolectric.buildActivity(OCRFacePlusActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("授权失败"));

        screen.findViewById(R.id.iv_idfront).performClick();
        // Tapping the front side starts the scanner for a result.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Drains the application's record of that start, so the next started() call does not
        // return this intent.
        shadowOf(app).getNextStartedActivity();
        assertEquals(IDCardScanActivity.class.getName(), scan.getComponent().getClassName());
        IDCardScanActivity scanner = Robolectric.buildActivity(IDCardScanActivity.class, scan).setup().get();
        scanner.capture(jpeg(0xFF3366CC));
        // The scanner's result intent is handed back to the screen, which must store the image as
        // Base64.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertFalse(((String) field(screen, "imgAbase64")).isEmpty());
    }

    // ---- helpers

    private void registerPerson(String account) throws Exception {
        // Counting earlier answers lets await(n + 1) wait for this registration's answer, whatever
        // ran before.
        int n = host.results.size();
        host.execute("personRegister", "[\"" + account + "\", \"{\\\"idName\\\":\\\"孙八\\\",\\\"idNumber\\\":\\\"110101199606061234\\\",\\\"idType\\\":\\\"1\\\"}\"]");
        behindTheLicenceCheck(started(RegisterInputActivity.class), "110101199606061234", ICBCUtils.QUDAO_1, account);
        assertEquals("0", host.await(n + 1).getString("errorCode"));
    }

    /** What CertRunnable's activation leaves at the service: the device's SM2 public key for keyId. */
    private void activateAtTheService(String keyId) {
        ActivateData data = new ActivateData();
        data.setAppKey("YOUR_APP_KEY");
        data.setKeyId(keyId);
        // The public point is 10 times the generator of sm2p256v1, normalised so its affine
        // coordinates can be read.
        org.bouncycastle.math.ec.ECPoint q = org.bouncycastle.asn1.gm.GMNamedCurves.getByName("sm2p256v1").getG().multiply(java.math.BigInteger.TEN).normalize();
        // X and Y, 32 bytes each, are laid side by side into 64 bytes.
        byte[] xy = new byte[64];
        System.arraycopy(q.getAffineXCoord().getEncoded(), 0, xy, 0, 32);
        System.arraycopy(q.getAffineYCoord().getEncoded(), 0, xy, 32, 32);
        data.setPublicKey(Base64.encodeToString(xy, Base64.NO_WRAP));
        data.setRootKeyId("zfsecurity_android");
        data.setDeviceIdHash("device");
        // The service's reply must contain "200".
        assertTrue(HttpUtils.postRequest(HttpUtils.activateNewURL, data.toJson()).contains("\"200\""));
    }

    /**
     * Behind the liveness SDK's licence check for a screen: its own start (which ends in the refusal)
     * is dropped, the first handshake is made with a config result the test builds, the screen's
     * pre-query posts the token to the screen's handler, and the check page plays its actions.
     */
    private void behindTheLicenceCheck(Activity screen, String id, String qudao, String account) throws Exception {
        Handler handler = (Handler) field(screen, "compareHandler");
        // Drops what the screen's own start queued on its handler, so only the pre-query below
        // posts to it.
        handler.removeCallbacksAndMessages(null);
        String first = firstHandshake(id, qudao);
        // The pre-query runs on its own thread, posting message 7 or 5 to the screen's handler.
        new Thread(new FacePreQueryRunnable(screen, handler, account, first, 7, 5, qudao)).start();
        playCheckPage();
    }

    /** The same for MoKeyEngine.startOCRLive (its handler: 7 = token, 8 = failure). */
    private void behindTheEngineLicenceCheck() throws Exception {
        Object engine = field(host.plugin, "moKeyEngine");
        // The engine answers on its own handler, liveHandler, rather than through a screen's.
        Handler handler = (Handler) field(engine, "liveHandler");
        String first = firstHandshake("", ICBCUtils.QUDAO_1);
        // Posts to the engine's handler from the host's activity, with an empty account and
        // channel QUDAO_1.
        new Thread(new FacePreQueryRunnable(host.activity, handler, "", first, 7, 8, ICBCUtils.QUDAO_1)).start();
        playCheckPage();
    }

    private String firstHandshake(String id, String qudao) {
        PrivateGetConfigResult config = new PrivateGetConfigResult();
        config.authLicense = "ICBCBASFaceAuth.lic";
        config.configData = "cfg-payload";
        // basGetPrePoint returns a status and the handshake string; the status must be "1".
        String[] points = BASFaceApi.getInstance().basGetPrePoint(ICBCUtils.generatePrePointHashMap(id, qudao), config, ICBCUtils.ICBC_ENV);
        assertEquals("1", points[0]);
        return points[1];
    }

    private String serverToken(String id) {
        try {
            // Seven fields joined by |F-BAS|: the config, the id, "0", "ok", the action data, an
            // empty object and "extra-" plus the id.
            String plain = SERVER_UI_CONFIG + "|F-BAS|" + id + "|F-BAS|0|F-BAS|ok|F-BAS|{\"actionData\":\"1\"}|F-BAS|{}|F-BAS|extra-" + id;
            // The key is read when the service asks for a token, so the first handshake must
            // already have stored it in these preferences.
            String sm4Key = app.getSharedPreferences("BAS-mutliPic", 0).getString("sm4_key", null);
            return Cipher.getInstance("SM4").encipherHash(KeyManager.restoreKeyHolder(sm4Key).getHsmKeyParameter(),
                    plain.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure is rethrown as IllegalStateException with the cause.
            throw new IllegalStateException(e);
        }
    }

    private void playCheckPage() throws Exception {
        started(HuiYanAuthActivity.class);
        // Two seconds of idling let the check page's timed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps a side's picture, takes the photo in the camera stand-in and hands its result to the screen. */
    private void photograph(OCRZsActivity screen, int view, int color) throws Exception {
        screen.findViewById(view).performClick();
        // The camera is started for a result, and that intent is taken from the screen's shadow.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(app).getNextStartedActivity();
        assertEquals(OcrCameraActivity.class.getName(), camera.getComponent().getClassName());
        OcrCameraActivity shot = Robolectric.buildActivity(OcrCameraActivity.class, camera).setup().get();
        // The colour decides the photo's content, so the front and back photos differ.
        shot.takePicture(jpeg(color));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, shadowOf(shot).getResultIntent());
    }

    private static byte[] jpeg(int color) {
        // A 64x40 bitmap of a single colour, compressed to JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static net.sf.json.JSONObject card(String name, String number) {
        net.sf.json.JSONObject card = new net.sf.json.JSONObject();
        // The face field holds a grey JPEG in Base64 without wraps.
        card.put("face", Base64.encodeToString(jpeg(0xFF808080), Base64.NO_WRAP));
        card.put("name", name);
        card.put("sex", "男");
        card.put("folk", "汉");
        card.put("birthday", "19940404");
        card.put("address", "北京市");
        card.put("cardno", number);
        card.put("authority", "北京市公安局");
        card.put("validdate1", "20200101");
        card.put("validdate2", "20400101");
        return card;
    }

    /** The next activity started (running the main looper while workers answer), created from its intent. */
    private <T extends Activity> T started(Class<T> type) throws Exception {
        // Polls for up to 30 seconds, idling the main looper every 10 ms so work posted by worker
        // threads can run and start the next screen.
        long end = System.currentTimeMillis() + 30000;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (next == null) {
            // The timeout message lists the answers received so far.
            throw new AssertionError("no " + type.getSimpleName() + " started; results " + host.results);
        }
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The activity is built from the started intent, and setup runs it through create, start
        // and resume.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private CallbackContext recording(final List<String> results) {
        // Records each answer's message instead of sending it to the web view.
        return new CallbackContext("trustdoPlugin-own", host.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result.getMessage());
            }
        };
    }

    private interface Condition {
        boolean holds();
    }

    // Polls with the same 30-second, 10 ms idling loop as started.
    private static void idleUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final assertion fails when the time ran out before the condition held.
        assertTrue(condition.holds());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
