/*
 * Exercises the HSM client end to end against a StandinHsm server that is started once for the
 * whole class and registered with InitHsmService on its loopback port. Each test drives the DES,
 * SM4, AES, SM2 and device-query API objects and checks the response code at index 0, where "0000"
 * means success. It also checks that keys and data survive round trips. The shared des and sm4
 * objects reach the server through the service set up in start, so start must run before any test.
 * Keys are made fresh per test by desKey and sm4Key.
 */
package com.icbc.hsm.crypto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.SM4_MAV;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.standin.StandinHsm;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.socket.base.HostInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The HSM client's jobs through InitHsmService and the API classes, against the stand-in HSM. */
public class HsmClientTest {

	private static StandinHsm hsm;
	private static final HsmDESAPIs des = new HsmDESAPIs();
	private static final HsmSM4APIs sm4 = new HsmSM4APIs();
	/**
	 * 56 bytes: a multiple of the 8-byte DES block but not of the 16-byte SM4 block, and long
	 * enough for the 20- and 32-byte prefixes cut from it below.
	 */
	private static final byte[] MSG = "The quick brown fox jumps over the lazy dog, twice over.".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// The server starts first because init needs the port that getPort reports.
		hsm = new StandinHsm(0).start();
		InitHsmService.init("HsmClientTest", "127.0.0.1", hsm.getPort(), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Teardown runs in the reverse order of start: the client service is shut down before the
		// server it connects to.
		InitHsmService.shutdown();
		hsm.stop();
	}

	private static String desKey(String type) {
		// Generates under HsmCmdConstant.EMPTYDESKEY and keeps only the key token at index 1; the
		// "2" and "00000000" arguments are passed as they stand.
		return des.generateRandomKey(type, "2", "00000000", HsmCmdConstant.EMPTYDESKEY)[1];
	}

	private static String sm4Key(String type) {
		// The SM4 counterpart of desKey, generating under HsmCmdConstant.EMPTYSM4KEY and returning
		// the token at index 1.
		return sm4.generateRandomKey(type, "00000001", HsmCmdConstant.EMPTYSM4KEY)[1];
	}

	@Test
	public void deviceStatusAndRandomData() {
		String[] ver = new HsmOthers().queryVersion();
		assertEquals("0000", ver[0]);
		assertTrue(ver[1].length() > 0);
		String[] usage = new HsmOthers().queryUsage();
		assertEquals("0000", usage[0]);
		// Usage comes back as exactly four decimal digits.
		assertTrue(usage[1].matches("\\d{4}"));
		String[] rnd = des.generateRandomData("0010");
		assertEquals("0000", rnd[0]);
		// A request of "0010" is answered with 16 hex digits.
		assertTrue(rnd[1].matches("\\p{XDigit}{16}"));
	}

	@Test
	public void desKeyManagement() {
		String kek = desKey("0010");
		String[] gen = des.generateRandomKey("0040", "2", "00000000", kek);
		assertEquals("0000", gen[0]);
		// Index 2 of a generate result is the check value: recomputing it from the token at index
		// 1 must give the same string.
		assertEquals(gen[2], des.GetDESKcv(gen[1])[1]);
		// the key under the KEK imports back to the same key
		String[] imp = des.importKey("0040", gen[3], kek);
		assertEquals("0000", imp[0]);
		assertEquals(gen[2], imp[2]);
		// export, then import as a key block under the same KBPK
		String[] exp = des.keyExport(gen[1], kek);
		// keyExport under the same KEK returns exactly the wrapped form that generate put at index
		// 3.
		assertEquals(gen[3], exp[1]);
		// The KEK doubles as the KBPK, so the exported form imports as a key block and keeps the
		// check value.
		String[] kb = des.importDESkeyFromKBPK(kek, exp[1], "00000000", "0040");
		assertEquals("0000", kb[0]);
		assertEquals(gen[2], kb[2]);
		// diversification is a function of the KGK and the data
		String kgk = desKey("0080");
		String[] d1 = des.diversifyKey(kgk, kek, "0123456789ABCDEFFEDCBA9876543210");
		String[] d2 = des.diversifyKey2(kgk, "0", kek, "0123456789ABCDEFFEDCBA9876543210");
		assertEquals("0000", d1[0]);
		// diversifyKey and diversifyKey2 with mode "0" must derive the same key from the same KGK
		// and data, compared by check value.
		assertEquals(d1[2], d2[2]);
		// The derived key's wrapped form at index 3 imports back under the KEK to that same check
		// value.
		assertEquals(d1[2], des.importKey("0040", d1[3], kek)[2]);
	}

