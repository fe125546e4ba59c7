/*
 * Exercises the verify client's service classes against VerifyHostStub, reusing VerifyClientTest's
 * class setup and teardown. Helpers build the three inputs the services take: random ISO pinblocks
 * from Baghsm, SM2 PIN envelopes sealed by the software Pinblock to the host's public key, and
 * transfer pinblocks from ServiceCommands made from a key name, FACTOR and a password. Each test
 * produces an offset, stored password, MAC, block or ciphertext, checks that it verifies, and
 * checks that one changed input is refused.
 */
package com.icbc.hsmv.crypto.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.verifyService.Ebank.EbankPassword;
import com.icbc.hsmv.crypto.verifyService.Ebank.SM4TransferPinblock;
import com.icbc.hsmv.crypto.verifyService.Epay.EpayOffsetGenerateDomestic;
import com.icbc.hsmv.crypto.verifyService.Epay.EpayPassword;
import com.icbc.hsmv.crypto.verifyService.Epay.EpayTransferPinblock;
import com.icbc.hsmv.crypto.verifyService.dataProtect.BigDataProtect;
import com.icbc.hsmv.crypto.verifyService.dataProtect.DataProtect3DES;
import com.icbc.hsmv.crypto.verifyService.dataProtect.DataProtectFactory;
import com.icbc.hsmv.crypto.verifyService.hce.HceFactory;
import com.icbc.hsmv.crypto.verifyService.hce.HcePBOC;
import com.icbc.hsmv.crypto.verifyService.icbcFeature.TellerToken;
import com.icbc.hsmv.crypto.verifyService.icbcFeature.TradeMac;
import com.icbc.hsmv.crypto.verifyService.newKeyboard.EbankPinValidate;
import com.icbc.hsmv.crypto.verifyService.newKeyboard.EbankTransfer;
import com.icbc.hsmv.crypto.verifyService.offset.IBM3624offset;
import com.icbc.hsmv.crypto.verifyService.offset.ICBCsmoffset;
import com.icbc.hsmv.crypto.verifyService.offset.Offset;
import com.icbc.hsmv.crypto.verifyService.offset.OffsetFactory;
import com.icbc.hsmv.crypto.verifyService.pay.ApplePay;
import com.icbc.hsmv.crypto.verifyService.pay.PayFactory;
import com.icbc.hsmv.crypto.verifyService.pinblock.CAFMpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.ISOpinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockFactory;
import com.icbc.hsmv.crypto.verifyService.sign.DigitalSignature;
import com.icbc.hsmv.crypto.verifyService.zfmm.Zfmm;
import com.icbc.hsmv.standin.ServiceCommands;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The verify client's service classes (offsets, passwords, HCE, pay, features, ...) against the stand-in verify host. */
public class VerifyServiceTest {

	private static final String CARD = "6222020200112233445";
	/**
	 * Target card for changeCardButNotPass.
	 */
	private static final String NEW_CARD = "6222020200998877665";
	private static final String ZONE = "00200";
	private static final String PIK_NS = "11111111111111111111111111111111111111111111111111111111";
	private static final String PIK_ISO = "22222222222222222222222222222222222222222222222222222222";
	/**
	 * 16-byte factor, sent as hex in every transfer pinblock and given as bytes to the transfer
	 * pinblock classes.
	 */
	private static final byte[] FACTOR = Hex.decode("00112233445566778899AABBCCDDEEFF");

	@BeforeClass
	public static void start() throws Exception {
		VerifyClientTest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		VerifyClientTest.stop();
	}

	/**
	 * randomPinblock works like the one in VerifyClientTest but takes the card, so 25-digit and
	 * 16-digit cards can be used.
	 */
	private static String randomPinblock(String card) throws Exception {
		String[] r = Baghsm.icbcRanPinblock0("1", card, 6, ZONE, "ICBC");
		assertEquals("0000", r[0]);
		return r[1];
	}

	/**
	 * iso wraps a pinblock as an ISOpinblock for CARD, key PIK and ZONE.
	 */
	private static ISOpinblock iso(String pinblock) {
		return PinblockFactory.getInstance(pinblock, "PIK", ZONE, CARD);
	}

