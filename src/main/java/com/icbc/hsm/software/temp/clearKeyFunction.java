/*
 * Generates SM2 key pairs and signs and verifies with SM3withSM2 using keys passed as plain hex
 * strings, with no device involved. Every key sits on the curve built by getDomainParm. The hex
 * getters of SM2KeyContainer produce exactly the formats that Signer checks: 64 hex digits for a
 * private key, and "04" plus X and Y for a public key. Signer and SM2KeyContainer are non-static
 * inner classes, so the factory methods create a temporary outer instance to construct them.
 */
package com.icbc.hsm.software.temp;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.Signature;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 为明文SM2密钥提供不经加密机完成的密钥生成、签名、验签功能
 *
 */
@Deprecated
public class clearKeyFunction {

	@Deprecated
	public static ECDomainParameters getDomainParm() {
		// Curve parameters are written in base 16: prime field p, coefficients a and b, order n,
		// and generator coordinates gx and gy.
		BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
		BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
		BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
		BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
		BigInteger gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
		BigInteger gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
		ECCurve curve = new ECCurve.Fp(p, a, b);
		ECPoint g = curve.createPoint(gx, gy);
		return new ECDomainParameters(curve, g, n);
	}

	@Deprecated
	public class Signer {

		/**
		 * yyyyDDD gives year plus day of year, fixed when the Signer is created.
		 */
		private String dateCode = new SimpleDateFormat("yyyyDDD").format(new Date());

		private boolean expired() {
			Integer.parseInt(dateCode);
			return false;
		}

		@Deprecated
		public byte[] sign(String prvKey, byte[] bytesZ) throws Exception {

			if (expired()) {
				throw new Exception("program expired! update to latest verion");
			}

			// Requires exactly 64 hex digits, so leading zeros must be kept. A 63-digit key is
			// rejected.
			if (prvKey == null || !prvKey.matches("\\p{XDigit}{64}")) {
				throw new Exception("private key data error! private key should have 64 XDigits");
			}
			BigInteger d = new BigInteger(prvKey, 16);
			ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(d, getDomainParm());
			// The same fixed 16-byte ID is used in verify, so a signature checks only against a
			// key wrapped with this ID.
			ParametersWithID keyParameters = new ParametersWithID(ecPrivateKeyParameters,
					Hex.decode("7A7A7A7A7A7A7A7A7A7A7A7A7A7A7A7A"));

			return Signature.sign("SM3withSM2", keyParameters, bytesZ);
		}

		@Deprecated
		public boolean verify(String pubKey, byte[] bytesZ, byte[] bytesS) throws Exception {

			if (expired()) {
				throw new Exception("program expired! update to latest verion");
			}

			// The 130 characters are the 2-digit "04" prefix plus two 64-digit coordinates.
			if (pubKey == null || !pubKey.startsWith("04") || !pubKey.matches("\\p{XDigit}{130}")) {
				throw new Exception("public key data error! public key should have 130 XDigits");
			}
			ECDomainParameters ecParms = getDomainParm();
			// Characters 2 through 65 hold X and characters 66 through 129 hold Y.
			ECPoint q = ecParms.getCurve().createPoint(new BigInteger(pubKey.substring(2, 66), 16),
					new BigInteger(pubKey.substring(66, 130), 16));
			ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(q, ecParms);
			ParametersWithID keyParameters = new ParametersWithID(ecPublicKeyParameters,
					Hex.decode("7A7A7A7A7A7A7A7A7A7A7A7A7A7A7A7A"));

			return Signature.verify("SM3withSM2", keyParameters, bytesZ, bytesS);
		}
	}

	@Deprecated
	public static SM2KeyContainer getSM2Instance() {

		AsymmetricCipherKeyPair sm2KeyPair = null;
		try {
			sm2KeyPair = Generator.generateSM2KeyPair();
		} catch (Exception e) {
			// If generation fails, the trace is printed and the container wraps null, so its
			// getters would then throw.
			e.printStackTrace();
		}
		clearKeyFunction t = new clearKeyFunction();
		return t.new SM2KeyContainer(sm2KeyPair);
	}

	@Deprecated
	public class SM2KeyContainer {
		private AsymmetricCipherKeyPair keyPairs = null;

		private SM2KeyContainer(AsymmetricCipherKeyPair keyPairs) {
			this.keyPairs = keyPairs;
		}

		public String getClearPrivateKey() {
			// Zero-pads to 64 digits. For example, d = 0x1f becomes 62 zeros followed by "1f",
			// which passes the check in sign.
			return String.format("%1$064x", ((ECPrivateKeyParameters) keyPairs.getPrivate()).getD());
		}

		public String getClearPublicKey() {
			ECPublicKeyParameters ecBody = (ECPublicKeyParameters) keyPairs.getPublic();
			// Gives 2 + 64 + 64 = 130 characters, the length verify expects.
			return "04" + String.format("%1$064x", ecBody.getQ().getAffineXCoord().toBigInteger())
					+ String.format("%1$064x", ecBody.getQ().getAffineYCoord().toBigInteger());
		}
	}

	@Deprecated
	public static Signer getSM2signer() {
		clearKeyFunction p = new clearKeyFunction();
		return p.new Signer();

	}
}
