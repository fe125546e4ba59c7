/*
 * Exercises the PIN, PIN-offset, CVV, CSC, ARQC/ARPC, e-bank password and USB-key jobs against a
 * StandinHsm started once per class. Where a result can be recomputed, the test does so in
 * software and compares. The tdes helper and BouncyCastle's CBC MAC rebuild card keys, session
 * keys, MACs and check values. Where it cannot, the test checks that a generate call's output
 * passes the matching verify and that a changed PIN, PAN or datum yields "0011". clear and
 * StandinHsm.wrap turn known clear keys into tokens, so software and device share them.
 */
package com.icbc.hsm.crypto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.standin.StandinHsm;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PIN, offset, card value, EMV, e-bank password and USB-key jobs of the HSM API, against the stand-in HSM. */
public class HsmPinCardTest {

	/**
	 * Differs from PAN only in the middle digits. It shows that results are bound to the PAN.
	 */
	private static final String PAN = "6222021234567890123";
	private static final String OTHER_PAN = "6222029876543210123";
	private static StandinHsm hsm;
	private static final HsmDESAPIs des = new HsmDESAPIs();
	private static final HsmSM4APIs sm4 = new HsmSM4APIs();
	private static final EbankAPIs ebank = new EbankAPIs();

	@BeforeClass
	public static void start() throws Exception {
		hsm = new StandinHsm(0).start();
		InitHsmService.init("HsmPinCardTest", "127.0.0.1", hsm.getPort(), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		InitHsmService.shutdown();
		hsm.stop();
	}

	public static String desKey(String type) {
		return des.generateRandomKey(type, "2", "00000000", HsmCmdConstant.EMPTYDESKEY)[1];
	}

	public static String sm4Key(String type) {
		return sm4.generateRandomKey(type, "00000001", HsmCmdConstant.EMPTYSM4KEY)[1];
	}

	static StandinHsm.Key clear(String alg, String hex) {
		// Every wrapped clear key gets the same type "0010" and usage "00000001"; only the
		// algorithm and key bytes vary.
		return new StandinHsm.Key(alg, "0010", "00000001", Hex.decode(hex));
	}

	@Test
	public void pinTranslatedBetweenKeysAndFormats() {
		String pik1 = desKey("0050"), pik2 = desKey("0050"), spik1 = sm4Key("0050"), spik2 = sm4Key("0050");
		String block = des.encipherPin(pik1, PAN, "123456")[1];
		// Translating between two keys with the same PAN and format must equal encrypting the PIN
		// under the target key directly, so the format-0 block is deterministic for one PAN and
		// PIN.
		String[] t = des.translatePinblock(pik1, pik2, PAN, PAN, block, "0", "0");
		assertEquals("0000", t[0]);
		assertEquals(des.encipherPin(pik2, PAN, "123456")[1], t[1]);
		// DES to SM4, SM4 ISO-0 to SM4 format 4, back to DES
		String s1 = sm4.translatePinblock(pik2, spik1, PAN, PAN, t[1], "0", "0")[1];
		assertEquals(sm4.encipherPin(spik1, PAN, "123456")[1], s1);
		String s2 = sm4.translatePinblock(spik1, spik2, PAN, PAN, s1, "0", "4")[1];
		assertEquals(t[1], sm4.translatePinblock(spik2, pik2, PAN, PAN, s2, "4", "0")[1]);
		// format 5 and the PIK diversified from a KGK
		String own5 = des.translatePinblock05(pik1, pik2, PAN, PAN, block, "0", "5")[1];
		// Going to format 5 and back with the keys swapped must restore the original block.
		assertEquals(block, des.translatePinblock05(pik2, pik1, PAN, PAN, own5, "5", "0")[1]);
		String kgk = desKey("0080"), data = "0123456789ABCDEF";
		// dpik is diversified from the KGK and data under no KEK. translatePinblock012Z receives
		// the KGK and data instead of dpik, so it must derive the same key itself.
		String dpik = des.diversifyKey(kgk, HsmCmdConstant.EMPTYDESKEY, data)[1];
		String dblock = des.encipherPin(dpik, PAN, "8642")[1];
		assertEquals(des.encipherPin(pik2, PAN, "8642")[1],
				des.translatePinblock012Z(kgk, data, pik2, PAN, PAN, dblock, "0", "0")[1]);
		// a wrong PAN opens the block to no PIN
		assertNotEquals("0000", des.translatePinblock(pik1, pik2, OTHER_PAN, PAN, block, "0", "0")[0]);
		String[] rnd = des.generateRandomPin(pik1, PAN, 6);
		// A generated random 6-digit PIN block must be a valid input to translation.
		assertEquals("0000", des.translatePinblock(pik1, pik2, PAN, PAN, rnd[1], "0", "0")[0]);
	}

	@Test
	public void offsetsGenerateAndVerify() {
		String pik = desKey("0050"), pvk = desKey("0040"), table = "0123456789012345", val = "1234567890123456";
		byte[] block = Hex.decode(des.encipherPin(pik, PAN, "1357")[1]);
		byte[] wrong = Hex.decode(des.encipherPin(pik, PAN, "1358")[1]);
		Hsm3624offset ibm = new Hsm3624offset();
		String[] off = ibm.generateOffset(pik, pvk, table, val, "0", block, PAN);
		assertEquals("0000", off[0]);
		// For this PIN, table and validation data, [1] is expected to be "0004"; off[2] holds the
		// offset that verification takes back.
		assertEquals("0004", off[1]);
		assertEquals("0000", ibm.verifyOffset(pik, pvk, table, val, "0", block, off[2], PAN)[0]);
		// A block for a PIN differing in its last digit must give "0011".
		assertEquals("0011", ibm.verifyOffset(pik, pvk, table, val, "0", wrong, off[2], PAN)[0]);
		// the offset of a PIK diversified from a KGK
		String kgk = desKey("0080"), data = "FEDCBA9876543210";
		String dpik = des.diversifyKey(kgk, HsmCmdConstant.EMPTYDESKEY, data)[1];
		byte[] dblock = Hex.decode(des.encipherPin(dpik, PAN, "246801")[1]);
		// The AP variants take the KGK and data in place of the PIK, so the offset of a
		// diversified PIK round-trips without a PIK token.
		String[] doff = ibm.generateOffsetAP(kgk, data, pvk, table, val, "0", dblock, PAN);
		assertEquals("0000", ibm.verifyOffsetAP(kgk, data, pvk, table, val, "0", dblock, doff[2], PAN)[0]);

		String spik = sm4Key("0050"), spvk = sm4Key("0040"), sval = "00112233445566778899AABBCCDDEEFF";
		byte[] sblock = Hex.decode(sm4.encipherPin(spik, PAN, "135790")[1]);
		byte[] swrong = Hex.decode(sm4.encipherPin(spik, PAN, "135791")[1]);
		HsmSM4offset so = new HsmSM4offset();
		// The SM4 offset calls take no decimalisation table, only the validation data.
		String[] soff = so.generateOffset(spik, spvk, sval, "0", sblock, PAN);
		assertEquals("0000", soff[0]);
		assertEquals("0000", so.verifyOffset(spik, spvk, sval, "0", sblock, soff[2], PAN)[0]);
		assertEquals("0011", so.verifyOffset(spik, spvk, sval, "0", swrong, soff[2], PAN)[0]);
	}

	@Test
	public void cvvAndCscGenerateAndVerify() {
		String cvka = desKey("0040"), cvkb = desKey("0040");
		HsmCvv cvv = new HsmCvv();
		String[] g = cvv.generateCvv(cvka, cvkb, "101", "2512", "3", PAN);
		assertEquals("0000", g[0]);
		// The CVV must be three decimal digits; the same inputs with another PAN must give "0011".
		assertTrue(g[2].matches("\\d{3}"));
		assertEquals("0000", cvv.verifyCvv(cvka, cvkb, "101", "2512", "3", g[2], PAN)[0]);
		assertEquals("0011", cvv.verifyCvv(cvka, cvkb, "101", "2512", "3", g[2], OTHER_PAN)[0]);

		String csck = desKey("0040");
		HsmCsc csc = new HsmCsc();
		String[] c = csc.generateCsc(csck, "2", "101", "2512", PAN);
		assertEquals("0000", c[0]);
		// Generation uses "2" and verification "4" for the same CSC. Generation with "3" must fail
		// with "9997".
		assertEquals("0000", csc.verifyCsc(csck, "2", "101", "2512", PAN, "4", c[2])[0]);
		assertEquals("0011", csc.verifyCsc(csck, "2", "101", "2512", OTHER_PAN, "4", c[2])[0]);
		assertEquals("9997", csc.generateCsc(csck, "3", "101", "2512", PAN)[0]);
	}

	@Test
	public void arqcVerifiedAndArpcReturned() throws Exception {
		String imkClear = "0123456789ABCDEFFEDCBA9876543210", cardSn = "2345678901234501", atc = "001C";
		String imk = StandinHsm.wrap(clear("DES", imkClear));
		byte[] data = Hex.decode("0000000010000000000000000156000000000001561706130012345678");
		// the card: key from the IMK (option A), session key from the ATC, MAC with 80 00.. padding
		byte[] y = Hex.decode(cardSn);
		byte[] in = new byte[16];
		for (int i = 0; i < 8; i++) {
			in[i] = y[i];
			in[i + 8] = (byte) ~y[i];
		}
		byte[] card = tdes(Hex.decode(imkClear), in);
		// The session key is the card key's encryption of ATC||F0 00.. and ATC||0F 00.., each 8
		// bytes. This gives 16 bytes, which are used as a two-key 3DES key.
		byte[] sk = tdes(card, Hex.decode(atc + "F00000000000" + atc + "0F0000000000"));
		// 3DES CBC-MAC with a 64-bit output; ISO7816d4Padding appends 0x80 and then zeros up to a
		// block boundary.
		CBCBlockCipherMac mac = new CBCBlockCipherMac(new DESedeEngine(), 64, new ISO7816d4Padding());
		mac.init(new KeyParameter(sk));
		mac.update(data, 0, data.length);
		byte[] arqc = new byte[8];
		mac.doFinal(arqc, 0);

		HsmChipAPIs chip = new HsmChipAPIs();
		assertEquals("0000", chip.arqcVerify(imk, cardSn, atc, Hex.toHexString(arqc), data)[0]);
		// Flipping one bit of the transaction data must make the same ARQC fail with "0011".
		data[3] ^= 1;
		assertEquals("0011", chip.arqcVerify(imk, cardSn, atc, Hex.toHexString(arqc), data)[0]);
		String[] arpc = chip.arpcGen(imk, cardSn, atc, Hex.toHexString(arqc), "3030");
		// The expected ARPC is the ARQC with its first two bytes XORed with the response code 0x30
		// 0x30, encrypted under the session key. arqc is changed in place, so the SM4 call below
		// gets the XORed value.
		arqc[0] ^= 0x30;
		arqc[1] ^= 0x30;
		assertEquals(Hex.toHexString(tdes(sk, arqc)).toUpperCase(), arpc[1]);
		String[] smac = chip.scriptMacGen(imk, cardSn, atc, data);
		// The script MAC is checked only for shape: 8 hex digits.
		assertTrue(smac[1].matches("\\p{XDigit}{8}"));

		// The same clear bytes as an SM4 IMK. Only the return code of the SM4 ARPC is checked.
		String simk = StandinHsm.wrap(clear("SM4", imkClear));
		String[] sarpc = chip.pboc30ArpcGen(simk, cardSn, atc, Hex.toHexString(arqc), "3030");
		assertEquals("0000", sarpc[0]);
	}

	@Test
	public void ebankPasswordGenerateAndVerify() throws Exception {
		String pik = desKey("0050"), despvk = desKey("0040"), sm4pvk = sm4Key("0040");
		byte[] iv = Hex.decode("0102030405060708");
		// The password is CBC-encrypted under the PIK with IV 0102030405060708 and then
		// Base64-encoded, the form TDESpinGenerate expects. bad differs only in its last
		// character.
		String pwd = Base64.toBase64String(Hex.decode(des.encipherDES(pik, "Secret2024".getBytes(), "1", "2", "0102030405060708")[2]));
		String bad = Base64.toBase64String(Hex.decode(des.encipherDES(pik, "Secret2025".getBytes(), "1", "2", "0102030405060708")[2]));
		String[] g = ebank.TDESpinGenerate(pik, sm4pvk, despvk, iv, pwd, "user01");
		assertEquals("0000", g[0]);
		// Each of the three values returned in g[1..3] must verify the right password and reject
		// the wrong one.
		for (int i = 1; i <= 3; i++) {
			assertEquals("0000", ebank.TDESpinVerify(pik, sm4pvk, despvk, iv, pwd, "user01", g[i])[0]);
			assertEquals("0011", ebank.TDESpinVerify(pik, sm4pvk, despvk, iv, bad, "user01", g[i])[0]);
		}
		// a password with no ID
		String[] n = ebank.TDESpinGenerate(pik, sm4pvk, despvk, iv, pwd, null);
		assertEquals("0000", n[0]);
		// Generating with a null ID and verifying with "" must agree, while a real ID must not
		// match.
		assertEquals("0000", ebank.TDESpinVerify(pik, sm4pvk, despvk, iv, pwd, "", n[1])[0]);
		assertEquals("0011", ebank.TDESpinVerify(pik, sm4pvk, despvk, iv, pwd, "user01", n[1])[0]);
		assertEquals("0000", ebank.TDESpinValidate(pik, iv, pwd, 8, 12, true, "user")[0]);
		// With the same length limits, this password is accepted with "user" as the last argument
		// and rejected with "secret".
		assertEquals("0011", ebank.TDESpinValidate(pik, iv, pwd, 8, 12, true, "secret")[0]);

		// SM4: the password from a PIN block and back
		String spik = sm4Key("0050"), spik2 = sm4Key("0050");
		byte[] rand = "0123456789abcdef".getBytes();
		String block = sm4.encipherPin(spik, PAN, "246810")[1];
		// translateEbankP moves the SM4 block into the e-bank form under spik2 with rand.
		// ebankSM4PinToIsop reverses it, and must give back exactly the original block.
		String[] ep = sm4.translateEbankP(spik, spik2, "0", block, rand, PAN);
		assertEquals("0000", ep[0]);
		String[] iso = ebank.ebankSM4PinToIsop(spik2, spik, rand, ep[1], "0", PAN);
		assertEquals(block, iso[1]);
		String[] sg = ebank.SM4pinGenerate(spik2, sm4pvk, despvk, rand, ep[1], "user01");
		assertEquals("0000", ebank.SM4pinVerify(spik2, sm4pvk, despvk, rand, ep[1], "user01", sg[1])[0]);
		String[] sn = ebank.SM4pinGenerate(spik2, sm4pvk, despvk, rand, ep[1], "");
		assertEquals("0000", sn[0]);
		assertEquals("0000", ebank.SM4pinVerify(spik2, sm4pvk, despvk, rand, ep[1], null, sn[1])[0]);
		// rules[2] is a 16-character flag string, compared whole against the value expected for
		// these arguments.
		String[] rules = ebank.SM4pinValidate2(spik2, rand, ep[1], 1, 3, 4, 0, 0, 0, 0, 0, 0, 8, 0, 0, "246810", "", 0, "");
		assertEquals("1000000001001000", rules[2]);
		String[] moved = ebank.ebankSM4PinTransfer(spik2, spik, ep[1], rand, rand, "N0006".getBytes(), "2468".getBytes());
		assertEquals("0000", moved[0]);
		// moved[2] is Base64 ciphertext under spik, which is decrypted in CBC mode with rand as
		// the IV.
		String[] clearMoved = sm4.decipherSM4(spik, Base64.decode(moved[2]), "1", "2", Hex.toHexString(rand));
		assertEquals("448810", new String(Hex.decode(clearMoved[2])));

		// ISO-0 block to the 3DES of the PIN's SHA-1
		String dek = desKey("0040");
		// sd0[1] is decrypted without padding. 40 hex characters of SHA-1 are 40 bytes, a whole
		// number of 8-byte blocks, so no padding is needed.
		String[] sd0 = ebank.IsoPinblockToTdesSha1Offset(pik, dek, Hex.decode(des.encipherPin(pik, PAN, "123456")[1]), PAN);
		String sha1 = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest("123456".getBytes())).toUpperCase();
		assertEquals(sha1, new String(Hex.decode(des.decipherECBNoPadding(dek, Hex.decode(sd0[1]))[2])));

		// fova: the password under the KEK turns into the user's block under the TPIK
		String kek = desKey("0040"), tpik = desKey("0050");
		byte[] v1 = "pin-block".getBytes(), v2 = "variable".getBytes();
		// fovaPinEncrypt's output is fed to both generate and verify. Changing v1 alone must turn
		// the result into "1111".
		String enc = ebank.fovaPinEncrypt(v1, kek, v2)[1];
		String gen = ebank.fovaPinGenerate(enc, kek, tpik, v1, v2)[1];
		assertEquals("0000", ebank.fovaPinVerify(enc, kek, tpik, v1, v2, gen)[0]);
		assertEquals("1111", ebank.fovaPinVerify(enc, kek, tpik, "other".getBytes(), v2, gen)[0]);
	}

