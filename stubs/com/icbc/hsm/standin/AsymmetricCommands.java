/*
 * Registers SM2, RSA, hash and key-component command handlers with the given StandinHsm by command
 * name; each handler reads its request fields in a fixed order through Request, calls r.end()
 * before replying through ascii or join, and prefixes binary results with a four-digit hex length.
 * Key tokens are built by signed(), which appends an 8-digit check over the body, and are read
 * back by open(), which tests length, tag and that check before any field is cut out at fixed
 * offsets; private parts pass through seal(). SM3_OWH and SHA_OWH share the synchronized STATES
 * map: each step stores a copy of the running digest under a fresh random 32-byte vector that a
 * later call sends back to continue, a stored state is copied rather than removed when used, and
 * only the 1000 most recently inserted states are kept.
 */
package com.icbc.hsm.standin;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1OctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Set;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSet;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignedData;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignerIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignerInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Certificate;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.RSAEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.StandardDSAEncoding;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECAlgorithms;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.bcprov.org.bouncycastle.util.Memoable;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.standin.StandinHsm.Handler;
import com.icbc.hsm.standin.StandinHsm.HsmError;
import com.icbc.hsm.standin.StandinHsm.Key;
import com.icbc.hsm.standin.StandinHsm.Request;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.icbc.hsm.standin.StandinHsm.*;

/**
 * Stand-in HSM commands (part of the HSM device stand-in, see StandinHsm): SM2 and RSA key pairs,
 * signatures, encryption, SM4/DES/AES keys under SM2/RSA keys, SM2 PKCS#7, SM3/SHA hashes with a
 * chaining vector, DES/SM4 keys from components. Field layouts follow the client's command classes.
 * Asymmetric key tokens (hex): SM2 public 152 = tag 16 + X 64 + Y 64 + check 8; SM2 private 216 =
 * tag 16 + d encrypted under the LMK 64 + XY 128 + check 8; RSA public 1048 = tag 16 + modulus 512
 * + exponent 512 + check 8; RSA private 1560 = the public part + private exponent encrypted 512.
 */
