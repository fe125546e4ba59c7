/*
 * Runs the face API end to end under Robolectric. Before each test a fresh host activity is built,
 * and its onCreate starts the flow. Callback values are collected in a list, and a one-shot latch
 * lets a test wait for them. firstHandshake stands in for the licence-checked config step and
 * returns the first message. serverToken encrypts a check request under the SM4 key kept in the
 * "BAS-mutliPic" preferences. openCheckPage builds the started check activity, so a test can
 * click, advance the main looper and read the outcome.
 */
package com.icbc.basface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.icbc.basface.basApi.BASFaceApi;
import com.icbc.basface.basCallback.BASFaceResultCallBack;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;
import com.tencent.could.huiyansdk.privatization.HuiYanAuthActivity;
import com.tencent.could.huiyansdk.privatization.HuiYanPrivateApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * BASFaceApi under Robolectric, the host's part done by BASFaceHostActivity. The liveness SDK's
 * licence check refuses startBasFace; the other cases begin behind it: the test calls
 * basGetPrePoint with a config result it builds and plays the server, whose token is encrypted
 * with the SM4 key the first handshake stored.
 */
@RunWith(RobolectricTestRunner.class)
public class BASFaceApiTest {

    /**
     * UI settings the server would send; they form the first |F-BAS| field of every token that
     * serverToken builds.
     */
    private static final String SERVER_UI_CONFIG = "{\"authTimeOutMs\":10,\"prepareFaceTimeOutMs\":30,\"safetyLevel\":3,"
            + "\"AuthUiConfig\":{\"videoSize\":\"480P\",\"isShowCountDown\":true,\"isShowErrorDialog\":true,"
            + "\"authLayoutResId\":-1,\"feedBackErrorColor\":-1,\"feedBackTxtColor\":-2,\"authCircleErrorColor\":-1,"
            + "\"authCircleCorrectColor\":-1,\"authLayoutBgColor\":-1}}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A concurrent list, since the callbacks may arrive off the test thread. Each answer appends
     * its kind and then two strings, so index 0 is the kind and index 1 is the code or the second
     * message.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * One count: the first answer releases await, and any later answers still append to results.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private BASFaceHostActivity host;

    /**
     * onSuccess records secondMsg and the face image; the other callbacks record the error code as
     * text and a message.
     */
    private final BASFaceResultCallBack resultCallBack = new BASFaceResultCallBack() {
        public void onSuccess(String secondMsg, String imageFace) {
            answer("success", secondMsg, imageFace);
        }

        public void onFail(int errorCode, String errorMsg, String imageFace) {
            answer("fail", errorCode + "", imageFace);
        }

        public void onException(int errorCode, String errorMsg) {
            answer("exception", errorCode + "", errorMsg);
        }

        public void onUseAutoCanceled(int errorCode, String errorMsg) {
            answer("canceled", errorCode + "", errorMsg);
        }

        public void onDecodeDataFail(int errorCode, String errorMsg) {
            answer("decodeFail", errorCode + "", errorMsg);
        }
    };

    private void answer(String... values) {
        results.addAll(Arrays.asList(values));
        done.countDown();
    }

    @Before
    public void startHost() {
        // Gives any data source the media player is handed a 100 ms duration with no preparation
        // delay, so the check page's player has media info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The camera is granted before the host is built, so the permission check inside the flow
        // can pass.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(BASFaceHostActivity.class).setup().get();
        // Idling runs the main-thread work that onCreate posted, so the config callback has
        // answered before the test body runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void release() {
        // Releases the API after each test, since every test builds a new host whose onCreate
        // calls init again.
        BASFaceApi.release();
    }

    @Test
    public void startBasFaceEndsInTheLicenceRefusal() {
        assertEquals(1, host.configAnswers.size());
        // Exactly one answer: the licence-invalid code, a space, and a message naming the licence
        // file the host passed.
        assertTrue(host.configAnswers.get(0), host.configAnswers.get(0).startsWith(HuiYanPrivateApi.CODE_LICENSE_INVALID + " "));
        assertTrue(host.configAnswers.get(0).contains("bas.license"));
        // No activity was started, because the refusal comes before the check page would open.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void behindTheLicenceCheckTheFlowEndsInTheSecondMessage() throws Exception {
        String firstMsg = firstHandshake();
        // The first message is a body, then |*F-BAS*|, then a trailer holding the API version, 1
        // and the part size 100.
        String[] first = firstMsg.split("\\|\\*F-BAS\\*\\|");
        String trailer = BASFaceApi.getVersion() + "|F-BAS|1|F-BAS|100";
        assertEquals(trailer, first[1]);
        // The body splits into three ##BAS## parts: a leading part, the key ID with the config
        // payload, and the stored decryption key.
        String[] firstParts = first[0].split("##BAS##");
        assertEquals(3, firstParts.length);
        // The key ID is the text before the first |F-BAS| of the middle part; the server token
        // must echo it back.
        String keyID = firstParts[1].split("\\|F-BAS\\|")[0];
        assertEquals("K2021051800000001120pub|F-BAS|cfg-payload", firstParts[1]);
        // The third part must equal the dec_sm4_key preference, tying the message to the stored
        // state.
        assertEquals(app.getSharedPreferences("BAS-mutliPic", 0).getString("dec_sm4_key", null), firstParts[2]);
        // The network type, IP and ID fields from the device map are stored under baseMsg_6,
        // joined by |F-BAS|.
        assertEquals("wifi|F-BAS|10.0.0.8|F-BAS|110101199001011234",
                app.getSharedPreferences("BAS-mutliPic", 0).getString("baseMsg_6", null));

        // The token is built under the key the handshake just stored, with action data "1,2".
        BASFaceApi.getInstance().startFaceVerify(serverToken(keyID, "1,2"), resultCallBack);
        HuiYanAuthActivity page = openCheckPage();
        // The feedback tip starts white, before any timed change.
        TextView tip = page.findViewById(R.id.txy_auth_feed_back_extra_tip_txt);
        assertEquals(app.getResources().getColor(R.color.bas_txy_white), tip.getCurrentTextColor());
        // After 400 ms of looper time the tips animation is visible; after two more seconds the
        // page is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tips_anim).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page.isFinishing());

        // The result arrives asynchronously, hence the wait of up to 30 s on the latch.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals("success", results.get(0));
        String[] second = results.get(1).split("\\|\\*F-BAS\\*\\|");
        assertEquals(trailer, second[1]);
        // The -1 limit keeps trailing empty strings, so the third part can be checked as empty
        // instead of being dropped.
        String[] secondParts = second[0].split("##BAS##", -1);
        assertEquals(3, secondParts.length);
        assertEquals("", secondParts[2]);
        String[] result = secondParts[1].split("\\|F-BAS\\|");
        assertEquals(keyID, result[0]);
        // The result part begins with the echoed key ID, followed by at least two pieces of the
        // liveness result.
        assertTrue("the liveness result goes in several 100-byte parts", result.length >= 3);
        // The third value, the face image, must be non-empty and must differ from "1002".
        assertNotEquals("1002", results.get(2));
        assertTrue(results.get(2).length() > 0);
    }