	/** An SM2 PIN envelope, as the software PIN engine seals it, to the public key given in hex. */
	private static String seal(String pin, String publicKey) throws Exception {
		// The envelope is sealed by the software library, so the host must open what the client's
		// own engine seals. The public key is wrapped together with the SM3 digest of its bytes.
		byte[] pub = Hex.decode(publicKey);
		return com.icbc.hsm.software.apiLib.Pinblock.getInstance().encipherPin(
				IcbcAsymmetricKeyParameter.getInstance("SM2", "Public", false, null, MessageDigest.digest("SM3", pub), pub), pin, CARD);
	}

	private static String seal(String pin) throws Exception {
		// The one-argument seal uses the host's SM2 public key.
		return seal(pin, ServiceCommands.sm2PublicKey());
	}

	private static String transferPinblock(String password) {
		return ServiceCommands.transferPinblock("PIK", Hex.toHexString(FACTOR), password);
	}

	@Test
	public void smOffsetsFromPinblocksAndEnvelopes() throws Exception {
		String pinblock = randomPinblock(CARD);
		ICBCsmoffset sm = (ICBCsmoffset) OffsetFactory.getInstance(null, CARD);
		// sm.generate returns the smOffset. 141 characters is its fixed length.
		String smOffset = sm.generate(iso(pinblock));
		assertEquals(141, smOffset.length());
		assertTrue(OffsetFactory.getInstance(smOffset, CARD).verify(iso(pinblock)));
		// accountVerify takes a card number of exactly 25 digits
		String card25 = CARD + "000001";
		ISOpinblock iso25 = PinblockFactory.getInstance(randomPinblock(card25), "PIK", ZONE, card25);
		// The offset comes from a new instance and is checked by another instance built from that
		// offset.
		assertTrue(OffsetFactory.getInstance(OffsetFactory.getInstance(null, card25).generate(iso25), card25).accountVerify(iso25));
		Offset other = OffsetFactory.getInstance(smOffset, CARD);
		assertFalse(other.verify(iso(randomPinblock(CARD))));
		// getResonCode reports why verify returned false, and a wrong PIN gives "0008".
		assertEquals("0008", other.getResonCode());

		// the client sends only an smOffset of exactly 141 characters
		Offset cut = OffsetFactory.getInstance(smOffset.substring(1), CARD);
		assertFalse(cut.verify(iso(pinblock)));
		// The cut offset is refused with "8996", the same code as the malformed field in
		// VerifyClientTest.
		assertEquals("8996", cut.getResonCode());

		// SM2 encryption is randomised, so the two seals of "135790" differ. Verification
		// therefore matches the PIN inside the envelope, not the envelope bytes.
		String fromEnvelope = OffsetFactory.getInstance(null, CARD).generate(PinblockFactory.getInstance(seal("135790")));
		assertTrue(OffsetFactory.getInstance(fromEnvelope, CARD).verify(PinblockFactory.getInstance(seal("135790"))));
		assertFalse(OffsetFactory.getInstance(fromEnvelope, CARD).verify(PinblockFactory.getInstance(seal("135791"))));

		// a new card keeps the PIN
		String moved = sm.changeCardButNotPass(NEW_CARD);
		assertTrue(OffsetFactory.getInstance(moved, NEW_CARD).verify(iso(pinblock)));

		String card16 = "6222020200112233";
		// With a CAFMpinblock on two keys, index 0 is a pinblock under PIK, index 1 is a pinblock
		// under PIK2, and index 2 is the smOffset that sm also keeps. Both pinblocks verify
		// against that one offset.
		String[] random = sm.generateRandom(new CAFMpinblock("PIK", "PIK2", ZONE, card16));
		assertEquals(random[2], sm.getICBCsmOffset());
		assertTrue(OffsetFactory.getInstance(random[2], card16).verify(PinblockFactory.getInstance(random[0], "PIK", ZONE, card16)));
		assertTrue(OffsetFactory.getInstance(random[2], card16).verify(PinblockFactory.getInstance(random[1], "PIK2", ZONE, card16)));
	}

