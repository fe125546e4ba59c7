/*
 * Every reply goes out with HTTP status 200, even a refusal or a body that could not be parsed, so
 * a caller has to read errCode to tell success from failure. All records live only in this
 * instance's maps and are gone when the process ends.
 */
package com.zf.safe.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.MD5Utils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Stand-in for the mobile-key HTTP service that com.zf.safe.utils.HttpUtils posts to (no such service
 * can be had here). A JDK com.sun.net.httpserver server on 127.0.0.1 answering every path the
 * runnables post to: each request's sign is checked with the app's own MD5Utils by the formula its
 * model or runnable uses, and each reply is computed from the request and from what this server was
 * told before (real-name records, activated public keys, pending certificate and sign events, ID
 * cards it can read, stamp images, device-change codes).
 * Replies: {"errCode":"200","msg":...,"data":...}; any other errCode is a refusal.
 */
public class ZfServiceStandin {

    /** The apps this service knows: app key -> app secret (the placeholders the app is written with). */
    private static final Map<String, String> APPS = new HashMap<String, String>();
    static {
        APPS.put("YOUR_APP_KEY", "YOUR_APP_SECRET");
        APPS.put("APP_KEY_PLACEHOLDER", "APP_SECRET_PLACEHOLDER");
    }
    /** Certificate requests are signed with the app id and its secret (SimpleCommonDataNoSign, DownloadCertData). */
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_ID_SECRET = "YOUR_APP_SECRET";
    private static final byte[] SM2_ID = "1234567812345678".getBytes();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());

    private final HttpServer server;
    /** The cloud-shield addresses handed out, "ip:port" each (setting zf.shieldAddrs, comma separated). */
    private final String[] shieldAddrs;
    /** Makes the face token for startFaceVerify from the first basface message; set by the face flow's host. */
    public volatile Function<String, String> faceTokens;

    private final Map<String, JSONObject> realNames = new HashMap<String, JSONObject>();
    private final Map<String, byte[]> publicKeys = new HashMap<String, byte[]>();
    private final Map<String, String> registerIds = new HashMap<String, String>();
    private final Map<String, String[]> pendingSigns = new HashMap<String, String[]>();
    private final Map<String, String> passedFaces = new HashMap<String, String>();
    private final AtomicLong serial = new AtomicLong(1);
    /** Operation logs received: "account|operType|operContent". */
    public final java.util.List<String> logs = new java.util.concurrent.CopyOnWriteArrayList<String>();

    public ZfServiceStandin(int port) throws Exception {
        shieldAddrs = System.getProperty("zf.shieldAddrs", "127.0.0.1:9000").split(",");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give HttpUtils.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/zfsafe/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        String reply;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            String path = exchange.getRequestURI().getPath();
            String url = path.startsWith("/zfsafe/") ? path.substring("/zfsafe/".length()) : path;
            reply = answer(url, JSONObject.fromObject(body.toString("UTF-8"))).toString();
        } catch (Exception e) {
            reply = result("500", "bad request: " + e, null).toString();
        }
        try {
            byte[] out = reply.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static JSONObject result(String errCode, String msg, Object data) {
        JSONObject jo = new JSONObject();
        jo.put("errCode", errCode);
        jo.put("msg", msg);
        if (data != null) {
            jo.put("data", data);
        }
        return jo;
    }

    private static String s(JSONObject req, String key) {
        return req.has(key) ? req.getString(key) : "";
    }

    /** true when req's sign is MD5(appKey + fields + the app's secret). */
    private static boolean signed(JSONObject req, String... fields) {
        String secret = APPS.get(s(req, "appKey"));
        if (secret == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder(s(req, "appKey"));
        for (String f : fields) {
            sb.append(f);
        }
        return MD5Utils.getMD5(sb.append(secret).toString()).equals(s(req, "sign"));
    }

    /** true when req's sign is MD5(app id + fields + secret), the certificate requests' formula. */
    private static boolean signedById(JSONObject req, String... fields) {
        StringBuilder sb = new StringBuilder(APP_ID);
        for (String f : fields) {
            sb.append(f);
        }
        return APPS.containsKey(s(req, "appKey")) && MD5Utils.getMD5(sb.append(APP_ID_SECRET).toString()).equals(s(req, "sign"));
    }

    private synchronized JSONObject answer(String url, JSONObject req) throws Exception {
        String keyId = s(req, "keyId");
        String account = s(req, "account");
        if (HttpUtils.URL_OPER_LOG.equals(url)) {
            if (!signed(req, account, s(req, "serialNo"), s(req, "operType"), s(req, "operContent"), s(req, "operTime"))) {
                return result("401", "签名错误", null);
            }
            logs.add(account + "|" + s(req, "operType") + "|" + s(req, "operContent"));
            return result("200", "ok", null);
        }
        if (HttpUtils.URL_SHIELD_ADDR.equals(url)) {
            if (!signed(req, keyId)) {
                return result("401", "签名错误", null);
            }
            // addrs: an array, or its text when the client's JSON library wrote it as a string
            Object addrs = req.opt("addrs");
            JSONArray failed = addrs instanceof JSONArray ? (JSONArray) addrs : JSONArray.fromObject(String.valueOf(addrs));
            for (String addr : shieldAddrs) {
                String[] ipPort = addr.trim().split(":");
                boolean seen = false;
                for (int i = 0; i < failed.size(); i++) {
                    JSONObject f = failed.getJSONObject(i);
                    seen |= ipPort[0].equals(s(f, "ip")) && ipPort[1].equals(s(f, "port"));
                }
                if (!seen) {
                    JSONObject data = new JSONObject();
                    data.put("encryptionIp", ipPort[0]);
                    data.put("encryptionPort", ipPort[1]);
                    return result("200", "ok", data);
                }
            }
            return result("404", "无可用的手机盾地址", null);
        }
        if (HttpUtils.URL_FACE_NEED.equals(url)) {
            if (!signed(req, account)) {
                return result("401", "签名错误", null);
            }
            // no face step when this event was already passed by a face check of the account
            if (s(req, "eventData").equals(passedFaces.get(account))) {
                return result("200", "无需人脸识别", null);
            }
            return result("201", "需要人脸识别", null);
        }
        if (HttpUtils.URL_FACE_PRE_QUERY.equals(url)) {
            if (!signed(req, account)) {
                return result("401", "签名错误", null);
            }
            Function<String, String> tokens = faceTokens;
            if (tokens == null || s(req, "sdkMessage").isEmpty()) {
                return result("503", "人脸服务不可用", null);
            }
            return result("200", "ok", tokens.apply(s(req, "sdkMessage")));
        }
        if (HttpUtils.URL_FACE_ANTIHACK.equals(url)) {
            boolean register = "register".equals(s(req, "type"));
            if (!signed(req, register ? account : keyId)) {
                return result("401", "签名错误", null);
            }
            // the second basface message: E(m1..m7) ##BAS## keyID|F-BAS|E(result) ##BAS## ...;
            // a failed face check leaves the result part empty
            String[] parts = s(req, "img1").split("##BAS##");
            int sep = parts.length > 1 ? parts[1].indexOf("|F-BAS|") : -1;
            if (sep < 0 || parts[1].substring(sep + "|F-BAS|".length()).trim().isEmpty()) {
                return result("4003", "活体检测未通过", null);
            }
            if (register) {
                JSONObject record = new JSONObject();
                record.put("type", "person");
                record.put("name", s(req, "idName"));
                record.put("number", s(req, "idNumber"));
                record.put("face", s(req, "imgFace1"));
                realNames.put(keyId, record);
                JSONObject data = new JSONObject();
                data.put("keyId", keyId);
                return result("200", "ok", data);
            }
            if (!realNames.containsKey(keyId)) {
                return result("4004", "未实名注册", null);
            }
            passedFaces.put(keyId, s(req, "eventData"));
            return result("200", "ok", null);
        }
        if (HttpUtils.URL_PERSON_SIGN_CHECK.equals(url)) {
            if (!signed(req, keyId, s(req, "bestFace"))) {
                return result("401", "签名错误", null);
            }
            JSONObject record = realNames.get(keyId);
            if (record == null || !"person".equals(record.getString("type"))) {
                return result("4004", "未实名注册", null);
            }
            passedFaces.put(keyId, s(req, "eventData"));
            return result("200", "ok", s(req, "sNum") + "-" + serial.getAndIncrement());
        }
        if (HttpUtils.URL_BIZ_REAL_NAME.equals(url)) {
            String sign = s(req, "type") + s(req, "idCardName") + s(req, "idCardNumber")
                    + (req.has("legalPerson") ? s(req, "legalPerson") : "") + (req.has("addr") ? s(req, "addr") : "");
            if (!signed(req, account, sign)) {
                return result("401", "签名错误", null);
            }
            if (s(req, "idCardName").isEmpty() || s(req, "idCardNumber").isEmpty()) {
                return result("4001", "营业执照信息不完整", null);
            }
            JSONObject record = new JSONObject();
            record.put("type", "biz");
            record.put("name", s(req, "idCardName"));
            record.put("number", s(req, "idCardNumber"));
            realNames.put(account, record);
            JSONObject data = new JSONObject();
            data.put("keyId", account);
            return result("200", "ok", data);
        }
        if (HttpUtils.activateNewURL.equals(url)) {
            byte[] xy = Base64.getDecoder().decode(s(req, "publicKey"));
            if (!APPS.containsKey(s(req, "appKey")) || xy.length != 64) {
                return result("4005", "公钥错误", null);
            }
            publicKeys.put(keyId, xy);
            return result("200", "ok", null);
        }
        if (HttpUtils.URL_PERSON_APPLY_CERT.equals(url) || HttpUtils.URL_BIZ_APPLY_CERT.equals(url)) {
            if (!signedById(req, keyId)) {
                return result("401", "签名错误", null);
            }
            JSONObject record = realNames.get(keyId);
            if (record == null) {
                return result("4004", "未实名注册", null);
            }
            String registerId = MD5Utils.getMD5(keyId + "|" + serial.getAndIncrement());
            registerIds.put(keyId, registerId);
            JSONObject data = new JSONObject();
            data.put("register_id", registerId);
            data.put("dn", "CN=" + record.getString("name") + ",OU=" + record.getString("number") + ",C=CN");
            return result("200", "ok", data);
        }
        if (HttpUtils.URL_PERSON_GET_CERT.equals(url) || HttpUtils.URL_BIZ_GET_CERT.equals(url)) {
            if (!signedById(req, keyId, s(req, "register_id"), s(req, "req"))) {
                return result("401", "签名错误", null);
            }
            if (!s(req, "register_id").equals(registerIds.get(keyId)) || !publicKeys.containsKey(keyId)) {
                return result("4006", "证书申请不存在", null);
            }
            CertificationRequest csr = CertificationRequest.getInstance(Base64.getDecoder().decode(s(req, "req")));
            byte[] point = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            SM2Signer verifier = new SM2Signer();
            verifier.init(false, new ParametersWithID(publicKey(publicKeys.get(keyId)), SM2_ID));
            byte[] info = csr.getCertificationRequestInfo().getEncoded("DER");
            verifier.update(info, 0, info.length);
            if (!Arrays.equals(point, concat(new byte[]{4}, publicKeys.get(keyId)))
                    || !verifier.verifySignature(csr.getSignature().getOctets())) {
                return result("4007", "证书请求验签失败", null);
            }
            registerIds.remove(keyId);
            return result("200", "证书下载成功", null);
        }
        if (HttpUtils.URL_PERSON_SIGN_STEP_1.equals(url) || HttpUtils.URL_BIZ_SIGN_STEP_1.equals(url)) {
            if (!signed(req, keyId, s(req, "eventData"))) {
                return result("401", "签名错误", null);
            }
            byte[] xy = publicKeys.get(keyId);
            if (xy == null) {
                return result("4008", "密钥未激活", null);
            }
            String eventData2 = MD5Utils.getMD5(keyId + "|" + s(req, "eventData") + "|" + serial.getAndIncrement());
            byte[] e = sm3(concat(z(xy), s(req, "eventData").getBytes("UTF-8")));
            String digest = Base64.getEncoder().encodeToString(e);
            pendingSigns.put(keyId, new String[]{eventData2, digest});
            JSONObject data = new JSONObject();
            data.put("signData", digest);
            data.put("eventData", eventData2);
            return result("200", "ok", data);
        }
        if (HttpUtils.URL_PERSON_SIGN_STEP_2.equals(url) || HttpUtils.URL_BIZ_SIGN_STEP_2.equals(url)) {
            String handSign = s(req, "handPdfFileSign");
            if (!signed(req, keyId, s(req, "eventData"), handSign, s(req, "publicKey"))) {
                return result("401", "签名错误", null);
            }
            String[] pending = pendingSigns.get(keyId);
            byte[] xy = publicKeys.get(keyId);
            if (pending == null || !pending[0].equals(s(req, "eventData"))
                    || !Arrays.equals(xy, Base64.getDecoder().decode(s(req, "publicKey")))) {
                return result("4009", "签名事件不存在", null);
            }
            byte[] rs = Base64.getDecoder().decode(handSign);
            if (rs.length != 64 || !verifyDigest(xy, Base64.getDecoder().decode(pending[1]), rs)) {
                return result("4010", "签名验证失败", null);
            }
            pendingSigns.remove(keyId);
            JSONObject data = new JSONObject();
            data.put("accToken", Base64.getEncoder().encodeToString(sm3(concat(pending[0].getBytes("UTF-8"), rs))));
            return result("200", "ok", data);
        }
        JSONObject screens = answerEngine(url, req);
        if (screens != null) {
            return screens;
        }
        return result("404", "unknown service " + url, null);
    }

    /** The cards the OCR service can read: MD5 of the portrait side's image (Base64, as sent) -> the card's fields. */
    public final Map<String, JSONObject> idCards = new HashMap<String, JSONObject>();
    /** Stamp images set: keyId -> {imageFile, imageHash}. */
    private final Map<String, String[]> stamps = new HashMap<String, String[]>();
    /** Device-change codes handed out and not yet scanned: code -> keyId. */
    public final Map<String, String> changeCodes = new HashMap<String, String>();

    /** The services of the OCR screens, the stamp screen and MoKeyEngine (reset, change image, scan); null for another url. */
    private JSONObject answerEngine(String url, JSONObject req) throws Exception {
        String keyId = s(req, "keyId");
        if (HttpUtils.idCardOcr.equals(url)) {
            if (!APPS.containsKey(s(req, "appKey")) && !"YOUR_OCR_APP_KEY".equals(s(req, "appKey"))) {
                return result("401", "应用未授权", null);
            }
            JSONObject card = idCards.get(MD5Utils.getMD5(s(req, "front")));
            if (card == null || s(req, "back").isEmpty()) {
                return result("4012", "无法识别身份证", null);
            }
            return result("200", "ok", card);
        }
        if (HttpUtils.compare.equals(url)) {
            if (!APPS.containsKey(s(req, "appKey")) || s(req, "bestFace").isEmpty()) {
                return result("401", "请求不完整", null);
            }
            for (JSONObject card : idCards.values()) {
                if (s(card, "name").equals(s(req, "name")) && s(card, "cardno").equals(s(req, "number"))
                        && s(card, "validdate1").equals(s(req, "effDate")) && s(card, "validdate2").equals(s(req, "expDate"))) {
                    return result("200", "ok", null);
                }
            }
            return result("4011", "身份信息核验不一致", null);
        }
        if (HttpUtils.getImgURL.equals(url)) {
            if (!signed(req, keyId)) {
                return result("401", "签名错误", null);
            }
            String[] stamp = stamps.get(keyId);
            JSONObject record = realNames.get(keyId);
            JSONObject data = new JSONObject();
            data.put("imageFile", stamp == null ? "" : stamp[0]);
            data.put("imageHash", stamp == null ? "" : stamp[1]);
            data.put("name", record == null ? "" : Base64.getEncoder().encodeToString(record.getString("name").getBytes("UTF-8")));
            return result("200", "ok", data);
        }
        if (HttpUtils.sendImgURL.equals(url)) {
            if (!signed(req, s(req, "imageHash"), keyId)) {
                return result("401", "签名错误", null);
            }
            // imageFile: Base64 of the gzipped PNG; imageHash: MD5 of the PNG's Base64
            java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(
                    new java.io.ByteArrayInputStream(Base64.getDecoder().decode(s(req, "imageFile"))));
            byte[] png = in.readAllBytes();
            if (!MD5Utils.getMD5FromBase64Temp(png).equals(s(req, "imageHash"))) {
                return result("3", "数据被篡改", null);
            }
            stamps.put(keyId, new String[]{s(req, "imageFile"), s(req, "imageHash")});
            return result("200", "ok", null);
        }
        if (HttpUtils.URL_RESET.equals(url)) {
            if (!signed(req, keyId, s(req, "deviceId"))) {
                return result("401", "签名错误", null);
            }
            if (publicKeys.remove(keyId) == null) {
                return result("4008", "密钥未激活", null);
            }
            registerIds.remove(keyId);
            pendingSigns.remove(keyId);
            return result("200", "重置成功", null);
        }
        if (HttpUtils.URL_CHANGE_IMG.equals(url)) {
            if (!signed(req, keyId)) {
                return result("401", "签名错误", null);
            }
            if (!publicKeys.containsKey(keyId)) {
                return result("4008", "密钥未激活", null);
            }
            String code = MD5Utils.getMD5(keyId + "|change|" + serial.getAndIncrement());
            changeCodes.put(code, keyId);
            // the code drawn on a plain image, for the new device to take
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, 320, 48);
            g.setColor(java.awt.Color.BLACK);
            g.drawString(code, 8, 28);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            JSONObject data = new JSONObject();
            data.put("changeImg", Base64.getEncoder().encodeToString(png.toByteArray()));
            return result("200", "ok", data);
        }
        if (HttpUtils.URL_SCAN.equals(url)) {
            // LoginData: deviceid, value (the code scanned), plain = MD5(deviceid + value + secret)
            if (!MD5Utils.getMD5(s(req, "deviceid") + s(req, "value") + APPS.get("YOUR_APP_KEY")).equals(s(req, "plain"))) {
                return result("401", "签名错误", null);
            }
            String changed = changeCodes.remove(s(req, "value"));
            if (changed == null) {
                return result("4013", "换机码无效", null);
            }
            // the key moves to the new device, which activates it anew
            publicKeys.remove(changed);
            JSONObject data = new JSONObject();
            data.put("keyId", changed);
            return result("200", "换机成功", data);
        }
        return null;
    }

    private static ECPublicKeyParameters publicKey(byte[] xy) {
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(concat(new byte[]{4}, xy)), DOMAIN);
    }

    /** SM2 Z of the default ID and the key X||Y. */
    private static byte[] z(byte[] xy) {
        int bits = SM2_ID.length * 8;
        return sm3(concat(new byte[]{(byte) (bits >> 8), (byte) bits}, SM2_ID,
                SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(),
                SM2.getG().getAffineXCoord().getEncoded(), SM2.getG().getAffineYCoord().getEncoded(), xy));
    }

    /** SM2 verification of r||s over the digest e that step 1 handed out. */
    private static boolean verifyDigest(byte[] xy, byte[] e, byte[] rs) {
        BigInteger n = SM2.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32));
        BigInteger sv = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
        if (r.signum() == 0 || r.compareTo(n) >= 0 || sv.signum() == 0 || sv.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(sv).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = SM2.getG().multiply(sv).add(publicKey(xy).getQ().multiply(t)).normalize();
        return new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Runs the service on 127.0.0.1 (port from the argument, default 8080) until stopped. */
    public static void main(String[] args) throws Exception {
        ZfServiceStandin standin = new ZfServiceStandin(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("mobile-key service stand-in at " + standin.baseUrl());
    }
}