	@Test
	public void sm4KeyManagement() {
		String kek = sm4Key("0010");
		String[] gen = sm4.generateRandomKey("0040", "00000001", kek);
		assertEquals("0000", gen[0]);
		assertEquals(gen[2], sm4.GetSM4Kcv(gen[1])[1]);
		// "DEK" names the usage of the exported key.
		String[] exp = sm4.keyExport(gen[1], kek, "DEK");
		assertEquals(gen[3], exp[1]);
		String[] imp = sm4.importKey("0040", exp[1], kek, "00000001");
		assertEquals(gen[2], imp[2]);
		// an 8-hex check value in the usage's place goes out as the default usage
		assertEquals(gen[2], sm4.importKey("0040", exp[1], kek, "ABCDEF01")[2]);
		// importKey2 with type "0010" still yields the generated key's check value.
		assertEquals(gen[2], sm4.importKey2("0010", exp[1], kek, "ABCDEF01")[2]);
		String[] div = sm4.diversifyKey(sm4Key("0080"), kek, "0123456789ABCDEFFEDCBA9876543210");
		assertEquals("0000", div[0]);
		assertEquals(div[2], sm4.importKey2("0010", div[3], kek, "00000001")[2]);
	}

	@Test
	public void dataRoundTripsAndTranslation() throws Exception {
		String dek = desKey("0040");
		String[] e = des.encipherCBC(dek, MSG);
		// Decipher results come back as hex at index 2 and are decoded to bytes for comparison.
		assertArrayEquals(MSG, Hex.decode(des.decipherCBC(dek, Hex.decode(e[2]))[2]));
		String dek2 = desKey("0040");
		// Translation moves the ciphertext from dek to dek2; dek2 then decrypts it back to MSG.
		String[] t = des.translateCBC(dek, dek2, Hex.decode(e[2]));
		assertArrayEquals(MSG, Hex.decode(des.decipherCBC(dek2, Hex.decode(t[2]))[2]));

		String sdek = sm4Key("0040");
		String[] s = sm4.encipherCBC(sdek, MSG);
		assertArrayEquals(MSG, Hex.decode(sm4.decipherCBC(sdek, Hex.decode(s[2]))[2]));
		// GEAG: 80 00.. padding on, and off again
		byte[] msg20 = java.util.Arrays.copyOf(MSG, 20);
		String[] g = sm4.GEAGencryption(sdek, msg20, "0");
		// 20 bytes padded with 80 00.. fill two 16-byte blocks, 32 bytes in all, so the result is
		// 64 hex characters.
		assertEquals(64, g[2].length());
		assertArrayEquals(msg20, Hex.decode(sm4.GEAGencryption(sdek, Hex.decode(g[2]), "1")[2]));
		// block-aligned data goes without padding: an 80 in its last block followed by other bytes stays
		byte[] msg32 = java.util.Arrays.copyOf(MSG, 32);
		msg32[20] = (byte) 0x80;
		// 32 bytes is exactly two blocks, so mode "0" adds nothing and mode "1" must give back all
		// 32 bytes unchanged.
		g = sm4.GEAGencryption(sdek, msg32, "0");
		assertArrayEquals(msg32, Hex.decode(sm4.GEAGencryption(sdek, Hex.decode(g[2]), "1")[2]));

		// AES keys come from the device only under RSA (RSA_KG2, another part): the token is made the
		// stand-in's way here
		String adek = StandinHsm.wrap(new StandinHsm.Key("AES", "0040", null, Hex.decode("000102030405060708090A0B0C0D0E0F")));
		HsmAESAPIs aes = new HsmAESAPIs();
		// The AES token is built locally with StandinHsm.wrap, yet encipher and decipher still go
		// through the server.
		String[] a = aes.encipherECB(adek, MSG);
		assertArrayEquals(MSG, Hex.decode(aes.decipherECB(adek, Hex.decode(a[2]))[2]));
	}