	@Test
	public void ibm3624OffsetsAndConversions() throws Exception {
		String pinblock = randomPinblock(CARD);
		// The IBM 3624 offset also needs the PVK name and its zone.
		IBM3624offset ibm = (IBM3624offset) OffsetFactory.getInstance(null, CARD, "PVK", ZONE);
		String offset = ibm.generate(iso(pinblock));
		// It must equal the offset Baghsm.IcbcOffsetGenerate gives for the same pinblock.
		assertEquals(Baghsm.IcbcOffsetGenerate("PIK", "PVK", ZONE, ZONE, CARD, pinblock, "ICBC", "1")[1], offset);
		assertTrue(ibm.verify(iso(pinblock)));
		assertTrue(ibm.accountVerify(iso(pinblock)));
		// Under zone 00300 the same offset fails.
		assertFalse(OffsetFactory.getInstance(offset, CARD, "PVK", "00300").verify(iso(pinblock)));
		Offset tooLong = OffsetFactory.getInstance("1234567890123", CARD, "PVK", ZONE);
		assertFalse(tooLong.verify(iso(pinblock)));
		// A 13-digit offset is refused with "8996".
		assertEquals("8996", tooLong.getResonCode());

		// verify2 brings back the smOffset of the same PIN, which converts back to the IBM offset
		assertTrue(ibm.verify2(PinblockFactory.getInstance(pinblock, "PIK", ZONE, CARD)));
		ICBCsmoffset sm = (ICBCsmoffset) OffsetFactory.getInstance(ibm.getICBCsmOffset(), CARD);
		assertTrue(sm.verify(iso(pinblock)));
		assertEquals(offset, sm.gmOffsetTransToIbm3624Offset(ibm));
	}

	@Test
	public void epayOffsetsAndPasswords() throws Exception {
		EpayOffsetGenerateDomestic epay = new EpayOffsetGenerateDomestic();
		String[] generated = epay.epayOffsetGenerateDomestic("KEYFORM", CARD, "0011223344556677");
		assertEquals(141, generated[1].length());
		// The three key arguments are null when the input is an envelope, and they are filled in
		// when it is a pinblock.
		assertTrue(epay.epayOffsetVerfiy(seal(generated[0]), null, null, null, generated[1], CARD));
		// otherPin changes only the first digit, adding 1 modulo 10. For a first digit of 9: '9' -
		// '0' + 1 = 10, and 10 % 10 = 0. The int then joins the rest of the string.
		String otherPin = (generated[0].charAt(0) - '0' + 1) % 10 + generated[0].substring(1);
		assertFalse(epay.epayOffsetVerfiy(seal(otherPin), null, null, null, generated[1], CARD));

		String pinblock = randomPinblock(CARD);
		String smOffset = epay.generateICBCOffset(pinblock, "PIK", ZONE, CARD, CARD);
		assertTrue(epay.epayOffsetVerfiy(pinblock, "PIK", ZONE, CARD, smOffset, CARD));
		String ibm = Baghsm.IcbcOffsetGenerate("PIK", "PVK", ZONE, ZONE, CARD, pinblock, "ICBC", "1")[1];
		// verifyIBM3624Offset checks the IBM offset and returns an smOffset for the same PIN,
		// which epayOffsetVerfiy accepts.
		String converted = epay.verifyIBM3624Offset(pinblock, "PIK", ZONE, CARD, ibm, CARD, "PVK", ZONE);
		assertTrue(epay.epayOffsetVerfiy(pinblock, "PIK", ZONE, CARD, converted, CARD));

		// Returns null when the sealed PIN appears in the weak list, and a 141-character offset
		// otherwise.
		assertNull(epay.verfiyWeakPassGenOffset(seal("123456"), CARD, new java.util.ArrayList<String>(Arrays.asList("123456", "111111"))));
		assertEquals(141, epay.verfiyWeakPassGenOffset(seal("123456"), CARD, new java.util.ArrayList<String>(Arrays.asList("111111", "222222"))).length());

		EpayTransferPinblock block = EpayTransferPinblock.getInstance(transferPinblock("pay-pass-1"), "PIK", FACTOR);
		// The stored value is null on generate. The stored value produced is what verify takes
		// later.
		String stored = EpayPassword.getInstance(null, "STOREFACTOR", null, "PVK").generate(block);
		assertTrue(EpayPassword.getInstance(null, "STOREFACTOR", stored, "PVK").verify(block, "SM4withSM3"));
		EpayTransferPinblock wrong = EpayTransferPinblock.getInstance(transferPinblock("pay-pass-2"), "PIK", FACTOR);
		assertFalse(EpayPassword.getInstance(null, "STOREFACTOR", stored, "PVK").verify(wrong, "SM4withSM3"));
	}

