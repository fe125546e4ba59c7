package com.zf.safe.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.util.JMD5;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the external OCR / face-compare services of com.zf.safe.utils.OcrDemoNew,
 * OcrIDcardRegNew and com.zf.safe.model.AppClient (no such service can be had here). A JDK
 * com.sun.net.httpserver server on 127.0.0.1 (one or more ports, one state) answering their form
 * posts from the fields sent:
 * - /wndc_newapi, actionName sfzocr / livingocrz / compareocr / livingcp: params = b64(urlencode(
 *   {baseInfo:{account, order, sign}, queryInfo})), sign = md5_16(account + password + queryInfo +
 *   order) checked with common.util.JMD5; reply {resultInfo:{statcode, state}}.
 * - /wndc_newapi, action picfacevf, and /wndc/8325/verify.do, action iddiscern (with a token from
 *   /wndc/tkn/queryaccount.do, action login, msg = account + md5_16(password); the login hands
 *   back a callback URL on 8711 that the client rewrites to 8325): msg = b64({cid:{...}}); reply
 *   {statcode:100, msg:b64({cid:{statcode, state}})}.
 * - /face/clustering/group/create, face/create, group/addFace, /face/recog/group/identify,
 *   /face/tool/attribute (app_id / app_secret checked): reply {result:0, info, ...}, result other
 *   than 0 for a refusal; attributes are not supported.
 * ID cards come from the register filled with addCard; an ID-card image is recognised when it is
 * the registered front image, NFC data when it is the registered chip data. Face scores (0-100)
 * compare the two images pixel by pixel (16x16 grey), so the same picture scores 100.
 * statcode 1700 = done; 1702 = an image that does not decode; 1704 = no such person; 1705 = card
 * not recognised; 1701 = bad account or sign.
 */
public class OcrServiceStandin {

    /** Accounts of the wndc services (the placeholders the clients are written with): account -> password. */
    private static final Map<String, String> ACCOUNTS = new HashMap<String, String>();
    /** Apps of the face server: app_id -> app_secret. */
    private static final Map<String, String> APPS = new HashMap<String, String>();
    static {
        ACCOUNTS.put("YOUR_ACCOUNT", "YOUR_PASSWORD");
        ACCOUNTS.put("demo_account", "YOUR_PASSWORD");
        APPS.put("YOUR_APP_KEY", "YOUR_APP_SECRET");
    }

    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final List<JSONObject> cards = new ArrayList<JSONObject>();
    private final List<String> tokens = new ArrayList<String>();
    private final Map<String, byte[]> faces = new HashMap<String, byte[]>();
    private final Map<String, List<String>> groups = new HashMap<String, List<String>>();

