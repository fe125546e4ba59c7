/*
 * Drives the OCR, face-compare, NFC and face-group clients against a local HTTP service that has
 * one registered ID card. The test images are generated grey-ramp PNGs in base64. FRONT and FACE
 * are stored on the card, and OTHER_FACE differs from FACE in direction and colour. The clients
 * answer asynchronously through callbacks posted to the main looper. Heard records the callback's
 * answer, and its await methods poll while idling the looper. Before each test the static client
 * URLs are pointed at the new service.
 */
package com.zf.safe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zf.safe.model.AppClient;
import com.zf.safe.model.UserApp;
import com.zf.safe.standin.OcrServiceStandin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/** The OCR / face-compare clients (OcrDemoNew, OcrIDcardRegNew, AppClient, GetDataFromNetNtil) against their service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OcrClientsTest {

    /**
     * Ramp bases give distinct images: FRONT starts at grey 40 and FACE at 200, while OTHER_FACE
     * runs the ramp reversed.
     */
    private static final String FRONT = picture(40, false);
    private static final String FACE = picture(200, false);
    private static final String OTHER_FACE = picture(0, true);
    /**
     * Chip data stored on the registered card; NFC lookups with any other bytes fail.
     */
    private static final String DG2 = Base64.getEncoder().encodeToString("chip-dg2-of-zhang-san".getBytes());

    private OcrServiceStandin service;

    /** A 64x64 PNG, grey ramp from base, left-to-right or reversed, as base64. */
    private static String picture(int base, boolean reversed) {
        try {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                // Clamps to 255. For example, with base 200 and x = 60, 260 becomes 255, so the
                // right edge of FACE is flat white. With reversed true, column 0 gets 63 and
                // column 63 gets 0.
                int g = Math.min(255, base + (reversed ? 63 - x : x));
                for (int y = 0; y < 64; y++) {
                    // Packs the grey into red, green and blue; reversed images set blue to 0, so
                    // they differ in colour as well as direction.
                    img.setRGB(x, y, g << 16 | g << 8 | (reversed ? 0 : g));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a client's callback heard on the main thread: the JSON of a success, or "failure:" + message. */
    private static class Heard implements AppClient.DataCallBack, GetDataFromNetNtil.CallBack {
        /**
         * Stays null until a callback runs on the main looper.
         */
        String value;

        @Override
        public void requestFailure(String msg) {
            value = "failure:" + msg;
        }

        @Override
        public void requestSucess(JSONObject json) {
            value = json.toString();
        }

        @Override
        public void success(JSONObject json) {
            value = json.toString();
        }

        @Override
        public void failure(String msg) {
            value = "failure:" + msg;
        }

        /**
         * Polls up to 400 times every 50 ms, 20 s in all, idling the looper so posted callbacks
         * can run. It fails with the recorded text unless a JSON object came back.
         */
        JSONObject await() throws Exception {
            for (int i = 0; i < 400 && value == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(value, value != null && value.startsWith("{"));
            return new JSONObject(value);
        }

        /**
         * Same wait, but it returns the raw value: a "failure:" text, success JSON, or null if
         * nothing arrived in time.
         */
        String awaitFailure() throws Exception {
            for (int i = 0; i < 400 && value == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return value;
        }
    }

    @Before
    public void start() throws Exception {
        service = new OcrServiceStandin(0);
        // The URL fields are static, so they must be reset for each test's service.
        OcrDemoNew.URL = service.baseUrl(0) + "/wndc_newapi";
        OcrIDcardRegNew.URL = service.baseUrl(0) + "/wndc_newapi";
        OcrIDcardRegNew.LOGIN_URL = service.baseUrl(0) + "/wndc/tkn/queryaccount.do";
        net.sf.json.JSONObject card = new net.sf.json.JSONObject();
        // A flat list of key/value pairs; the loop below steps by 2 to put each pair on the card.
        String[] fields = {"name", "张三", "cardno", "110101199001011234", "sex", "男", "folk", "汉", "birthday", "19900101",
                "address", "北京市东城区", "authority", "北京市公安局东城分局", "validdate1", "20200101", "validdate2", "20400101",
                "face", FACE, "front", FRONT, "dg2", DG2};
        for (int i = 0; i < fields.length; i += 2) {
            card.put(fields[i], fields[i + 1]);
        }
        service.addCard(card);
    }

    @After
    public void stop() {
        service.stop();
    }

    @Test
    public void idCardOcrReportsTheRegisteredCardAndFillsUserApp() throws Exception {
        // type is static and selects what ocrIDcard does, so each call sets it first.
        OcrIDcardRegNew.type = 1;
        Heard heard = new Heard();
        AppClient.cwIDOcr(FRONT, picture(90, false), "imei-1", heard);
        JSONObject json = heard.await();
        assertEquals(0, json.getInt("result"));
        assertEquals("110101199001011234", json.getString("cardno"));
        // On success the client also fills the static UserApp fields; Time joins the two validity
        // dates with " - ".
        assertEquals("张三", UserApp.Username);
        assertEquals("20200101 - 20400101", UserApp.Time);

        // an image that is no registered card front: 1705, the client returns "" and the callback hears the parse error
        heard = new Heard();
        AppClient.cwIDOcr(FACE, FRONT, "imei-1", heard);
        assertTrue(heard.awaitFailure(), heard.awaitFailure().startsWith("failure:"));
    }

    @Test
    public void faceCompareScoresTheTwoPictures() throws Exception {
        Heard heard = new Heard();
        // The same picture on both sides scores 100.00, returned as a string.
        AppClient.cwFaceComper("unused", "110101199001011234", "张三", Base64.getDecoder().decode(FACE), Base64.getDecoder().decode(FACE), heard);
        JSONObject json = heard.await();
        assertEquals(1700, json.getInt("statcode"));
        assertEquals("100.00", json.getString("score"));
    }

    @Test
    public void ocrIdCardCompareTypesScoreAgainstThePictureOrTheRegisteredPortrait() throws Exception {
        OcrIDcardRegNew client = new OcrIDcardRegNew();
        OcrIDcardRegNew.type = 2;
        // With type 2 the two pictures are compared directly, so identical inputs score 100.00.
        assertEquals("100.00", new JSONObject(client.ocrIDcard(FACE, FACE, "imei-1")).getString("score"));
        OcrIDcardRegNew.type = 4;
        // With type 4, FACE against OTHER_FACE must score under 80.
        assertTrue(new JSONObject(client.ocrIDcard(FACE, OTHER_FACE, "imei-1")).getDouble("score") < 80);
        OcrIDcardRegNew.type = 3;
        // Type 3 reports its score under "state" rather than "score".
        JSONObject relative = new JSONObject(client.ocrIDcard(OTHER_FACE, OTHER_FACE, "imei-1"));
        assertEquals(1700, relative.getInt("statcode"));
        assertEquals("100.00", relative.getString("state"));

        OcrIDcardRegNew.type = 5;
        // With type 5 the second argument is a name and number in JSON; the score comes from the
        // portrait stored for that card, which is FACE.
        assertEquals("100.00", new JSONObject(client.ocrIDcard(FACE, "{\"name\":\"张三\",\"number\":\"110101199001011234\"}", "imei-1")).getString("score"));
    }

    @Test
    public void nfcInfoLogsInAndReadsTheCardOfTheChipData() throws Exception {
        Heard heard = new Heard();
        // FACE and the card's chip data together return the card's fields.
        GetDataFromNetNtil.getDataFromNet(FACE, DG2, heard);
        JSONObject json = heard.await();
        assertEquals("张三", json.getString("name"));
        assertEquals("北京市东城区", json.getString("address"));

        heard = new Heard();
        GetDataFromNetNtil.getDataFromNet(FACE, Base64.getEncoder().encodeToString("other".getBytes()), heard);
        // Unknown chip data gives code 1705; the expected text is compared exactly as the client
        // builds it.
        assertEquals("failure:错误\ufffd?:1705 错误信息:身份证信息读取失败", heard.awaitFailure());
    }

    @Test
    public void faceGroupCallsEnrolAndIdentifyTheClosestFace() throws Exception {
        // The group calls take the host explicitly rather than using the static URLs.
        String host = service.baseUrl(0);
        Heard heard = new Heard();
        AppClient.cwCreateGroup(host, "YOUR_APP_KEY", "YOUR_APP_SECRET", "g1", "t", heard);
        heard.await();
        String[] ids = {"f-face", "f-other"};
        String[] pictures = {FACE, OTHER_FACE};
        // Enrols both faces, then adds each to group g1, waiting for every call before the next
        // one.
        for (int i = 0; i < 2; i++) {
            heard = new Heard();
            AppClient.cwCreateFace(host, "YOUR_APP_KEY", "YOUR_APP_SECRET", ids[i], Base64.getDecoder().decode(pictures[i]), "t", heard);
            heard.await();
            heard = new Heard();
            AppClient.cwAddFaceToGroup(host, "YOUR_APP_KEY", "YOUR_APP_SECRET", ids[i], "g1", heard);
            heard.await();
        }
        heard = new Heard();
        // Asks for the single closest match to OTHER_FACE, which must be the face enrolled from
        // that picture.
        AppClient.cwFaceRecg(host, "YOUR_APP_KEY", "YOUR_APP_SECRET", "g1", Base64.getDecoder().decode(OTHER_FACE), 1, heard);
        JSONObject json = heard.await();
        assertEquals(1, json.getJSONArray("faces").length());
        assertEquals("f-other", json.getJSONArray("faces").getJSONObject(0).getString("faceId"));

        heard = new Heard();
        // A wrong secret fails with code 1 and the service's message.
        AppClient.cwCreateGroup(host, "YOUR_APP_KEY", "wrong", "g2", "t", heard);
        assertEquals("failure:错误\ufffd?:1 错误信息:app_id或app_secret错误", heard.awaitFailure());
    }
}