public class AsymmetricCommands {

	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());
	private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();
	/** Hash states behind the chaining vectors handed out by SM3_OWH / SHA_OWH. */
	private static final Map<String, Digest> STATES = Collections.synchronizedMap(new LinkedHashMap<String, Digest>() {
		protected boolean removeEldestEntry(Map.Entry<String, Digest> e) {
			return size() > 1000;
		}
	});

	static void register(StandinHsm hsm) {
		hsm.register("SM2_KPG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String mode = r.flag("012");
				r.end();
				BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.ONE), RANDOM);
				ECPoint q = DOMAIN.getG().multiply(d).normalize();
				return ascii(sm2Pub(q, mode) + sm2Priv(d, q, mode));
			}
		});
		hsm.register("SM2_KIM", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String mode = r.flag("012");
				ECPoint q = point(r.hex(128));
				r.end();
				return ascii(sm2Pub(q, mode));
			}
		});
		hsm.register("SM2_KTB", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String mode = r.flag("012");
				ECPoint q = point(r.hex(128));
				BigInteger d = new BigInteger(r.hex(64), 16);
				r.end();
				return ascii(sm2Priv(d, q, mode));
			}
		});
		hsm.register("SM2_DSG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				ECPrivateKeyParameters key = sm2PrivKey(r.text(216));
				String hash = r.flag("012");
				byte[] id = r.lxData(), data = r.lxData();
				r.end();
				byte[] sig;
				if (!"2".equals(hash)) {
					sig = signDigest(key, "0".equals(hash) ? data : EbankCommands.digest(new SM3Digest(), data));
				} else {
					SM2Signer signer = new SM2Signer();
					signer.init(true, new ParametersWithID(new ParametersWithRandom(key, RANDOM), id.length == 0 ? DEFAULT_ID : id));
					signer.update(data, 0, data.length);
					try {
						sig = signer.generateSignature();
					} catch (Exception e) {
						throw new HsmError(RC_BAD_FIELD);
					}
				}
				return join(String.format("%04X", sig.length), sig);
			}
		});
		hsm.register("SM2_DSV", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				ECPublicKeyParameters key = sm2PubKey(r.text(152));
				String hash = r.flag("012");
				byte[] id = r.lxData(), data = r.lxData(), sig = canonical(r.lxData());
				r.end();
				boolean ok;
				if (!"2".equals(hash)) {
					ok = verifyDigest(key, "0".equals(hash) ? data : EbankCommands.digest(new SM3Digest(), data), sig);
				} else {
					SM2Signer signer = new SM2Signer();
					signer.init(false, new ParametersWithID(key, id.length == 0 ? DEFAULT_ID : id));
					signer.update(data, 0, data.length);
					ok = signer.verifySignature(sig);
				}
				if (!ok) {
					throw new HsmError(RC_VERIFY_FAIL);
				}
				return new byte[0];
			}
		});
		hsm.register("SM2_ENC", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				ECPublicKeyParameters key = sm2PubKey(r.text(152));
				String mode = r.flag("12");
				byte[] data = r.lxData();
				r.end();
				byte[] out = sm2Encrypt(key, mode, data);
				return join(String.format("%04X", out.length), out);
			}
		});
		hsm.register("SM2_DEC", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				ECPrivateKeyParameters key = sm2PrivKey(r.text(216));
				String mode = r.flag("12");
				byte[] data = r.lxData();
				r.end();
				byte[] out = sm2Decrypt(key, mode, data);
				return join(String.format("%04X", out.length), out);
			}
		});
		// SM4 key generated and handed out under an SM2 public key / imported from under an SM2 private key
		hsm.register("SM2_KGL", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String type = r.hex(4), usage = r.hex(8), fmt = r.flag("12");
				ECPublicKeyParameters key = sm2PubKey(r.text(152));
				r.end();
				byte[] v = new byte[16];
				RANDOM.nextBytes(v);
				byte[] out = sm2Encrypt(key, fmt, v);
				return join(wrap(new Key("SM4", type, usage, v)), String.format("%04X", out.length), out);
			}
		});
		hsm.register("SM2_STL", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String type = r.hex(4), usage = r.hex(8), fmt = r.flag("12");
				ECPrivateKeyParameters key = sm2PrivKey(r.text(216));
				byte[] v = sm2Decrypt(key, fmt, r.lxData());
				r.end();
				if (v.length != 16) {
					throw new HsmError(RC_BAD_LENGTH);
				}
				return ascii(wrap(new Key("SM4", type, usage, v)));
			}
		});
		// detached SM2 PKCS#7 (Base64 text) over data that is already the digest
		Handler p7Sign = new Handler() {
			public byte[] handle(Request r) throws HsmError {
				ECPrivateKeyParameters key = sm2PrivKey(r.text(216));
				byte[] data = r.lxData(), cert = r.lxData();
				r.end();
				String p7 = Base64.toBase64String(p7b(key, data, Certificate.getInstance(der(cert))));
				return join(String.format("%04X", p7.length()), p7);
			}
		};
		hsm.register("SM2_DG2", p7Sign);
		hsm.register("SM2_PCG", p7Sign);
		Handler p7Verify = new Handler() {
			public byte[] handle(Request r) throws HsmError {
				byte[] data = r.lxData(), p7 = r.lxData();
				r.end();
				SignedData sd = SignedData.getInstance(ContentInfo.getInstance(der(p7)).getContent());
				Certificate cert = Certificate.getInstance(sd.getCertificates().getObjectAt(0));
				ECPoint q = SM2.getCurve().decodePoint(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
				SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
				if (!verifyDigest(new ECPublicKeyParameters(q, DOMAIN), data, si.getEncryptedDigest().getOctets())) {
					throw new HsmError(RC_VERIFY_FAIL);
				}
				return ascii(sm2Pub(q.normalize(), "0"));
			}
		};
		hsm.register("SM2_DV2", p7Verify);
		hsm.register("SM2_PKX", p7Verify);
		// hashes: mode [xy idLx id] vecLx vec Lx data -> Lx vec Lx hash
		hsm.register("SM3_OWH", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String mode = r.flag("0123");
				byte[] z = null;
				if (!"0".equals(mode)) {
					byte[] rest = r.raw(r.remaining());
					r = null;
					for (int n : new int[] {128, 152, 216}) {
						Request t = new Request(rest, 0);
						try {
							String xy = t.hex(n);
							byte[] id = t.lxData();
							t.lxData();
							t.lxData();
							t.end();
							xy = n == 128 ? xy : n == 152 ? xy.substring(16, 144) : xy.substring(80, 208);
							z = z(id.length == 0 ? DEFAULT_ID : id, Hex.decode(xy));
							r = new Request(rest, n + 4 + id.length);
						} catch (HsmError e) {
							// not this length
						}
					}
					if (r == null) {
						throw new HsmError(RC_BAD_FIELD);
					}
				}
				return hash(r, new SM3Digest(), z);
			}
		});
		hsm.register("SHA_OWH", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String mode = r.flag("1234");
				Digest d = "1".equals(mode) ? new SHA1Digest() : "2".equals(mode) ? new SHA256Digest()
						: "3".equals(mode) ? new SHA384Digest() : new SHA512Digest();
				return hash(r, d, null);
			}
		});
		hsm.register("RSA_KPG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String mode = r.flag("012");
				int bits = Integer.parseInt(r.hex(4));
				r.end();
				if (bits < 1024 || bits > 2048) {
					throw new HsmError(RC_BAD_FIELD);
				}
				RSAKeyPairGenerator g = new RSAKeyPairGenerator();
				g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, bits, 80));
				AsymmetricCipherKeyPair kp = g.generateKeyPair();
				RSAKeyParameters pub = (RSAKeyParameters) kp.getPublic(), prv = (RSAKeyParameters) kp.getPrivate();
				return ascii(rsaPub(pub.getModulus(), pub.getExponent(), mode)
						+ rsaPriv(pub.getModulus(), pub.getExponent(), prv.getExponent(), mode));
			}
		});
		hsm.register("RSA_KIM", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String mode = r.flag("012");
				r.hex(4);
				BigInteger n = new BigInteger(r.hex(512), 16), e = new BigInteger(r.hex(512), 16);
				r.end();
				return ascii(rsaPub(n, e, mode));
			}
		});
		hsm.register("RSA_KTB", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String mode = r.flag("012");
				r.hex(4);
				BigInteger n = new BigInteger(r.hex(512), 16), e = new BigInteger(r.hex(512), 16), d = new BigInteger(r.hex(512), 16);
				r.end();
				return ascii(rsaPriv(n, e, d, mode));
			}
		});
		hsm.register("RSA_ENC", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				RSAKeyParameters key = rsaKey(r.text(1048));
				String mode = r.flag("01");
				byte[] data = r.lxData();
				r.end();
				byte[] out = rsa(key, true, mode, data);
				return join(String.format("%04X", out.length), out);
			}
		});
		hsm.register("RSA_DEC", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				RSAKeyParameters key = rsaKey(r.text(1560));
				String mode = r.flag("01");
				byte[] data = r.lxData();
				r.end();
				byte[] out = rsa(key, false, mode, data);
				return join(String.format("%04X", out.length), out);
			}
		});
		// signatures: hash 0 signs the data as given (PKCS#1 type 1), 1-4 SHA1/256/384/512 with DigestInfo
		hsm.register("RSA_DSG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				RSAKeyParameters key = rsaKey(r.text(1560));
				String hash = r.flag("01234");
				byte[] data = r.lxData();
				r.end();
				byte[] sig;
				if ("0".equals(hash)) {
					sig = rsa(key, true, "1", data);
				} else {
					RSADigestSigner s = new RSADigestSigner(shaDigest(hash));
					s.init(true, key);
					s.update(data, 0, data.length);
					try {
						sig = s.generateSignature();
					} catch (Exception e) {
						throw new HsmError(RC_BAD_FIELD);
					}
				}
				return join(String.format("%04X", sig.length), sig);
			}
		});
		hsm.register("RSA_DSV", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				RSAKeyParameters key = rsaKey(r.text(1048));
				String hash = r.flag("01234");
				byte[] data = r.lxData(), sig = r.lxData();
				r.end();
				boolean ok;
				if ("0".equals(hash)) {
					try {
						ok = Arrays.constantTimeAreEqual(data, rsa(key, false, "1", sig));
					} catch (HsmError e) {
						ok = false;
					}
				} else {
					RSADigestSigner s = new RSADigestSigner(shaDigest(hash));
					s.init(false, key);
					s.update(data, 0, data.length);
					ok = s.verifySignature(sig);
				}
				if (!ok) {
					throw new HsmError(RC_VERIFY_FAIL);
				}
				return new byte[0];
			}
		});
		// DES (KGL/RTL) and AES (KG2/RT2) keys under RSA keys (PKCS#1)
		for (final String alg : new String[] {"DES", "AES"}) {
			hsm.register("DES".equals(alg) ? "RSA_KGL" : "RSA_KG2", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					String type = r.hex(4), usage = r.hex(8);
					int len = Integer.parseInt(r.flag("123"));
					RSAKeyParameters key = rsaKey(r.text(1048));
					r.end();
					byte[] v = new byte["DES".equals(alg) ? len * 8 : len * 8 + 8];
					RANDOM.nextBytes(v);
					byte[] out = rsa(key, true, "1", v);
					return join(wrap(new Key(alg, type, usage, v)), String.format("%04X", out.length), out);
				}
			});
			hsm.register("DES".equals(alg) ? "RSA_RTL" : "RSA_RT2", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					String type = r.hex(4), usage = r.hex(8);
					RSAKeyParameters key = rsaKey(r.text(1560));
					byte[] v = rsa(key, false, "1", r.lxData());
					r.end();
					if ("DES".equals(alg) ? v.length % 8 != 0 || v.length > 24 || v.length == 0 : v.length % 8 != 0 || v.length < 16 || v.length > 32) {
						throw new HsmError(RC_BAD_LENGTH);
					}
					return ascii(wrap(new Key(alg, type, usage, v)));
				}
			});
		}
		// key from components: parts 0 start, 1 add a component (XOR), 2 finish; the key so far travels as a token
		for (final String alg : new String[] {"DES", "SM4"}) {
			hsm.register(alg + "_KPI", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					String type = r.hex(4), usage = r.hex(8);
					r.flag("0123");
					r.flag("012");
					Key inter = unwrapKek(alg, r.text("DES".equals(alg) ? 72 : 56));
					byte[] comp = Hex.decode(r.hex(r.remaining()));
					if (comp.length == 0 || comp.length % 8 != 0 || comp.length > 24 || (!"DES".equals(alg) && comp.length != 16)) {
						throw new HsmError(RC_BAD_LENGTH);
					}
					byte[] v = inter == null ? new byte[comp.length] : inter.value;
					if (v.length != comp.length) {
						throw new HsmError(RC_BAD_LENGTH);
					}
					v = Arrays.clone(v);
					for (int i = 0; i < v.length; i++) {
						v[i] ^= comp[i];
					}
					return ascii(wrap(new Key(alg, type, usage, v)) + new Key(alg, type, usage, v).kcv());
				}
			});
		}
	}

	/** Encrypts or decrypts the secret part of a token under a key derived from the LMK. */
	static byte[] seal(boolean encrypt, byte[] data) throws HsmError {
		return cipher("AES", Hex.decode(check("ASYMMETRIC", 64)), encrypt, null, data);
	}

	/** Opens a token: length, tag and check over the token, else RC_BAD_KEY. */
	static String open(String token, int len, String tag) throws HsmError {
		if (token.length() != len || !token.matches("\\p{XDigit}*")) {
			throw new HsmError(RC_BAD_FIELD);
		}
		token = token.toUpperCase();
		if (!token.startsWith(tag) || !check(token.substring(0, len - 8), 8).equals(token.substring(len - 8))) {
			throw new HsmError(RC_BAD_KEY);
		}
		return token;
	}

	static String signed(String body) {
		return body + check(body, 8);
	}

	static ECPoint point(String xy) {
		return SM2.getCurve().createPoint(new BigInteger(xy.substring(0, 64), 16), new BigInteger(xy.substring(64), 16));
	}

	static String xy(ECPoint q) {
		return hex(BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()))
				+ hex(BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()));
	}

	static String sm2Pub(ECPoint q, String mode) {
		return signed("C0" + mode + "0000000000000" + xy(q));
	}

	static String sm2Priv(BigInteger d, ECPoint q, String mode) throws HsmError {
		return signed("C1" + mode + "0000000000000" + hex(seal(true, BigIntegers.asUnsignedByteArray(32, d))) + xy(q));
	}

	static ECPublicKeyParameters sm2PubKey(String token) throws HsmError {
		return new ECPublicKeyParameters(point(open(token, 152, "C0").substring(16, 144)), DOMAIN);
	}

	static ECPrivateKeyParameters sm2PrivKey(String token) throws HsmError {
		token = open(token, 216, "C1");
		return new ECPrivateKeyParameters(new BigInteger(1, seal(false, Hex.decode(token.substring(16, 80)))), DOMAIN);
	}

	static String rsaPub(BigInteger n, BigInteger e, String mode) {
		return signed("B0" + mode + String.format("%04d", n.bitLength()) + "000000000" + String.format("%0512X%0512X", n, e));
	}

	static String rsaPriv(BigInteger n, BigInteger e, BigInteger d, String mode) throws HsmError {
		return signed("B1" + mode + String.format("%04d", n.bitLength()) + "000000000" + String.format("%0512X%0512X", n, e)
				+ hex(seal(true, BigIntegers.asUnsignedByteArray(256, d))));
	}

	/** A public (1048) or private (1560) RSA token. */
	static RSAKeyParameters rsaKey(String token) throws HsmError {
		boolean prv = token.length() == 1560;
		token = open(token, prv ? 1560 : 1048, prv ? "B1" : "B0");
		BigInteger n = new BigInteger(token.substring(16, 528), 16);
		if (prv) {
			return new RSAKeyParameters(true, n, new BigInteger(1, seal(false, Hex.decode(token.substring(1040, 1552)))));
		}
		return new RSAKeyParameters(false, n, new BigInteger(token.substring(528, 1040), 16));
	}

	/** RSA with mode 0 no padding, 1 PKCS#1 v1.5. */
	static byte[] rsa(RSAKeyParameters key, boolean encrypt, String mode, byte[] data) throws HsmError {
		AsymmetricBlockCipher c = "1".equals(mode) ? new PKCS1Encoding(new RSAEngine()) : new RSAEngine();
		c.init(encrypt, encrypt && !key.isPrivate() ? new ParametersWithRandom(key, RANDOM) : key);
		try {
			return c.processBlock(data, 0, data.length);
		} catch (Exception e) {
			throw new HsmError(RC_VERIFY_FAIL);
		}
	}

	static Digest shaDigest(String hash) {
		return "1".equals(hash) ? new SHA1Digest() : "2".equals(hash) ? new SHA256Digest()
				: "3".equals(hash) ? new SHA384Digest() : new SHA512Digest();
	}

	/** SM2 encryption, format 1 C1C3C2 (X||Y||C3||C2, C1 without the 04 byte), 2 ASN.1 SEQUENCE {x, y, C3, C2}. */
	static byte[] sm2Encrypt(ECPublicKeyParameters key, String fmt, byte[] data) throws HsmError {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(key, RANDOM));
		byte[] c;
		try {
			c = engine.processBlock(data, 0, data.length);
			if ("1".equals(fmt)) {
				return Arrays.copyOfRange(c, 1, c.length);
			}
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
			v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
			v.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
			v.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
			return new DERSequence(v).getEncoded();
		} catch (Exception e) {
			throw new HsmError(RC_BAD_FIELD);
		}
	}

	static byte[] sm2Decrypt(ECPrivateKeyParameters key, String fmt, byte[] c) throws HsmError {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, key);
		try {
			if ("2".equals(fmt)) {
				ASN1Sequence s = ASN1Sequence.getInstance(c);
				c = Arrays.concatenate(
						Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(0)).getValue()),
								BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(1)).getValue())),
						Arrays.concatenate(ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets(),
								ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets()));
			}
			if (c.length > 0 && c[0] == 4) {
				// C1 given with its 04 byte, as software SM2 writes it
				try {
					return engine.processBlock(c, 0, c.length);
				} catch (Exception e) {
					// then X starts with 04
				}
			}
			c = Arrays.concatenate(new byte[] {4}, c);
			return engine.processBlock(c, 0, c.length);
		} catch (Exception e) {
			throw new HsmError(RC_VERIFY_FAIL);
		}
	}

	/** SM2 signature (DER) of a digest e given as it is (GM/T 0003). */
	static byte[] signDigest(ECPrivateKeyParameters key, byte[] e) throws HsmError {
		BigInteger n = DOMAIN.getN(), d = key.getD(), ev = new BigInteger(1, e), r, s;
		do {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
			r = ev.add(DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || s.signum() == 0);
		try {
			return StandardDSAEncoding.INSTANCE.encode(n, r, s);
		} catch (Exception ex) {
			throw new HsmError(RC_BAD_FIELD);
		}
	}

	static boolean verifyDigest(ECPublicKeyParameters key, byte[] e, byte[] sig) {
		BigInteger n = DOMAIN.getN();
		try {
			BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(n, sig);
			BigInteger t = rs[0].add(rs[1]).mod(n);
			if (rs[0].signum() <= 0 || rs[0].compareTo(n) >= 0 || rs[1].signum() <= 0 || rs[1].compareTo(n) >= 0 || t.signum() == 0) {
				return false;
			}
			ECPoint p = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), rs[1], key.getQ(), t).normalize();
			return new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(rs[0]);
		} catch (Exception ex) {
			return false;
		}
	}

	/** r and s read as unsigned numbers and encoded again: the client pads a 31-byte r or s with a leading 00 (SM2Compat.reformatBcAsn1). */
	static byte[] canonical(byte[] sig) {
		try {
			int lr = sig[3], ls = sig[5 + lr];
			if (sig[0] != 0x30 || sig[1] != sig.length - 2 || sig[2] != 2 || sig[4 + lr] != 2 || 6 + lr + ls != sig.length) {
				return sig;
			}
			return StandardDSAEncoding.INSTANCE.encode(DOMAIN.getN(), new BigInteger(1, Arrays.copyOfRange(sig, 4, 4 + lr)),
					new BigInteger(1, Arrays.copyOfRange(sig, 6 + lr, sig.length)));
		} catch (Exception e) {
			return sig;
		}
	}

	/** ContentInfo of a detached SignedData, signed by key over the digest e, carrying cert. */
	static byte[] p7b(ECPrivateKeyParameters key, byte[] e, Certificate cert) throws HsmError {
		AlgorithmIdentifier sm3 = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
		SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue())),
				sm3, (ASN1Set) null, new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign), new DEROctetString(signDigest(key, e)), (ASN1Set) null);
		SignedData sd = new SignedData(new DERSet(sm3), new ContentInfo(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"), null),
				new DERSet(cert), null, new DERSet(si));
		try {
			return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded("DER");
		} catch (Exception ex) {
			throw new HsmError(RC_BAD_FIELD);
		}
	}

	/** DER bytes of a structure sent as Base64 text or as DER. */
	static byte[] der(byte[] b) {
		String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
		return s.matches("[A-Za-z0-9+/=\\s]+") ? Base64.decode(s) : b;
	}

	/** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
	static byte[] z(byte[] id, byte[] xy) {
		SM3Digest d = new SM3Digest();
		int bits = id.length * 8;
		d.update((byte) (bits >> 8));
		d.update((byte) bits);
		byte[][] parts = {id, SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(),
				DOMAIN.getG().getAffineXCoord().getEncoded(), DOMAIN.getG().getAffineYCoord().getEncoded(), xy};
		for (byte[] p : parts) {
			d.update(p, 0, p.length);
		}
		byte[] out = new byte[32];
		d.doFinal(out, 0);
		return out;
	}

	/**
	 * One step of a chained hash: vector (empty = start, else a vector this stand-in handed out),
	 * data; replies the next vector and the hash of all data so far. z (SM3 with ID) starts the hash.
	 */
	static byte[] hash(Request r, Digest fresh, byte[] z) throws HsmError {
		byte[] vec = r.lxData(), data = r.lxData();
		r.end();
		Digest d = fresh;
		if (vec.length == 0) {
			if (z != null) {
				d.update(z, 0, z.length);
			}
		} else {
			Digest kept = STATES.get(hex(vec));
			if (kept == null) {
				throw new HsmError(RC_BAD_FIELD);
			}
			d = (Digest) ((Memoable) kept).copy();
		}
		d.update(data, 0, data.length);
		byte[] next = new byte[32];
		RANDOM.nextBytes(next);
		STATES.put(hex(next), (Digest) ((Memoable) d).copy());
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		return join(String.format("%04X", next.length), next, String.format("%04X", out.length), out);
	}
}
