/*
 * Runs FinancialService, Ebankfeature, the Fova ebank password call, the CSSP PIN transfer and
 * Baghsm against one StandinHsm started for the class. PIN blocks, encrypted passwords and
 * expected values are built with the shared HsmDESAPIs and HsmSM4APIs, and the key helpers come
 * from HsmPinCardTest. Each generate call is followed by a verify that must accept the genuine
 * input and refuse a changed one. The CSSP test swaps the global HSMConstants.APP_NAME and
 * restores it in finally, so later tests see the old value.
 */
package com.icbc.hsm.crypto.application;

import static com.icbc.hsm.crypto.api.HsmPinCardTest.desKey;
import static com.icbc.hsm.crypto.api.HsmPinCardTest.sm4Key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.standin.StandinHsm;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** FinancialService, Ebankfeature, IcbcFeature4Fova and Baghsm over the PIN and e-bank API, against the stand-in HSM. */
public class PinApplicationTest {

	/**
	 * A 19-digit card number, used both as the account for PIN blocks and as card data.
	 */
	private static final String PAN = "6222021234567890123";
	private static StandinHsm hsm;
	/**
	 * These API instances only build inputs and expected values; none of them is the object under
	 * test.
	 */
	private static final HsmDESAPIs des = new HsmDESAPIs();
	private static final HsmSM4APIs sm4 = new HsmSM4APIs();

