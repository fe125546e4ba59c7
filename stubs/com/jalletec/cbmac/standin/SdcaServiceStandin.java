package com.jalletec.cbmac.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the certificate-registration service that com.jalletec.cbmac.sdcacergssdk posts to
 * (/qf/ca_service.php; no such service can be had here). A JDK com.sun.net.httpserver server on
 * 127.0.0.1, plain HTTP. Every act checks application_code and the password field; the province,
 * city and region look-ups are computed from the administrative-division codes below (a city
 * shares its province's first two digits, a region its city's first four); register keeps the
 * record and hands back a register_id and the DN; get_register_certificate checks the SM2withSM3
 * PKCS#10 request (its signature and that its subject is the registered DN) and issues an X.509
 * certificate for its key, signed by this stand-in's own SM2 CA key.
 * Replies: {"code":"0","msg":...,"data":...}; any other code is a refusal.
 */
public class SdcaServiceStandin {

    private static final String APPLICATION_CODE = "YOUR_APPLICATION_CODE";
    private static final String PASSWORD = "YOUR_PASSWORD";
    private static final byte[] SM2_ID = "1234567812345678".getBytes();
    private static final String SM3_WITH_SM2 = "1.2.156.10197.1.501";
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
    private static final String[] REGISTER_FIELDS = {"cn", "ou", "owner_phone", "owner_email", "contact_name",
            "contact_id_code", "owner_addr", "region_id", "legal_person", "owner_zip_code", "contact_email",
            "contact_phone", "nature", "id_type", "ou_ext", "cert_type", "oid"};

    /** Administrative divisions: code -> name. */
    private static final Map<String, String> DIVISIONS = new TreeMap<String, String>();
    static {
        String[] divisions = {"110000", "北京市", "110100", "市辖区", "110101", "东城区", "110102", "西城区",
                "310000", "上海市", "310100", "市辖区", "310101", "黄浦区", "310104", "徐汇区",
                "440000", "广东省", "440100", "广州市", "440103", "荔湾区", "440106", "天河区",
                "440300", "深圳市", "440303", "罗湖区", "440304", "福田区"};
        for (int i = 0; i < divisions.length; i += 2) {
            DIVISIONS.put(divisions[i], divisions[i + 1]);
        }
    }

    private final HttpServer server;
    private final AsymmetricCipherKeyPair caKey;
    private final X500Name caName = new X500Name("CN=SDCA Standin CA,C=CN");
    private final Map<String, JSONObject> registrations = new HashMap<String, JSONObject>();
    private long serial = 1;

    public SdcaServiceStandin(int port) throws Exception {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        caKey = gen.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/qf/ca_service.php", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The CA's public key (uncompressed point), to verify the certificates issued. */
    public byte[] caPublicKey() {
        return ((ECPublicKeyParameters) caKey.getPublic()).getQ().getEncoded(false);
    }

    public void stop() {
        server.stop(0);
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
            Map<String, String> query = urlDecoded(exchange.getRequestURI().getRawQuery());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = type.startsWith("multipart/form-data")
                    ? multipart(body.toString("UTF-8"), type.substring(type.indexOf("boundary=") + "boundary=".length()))
                    : urlDecoded(body.toString("UTF-8"));
            String act = query.get("act");
            JSONObject reply = APPLICATION_CODE.equals(query.get("application_code")) && PASSWORD.equals(form.get("password"))
                    ? answer(act, form) : result("1002", "应用代码或密码错误", null);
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

    private static Map<String, String> urlDecoded(String s) throws Exception {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String part : body.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String value = part.substring(head + 4);
            map.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return map;
    }

    private static JSONObject result(String code, String msg, Object data) {
        JSONObject jo = new JSONObject();
        jo.put("code", code);
        jo.put("msg", msg);
        if (data != null) {
            jo.put("data", data);
        }
        return jo;
    }

    /** The divisions under parent: provinces for null, else those sharing its first digits. */
    private static JSONArray divisions(String parent, String idKey, String nameKey) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> d : DIVISIONS.entrySet()) {
            String code = d.getKey();
            boolean match = parent == null ? code.endsWith("0000")
                    : parent.endsWith("0000") ? code.startsWith(parent.substring(0, 2)) && code.endsWith("00") && !code.endsWith("0000")
                    : code.startsWith(parent.substring(0, 4)) && !code.endsWith("00");
            if (match) {
                JSONObject jo = new JSONObject();
                jo.put(idKey, code);
                jo.put(nameKey, d.getValue());
                list.add(jo);
            }
        }
        return list;
    }