	@Test
	public void ebankPasswords() throws Exception {
		SM4TransferPinblock block = SM4TransferPinblock.getInstance(transferPinblock("bank-pass-1"), "PIK", FACTOR);
		// Asking for two algorithms joined by "&&" gives two stored forms. Index 0 is 80
		// characters and verifies with "SHA1", and index 1 verifies with "SM4withSM3".
		String[] stored = EbankPassword.getInstance(null, "STOREFACTOR", null).generate(block, "3DESwithSHA1&&SM4withSM3");
		assertEquals(80, stored[0].length());
		assertTrue(EbankPassword.getInstance(stored[0], "STOREFACTOR", null).verify(block, "SHA1"));
		assertTrue(EbankPassword.getInstance(null, "STOREFACTOR", stored[1]).verify(block, "SM4withSM3"));
		SM4TransferPinblock changed = SM4TransferPinblock.getInstance(transferPinblock("bank-pass-2"), "PIK", FACTOR);
		assertFalse(EbankPassword.getInstance(stored[0], "STOREFACTOR", null).verify(changed, "SHA1"));

		// modify takes the old block, then the new one, and returns the new stored forms. When the
		// first block does not match what is stored, it returns null.
		String[] altered = EbankPassword.getInstance(stored[0], "STOREFACTOR", stored[1]).modify(block, changed, "SHA1");
		assertTrue(EbankPassword.getInstance(altered[0], "STOREFACTOR", null).verify(changed, "SHA1"));
		assertNull(EbankPassword.getInstance(stored[0], "STOREFACTOR", stored[1]).modify(changed, block, "SHA1"));
	}

	@Test
	public void newKeyboardPins() throws Exception {
		String inPik = "SU5QSUs=";
		String randID = "0123456789ABCDEF0123456789ABCDEF";
		String ebankPin = ServiceCommands.transferPinblock(inPik, randID, "135790");
		// The first result is the keyboard PIN re-enciphered as an ISO pinblock under ZONE.
		String[] isop = new EbankTransfer().ebankToIsop("00", inPik, ebankPin, randID, CARD, ZONE, "000000", 2);
		// the ISO pinblock under ZONE holds the keyboard's PIN
		String smOffset = OffsetFactory.getInstance(null, CARD).generate(PinblockFactory.getInstance(seal("135790")));
		assertTrue(OffsetFactory.getInstance(smOffset, CARD).verify(iso(isop[0])));

		Map<String, String> rules = EbankPinValidate.constructIntialValidateMap();
		rules.put("minLen", "8");
		// The PIN has 6 digits. With minLen 8 the result is "1", and with minLen 6 it is "0".
		assertEquals("1", new EbankPinValidate().ebankPinValidate(inPik, ebankPin, randID, rules)[0]);
		rules.put("minLen", "6");
		assertEquals("0", new EbankPinValidate().ebankPinValidate(inPik, ebankPin, randID, rules)[0]);
	}

	@Test
	public void hceMacAndLuk() {
		// The MAC covers the third argument, so changing it makes verification fail. generateluk
		// returns 32 uppercase hex characters.
		HcePBOC hce = (HcePBOC) HceFactory.getInstance("PBOC", "MDK-HCE", "01", CARD);
		String mac = hce.generateMac("0123456789ABCDEF", "1", "00112233");
		assertTrue(hce.verifyMac("0123456789ABCDEF", "1", "00112233", mac));
		assertFalse(hce.verifyMac("0123456789ABCDEF", "1", "00112234", mac));
		assertTrue(hce.generateluk("0123456789ABCDEF", "1").matches("[0-9A-F]{32}"));
	}