	@Test
	public void fileRoundTrips() throws Exception {
		byte[] content = new byte[10000];
		// Seed 1 makes the 10000 bytes the same on every run.
		new Random(1).nextBytes(content);
		File plain = tmp.newFile(), enc = tmp.newFile(), back = tmp.newFile();
		Files.write(plain.toPath(), content);
		String sdek = sm4Key("0040");
		// The SM4 file round trip writes enc and back, and both are reused below.
		assertTrue(sm4.encipherFile(sdek, plain.getPath(), enc.getPath(), "1", null));
		assertTrue(sm4.decipherFile(sdek, enc.getPath(), back.getPath(), "1", null));
		assertArrayEquals(content, Files.readAllBytes(back.toPath()));

		// BatchDESAPIs is given its host explicitly rather than through InitHsmService, so it gets
		// the same loopback address and port.
		HostInfo host = new HostInfo();
		host.setHostIp("127.0.0.1");
		host.setPort(hsm.getPort());
		String dek = desKey("0040");
		BatchDESAPIs batch = new BatchDESAPIs();
		// Mode "0" encrypts plain into enc, then mode "1" decrypts enc into back, overwriting the
		// SM4 output.
		assertTrue(batch.fileEncryption(host, dek, plain, enc, "0"));
		assertTrue(batch.fileEncryption(host, dek, enc, back, "1"));
		assertArrayEquals(content, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void writeToAMissingFolderReportsFailure() {
		// A parent folder that does not exist makes writeFile return false rather than throw.
		assertFalse(Util.writeFile("hsm.port=8889".getBytes(), new File(tmp.getRoot(), "missing/hsm.properties").getPath()));
	}

	@Test
	public void macGenerateAndVerify() throws Exception {
		byte[] changed = MSG.clone();
		// One bit of byte 3 is flipped, so a MAC made over MSG must not verify against it.
		changed[3] ^= 1;
		String mak = desKey("0070");
		String[] mac = des.generateDESMac(mak, MSG, "0", null);
		assertEquals("0000", mac[0]);
		assertEquals("0000", des.verifyDESMac(mak, MSG, "0", null, mac[1])[0]);
		// A failed verification comes back as a non-"0000" code, not an exception.
		assertNotEquals("0000", des.verifyDESMac(mak, changed, "0", null, mac[1])[0]);

		String smak = sm4Key("0070");
		String[] smac = sm4.generateSM4Mac(smak, MSG, "1", null);
		assertEquals("0000", sm4.verifySM4Mac(smak, MSG, "1", null, smac[1])[0]);
		assertNotEquals("0000", sm4.verifySM4Mac(smak, changed, "1", null, smac[1])[0]);
		// the pool's own request: a refused MAC is sent again on another connection, and each goes back
		SM4_MAV mav = new SM4_MAV();
		mav.init(null, smak, "1", "3", HsmCmdConstant.DEFAULTSM4IV, changed, smac[1]);
		HsmConnectionPool.getInstance().CryptoRequest(mav);
		// CryptoRequest returns normally, and the refusal shows only in the command's own error
		// code.
		assertNotEquals("0000", mav.getErrorCode());
		assertEquals(0, HsmConnectionPool.getInstance().getUsedCount());
	}

	@Test
	public void sm3HashWithKeyAndNoId() {
		HsmSM2APIs sm2 = new HsmSM2APIs();
		String[] kp = sm2.sm2KeyPairGenerate("0");
		String[] h = sm2.sm3Hash("1", kp[1], null, MSG);
		assertEquals("0000", h[0]);
		// 64 hex digits are the 32-byte SM3 digest, computed here with mode "1", the SM2 public
		// key and a null id.
		assertTrue(h[1].matches("\\p{XDigit}{64}"));
	}

	@Test
	public void foreignTokenRefused() {
		// The token is put together by hand rather than issued by the server, so encipherCBC
		// answers StandinHsm.RC_BAD_KEY in the code slot.
		String forged = "D2004000" + "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" + "0123456789ABCDEF";
		assertEquals(StandinHsm.RC_BAD_KEY, des.encipherCBC(forged, MSG)[0]);
	}
}