    public OcrServiceStandin(int... ports) throws Exception {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    /** The base URL of the i-th server, e.g. http://127.0.0.1:7001. */
    public String baseUrl(int i) {
        return "http://127.0.0.1:" + servers.get(i).getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /**
     * Registers an ID card: name, cardno, sex, folk, birthday, address, authority, validdate1,
     * validdate2, face (b64 portrait), front (b64 front image), dg2 (b64 chip data).
     */
    public synchronized void addCard(JSONObject card) {
        cards.add(card);
    }

    private void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            JSONObject reply = answer(exchange.getRequestURI().getPath(), form, exchange.getLocalAddress().getPort());
            byte[] out = reply == null ? new byte[0] : reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static String s(Map<String, String> form, String key) {
        return form.containsKey(key) ? form.get(key) : "";
    }

    private static String field(JSONObject jo, String key) {
        return jo.has(key) ? jo.getString(key) : "";
    }

    private static JSONObject state(String statcode, Object state) {
        JSONObject jo = new JSONObject();
        jo.put("statcode", statcode);
        jo.put("state", state);
        return jo;
    }

    private static JSONObject faceResult(int result, String info) {
        JSONObject jo = new JSONObject();
        jo.put("result", result);
        jo.put("info", info);
        return jo;
    }

    /** {statcode:100, msg:b64({cid:answer})}, the reply form of the token services. */
    private static JSONObject cidReply(String cid, JSONObject answer) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put(cid, answer);
        JSONObject jo = new JSONObject();
        jo.put("statcode", 100);
        jo.put("msg", Base64.getEncoder().encodeToString(msg.toString().getBytes("UTF-8")));
        return jo;
    }

    private synchronized JSONObject answer(String path, Map<String, String> form, int port) throws Exception {
        if (path.equals("/wndc_newapi") && form.containsKey("actionName")) {
            String text = URLDecoder.decode(new String(Base64.getMimeDecoder().decode(s(form, "params")), "UTF-8"), "UTF-8");
            JSONObject request = JSONObject.fromObject(text);
            JSONObject baseInfo = request.getJSONObject("baseInfo");
            JSONObject queryInfo = request.getJSONObject("queryInfo");
            String password = ACCOUNTS.get(field(baseInfo, "account"));
            JSONObject result;
            if (password == null || !JMD5.md516(field(baseInfo, "account") + password + queryInfo + field(baseInfo, "order")).equals(field(baseInfo, "sign"))) {
                result = state("1701", "账号或签名错误");
            } else {
                result = query(s(form, "actionName"), queryInfo);
            }
            JSONObject reply = new JSONObject();
            reply.put("resultInfo", result.toString());
            return reply;
        }
        if (path.equals("/wndc_newapi") && "picfacevf".equals(s(form, "action"))) {
            JSONObject msg = JSONObject.fromObject(new String(Base64.getMimeDecoder().decode(s(form, "msg")), "UTF-8"));
            String cid = (String) msg.keys().next();
            return cidReply(cid, compare(msg.getJSONObject(cid).getString("imgB64A"), msg.getJSONObject(cid).getString("imgB64B")));
        }
        if (path.equals("/wndc/tkn/queryaccount.do") && "login".equals(s(form, "action"))) {
            JSONObject reply = new JSONObject();
            for (Map.Entry<String, String> account : ACCOUNTS.entrySet()) {
                if ((account.getKey() + JMD5.md516(account.getValue())).equals(s(form, "msg"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    reply.put("statcode", 100);
                    reply.put("msg", token);
                    reply.put("callbackUrl", "http://127.0.0.1:" + port + "/wndc/8711/verify.do");
                    return reply;
                }
            }
            reply.put("statcode", 101);
            reply.put("msg", "账号或密码错误");
            return reply;
        }
        if (path.equals("/wndc/8325/verify.do") && "iddiscern".equals(s(form, "action"))) {
            if (!tokens.contains(s(form, "token"))) {
                JSONObject reply = new JSONObject();
                reply.put("statcode", 102);
                reply.put("msg", "token无效");
                return reply;
            }
            JSONObject msg = JSONObject.fromObject(new String(Base64.getMimeDecoder().decode(s(form, "msg")), "UTF-8"));
            String cid = (String) msg.keys().next();
            JSONObject card = find("dg2", field(msg.getJSONObject(cid), "key"));
            JSONObject state = card == null ? faceResult(1705, "身份证信息读取失败") : info(card);
            return cidReply(cid, state("1700", state));
        }
        if (path.startsWith("/face/")) {
            return face(path, form);
        }
        return null;
    }

    private JSONObject find(String field, String value) {
        for (JSONObject card : cards) {
            if (!value.isEmpty() && value.equals(field(card, field))) {
                return card;
            }
        }
        return null;
    }

    /** The fields a recognised card reports (result 0). */
    private static JSONObject info(JSONObject card) {
        JSONObject state = new JSONObject();
        state.put("result", 0);
        for (String key : new String[]{"name", "sex", "folk", "birthday", "address", "cardno", "authority", "validdate1", "validdate2", "face"}) {
            state.put(key, field(card, key));
        }
        return state;
    }

    private JSONObject query(String action, JSONObject queryInfo) throws Exception {
        if ("sfzocr".equals(action)) {
            JSONObject card = find("front", field(queryInfo, "imgB64A"));
            return card == null ? state("1705", "") : state("1700", info(card).toString());
        }
        if ("livingocrz".equals(action) || "compareocr".equals(action)) {
            return compare(field(queryInfo, "imgB64A"), field(queryInfo, "imgB64B"));
        }
        if ("livingcp".equals(action)) {
            for (JSONObject card : cards) {
                if (field(card, "name").equals(field(queryInfo, "name")) && field(card, "cardno").equals(field(queryInfo, "idCard"))) {
                    return compare(field(queryInfo, "imgB64A"), field(card, "face"));
                }
            }
            return state("1704", "");
        }
        return state("1706", "");
    }

    /** {statcode 1700, state: score} of two b64 images, or 1702 when one does not decode. */
    private static JSONObject compare(String imgA, String imgB) throws Exception {
        double score = score(imgA, imgB);
        return score < 0 ? state("1702", "") : state("1700", String.format("%.2f", score));
    }

    /** 0-100 from the mean difference of the two images as 16x16 grey pixels; -1 when one does not decode. */
    private static double score(String imgA, String imgB) throws Exception {
        int[] a = grey(imgA);
        int[] b = grey(imgB);
        if (a == null || b == null) {
            return -1;
        }
        double diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] - b[i]);
        }
        return 100.0 * (1 - diff / a.length / 255);
    }

