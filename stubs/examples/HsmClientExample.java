package examples;

import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmOthers;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.utils.encoders.Hex;

import java.util.Arrays;

/**
 * Example (not a stand-in) of the HSM client, run by the README against the stand-in HSM
 * (com.icbc.hsm.standin.StandinHsm) on 127.0.0.1:8889: starts the client with
 * InitHsmService.init, asks the device's status, makes DES and SM4 keys, encrypts and decrypts,
 * generates and verifies a MAC, and shuts the client down. Argument: the message (default "hello").
 */
public class HsmClientExample {
    public static void main(String[] args) {
        byte[] msg = (args.length > 0 ? args[0] : "hello").getBytes();
        InitHsmService.init("127.0.0.1", "HsmClientExample", "127.0.0.1");
        try {
            HsmOthers others = new HsmOthers();
            HsmDESAPIs des = new HsmDESAPIs();
            HsmSM4APIs sm4 = new HsmSM4APIs();
            System.out.println("queryVersion: " + Arrays.toString(others.queryVersion()));
            System.out.println("queryUsage: " + Arrays.toString(others.queryUsage()));
            System.out.println("generateRandomData: " + Arrays.toString(des.generateRandomData("0010")));

            String[] desKey = des.generateRandomKey("0040", "2", "00000000", HsmCmdConstant.EMPTYDESKEY);
            System.out.println("DES generateRandomKey: " + Arrays.toString(desKey));
            String[] enc = des.encipherCBC(desKey[1], msg);
            System.out.println("DES encipherCBC: " + Arrays.toString(enc));
            String[] dec = des.decipherCBC(desKey[1], Hex.decode(enc[2]));
            System.out.println("DES decipherCBC: " + new String(Hex.decode(dec[2])));

            String[] sm4Key = sm4.generateRandomKey("0070", "00000001", HsmCmdConstant.EMPTYSM4KEY);
            System.out.println("SM4 generateRandomKey: " + Arrays.toString(sm4Key));
            String[] mac = sm4.generateSM4Mac(sm4Key[1], msg, "0", null);
            System.out.println("SM4 generateSM4Mac: " + Arrays.toString(mac));
            System.out.println("SM4 verifySM4Mac: " + Arrays.toString(sm4.verifySM4Mac(sm4Key[1], msg, "0", null, mac[1])));
        } finally {
            InitHsmService.shutdown();
        }
    }
}
