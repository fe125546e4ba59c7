/*
 * Runs the verify client's calls against VerifyHostStub. Class setup starts the host, sets the
 * client IP and calls InitVerifyService.init, which must leave the connection pool initialised.
 * Teardown quits and must leave the pool down. Most tests produce a value through Baghsm or a
 * factory-built service, verify it, then change one input and expect "0008" instead of "0000".
 * VerifyServiceTest reuses start and stop, so they are public static.
 */
package com.icbc.hsmv.crypto.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.verifyService.chip.ChipFactory;
import com.icbc.hsmv.crypto.verifyService.chip.ChipPBOC20;
import com.icbc.hsmv.crypto.verifyService.cvv.Cvv;
import com.icbc.hsmv.crypto.verifyService.cvv.CvvFactory;
import com.icbc.hsmv.json.api.IcbcCvvBean;
import com.icbc.hsmv.socket.pool.VerifyConnectionPool;
import com.icbc.hsmv.standin.VerifyHostStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The verify client's jobs, from InitVerifyService.init, against the stand-in verify host. */
public class VerifyClientTest {

	private static final String CARD = "6222020200112233445";
	private static final String ZONE = "00200";
	private static VerifyHostStub host;

	@BeforeClass
	public static void start() throws Exception {
		// Started on port 0, and init is given host.getPort() afterwards.
		host = VerifyHostStub.start(0);
		// Set before init, since the client's own address is already in place when the pool
		// connects.
		HSMConstants.CLIENT_IP = "127.0.0.1";
		InitVerifyService.init("DEMO", "127.0.0.1", host.getPort(), null, "ICBC");
		// Every test needs the pool, so setup fails at once if init did not bring it up.
		assertTrue(VerifyConnectionPool.getInstance().isPoolInit());
	}

	@AfterClass
	public static void stop() throws Exception {
		InitVerifyService.quit();
		assertFalse(VerifyConnectionPool.getInstance().isPoolInit());
		host.close();
	}

	/**
	 * randomPinblock asks icbcRanPinblock0 for the pinblock of a random 6-digit PIN for CARD under
	 * the given zone. It checks the return code and returns the pinblock.
	 */
	private static String randomPinblock(String zone) throws Exception {
		String[] r = Baghsm.icbcRanPinblock0("1", CARD, 6, zone, "ICBC");
		assertEquals("0000", r[0]);
		return r[1];
	}

	/**
	 * cvvBean fills every field a CVV call sends. cvv is null when the bean asks the host to
	 * generate one.
	 */
	private static IcbcCvvBean cvvBean(String apiName, String cardNo, String cvv) {
		IcbcCvvBean bean = new IcbcCvvBean();
		bean.setApiName(apiName);
		bean.setCvk("CVK01");
		bean.setSercode("101");
		bean.setdTime("2812");
		bean.setCardno(cardNo);
		bean.setZoneno(ZONE);
		bean.setCvv(cvv);
		return bean;
	}

	@Test
	public void travelCarriesOneRequestAndItsReply() {
		IcbcCvvBean bean = cvvBean("IcbcCvv.generate", CARD, null);
		// travel sends one bean and returns the parsed reply bean. The result is cast because
		// travel's return type is the common bean type.
		IcbcCvvBean reply = (IcbcCvvBean) Communication.travel(bean);
		assertEquals("0000", reply.getReturnCode());
		// The reply carries the same serverAdd as the request, which ties each reply to its
		// request.
		assertEquals(bean.getServerAdd(), reply.getServerAdd());
		assertTrue(reply.getCvv().matches("[0-9]{3}"));
		assertEquals("0000", Communication.travel(cvvBean("IcbcCvv.verify", CARD, reply.getCvv())).getReturnCode());
		// Changing the card number's last digit must make the same CVV fail.
		assertEquals("0008", Communication.travel(cvvBean("IcbcCvv.verify", "6222020200112233446", reply.getCvv())).getReturnCode());
	}

	@Test
	public void replyWithBareNullLastReadsAsNull() {
		IcbcCvvBean bean = new IcbcCvvBean();
		// A bare null as the last field, followed by a newline, must parse to null and not to the
		// text "null".
		bean.stringToMap("{\"returnCode\":\"0000\",\"cvv\":null}\n");
		assertNull(bean.getCvv());
	}