	@Test
	public void walletPinblockTransfer() throws Exception {
		String pinblock = randomPinblock(CARD);
		String ns = Baghsm.IcbcPtrIso0(PIK_NS, CARD, pinblock, ZONE, "ICBC")[1];
		String wallet = new Dcep().iosPToNSPinlock(null, PIK_ISO, CARD, ns, PIK_NS, CARD, "2");
		ApplePay pay = (ApplePay) PayFactory.getInstance("ApplePay");
		// Transferring the wallet block to PIK_ISO gives the same block as moving the original
		// pinblock straight to PIK_ISO. The wrong key gives null.
		assertEquals(Baghsm.IcbcPtrIso0(PIK_ISO, CARD, pinblock, ZONE, "ICBC")[1], pay.apayPinblockTransfer(PIK_ISO, CARD, wallet));
		assertNull(pay.apayPinblockTransfer(PIK_NS, CARD, wallet));
	}

	@Test
	public void dcepEnvelopeToCurrentFormat() throws Exception {
		Dcep dcep = new Dcep();
		// Mode "3" takes an envelope and returns a 16-character block under PIK_NS.
		String ns = dcep.iosPToNSPinlock(seal("246801"), null, null, null, PIK_NS, CARD, "3");
		assertEquals(16, ns.length());
		// A new seal of the same PIN gives the same block, although the envelope bytes differ.
		assertEquals(ns, dcep.iosPToNSPinlock(seal("246801"), null, null, null, PIK_NS, CARD, "3"));
		assertNotEquals(ns, dcep.iosPToNSPinlock(seal("246802"), null, null, null, PIK_NS, CARD, "3"));
		String generator = Hex.toHexString(GMNamedCurves.getByName("sm2p256v1").getG().getEncoded(false));
		// Sealed to the curve's base point instead of the host's key, the envelope is not opened.
		// The result is null and the reason code is "0008".
		assertNull(dcep.iosPToNSPinlock(seal("246801", generator), null, null, null, PIK_NS, CARD, "3"));
		assertEquals("0008", dcep.getResonCode());
	}

	@Test
	public void icbcFeatures() {
		ICBCFeature feature = new ICBCFeature();
		// asmsMac is deterministic for the same key and message, and changing one letter changes
		// it.
		String mac = feature.asmsMac("MAK01", "message".getBytes())[0];
		assertEquals(mac, feature.asmsMac("MAK01", "message".getBytes())[0]);
		assertNotEquals(mac, feature.asmsMac("MAK01", "messagf".getBytes())[0]);

		TellerToken token = new TellerToken();
		String t = token.generateICBC("12345", ZONE, "1");
		assertTrue(token.verifyICBC("12345", t, ZONE, "1"));
		// Another zone fails with reason code "9101".
		assertFalse(token.verifyICBC("12345", t, "00300", "1"));
		assertEquals("9101", token.getResonCode());
		// reduction gives back the three inputs of generate joined in order.
		assertEquals("12345" + ZONE + "67890", token.reduction(token.generate("12345", ZONE, "67890", "0")));

		String tradeMac = TradeMac.getInstance("MAK01", ZONE, "00112233", null).generateTradeMac("1")[0];
		// The stored trade MAC verifies only for the same data, and "00112234" fails.
		assertTrue(TradeMac.getInstance("MAK01", ZONE, "00112233", tradeMac).verifyTradeMac("1"));
		assertFalse(TradeMac.getInstance("MAK01", ZONE, "00112234", tradeMac).verifyTradeMac("1"));
	}