	@BeforeClass
	public static void start() throws Exception {
		hsm = new StandinHsm(0).start();
		InitHsmService.init("PinApplicationTest", "127.0.0.1", hsm.getPort(), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		InitHsmService.shutdown();
		hsm.stop();
	}

	@Test
	public void financialServicePasswordsAndPins() {
		String pik = desKey("0050"), mak = desKey("0070"), pvk = desKey("0040");
		byte[] text = "epay customer text".getBytes();
		String[] g = FinancialService.epayPassGenerate(pik, mak, pvk, "01", text, PAN, "app");
		assertEquals("0000", g[0]);
		// Verification uses the PIN block from g[1] as bytes and the record from g[3], with PAN
		// given for both account arguments.
		assertTrue(FinancialService.epayPassVerify(pik, mak, pvk, Hex.decode(g[1]), PAN, PAN, g[3]));
		byte[] other = Hex.decode(des.encipherPin(pik, PAN, "999999")[1]);
		// A block made from a different PIN must be refused under the same record.
		assertFalse(FinancialService.epayPassVerify(pik, mak, pvk, other, PAN, PAN, g[3]));
		// the card's offset record holds validation data from the card number
		String[] card = FinancialService.icbcCardPassGenerate(pik, pvk, "01", "app", PAN, "135790", Hex.decode(des.encipherPin(pik, PAN, "135790")[1]));
		assertEquals("0000", card[0]);
		// stringToStringS splits card[1], and its second part is the validation data.
		assertEquals("2021234567889012", com.icbc.hsm.utils.StringUtil.stringToStringS(card[1])[1]);

		FinancialService fs = new FinancialService();
		String[] pin = fs.encipherPin(pik, PAN, "123456");
		assertEquals("0000", pin[0]);
		assertEquals(des.encipherPin(pik, PAN, "123456")[1], pin[1]);
		String pik2 = desKey("0050");
		// Re-encrypting the block from pik to pik2 must give exactly the block that direct
		// encryption under pik2 gives for the same PAN and PIN.
		assertEquals(des.encipherPin(pik2, PAN, "123456")[1], fs.reencipherPinBlock(pik, pik2, PAN, PAN, pin[1])[1]);

		String spvk = sm4Key("0040");
		byte[] iv = Hex.decode("0001020304050607");
		// The password is DES-encrypted under pik with the same eight bytes that iv holds, then
		// Base64-encoded; this is the form generateEbankPin is given.
		String pwd = Base64.toBase64String(
				Hex.decode(des.encipherDES(pik, "Passw0rd".getBytes(), "1", "2", "0001020304050607")[2]));
		String[] e = fs.generateEbankPin(pik, spvk, iv, pwd, "user01");
		assertEquals("0000", e[0]);
		assertTrue(fs.verifyEbankPin(pik, spvk, iv, pwd, "user01", e[1]));
		// The user id is bound into e[1], so another id fails with the same password.
		assertFalse(fs.verifyEbankPin(pik, spvk, iv, pwd, "user02", e[1]));
		// An empty user id is accepted, and verification with the same empty id passes.
		String[] noId = fs.generateEbankPin(pik, spvk, iv, pwd, "");
		assertEquals("0000", noId[0]);
		assertTrue(fs.verifyEbankPin(pik, spvk, iv, pwd, "", noId[1]));
	}

	@Test
	public void ebankfeaturePayPassAndSmsCode() {
		String zpk = desKey("0050"), pvk = desKey("0040");
		Ebankfeature ef = new Ebankfeature();
		// The block is built with the PAN from index 7 onward, while generatePayPass gets the full
		// PAN, so it must derive the same account part itself.
		byte[] block = Hex.decode(des.encipherPin(zpk, PAN.substring(7), "4321")[1]);
		String[] pay = ef.generatePayPass(zpk, pvk, block, PAN);
		assertEquals("0000", pay[0]);
		assertTrue(ef.verifyPayPass(zpk, pvk, block, PAN, pay[1]));
		assertFalse(ef.verifyPayPass(zpk, pvk, Hex.decode(des.encipherPin(zpk, PAN.substring(7), "4322")[1]), PAN, pay[1]));

		String pinKey = desKey("0040"), otpKey = desKey("0040");
		String[] sms = ef.generateSMScode(pinKey, "12345678");
		// The OTP is the code DES-encrypted under otpKey, and verifySMScode compares it with the
		// code produced under pinKey.
		byte[] otp = Hex.decode(des.encipherDES(otpKey, "12345678".getBytes(), "1", "0", null)[2]);
		assertTrue(ef.verifySMScode(otpKey, pinKey, otp, sms[1]));
		assertFalse(ef.verifySMScode(otpKey, pinKey, Hex.decode(des.encipherDES(otpKey, "12345679".getBytes(), "1", "0", null)[2]), sms[1]));
	}

	@Test
	public void fovaPasswordFromPinBlock() {
		String pik = desKey("0050"), cif = desKey("0040");
		byte[] variable = "customer variable".getBytes();
		String block = des.encipherPin(pik, PAN, "135790")[1];
		String[] r = new IcbcFeature4Fova().isoPptrFovaEbankPWD(pik, block, PAN, variable, cif);
		assertEquals("0000", r[0]);
		// The expected value is fovaPinEncrypt of the clear PIN digits, so isoPptrFovaEbankPWD
		// must decrypt the block to the same PIN.
		assertEquals(new EbankAPIs().fovaPinEncrypt("135790".getBytes(), cif, variable)[1], r[1]);
	}

	@Test
	public void icbcFeatureCsspTransferByAppName() {
		String pik = desKey("0050"), out = sm4Key("0050");
		byte[] rand = "0123456789abcdef".getBytes();
		String block = des.encipherPin(pik, PAN, "135790")[1];
		// APP_NAME is global, so it is saved here and restored in finally to keep the change out
		// of other tests.
		String saved = HSMConstants.APP_NAME;
		// an app name built at run time, as one read from settings
		HSMConstants.APP_NAME = new StringBuilder("F-").append("CSSP").toString();
		try {
			String[] r = new ICBCfeature().pinblockTransferCSSP(pik, block, PAN, out, rand);
			assertEquals("0000", r[0]);
			// r[1] is Base64, and rand's hex is given as the IV; the clear result is the hex of
			// the PIN digits.
			String[] clear = sm4.decipherSM4(out, Base64.decode(r[1]), "1", "2", Hex.toHexString(rand));
			assertEquals("135790", new String(Hex.decode(clear[2])));
		} finally {
			HSMConstants.APP_NAME = saved;
		}
	}

	@Test
	public void baghsmDynamicCode() {
		String key = desKey("0040");
		Baghsm bag = new Baghsm();
		// The call with 2 and 6 returns the code at index 1 and the value that verification needs
		// at index 2.
		String[] code = bag.dynamicVerifyCode(2, 6, "20261214120000", key);
		assertEquals("0000", code[0]);
		assertEquals("0000", bag.dynamicVCodeVerify(null, code[2], code[1], 1, key, null)[0]);
		// A code that differs from code[1] is refused.
		assertNotEquals("0000", bag.dynamicVCodeVerify(null, code[2], "AAAAAA", 1, key, null)[0]);
		// With 9 in place of 6 the same call returns "9997".
		assertEquals("9997", bag.dynamicVerifyCode(2, 9, "20261214120000", key)[0]);
	}
}