	@Test
	public void usbKeyAndPhoneMasterKey() throws Exception {
		String keySpec = desKey("0080"), eku = desKey("0040"), id = "1234567890123456";
		byte[] entropy = "entropy".getBytes();
		// mk[1] is the master key encrypted under eku; it is decrypted here to its clear bytes
		// umk.
		String[] mk = new Hsm4USBkey().generateMasterkeyOfPhone(eku, keySpec, id, entropy);
		assertEquals("0000", mk[0]);
		byte[] umk = Hex.decode(des.decipherDES(eku, Hex.decode(mk[1]), "1", "0", null)[2]);
		// the same key as diversified from the key spec by SHA-256(entropy || id)
		byte[] seed = MessageDigest.getInstance("SHA-256").digest(com.icbc.bcprov.org.bouncycastle.util.Arrays.concatenate(entropy, Hex.decode(id)));
		// The key spec is diversified with the first 48 hex digits (24 bytes) of SHA-256(entropy
		// || id). The id's 16 hex digits decode to 8 bytes.
		String[] div = des.diversifyKey(keySpec, HsmCmdConstant.EMPTYDESKEY, Hex.toHexString(seed).substring(0, 48));
		// div[2] must equal the 3DES encryption of eight zero bytes under umk, which shows both
		// paths reach the same key.
		assertEquals(div[2], Hex.toHexString(tdes(umk, new byte[8])).toUpperCase());

		String phone = "1234567890";
		byte[] seed2 = MessageDigest.getInstance("SHA-256").digest(com.icbc.bcprov.org.bouncycastle.util.Arrays.concatenate(entropy, Hex.decode(phone)));
		// The phone number's 10 hex digits decode to 5 bytes before hashing; the rest follows the
		// same derivation as above.
		String umk2 = des.diversifyKey(keySpec, HsmCmdConstant.EMPTYDESKEY, Hex.toHexString(seed2).substring(0, 48))[1];
		byte[] module = Hex.decode("C0FFEE00112233445566778899");
		byte[] pubBlock = Hex.decode(des.encipherDES(umk2, module, "1", "2", null)[2]);
		// pubBlock is the module encrypted under that derived key. The call succeeds only when the
		// module passed in matches what the block decrypts to, so a different module gives false.
		assertTrue(new Hsm4USBkey().getRsaPublicKeyOfPhone(keySpec, phone, entropy, pubBlock, module));
		assertFalse(new Hsm4USBkey().getRsaPublicKeyOfPhone(keySpec, phone, entropy, pubBlock, Hex.decode("C0FFEE")));
	}

	/**
	 * 3DES ECB encryption, one 8-byte block at a time. data must be a multiple of 8 bytes and key
	 * 16 or 24 bytes, or the engine throws.
	 */
	static byte[] tdes(byte[] key, byte[] data) {
		DESedeEngine e = new DESedeEngine();
		e.init(true, new KeyParameter(key));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 8) {
			e.processBlock(data, i, out, i);
		}
		return out;
	}
}