	@Test
	public void rsaSignatureThroughTheHost() throws Exception {
		Map<String, String> para = new HashMap<String, String>();
		para.put("signID", "0");
		para.put("algorithm", "RSA_SHA256_PKCS1");
		para.put("keyFrom", "SIGNKEY");
		para.put("signDataType", "base64");
		byte[] data = "to be signed".getBytes();
		// signID "0" signs, and the signature comes back Base64 encoded as signDataType asks.
		String signature = new DigitalSignature().signature(data, para)[0];
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(ServiceCommands.signPublicKey());
		jdk.update(data);
		// The host's RSA signature verifies with the JDK against the public key from
		// ServiceCommands.
		assertTrue(jdk.verify(Base64.decode(signature)));

		// signID "1" switches to verifying the signature given in signData. The outcome is in the
		// return and reason codes.
		para.put("signID", "1");
		para.put("signData", signature);
		DigitalSignature verify = new DigitalSignature();
		verify.signature(data, para);
		assertEquals("0000", verify.getReturnCode());
		verify.signature("to be signed!".getBytes(), para);
		assertEquals("0008", verify.getResonCode());

		// hex asked for, hex answered: the hex signature verifies
		para.put("signDataType", "hex");
		para.put("signID", "0");
		para.put("signData", new DigitalSignature().signature(data, para)[0]);
		para.put("signID", "1");
		verify.signature(data, para);
		assertEquals("0000", verify.getReturnCode());
	}

	@Test
	public void zfmmVouchers() {
		String userKey = Hex.toHexString(new byte[64]);
		Zfmm zfmm = new Zfmm();
		String code = zfmm.gmZfmmdIssue(CARD, "001", "00000042", "01", userKey);
		// The issued code is 12 digits, and changing the third argument makes it fail.
		assertTrue(code.matches("[0-9]{12}"));
		assertTrue(zfmm.gmVoucherVerify(CARD, "001", "00000042", "01", userKey, code));
		assertFalse(zfmm.gmVoucherVerify(CARD, "001", "00000043", "01", userKey, code));
	}

	@Test
	public void dataProtection() throws Exception {
		byte[] clear = "protect me, please".getBytes();
		// The mode argument is "1" to encrypt and "2" to decrypt. enc[0] is hex and is decoded
		// before decryption.
		String[] enc = DataProtectFactory.getInstance("DEK01", ZONE, "SM4", null, "1").dataProtecting(clear, "1");
		String[] dec = DataProtectFactory.getInstance("DEK01", ZONE, "SM4", null, "1").dataProtecting(Hex.decode(enc[0]), "2");
		// Compared in lower case, because the case of the decrypted hex is not fixed.
		assertEquals(Hex.toHexString(clear), dec[0].toLowerCase());
		// Decrypting under zone 00300 gives null.
		assertNull(DataProtectFactory.getInstance("DEK01", "00300", "SM4", null, "1").dataProtecting(Hex.decode(enc[0]), "2"));

		BigDataProtect big = new BigDataProtect();
		// flagEncDec 0 encrypts, 1 decrypts
		String cipher = big.dataEncDec("DEK01", ZONE, "00112233445566778899AABBCCDDEEFF0011", "0", "0");
		// The fifth argument also changes between encryption and decryption.
		assertEquals("00112233445566778899AABBCCDDEEFF0011", big.dataEncDec("DEK01", ZONE, cipher, "1", "1"));

		// dataPkcs5Dec sends its cipher text in Base64
		String pkcs5 = Base64.toBase64String(Hex.decode(Baghsm.encDataPkcs5("0011223344", "DEK", ZONE, "ICBC")[1]));
		assertEquals("0011223344", ((DataProtect3DES) DataProtectFactory.getInstance("3DES")).dataPkcs5Dec("DEK", ZONE, pkcs5));
	}

	@Test
	public void qrNumbersFromTheHost() {
		QRNum qr = new QRNum();
		// A length of 16 gives 32 lowercase hex characters, and getQRNum(10, "1") gives 10 decimal
		// digits.
		String number = qr.getQRNum(16);
		assertTrue(number.matches("[0-9a-f]{32}"));
		assertEquals("0000", qr.getReturnCode());
		assertTrue(qr.getQRNum(10, "1").matches("[0-9]{10}"));
	}
}
