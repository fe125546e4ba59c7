/*
 * Checks that HsmSM2APIs still answers SM3 hashing, SM2 verification and SM2 encryption after the
 * HSM it was started against has stopped. Each result is compared with a BouncyCastle computation
 * made in the test. The first hash runs while the StandinHsm is up; hsm.stop() then forces every
 * later call onto the software path. The finally block calls InitHsmService.shutdown, so the
 * service set up by init is released even when an assertion fails.
 */
package com.icbc.hsm.crypto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.extend.alg.Hash;
import com.icbc.hsm.standin.StandinHsm;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;

import org.junit.Test;

/** HsmSM2APIs' software paths, taken when the HSM goes away. */
public class HsmSM2SoftTest {

	@Test
	public void softwareWhenTheHsmIsAway() throws Exception {
		// The port actually bound is read back through getPort, so start must run before init.
		StandinHsm hsm = new StandinHsm(0).start();
		InitHsmService.init("HsmSM2SoftTest", "127.0.0.1", hsm.getPort(), null);
		try {
			HsmSM2APIs sm2 = new HsmSM2APIs();
			byte[] abc = "abc".getBytes(), msg = "message to be signed".getBytes(), id = "1234567812345678".getBytes();
			assertEquals(HsmAsymmetricAPIsTest.SM3_ABC, sm2.sm3Hash("0", null, null, abc)[1].toLowerCase());
			hsm.stop();
			// the HSM fails the request and is gone: the software SM3 result is returned
			String[] h = sm2.sm3Hash("0", null, null, abc);
			assertEquals("0000", h[0]);
			assertEquals(HsmAsymmetricAPIsTest.SM3_ABC, h[1]);

			ECPrivateKeyParameters prv = new ECPrivateKeyParameters(new BigInteger("1234567890ABCDEF", 16),
					new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")));
			// The public point is d·G, normalized so that its affine X and Y can be read.
			ECPoint q = prv.getParameters().getG().multiply(prv.getD()).normalize();
			String xy = String.format("%064X%064X", q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
			// The public key string puts the 128 hex digits of X||Y between a 16-digit run of
			// zeros and an 8-digit run of zeros. This is the layout sm2Verify and encipherSM2 are
			// given in this test.
			String pub = "0000000000000000" + xy + "00000000";
			SM2Signer signer = new SM2Signer();
			// ParametersWithID folds id into Z, so the signature only verifies when sm2Verify gets
			// the same id with flag "1".
			signer.init(true, new ParametersWithID(prv, id));
			signer.update(msg, 0, msg.length);
			byte[] sig = signer.generateSignature();
			assertEquals("0000", sm2.sm2Verify(pub, "1", id, msg, sig)[0]);
			assertNotEquals("0000", sm2.sm2Verify(pub, "1", id, "message to be signeD".getBytes(), sig)[0]);
			// flag 0: the data is the digest SM3(Z || M)
			SM3Digest d = new SM3Digest();
			// Z is computed over the uncompressed point, "04" followed by X||Y, with the same id
			// the signer used; e then equals the digest the signer hashed.
			byte[] z = Hash.getZ(id, "04" + xy), e = new byte[32];
			d.update(z, 0, z.length);
			d.update(msg, 0, msg.length);
			d.doFinal(e, 0);
			assertEquals("0000", sm2.sm2Verify(pub, "0", null, e, sig)[0]);
			// Flipping one bit of the digest must make the same signature fail.
			e[0] ^= 1;
			assertNotEquals("0000", sm2.sm2Verify(pub, "0", null, e, sig)[0]);

			String[] enc = sm2.encipherSM2(pub, "1", msg);
			assertEquals("0000", enc[0]);
			// The hex in enc[2] goes to SM2Engine unchanged, so it must already hold C1 in the
			// encoded form the engine parses, followed by C3 and then C2.
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, prv);
			byte[] c = Hex.decode(enc[2]);
			assertArrayEquals(msg, engine.processBlock(c, 0, c.length));
		} finally {
			InitHsmService.shutdown();
		}
	}
}