    private static int[] grey(String b64) throws Exception {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (img == null) {
            return null;
        }
        int[] grey = new int[256];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int rgb = img.getRGB(x * img.getWidth() / 16, y * img.getHeight() / 16);
                grey[y * 16 + x] = (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
            }
        }
        return grey;
    }

    private JSONObject face(String path, Map<String, String> form) throws Exception {
        if (!s(form, "app_secret").equals(APPS.get(s(form, "app_id")))) {
            return faceResult(1, "app_id或app_secret错误");
        }
        String groupId = s(form, "groupId");
        String faceId = s(form, "faceId");
        if (path.equals("/face/clustering/group/create")) {
            if (groupId.isEmpty() || groups.containsKey(groupId)) {
                return faceResult(2, "人脸群已存在或名称为空");
            }
            groups.put(groupId, new ArrayList<String>());
            return faceResult(0, "ok");
        }
        if (path.equals("/face/clustering/face/create")) {
            if (faceId.isEmpty() || grey(s(form, "img")) == null) {
                return faceResult(3, "人脸图片无法识别");
            }
            faces.put(faceId, Base64.getMimeDecoder().decode(s(form, "img")));
            return faceResult(0, "ok");
        }
        if (path.equals("/face/clustering/group/addFace")) {
            if (!faces.containsKey(faceId) || !groups.containsKey(groupId)) {
                return faceResult(4, "人脸或人脸群不存在");
            }
            if (!groups.get(groupId).contains(faceId)) {
                groups.get(groupId).add(faceId);
            }
            return faceResult(0, "ok");
        }
        if (path.equals("/face/recog/group/identify")) {
            if (!groups.containsKey(groupId)) {
                return faceResult(4, "人脸群不存在");
            }
            if (grey(s(form, "img")) == null) {
                return faceResult(3, "人脸图片无法识别");
            }
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (String id : groups.get(groupId)) {
                JSONObject jo = new JSONObject();
                jo.put("faceId", id);
                jo.put("score", score(s(form, "img"), Base64.getEncoder().encodeToString(faces.get(id))));
                found.add(jo);
            }
            found.sort((x, y) -> Double.compare(y.getDouble("score"), x.getDouble("score")));
            int top = Integer.parseInt(s(form, "topN").isEmpty() ? "1" : s(form, "topN"));
            JSONObject reply = faceResult(0, "ok");
            reply.put("faces", JSONArray.fromObject(found.subList(0, Math.min(top, found.size()))));
            return reply;
        }
        if (path.equals("/face/tool/attribute")) {
            return faceResult(5, "不支持人脸属性检测");
        }
        return null;
    }

    /** Runs the services on 127.0.0.1 (ports from the arguments, default 7001 and 8511) until stopped. */
    public static void main(String[] args) throws Exception {
        int[] ports = args.length > 0 ? Arrays.stream(args).mapToInt(Integer::parseInt).toArray() : new int[]{7001, 8511};
        OcrServiceStandin standin = new OcrServiceStandin(ports);
        for (int i = 0; i < ports.length; i++) {
            System.out.println("OCR / face-compare service stand-in at " + standin.baseUrl(i));
        }
    }
}