    @Test
    public void aCancelOnTheCheckPageEndsInUserQuit() throws Exception {
        // Splits straight on ##BAS##, because only the key ID in the middle part is needed.
        String[] first = firstHandshake().split("##BAS##");
        BASFaceApi.getInstance().startFaceVerify(serverToken(first[1].split("\\|F-BAS\\|")[0], "1"), resultCallBack);
        HuiYanAuthActivity page = openCheckPage();
        // Clicking cancel and idling the looper delivers the canceled callback, with "2006" as its
        // code.
        page.findViewById(R.id.cancel_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("canceled", results.get(0));
        assertEquals("2006", results.get(1));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aTokenUnderAnEarlierKeyDoesNotDecrypt() throws Exception {
        String[] first = firstHandshake().split("##BAS##");
        // Built under the first handshake's key before the second handshake replaces the stored
        // sm4_key.
        String staleToken = serverToken(first[1].split("\\|F-BAS\\|")[0], "1");
        // This handshake stores a new key, so the token above no longer decrypts.
        firstHandshake();
        BASFaceApi.getInstance().startFaceVerify(staleToken, resultCallBack);

        // Read without waiting on the latch, so the decode failure must be reported within the
        // startFaceVerify call.
        assertEquals("decodeFail", results.get(0));
        assertEquals("2003", results.get(1));
        // No check page is started for a token that does not decrypt.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Behind the licence check: the config result the SDK would have answered, then basGetPrePoint. */
    private String firstHandshake() {
        // Built by hand, as the config result the liveness SDK would have passed on, because the
        // licence check never reaches that point.
        PrivateGetConfigResult config = new PrivateGetConfigResult();
        config.authLicense = "bas.license";
        config.configData = "cfg-payload";
        // Device fields passed to basGetPrePoint; nettype, ipaddress and idcharact reappear in the
        // baseMsg_6 preference.
        HashMap<String, String> device = new HashMap<>();
        device.put("channel", "2");
        device.put("appname", "moeky");
        device.put("belongto", "F-ZF");
        device.put("sceneexplain", "sign");
        device.put("baselinetype", "1");
        device.put("whitelistcharact", "");
        device.put("nettype", "wifi");
        device.put("ipaddress", "10.0.0.8");
        device.put("idcharact", "110101199001011234");
        device.put("savelevel", "0");
        // The test requires "1" in points[0] before using points[1] as the first message.
        String[] points = BASFaceApi.getInstance().basGetPrePoint(device, config, 0);
        assertEquals("1", points[0]);
        return points[1];
    }

    /** The server's part: the check it asks for, encrypted with the SM4 key the first message carried. */
    private String serverToken(String id, String actions) throws Exception {
        // Seven |F-BAS| fields in the order analyzingConfig reads them: UI config, id, code 0,
        // "ok", the action data, an empty risk JSON, and extra info.
        String plain = SERVER_UI_CONFIG + "|F-BAS|" + id + "|F-BAS|0|F-BAS|ok|F-BAS|{\"actionData\":\"" + actions
                + "\"}|F-BAS|{}|F-BAS|extra-" + id;
        // The token is encrypted under sm4_key, not dec_sm4_key, which the first message carries.
        String sm4Key = app.getSharedPreferences("BAS-mutliPic", 0).getString("sm4_key", null);
        // restoreKeyHolder turns the stored key string back into a key parameter for the SM4
        // cipher.
        return Cipher.getInstance("SM4").encipherHash(KeyManager.restoreKeyHolder(sm4Key).getHsmKeyParameter(),
                plain.getBytes(StandardCharsets.UTF_8));
    }

    private HuiYanAuthActivity openCheckPage() {
        // Checks that the started intent targets the check activity, then builds that activity
        // from the same intent so its extras reach it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HuiYanAuthActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(HuiYanAuthActivity.class, started).setup().get();
    }
}
