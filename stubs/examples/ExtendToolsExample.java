package examples;

import com.icbc.hsm.crypto.api.HsmInternal;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.extend.BuildTDESDataKey;
import com.icbc.hsm.extend.cert.CaManagement;
import com.icbc.hsm.extend.x509.Sm2Certs;
import com.icbc.hsmv.socket.base.HostInfo;

import java.util.Arrays;

/**
 * Example (not a stand-in) of the extend tools, run by the README in a working folder against the
 * stand-in HSM (com.icbc.hsm.standin.StandinHsm). Arguments: host, port, step (the HSM is used by step "files" only).
 * Step "files": makes the inputs of GenerateCACertTool there (SM2 key pairs of the root and second
 * CA in the HSM, their PKCS#10 requests from CaManagement.generateSm2P10, the issuer DN) and turns a
 * 3DES key under the application key file app.key into an HSM key with BuildTDESDataKey, the KEK in the
 * HSM composed (HsmInternal) from app.key's value.
 * Step "check": checks the tool's root.cer and second.cer with Sm2Certs (chain, dates, details).
 */
public class ExtendToolsExample {
    public static void main(String[] args) throws Exception {
        if ("files".equals(args[2])) {
            InitHsmService.init("ExtendToolsExample", args[0], Integer.parseInt(args[1]), null);
            try {
                HsmSM2APIs sm2 = new HsmSM2APIs();
                CaManagement ca = new CaManagement();
                String issuer = "cn=Root CA,o=Stand-in,c=CN";
                String[] root = sm2.sm2KeyPairGenerate("0");
                String[] second = sm2.sm2KeyPairGenerate("0");
                CaManagement.writeFile(root[2].getBytes(), "root.key");
                CaManagement.writeFile(second[2].getBytes(), "second.key");
                CaManagement.writeFile(ca.generateSm2P10(root[2], root[1], issuer)[1].getBytes(), "root.p10");
                CaManagement.writeFile(ca.generateSm2P10(second[2], second[1], "cn=Second CA,o=Stand-in,c=CN")[1].getBytes(), "second.p10");
                CaManagement.writeFile(issuer.getBytes(), "issuer.dn");
                System.out.println("wrote root.key root.p10 second.key second.p10 issuer.dn");

                String appKey = "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF";
                CaManagement.writeFile(appKey.getBytes(), "app.key");
                // the KEK in the HSM is the key app.key holds: composed from that one component
                String[] kek = new HsmInternal().composeDESKey("0010", "00000000", "3", new String[] {appKey});
                HostInfo host = new HostInfo();
                host.setHostIp(args[0]);
                host.setPort(Integer.parseInt(args[1]));
                System.out.println("BuildTDESDataKey.translateTDESdataKey (key, KCV): " + Arrays.toString(BuildTDESDataKey.translateTDESdataKey(
                        "111111111111111122222222222222223333333333333333", host, "app.key", kek[1])));
            } finally {
                InitHsmService.shutdown();
            }
        } else {
            System.out.println("chain second.cer -> root.cer: " + Sm2Certs.caValidate("second.cer", "."));
            System.out.println("dates second.cer: " + Sm2Certs.dateValidate("second.cer"));
            System.out.println("second.cer: " + Arrays.toString(Sm2Certs.getCertInfo("second.cer")));
        }
    }
}