	@Test
	public void pinOffsetsAndPasswords() throws Exception {
		String pinblock = randomPinblock(ZONE);
		String[] gen = Baghsm.IcbcCardOffsetGenerate("PIK", "PVK", ZONE, ZONE, CARD, pinblock, "ICBC");
		assertEquals("0000", gen[0]);
		// On success the verify reply holds only the return code.
		assertArrayEquals(new String[] { "0000" }, Baghsm.IcbcCardOffsetVerify("PIK", "PVK", ZONE, ZONE, CARD, pinblock, "ICBC", gen[1]));
		String other = randomPinblock(ZONE);
		// Another random pinblock almost surely carries a different PIN, so verifying it against
		// the first offset gives "0008".
		assertEquals("0008", Baghsm.IcbcCardOffsetVerify("PIK", "PVK", ZONE, ZONE, CARD, other, "ICBC", gen[1])[0]);

		String[] epay = EpayPass.generate("transaction 42".getBytes(), CARD, "PIK-EPAY");
		assertEquals("0000", epay[0]);
		// generate returns the code, hex data at index 1 and, at index 3, the value that verify
		// takes last. Any other value fails.
		assertEquals("0000", EpayPass.verify("PIK-EPAY", CARD, Hex.decode(epay[1]), epay[3])[0]);
		assertEquals("0008", EpayPass.verify("PIK-EPAY", CARD, Hex.decode(epay[1]), "000000")[0]);

		String[] random = Baghsm.randomPassGenerate("PIK", CARD, ZONE, "ICBC");
		assertEquals("0000", random[0]);
		String[] offset = Baghsm.IcbcOffsetGenerate("PIK", "PVK", ZONE, ZONE, CARD, random[1], "ICBC", "1");
		String[] pinblockAgain = Baghsm.IcbcRePinblock("PIK", "PVK", CARD, ZONE, ZONE, offset[1], "ICBC", "1");
		// IcbcRePinblock rebuilds from the offset exactly the pinblock randomPassGenerate
		// returned, so the two calls undo each other.
		assertEquals(random[1], pinblockAgain[1]);
	}

	@Test
	public void pinblockTranslation() throws Exception {
		String pinblock = randomPinblock(ZONE);
		String offset = Baghsm.IcbcOffsetGenerate("PIK", "PVK", ZONE, ZONE, CARD, pinblock, "ICBC", "1")[1];
		// IcbcPtrIso0 re-enciphers the pinblock under the first argument, here zone 00300. The
		// ciphertext changes and the PIN does not.
		String[] moved = Baghsm.IcbcPtrIso0("00300", CARD, pinblock, ZONE, "ICBC");
		assertEquals("0000", moved[0]);
		assertNotEquals(pinblock, moved[1]);
		// The moved block verifies only when its source zone is 00300. Naming the original zone
		// gives "0008".
		assertEquals("0000", Baghsm.IcbcOffsetVerify("PIK", "PVK", "00300", ZONE, CARD, moved[1], "ICBC", offset, "1")[0]);
		assertEquals("0008", Baghsm.IcbcOffsetVerify("PIK", "PVK", ZONE, ZONE, CARD, moved[1], "ICBC", offset, "1")[0]);

		String pikNS = "11111111111111111111111111111111111111111111111111111111";
		String pikISO = "22222222222222222222222222222222222222222222222222222222";
		String ns = Baghsm.IcbcPtrIso0(pikNS, CARD, pinblock, ZONE, "ICBC")[1];
		Dcep dcep = new Dcep();
		// In mode "2" the first argument is null and ns is converted into a 32-character block
		// under PIK_ISO. Mode "1" turns it back into exactly ns, and the wrong key gives null with
		// "0008".
		String iso = dcep.iosPToNSPinlock(null, pikISO, CARD, ns, pikNS, CARD, "2");
		assertEquals(32, iso.length());
		assertEquals(ns, dcep.iosPToNSPinlock(iso, pikISO, CARD, null, pikNS, CARD, "1"));
		assertNull(dcep.iosPToNSPinlock(iso, pikNS, CARD, null, pikNS, CARD, "1"));
		assertEquals("0008", dcep.getReturnCode());
	}

	@Test
	public void cvvAndCsc() throws Exception {
		String[] cvv = Baghsm.IcbcCvvGenerate("CVK01", "101", "2812", CARD, ZONE, "ICBC");
		assertEquals("0000", Baghsm.IcbcCvvVerify("CVK01", "101", "2812", CARD, ZONE, "ICBC", cvv[1])[0]);
		// A different expiry argument changes the CVV, so the old value fails.
		assertEquals("0008", Baghsm.IcbcCvvVerify("CVK01", "101", "2901", CARD, ZONE, "ICBC", cvv[1])[0]);

		Cvv visa = CvvFactory.getInstance("VISACVV", null, "CVK01", ZONE, "101", "2812", CARD);
		String[] generated = visa.generate();
		// The factory VISACVV path and Baghsm must compute the same CVV from the same inputs.
		assertEquals(cvv[1], generated[0]);
		visa.setCvvValue(generated[0]);
		assertTrue(visa.verify());
		// The setters change the inputs of the same object, so verify recomputes with service code
		// 201 and fails.
		visa.setServiceCode("201");
		assertFalse(visa.verify());

		Cvv csc = CvvFactory.getInstance("CSC10", null, "CVK001", ZONE, "101", "2812", CARD);
		String[] cscs = csc.generate();
		// For CSC10 the value that verifies is at index 1 of the generate result, not index 0.
		csc.setCvvValue(cscs[1]);
		assertTrue(csc.verify());
		csc.setCardNo("6222020200112233446");
		assertFalse(csc.verify());
	}

