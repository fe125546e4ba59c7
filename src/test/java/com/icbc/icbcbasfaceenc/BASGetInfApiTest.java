/*
 * Runs the face-check SDK under Robolectric from start to finish. BASGetInfApi creates an SM4 key,
 * builds the pre-point message and takes an encrypted motion config. The check screen is then
 * driven with synthetic camera frames and the main looper's clock, and the captured pictures
 * become the picture message. Every step keeps its state in the "BAS-mutliPic" SharedPreferences,
 * so the tests read keys such as keyID or sm4_key back out of store() and check them against what
 * the API returns. Other tests cover user give-up, a config that fails to decrypt, and
 * BASPicCompressUtil's 45000-byte limit.
 */
package com.icbc.icbcbasfaceenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.icbc.bas.face.view.BASPreviewView;
import com.icbc.basface.BASFaceHostActivity;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.icbc.icbcbasfaceenc.activity.BASFaceNewActivity;
import com.icbc.icbcbasfaceenc.activity.base.Result2;
import com.icbc.icbcbasfaceenc.activity.defines.ILiveCheckCallback2;
import com.icbc.icbcbasfaceenc.api.BASGetInfApi;
import com.icbc.icbcbasfaceenc.basUtils.BASPicCompressUtil;
import com.icbc.icbcbasfaceenc.basUtils.TextUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BASGetInfApiTest {

    /**
     * Fields are separated by "|F-BAS|"; the test relies only on the third field, ID123, which
     * setMotionConfig stores as IDNumber.
     */
    private static final String MOTION_CONFIG = "2|F-BAS|10|F-BAS|ID123|F-BAS|1|F-BAS|1|F-BAS|[1,1,0,0]|F-BAS|10|F-BAS|2|F-BAS|640|F-BAS|20";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The host app loads the crypto engine (swsoft_engine); the sandbox loads its own copy. */
    @BeforeClass
    public static void loadEngine() {
        // Runs once before any test, because every test below uses the crypto engine.
        BASFaceHostActivity.loadEngine();
    }

    @Test
    public void liveCheckRunsFromTheSm4KeyToThePictureMessage() throws Exception {
        BASGetInfApi api = new BASGetInfApi(app);
        // generateSM4Key must succeed first: it writes the keyID, sm4_key and sm4_encKey entries
        // that the steps below depend on.
        assertEquals(1, api.generateSM4Key(app, 1));
        String[] pre = api.ICBCGetPrePoint(prePointMap());
        assertEquals("1", pre[0]);
        String keyID = store().getString("keyID", null);
        // The pre-point message must end with the stored keyID, three empty "|F-BAS|" fields and
        // the stored encrypted key, each part joined by "##BAS##".
        assertTrue(pre[1].endsWith("##BAS##" + keyID + "|F-BAS||F-BAS||F-BAS|##BAS##" + store().getString("sm4_encKey", null)));
        assertTrue(store().getString("baseMsg", "").contains("|F-BAS|mobile|F-BAS|"));

        // The config is encrypted under this client's own stored key, so it decrypts and returns
        // "1".
        assertEquals("1", api.setMotionConfig(serverEncrypt(store().getString("sm4_key", null), MOTION_CONFIG)));
        assertEquals("ID123", store().getString("IDNumber", null));
        String config = api.obtainMotionConfig("2", "2");

        List<Result2> results = new ArrayList<>();
        // The callback only collects results; nothing finishes the screen until result.success()
        // is called below.
        BASFaceNewActivity screen = startScreen(api, config, (context, result) -> results.add(result));
        BASPreviewView preview = screen.findViewById(R.id.bas_live_camera_preview);
        // Face at x 100 to 259; the idle lets the screen handle the frame and show its step text.
        preview.onPreviewFrame(frame(100), null);
        idle(400);
        // the screen runs in the configured language (English): the steps text of BASFaceConfig's extras
        assertEquals(TextUtil.getInstance().getArr(2, 2), ((TextView) screen.findViewById(R.id.tvSteps)).getText().toString());
        // The face moves to x 400 to 559; after 2 s no result is expected yet.
        preview.onPreviewFrame(frame(400), null);
        idle(2000);
        assertTrue(results.isEmpty());
        // The face returns to x 100, and this completes the check with exactly one result.
        preview.onPreviewFrame(frame(100), null);
        idle(2000);
        assertEquals(1, results.size());

        Result2 result = results.get(0);
        // Four captured images are expected, and these with their key points make up the picture
        // message.
        assertEquals(4, result.getmImages().size());
        String[] second = api.ICBCGetPicEncData(result.getmImages(), result.getmKeypoints(), "1");
        assertEquals("1", second[0]);
        assertTrue(second[1].contains("##BAS##" + keyID + "|F-BAS|"));
        // success() returns the result to the host, and the second of idle lets the screen finish
        // with bas_result_success set.
        result.success();
        idle(1000);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("bas_result_success", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theUserGivesUpByBackPressOrTheHostByFailUserGiveUp() throws Exception {
        BASGetInfApi api = new BASGetInfApi(app);
        // No SM4 key or motion config is set in this test; obtainMotionConfig alone is enough to
        // start the screen.
        String config = api.obtainMotionConfig("0");
        BASFaceNewActivity screen = startScreen(api, config, (context, result) -> true);
        // A back press with no frame shown must end the screen with error code 1001 and its
        // message.
        screen.onBackPressed();
        Intent back = shadowOf(screen).getResultIntent();
        assertFalse(back.getBooleanExtra("bas_result_success", true));
        assertEquals(1001, back.getIntExtra("bas_result_error_code", 0));
        assertEquals("用户退出检测", back.getStringExtra("bas_result_error_message"));
        assertTrue(screen.isFinishing());

        List<Result2> results = new ArrayList<>();
        // The second start reuses the same api and config and runs the same frame sequence as the
        // first test to obtain a result.
        screen = startScreen(api, config, (context, result) -> results.add(result));
        BASPreviewView preview = screen.findViewById(R.id.bas_live_camera_preview);
        preview.onPreviewFrame(frame(100), null);
        idle(400);
        preview.onPreviewFrame(frame(400), null);
        idle(2000);
        preview.onPreviewFrame(frame(100), null);
        idle(2000);
        // The host rejects the result itself, and the screen must report code 1023 instead of
        // 1001.
        results.get(0).failUserGiveUp();
        Intent gaveUp = shadowOf(screen).getResultIntent();
        assertFalse(gaveUp.getBooleanExtra("bas_result_success", true));
        assertEquals(1023, gaveUp.getIntExtra("bas_result_error_code", 0));
    }

    @Test
    public void aMotionConfigThatDoesNotDecryptIsRefused() throws Exception {
        BASGetInfApi api = new BASGetInfApi(app);
        // Done before any key exists: the handshake then returns ["1120", ""] and setMotionConfig
        // returns "1121".
        assertEquals("1", api.setEncKeyMode(1));
        // no SM4 key yet: neither handshake nor motion config goes on
        assertArrayEquals(new String[]{"1120", ""}, api.ICBCGetPrePoint(prePointMap()));
        assertEquals("1121", api.setMotionConfig("x"));

        assertEquals(1, api.generateSM4Key(app, 1));
        // Wraps a new SM4 key under the client's stored public key; element 0 is the key string,
        // which differs from the client's stored sm4_key.
        String foreignKey = KeyManager.getInstance("SM4").generateEnvelope(store().getString("pubKey", null))[0];
        // A config encrypted under the other key fails to decrypt and gives "1122", and
        // motionCount is never stored.
        assertEquals("1122", api.setMotionConfig(serverEncrypt(foreignKey, MOTION_CONFIG)));
        assertNull(store().getString("motionCount", null));
        assertEquals("1122 加密的数据在解密时发生错误", BASGetInfApi.getErrorCodeStr("1122"));
    }

    @Test
    public void compressPicReturnsThePictureUnder45000Bytes() throws Exception {
        // Fixed-seed random noise makes the JPEG large and the same on every run; at this size it
        // is over 45000 bytes.
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                image.setRGB(x, y, random.nextInt(0xffffff));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byte[] picture = out.toByteArray();
        assertTrue(picture.length > 45000);
        // The result must be under the limit and must differ from the input bytes.
        byte[] compressed = BASPicCompressUtil.getInstance().compressPic(picture);
        assertTrue(compressed.length <= 45000);
        assertFalse(Arrays.equals(picture, compressed));
    }

    @Test
    public void compressPicTakesALargeDetailedPhotoDownToTheLowestQuality() throws Exception {
        // At 2000x2000 pixels even the most compressed output stays above 45000 bytes; the output
        // must still be smaller than the input.
        BufferedImage image = new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(11);
        for (int y = 0; y < 2000; y++) {
            for (int x = 0; x < 2000; x++) {
                image.setRGB(x, y, random.nextInt(0xffffff));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byte[] compressed = BASPicCompressUtil.getInstance().compressPic(out.toByteArray());
        assertTrue(compressed.length > 45000);
        assertTrue(compressed.length < out.size());
    }

    /** Starts the check as the host app does and brings the screen up with its camera. */
    private BASFaceNewActivity startScreen(BASGetInfApi api, String config, ILiveCheckCallback2 callback) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The launch goes through the host activity, so its intent must be read from the host's
        // started-for-result queue.
        api.startLiveCheckService(host, BASFaceNewActivity.class, config, 7, callback);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // The permission and a front camera at id 0 are added before setup(), so the screen's
        // creation finds them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        return Robolectric.buildActivity(BASFaceNewActivity.class, intent).setup().get();
    }

    private static HashMap<String, String> prePointMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("channel", "mobile");
        map.put("appname", "security");
        map.put("belongto", "F-BAS");
        map.put("sceneexplain", "login");
        map.put("ipaddress", "127.0.0.1");
        map.put("baselinetype", "1");
        map.put("whitelistcharact", "0");
        map.put("nettype", "wifi");
        map.put("idcharact", "ID123");
        map.put("savelevel", "1");
        return map;
    }

    /** The server's part: the motion config under the client's SM4 key. */
    private static String serverEncrypt(String sm4Key, String plain) throws Exception {
        // The stored key string is restored to a key holder, and its HSM parameter encrypts the
        // UTF-8 bytes of the plain text.
        return Cipher.getInstance("SM4").encipherHash(KeyManager.restoreKeyHolder(sm4Key).getHsmKeyParameter(), plain.getBytes("UTF-8"));
    }

    /** A camera frame (NV21, 640x480: the preview size of Robolectric's camera): a dark square face at faceX on a light background. */
    private static byte[] frame(int faceX) {
        // 640*480 luma bytes plus half as many chroma bytes: 460800 bytes in total; the chroma is
        // left at 128.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The face is a 160x160 block in rows 160 to 319, with luma 90 against 200 outside
                // it.
                boolean face = x >= faceX && x < faceX + 160 && y >= 160 && y < 320;
                frame[y * 640 + x] = (byte) (face ? 90 : 200);
            }
        }
        return frame;
    }

    private SharedPreferences store() {
        // The SDK's preference file, opened with mode 0 (MODE_PRIVATE).
        return app.getSharedPreferences("BAS-mutliPic", 0);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock so that posted and delayed tasks run without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
