/*
 * Checks the software cipher library's SM4 paths: plain CBC encipher and decipher, the sealed
 * packages of encipherHash and decipherHash, and SM2-keyed sealHash and unSealHash. It also checks
 * that the native engine and the Java path give the same DESede output. loadEngine must run first,
 * because it loads the native swsoft_engine library and builds one SM2 key pair shared by the seal
 * tests. Sealed strings are URL-safe Base64 over a text package that EncipherHashBean parses; ivOf
 * uses the bean to read the IV out.
 */
package com.icbc.hsm.software.apiLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.hsm.json.bean.EncipherHashBean;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

public class CipherTest {

	private static final byte[] MSG = "transfer 100.00 to 6222020200112233".getBytes(StandardCharsets.UTF_8);
	private static String pub;
	private static HsmKeyParameter pri;

	@BeforeClass
	public static void loadEngine() throws Exception {
		System.loadLibrary("swsoft_engine");
		AsymmetricCipherKeyPair kp = Generator.generateSM2KeyPair();
		// The public key is kept as hex of the uncompressed point, the form sealHash takes.
		pub = Hex.toHexString(((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false));
		// %064x left-pads the private scalar to 64 hex digits, so a scalar with leading zero bytes
		// still decodes to exactly 32 bytes.
		pri = TempKeyBuilder.LoadKey("SM2", true,
				Hex.decode(String.format("%064x", ((ECPrivateKeyParameters) kp.getPrivate()).getD())));
	}

	private static Cipher sm4() {
		// Builds a new SM4/CBC/PKCS5Padding Cipher on each call, so each encipher and the decipher
		// after it use separate instances.
		return Cipher.getInstance("SM4", "CBC", "PKCS5Padding");
	}

	@Test
	public void encryptThenDecrypt() throws Exception {
		HsmKeyParameter key = TempKeyBuilder.LoadKey("SM4", false, Hex.decode("0123456789abcdeffedcba9876543210"));
		// A 16-byte zero IV, one SM4 block, passed to the four-argument getInstance.
		byte[] iv = new byte[16];
		Cipher c = Cipher.getInstance("SM4", "CBC", "PKCS5Padding", iv);
		assertArrayEquals(MSG, c.decipher(key, c.encipher(key, MSG)));
		assertArrayEquals(MSG, sm4().decipherHash(key, sm4().encipherHash(key, MSG)));
		assertArrayEquals(MSG, sm4().decipherHash(key, sm4().encipherHash2(key, MSG)));

		// the engine and the Java path agree, DESede named as the callers name it
		HsmKeyParameter des3 = TempKeyBuilder.LoadKey("DESede", false, Hex.decode("0123456789abcdeffedcba98765432100123456789abcdef"));
		// The same key, zero IV and message go through blockCipher with and without the trailing
		// "1", and the two outputs must be byte-identical.
		assertArrayEquals(SymmetricCipher.blockCipher("DESede", "CBC", "PKCS5Padding", true, des3, new byte[8], MSG),
				SymmetricCipher.blockCipher("DESede", "CBC", "PKCS5Padding", true, des3, new byte[8], MSG, "1"));
		try {
			// An empty sealed string is refused with ParmErrorException carrying this exact
			// message.
			sm4().decipherHash(key, "");
			fail();
		} catch (ParmErrorException e) {
			assertEquals("decipherHash:encipher data is empty！", e.getMessage());
		}
	}

	@Test
	public void encipherHashTakesNewIvPerMessage() throws Exception {
		HsmKeyParameter key = TempKeyBuilder.LoadKey("SM4", false, Hex.decode("0123456789abcdeffedcba9876543210"));
		Cipher c = sm4();
		String first = c.encipherHash(key, MSG), second = c.encipherHash(key, MSG);
		// Two seals of the same message must carry different IVs, read out of each package by
		// ivOf.
		assertNotEquals(ivOf(first), ivOf(second));
		assertArrayEquals(MSG, sm4().decipherHash(key, second));
		// encipherHash2 keeps the same rule, and decipherHash opens its output too.
		first = c.encipherHash2(key, MSG);
		second = c.encipherHash2(key, MSG);
		assertNotEquals(ivOf(first), ivOf(second));
		assertArrayEquals(MSG, sm4().decipherHash(key, second));
	}

	@Test
	public void packageWithUnsetFieldsReadsBack() throws Exception {
		// Only the version is set, so mapToString must write the unset fields in a form that
		// stringToMap reads back as null.
		EncipherHashBean written = new EncipherHashBean(null);
		written.setVer("E0");
		EncipherHashBean read = new EncipherHashBean(null);
		read.stringToMap(written.mapToString());
		assertEquals("E0", read.getVer());
		assertNull(read.getIv());
		// Serialising the bean that was read must give the identical string.
		assertEquals(written.mapToString(), read.mapToString());
	}

	private static String ivOf(String sealed) throws Exception {
		EncipherHashBean bean = new EncipherHashBean(null);
		// The sealed string decodes to UTF-8 text that the bean parses.
		bean.stringToMap(new String(UrlBase64.decode(sealed), StandardCharsets.UTF_8));
		return bean.getIv();
	}

	@Test
	public void sealHashThenUnSealHash() throws Exception {
		// Sealing uses the public point and unsealing uses the matching private key.
		assertArrayEquals(MSG, sm4().unSealHash(pri, sm4().sealHash(pub, MSG)));
		String sealed = sm4().sealHash2(pub, MSG);
		assertArrayEquals(MSG, sm4().unSealHash2(pri, sealed));

		String json = new String(UrlBase64.decode(sealed), StandardCharsets.UTF_8);
		// The padding name inside the decoded package is swapped and the result re-encoded,
		// changing content that the HMAC covers.
		String changed = UrlBase64.toBase64String(json.replace("PKCS5Padding", "PKCS7Padding").getBytes(StandardCharsets.UTF_8));
		try {
			sm4().unSealHash2(pri, changed);
			fail();
		} catch (ParmErrorException e) {
			// unSealHash2 rejects the changed package with ParmErrorException carrying this
			// message.
			assertEquals("unSealHash2:Hmac verify fail！", e.getMessage());
		}
	}
}