    private synchronized JSONObject answer(String act, Map<String, String> form) throws Exception {
        if ("get_province".equals(act)) {
            return result("0", "ok", divisions(null, "province_id", "province_name"));
        }
        if ("get_city".equals(act)) {
            String province = form.get("province_id");
            if (province == null || !province.endsWith("0000") || !DIVISIONS.containsKey(province)) {
                return result("1003", "省份不存在", null);
            }
            return result("0", "ok", divisions(province, "city_id", "city_name"));
        }
        if ("get_region".equals(act)) {
            String city = form.get("city_id");
            if (city == null || !city.endsWith("00") || city.endsWith("0000") || !DIVISIONS.containsKey(city)) {
                return result("1003", "城市不存在", null);
            }
            return result("0", "ok", divisions(city, "region_id", "region_name"));
        }
        if ("register".equals(act)) {
            JSONObject record = new JSONObject();
            for (String field : REGISTER_FIELDS) {
                if (!form.containsKey(field)) {
                    return result("1004", "缺少参数 " + field, null);
                }
                record.put(field, form.get(field));
            }
            String region = form.get("region_id");
            if (form.get("cn").isEmpty() || form.get("ou").isEmpty() || region.endsWith("00") || !DIVISIONS.containsKey(region)) {
                return result("1005", "注册信息不完整或地区不存在", null);
            }
            String dn = "CN=" + form.get("cn") + ",OU=" + form.get("ou") + ",L=" + DIVISIONS.get(region) + ",C=CN";
            record.put("dn", dn);
            String registerId = String.format("%s%08d", region, serial++);
            registrations.put(registerId, record);
            JSONObject data = new JSONObject();
            data.put("register_id", registerId);
            data.put("dn", dn);
            return result("0", "ok", data);
        }
        if ("get_register_certificate".equals(act)) {
            JSONObject record = registrations.get(form.get("register_id"));
            if (record == null) {
                return result("1006", "注册信息不存在", null);
            }
            CertificationRequest csr = CertificationRequest.getInstance(Base64.getMimeDecoder().decode(String.valueOf(form.get("req"))));
            SubjectPublicKeyInfo spki = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo();
            if (!SM3_WITH_SM2.equals(csr.getSignatureAlgorithm().getAlgorithm().getId())) {
                return result("1007", "不支持的签名算法", null);
            }
            ECPublicKeyParameters key = new ECPublicKeyParameters(SM2.getCurve().decodePoint(spki.getPublicKeyData().getBytes()), DOMAIN);
            byte[] info = csr.getCertificationRequestInfo().getEncoded("DER");
            SM2Signer verifier = new SM2Signer();
            verifier.init(false, new ParametersWithID(key, SM2_ID));
            verifier.update(info, 0, info.length);
            if (!verifier.verifySignature(csr.getSignature().getOctets())) {
                return result("1008", "证书请求验签失败", null);
            }
            X500Name subject = new X500Name(record.getString("dn"));
            if (!subject.equals(csr.getCertificationRequestInfo().getSubject())) {
                return result("1009", "证书请求主题与注册信息不符", null);
            }
            registrations.remove(form.get("register_id"));
            JSONObject data = new JSONObject();
            data.put("sign_cert", Base64.getEncoder().encodeToString(issue(subject, spki)));
            return result("0", "ok", data);
        }
        return null;
    }

    /** An X.509 v3 certificate of subject and key, valid a year, signed SM3withSM2 by the CA key. */
    private byte[] issue(X500Name subject, SubjectPublicKeyInfo spki) throws Exception {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM3_WITH_SM2));
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serial++)));
        tbs.setIssuer(caName);
        tbs.setSubject(subject);
        tbs.setStartDate(new Time(new Date(now)));
        tbs.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
        tbs.setSubjectPublicKeyInfo(spki);
        tbs.setSignature(alg);
        TBSCertificate cert = tbs.generateTBSCertificate();
        byte[] der = cert.getEncoded("DER");
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithID(new ParametersWithRandom(caKey.getPrivate(), new SecureRandom()), SM2_ID));
        signer.update(der, 0, der.length);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(cert);
        v.add(alg);
        v.add(new DERBitString(signer.generateSignature()));
        return new DERSequence(v).getEncoded("DER");
    }

    /** Runs the service on 127.0.0.1 (port from the argument, default 59206) until stopped. */
    public static void main(String[] args) throws Exception {
        SdcaServiceStandin standin = new SdcaServiceStandin(args.length > 0 ? Integer.parseInt(args[0]) : 59206);
        System.out.println("certificate-registration service stand-in at http://127.0.0.1:" + standin.port() + "/qf/ca_service.php");
    }
}
