/*
 * Runs the certificate-registration SDK from InstanceSDCA against SdcaServiceStandin. Each test
 * points CertServiceClient's static scheme, host and port at a fresh service before initSDK. Each
 * call hands its answer to a Result callback on the main thread, and Result polls the looper until
 * the answer arrives. The tests cover the province, city and region lookups, registration followed
 * by an SM2-signed certificate request whose returned certificate is checked against the service's
 * CA key, and the failure path.
 */
package com.jalletec.cbmac.sdcacergssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalletec.cbmac.standin.SdcaServiceStandin;
import com.zf.safe.cert.CertManage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/** The certificate-registration SDK through InstanceSDCA against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstanceSDCATest {

    /**
     * All key generation, point decoding and signature checks below use this curve.
     */
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * Signing and verification must use the same 16-byte signer ID, or the signature does not
     * verify.
     */
    private static final byte[] ID = "1234567812345678".getBytes();

    private SdcaServiceStandin service;

    /** The one result a call hands its callback on the main thread: the body, or "code|description". */
    private static class Result implements SDCAResultCallback {
        String value;

        @Override
        public void onSuccess(Object result) {
            // String.valueOf turns a null result into "null", so any call that succeeds leaves
            // value non-null.
            value = String.valueOf(result);
        }

        @Override
        public void onFailure(int errorCode, String description) {
            value = errorCode + "|" + description;
        }

        String await() throws Exception {
            // Tries up to 400 rounds of 50 ms, about 20 s, idling the main looper each round so
            // that the posted callback can run; returns null on timeout.
            for (int i = 0; i < 400 && value == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return value;
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the service pick a port, and that port is read back below.
        service = new SdcaServiceStandin(0);
        // These static fields must be set before initSDK; they are what points the client at this
        // test's service.
        CertServiceClient.scheme = "http";
        CertServiceClient.host = "127.0.0.1";
        CertServiceClient.port = String.valueOf(service.port());
        InstanceSDCA.initSDK(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        service.stop();
    }

    private static JSONArray data(String body) {
        JSONObject jo = JSONObject.fromObject(body);
        // Fails with the whole body as the message when code is not "0".
        assertEquals(body, "0", jo.getString("code"));
        return jo.getJSONArray("data");
    }

    @Test
    public void provinceCityAndRegionLookUpsFollowTheChosenIds() throws Exception {
        Result r = new Result();
        InstanceSDCA.sdcaCheckProvince(r);
        JSONArray provinces = data(r.await());
        // Index 2 of the province list must be 440000, the id used for the city lookup.
        assertEquals("{\"province_id\":\"440000\",\"province_name\":\"广东省\"}", provinces.getJSONObject(2).toString());

        r = new Result();
        InstanceSDCA.sdcaCheckCity("440000", r);
        JSONArray cities = data(r.await());
        assertEquals(2, cities.size());
        assertEquals("深圳市", cities.getJSONObject(1).getString("city_name"));

        r = new Result();
        // The city id comes from the reply itself, so the regions follow the city chosen at index
        // 1.
        InstanceSDCA.sdcaCheckRegion(cities.getJSONObject(1).getString("city_id"), r);
        assertEquals("[{\"region_id\":\"440303\",\"region_name\":\"罗湖区\"},{\"region_id\":\"440304\",\"region_name\":\"福田区\"}]",
                data(r.await()).toString());
    }

    @Test
    public void registeredUnitGetsACertificateForItsSignedRequest() throws Exception {
        JSONObject unit = new JSONObject();
        // Alternating keys and values; region_id 440304 is the district that the region lookup
        // returns as 福田区, and it becomes L= in the DN.
        String[] fields = {"cn", "某某有限公司", "ou", "91440300MA5000000X", "owner_phone", "075500000000",
                "owner_email", "owner@example.com", "contact_name", "李四", "contact_id_code", "440301199001011234",
                "owner_addr", "深圳市福田区", "region_id", "440304", "legal_person", "王五", "owner_zip_code", "518000",
                "contact_email", "contact@example.com", "contact_phone", "13800000000", "nature", "1", "id_type", "0",
                "ou_ext", "", "cert_type", "1", "oid", "1.2.3"};
        for (int i = 0; i < fields.length; i += 2) {
            unit.put(fields[i], fields[i + 1]);
        }
        Result r = new Result();
        InstanceSDCA.sdcaRegisterCert(unit.toString(), r);
        JSONObject reply = JSONObject.fromObject(r.await());
        assertEquals(reply.toString(), "0", reply.getString("code"));
        String registerId = reply.getJSONObject("data").getString("register_id");
        String dn = reply.getJSONObject("data").getString("dn");
        assertEquals("CN=某某有限公司,OU=91440300MA5000000X,L=福田区,C=CN", dn);

        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        ECDomainParameters domain = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
        gen.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        // The uncompressed point is 65 bytes, 0x04 followed by X and Y; range 1 to 65 passes the
        // 64 bytes of X and Y to generateCertReqInfo.
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        byte[] info = CertManage.generateCertReqInfo(Arrays.copyOfRange(point, 1, 65), dn);
        // PlainDSAEncoding gives a signature of r followed by s, 64 bytes, rather than DER.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithID(pair.getPrivate(), ID));
        signer.update(info, 0, info.length);
        String req = CertManage.generateBase64CertRequest(info, signer.generateSignature());

        r = new Result();
        InstanceSDCA.sdcaGetRegisterCert(registerId, req, r);
        reply = JSONObject.fromObject(r.await());
        assertEquals(reply.toString(), "0", reply.getString("code"));
        Certificate cert = Certificate.getInstance(Base64.getDecoder().decode(reply.getJSONObject("data").getString("sign_cert")));
        assertEquals(dn, cert.getSubject().toString());
        // The certificate must carry the full 65-byte point, prefix byte included.
        assertTrue(Arrays.equals(point, cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
        // The default encoding here is DER, which matches the certificate's signature bits.
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(SM2.getCurve().decodePoint(service.caPublicKey()), domain), ID));
        // The CA signature covers the DER encoding of the TBS part, so that is what gets verified.
        byte[] tbs = cert.getTBSCertificate().getEncoded("DER");
        verifier.update(tbs, 0, tbs.length);
        assertTrue(verifier.verifySignature(cert.getSignature().getOctets()));
    }

    @Test
    public void incompleteRegistrationAndAnUnreachableServiceGoToOnFailure() throws Exception {
        Result r = new Result();
        InstanceSDCA.sdcaRegisterCert("{\"cn\":\"某某有限公司\"}", r);
        // The value is read without await, so the missing "ou" must be reported before
        // sdcaRegisterCert returns.
        assertEquals("1001|No value for ou", r.value);

        service.stop();
        r = new Result();
        InstanceSDCA.sdcaCheckProvince(r);
        // After the service stops, the failure reaches the callback with code -1; the first await
        // sets value, and the second returns it at once.
        assertTrue(r.await(), r.await().startsWith("-1|"));
    }
}