	@Test
	public void dataEncryption() throws Exception {
		String clear = "0123456789ABCDEF0011";
		String[] pkcs5 = Baghsm.encDataPkcs5(clear, "DEK", ZONE, "ICBC");
		assertEquals(clear, Baghsm.decDataPkcs5(pkcs5[1], "DEK", ZONE, "ICBC")[1]);
		String[] x923 = Baghsm.encDataX923("DEK", ZONE, clear, "ICBC");
		// The PKCS5 and X9.23 variants pad differently, so the same clear text gives different
		// ciphertexts.
		assertNotEquals(pkcs5[1], x923[1]);
		assertEquals(clear, Baghsm.decDataX923("DEK", ZONE, x923[1], "ICBC")[1]);
		// Decrypting under zone 00300 instead of the zone used to encrypt is refused with "0008".
		assertEquals("0008", Baghsm.decDataX923("DEK", "00300", x923[1], "ICBC")[0]);
		String[] ecb = Baghsm.encipherECB("DEK", ZONE, "0123456789ABCDEF", "ICBC");
		// ECB round trip of 16 hex characters.
		assertEquals("0123456789ABCDEF", Baghsm.decipherECB("DEK", ZONE, ecb[1], "ICBC")[1]);
	}

	@Test
	public void dynamicVerificationCode() throws Exception {
		// The result holds the 6-digit code at index 1 and, at index 2, the value verify needs
		// back. Verifying with a fourth argument of 2 instead of 1 fails.
		String[] code = Baghsm.dynamicVerifyCode(1, 6, CARD);
		assertTrue(code[1].matches("[0-9]{6}"));
		assertEquals("0000", Baghsm.dynamicVCodeVerify(CARD, code[2], code[1], 1, "PIK")[0]);
		assertEquals("0008", Baghsm.dynamicVCodeVerify(CARD, code[2], code[1], 2, "PIK")[0]);
	}

	@Test
	public void emvArqcArpcAndScriptMac() throws Exception {
		// The ARQC is computed by VerifyHostStub.arqc itself, with a null unpredictable number, so
		// the client's verify can be checked against it.
		String arqc = VerifyHostStub.arqc("IMK-AC", CARD, "01", "0042", null, "00000000100000000000015600");
		assertEquals("0000", Baghsm.pbocArqcVerify("IMK-AC", ZONE, CARD, "01", "0042", arqc, "00000000100000000000015600", "ICBC")[0]);
		// Changing the amount data makes the ARQC fail.
		assertEquals("0008", Baghsm.pbocArqcVerify("IMK-AC", ZONE, CARD, "01", "0042", arqc, "00000000200000000000015600", "ICBC")[0]);
		String[] arpc = Baghsm.pbocArpcGen("IMK-AC", ZONE, CARD, "01", "0042", arqc, "3030", "ICBC");
		assertTrue(arpc[1].matches("[0-9A-F]{16}"));

		ChipPBOC20 chip = (ChipPBOC20) ChipFactory.getInstance("PBOC20", "IMK-AC", "01", CARD, ZONE);
		// ChipPBOC20 must agree with Baghsm. The same ARQC verifies, and changing the second
		// argument from "0042" to "0043" fails.
		assertTrue(chip.VerifyArqc(arqc, "0042", "00000000100000000000015600"));
		assertFalse(chip.VerifyArqc(arqc, "0043", "00000000100000000000015600"));
		// GenerateArpc and pbocArpcGen must give the same ARPC for the same inputs.
		assertEquals(arpc[1], chip.GenerateArpc("0042", arqc, "3030"));
		// the script MAC covers the ARQC it is given; scriptMac2 is another MAC
		String mac = Baghsm.pbocMacGen("IMK-AC", ZONE, CARD, "01", "0042", arqc, "84DA00", "ICBC")[1];
		assertTrue(mac.matches("[0-9A-F]{16}"));
		assertNotEquals(mac, Baghsm.pbocMacGen("IMK-AC", ZONE, CARD, "01", "0042", "0123456789ABCDEF", "84DA00", "ICBC")[1]);
		assertNotEquals(chip.GenerateScriptMac("0042", "84DA00"), chip.GenerateMac2("0042", "84DA00"));
		// the master ARQC covers the unpredictable number
		String marqc = VerifyHostStub.arqc("IMK-AC", CARD, "01", "0042", "1A2B3C4D", "00000000100000000000015600");
		assertEquals("0000", Baghsm.masterArqcVerify("IMK-AC", ZONE, CARD, "01", "0042", "1A2B3C4D", marqc, "00000000100000000000015600", "ICBC")[0]);
		assertEquals("0008", Baghsm.masterArqcVerify("IMK-AC", ZONE, CARD, "01", "0042", "1A2B3C4E", marqc, "00000000100000000000015600", "ICBC")[0]);
	}

	@Test
	public void badFieldRefusedByTheClient() throws Exception {
		// A 3-digit zone where 5 digits are expected is refused with "8996", and the reply holds
		// nothing but that code.
		assertArrayEquals(new String[] { "8996" }, Baghsm.IcbcCardOffsetGenerate("PIK", "PVK", "200", ZONE, CARD, "0123456789ABCDEF", "ICBC"));
	}
}
