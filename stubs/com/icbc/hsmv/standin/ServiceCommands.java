package com.icbc.hsmv.standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1OctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.hsmv.standin.VerifyHostStub.Refused;
import com.icbc.hsmv.standin.VerifyHostStub.Req;

import static com.icbc.hsmv.standin.VerifyHostStub.HEX;
import static com.icbc.hsmv.standin.VerifyHostStub.digits;
import static com.icbc.hsmv.standin.VerifyHostStub.hmac;
import static com.icbc.hsmv.standin.VerifyHostStub.offset;
import static com.icbc.hsmv.standin.VerifyHostStub.pin;
import static com.icbc.hsmv.standin.VerifyHostStub.pin4;
import static com.icbc.hsmv.standin.VerifyHostStub.pinblock;
import static com.icbc.hsmv.standin.VerifyHostStub.same;
import static com.icbc.hsmv.standin.VerifyHostStub.shape;

/**
 * Stand-in verify host, part 2: the apiNames of the verify client's service classes (smOffset and
 * IBM 3624 offsets, e-pay and e-bank passwords, the new keyboard, HCE, Apple/Samsung Pay, tokens,
 * trade MACs, U-shield and eID keys, RSA signing, ZFMM vouchers, data protection and QR random
 * numbers) and the SM2 PIN envelopes. VerifyHostStub hands every apiName it does not know to
 * {@link #handle}. Results are computed under fixed stand-in keys: SM4 (BouncyCastle) and
 * HMAC-SHA256 keys derived from VerifyHostStub's master key, one fixed SM2 key pair that opens the
 * {@code SM2#pub#key#pinblock#pan} envelopes com.icbc.hsm.software.apiLib.Pinblock seals to
 * {@link #sm2PublicKey()}, and one fixed RSA key pair ({@link #signPublicKey()}).
 * <p>
 * Stand-in conventions: a transfer pinblock (e-pay, e-bank, new keyboard) is the Base64 of the
 * password under SM4/CBC/PKCS7 with the transfer key of (pikFrom, transferFactor), see
 * {@link #transferPinblock}; an smOffset is 141 characters: "1", the PIN field under SM4 and a
 * MAC bound to the card; DataEncDec's flagEncDec "0" encrypts, "1" decrypts (SM4/CBC, zero IV,
 * PKCS7) and its mode "1" takes the padding off what it decrypts ("0" gives whole blocks back);
 * DataProtectingBean's mode "1" encrypts, "2" decrypts (SM4/CBC with PKCS7, its iv or zero); a
 * refused verify answers 0008.
 */
public final class ServiceCommands {

	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final BigInteger SM2_D = new BigInteger(1, hmac("SM2")).mod(SM2.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
	private static KeyPair rsa;

	private ServiceCommands() {
	}

	/** The hex (04 X Y) of the stand-in's SM2 public key, the one PIN envelopes are sealed to. */
	public static String sm2PublicKey() {
		return HEX.formatHex(SM2.getG().multiply(SM2_D).normalize().getEncoded(false));
	}

	/** The stand-in's RSA public key, the one digitalSignature signs with. */
	public static PublicKey signPublicKey() {
		return rsaKey().getPublic();
	}

	/** The Base64 transfer pinblock a keyboard makes of password for (pikFrom, transferFactor hex). */
	public static String transferPinblock(String pikFrom, String transferFactor, String password) {
		return Base64.getEncoder().encodeToString(enc(true, true, key("TRANSFER", pikFrom, transferFactor.toUpperCase()), password.getBytes(StandardCharsets.UTF_8)));
	}

	/** Answers one apiName; null when it is not one of these. */
	static String handle(String api, Req r, Map<String, String> out) {
		switch (api) {
		// smOffsets (IcbcOffsetDomestic: envelope = Domestic, ISO pinblock under zoneNo = Internation)
		case "IcbcOffsetDomestic.OffsetGenerateDomestic":
		case "IcbcOffsetDomestic.OffsetGenerateInternation":
			out.put("offset", smOffset(inPin(r), r.need("cardno2")));
			return "0000";
		case "IcbcOffsetDomestic.OffsetVerifyDomestic":
		case "IcbcOffsetDomestic.OffsetVerifyInternation":
			return same(smPin(r.need("offset"), r.need("cardno2")), inPin(r));
		case "Icbc.Accno.Domestic.Offset.Verify":
			return same(smPin(r.need("offset"), r.need("cardno2")), pin(r.need("zoneno"), r.need("pinblock"), r.need("cardno")));
		case "IcbcOffsetDomestic.ChangeCardButPassDomestic":
			out.put("offset2", smOffset(smPin(r.need("offset"), null), r.need("cardno2")));
			return "0000";
		case "DomesticPtrInternation":
			out.put("offset2", offset(smPin(r.need("offset"), r.need("cardno2")), r.need("zoneno2"), r.need("cardno")));
			return "0000";
		case "OffsetPin.Generate": {
			// both blocks under the zone's key, as the offsets' verify reads an ISO pinblock
			String pin = digits(hmac("OFFPIN", r.need("serverAdd"), r.need("cardno")), 6);
			out.put("pinblock", pinblock(r.need("zoneno2"), pin, r.need("cardno"), 0));
			out.put("pinblock2", pinblock(r.need("zoneno2"), pin, r.need("cardno"), 0));
			out.put("offset", smOffset(pin, r.need("cardno")));
			return "0000";
		}
		// IBM 3624 offsets: under the PVK of the card zone zoneNo2, as IcbcOffset.generate makes them
		case "IcbcOffsetDomestic.IcbcOffsetVerifyDomestic":
		case "IcbcOffsetDomestic.IcbcOffsetVerifyInternation":
		case "IcbcOffsetDomestic.IcbcOffsetVerifyDomestic2":
		case "IcbcOffsetDomestic.IcbcOffsetVerifyInternation2": {
			String pin = inPin(r);
			String code = same(offset(pin, r.need("zoneNo2"), r.need("cardno2")), r.need("offset"));
			if (code.equals("0000") && api.endsWith("2")) {
				out.put("offset2", smOffset(pin, r.need("cardno2")));
			}
			return code;
		}
		case "Icbc.Accno.Internation.Offset.Verify":
			return same(offset(pin(r.need("zoneno"), r.need("pinblock"), r.need("cardno")), r.need("zoneno2"), r.need("cardno2")), r.need("offset"));
		// e-pay
		case "Epayoffset.Generate.Domestic": {
			String pwd = digits(hmac("EPAYPWD", r.need("keyForm"), r.need("transactionData"), r.need("cardno2")), 6);
			out.put("clearPwd", pwd);
			out.put("offset", smOffset(pwd, r.need("cardno2")));
			return "0000";
		}
		case "Offset.Generate.Domestic.Ebb": {
			String pin = envelopePin(r.need("envelope"));
			if (Arrays.asList(r.need("lowpassword").split(",")).contains(pin)) {
				return "0008";
			}
			out.put("offset", smOffset(pin, r.need("cardno2")));
			return "0000";
		}
		case "EpayOffset.GenEbankp":
		case "Epay.Offset.Gen.Z":
			out.put("storeSm4pass", storeSm4pass(r.need("storeFactor"), password(r)));
			return "0000";
		case "EpayVesha1Offset":
		case "EbankpVesha1Offset.generate": {
			String pwd = password(r);
			if (!storeSha1(r.get("storeFactor"), pwd).equalsIgnoreCase(r.need("storeSha1"))) {
				return "0008";
			}
			out.put("storeSm4pass", storeSm4pass(r.need("storeFactor"), pwd));
			return "0000";
		}
		case "EpayVesm4.verify":
		case "EbankpVesm4.verify":
			return same(storePassword(r.need("storeFactor"), r.need("storeSm4pass")), password(r));
		// e-bank
		case "EbankpTransfer.transfer": {
			String pin = pin(r.need("brno") + "/" + r.need("workdate") + "/" + r.need("workface"), r.need("pinBlock"), r.need("cardno"));
			out.put("redecpass", storeSm4pass(r.need("cardno"), pin));
			return "0000";
		}
		case "EbankpOffset.generate":
		case "EbankpOffset.generate2":
		case "EbankpEnvelope.Offset.Gen":
		case "EbankpEnvelope.Offset.Gen2":
		case "EbankpSha1.Gen": {
			String pwd = password(r);
			out.put("storeSha1", storeSha1(r.get("storeFactor"), pwd));
			if (!api.startsWith("EbankpSha1")) {
				out.put("storeSm4pass", storeSm4pass(r.need("storeFactor"), pwd));
			}
			return "0000";
		}
		case "EbankpAlterpass.generate": {
			String factor = r.need("storeFactor");
			String pwd = password(r);
			boolean sha1 = r.need("alterType").equals("1");
			String stored = sha1 ? storeSha1(factor, pwd) : r.need("storeSm4pass");
			if (!(sha1 ? stored.equalsIgnoreCase(r.need("storeSha1")) : pwd.equals(storePassword(factor, stored)))) {
				return "0008";
			}
			String pwdn = transferPassword(r.need("pikfrom"), r.need("transferFactor"), r.need("transferPinblockn"));
			out.put("storeSha1o", storeSha1(factor, pwdn));
			out.put("storeSm4passo", storeSm4pass(factor, pwdn));
			return "0000";
		}
		// new keyboard: ebankPin is a transfer pinblock under (inPik or pik, randID or randID1)
		case "EbankTransferIsopBean.ebankCardTransfer": {
			// the bean sends the caller's outPik Base64-encoded
			String pwd = transferPassword(r.need("inPik"), r.need("randID"), r.need("ebankPin"));
			String outPik = r.get("outPik") == null ? "ISOP" : new String(Base64.getDecoder().decode(r.get("outPik")), StandardCharsets.UTF_8);
			out.put("outIsop", pinblock(outPik, pwd, r.need("pan"), 0));
			return "0000";
		}
		case "EbankTransferEbankBean.ebankPin1ToEbankPin2":
			out.put("outIsop", transferPinblock(new String(Base64.getDecoder().decode(r.need("outPik")), StandardCharsets.UTF_8), r.need("randID2"),
					transferPassword(r.need("inPik"), r.need("randID"), r.need("ebankPin"))));
			return "0000";
		case "EbankPinValidateBean.verifyEbankPinValidate": {
			String pwd = transferPassword(r.need("pik"), r.need("randID1"), r.need("ebankPin"));
			String rules = new String(Base64.getDecoder().decode(r.need("validateMap")), StandardCharsets.UTF_8);
			String error = "0";
			if (pwd.length() < Integer.parseInt(rule(rules, "minLen", "0"))) {
				error = "1";
			} else if (!rule(rules, "maxLen", "0").equals("0") && pwd.length() > Integer.parseInt(rule(rules, "maxLen", "0"))) {
				error = "2";
			} else if (Arrays.asList(rule(rules, "simplePwd", "").split("\\|")).contains(pwd)) {
				error = "3";
			}
			out.put("errorCode", error);
			return error.equals("0") ? "0000" : "0008";
		}
		// HCE
		case "Hce.Mac.Gen":
		case "Hce.Mac.Verify": {
			String mac = shape(hmac("HCEMAC", r.need("keyForm"), r.need("pan"), r.need("panSeq"), r.need("keyindex"), r.need("unflag"), r.need("data")), "H16");
			if (api.endsWith("Gen")) {
				out.put("mac", mac);
				return "0000";
			}
			return same(mac, r.need("mac"));
		}
		case "Hce.Lun.Gen":
			out.put("luk", shape(hmac("LUK", r.need("keyForm"), r.need("pan"), r.need("panSeq"), r.need("keyindex"), r.need("unflag")), "H32"));
			return "0000";
		case "Hce.Pboc.Arqc.Verify":
		case "Hce.VisaMaster.Arqc.Verify":
			return same(shape(hmac("HCEARQC", r.need("pan"), r.need("panSeq"), r.need("keyindex"), r.get("atc"), r.need("data")), "H16"), r.need("arqc"));
		// pay: wallet PIN blocks (ISO format 4, or SM4 for the domestic one) under keyForm, out as ISO 0
		case "Apay.Pin.Ptr":
			out.put("pinout", pinblock(r.need("keyForm"), pin4(r.need("keyForm"), r.need("pinblock"), r.need("cardno")), r.need("cardno"), 0));
			return "0000";
		case "Apay.Pin.Domestic.Ptr": {
			byte[] block = dec(false, false, key("APAY", r.need("keyForm")), HEX.parseHex(r.need("pinblock")));
			out.put("pinout", pinblock(r.need("keyForm"), cupPin(block, r.need("cardno")), r.need("cardno"), 0));
			return "0000";
		}
		case "apay.Dec": {
			String data = HEX.formatHex(dec(false, false, key("APAY", r.need("cardno")), HEX.parseHex(r.need("data"))));
			String code = same(shape(hmac("APAYARQC", r.need("cardno"), r.need("atc"), data), "H16"), r.need("arqc"));
			if (code.equals("0000")) {
				out.put("arqcret", shape(hmac("APAYARPC", r.need("cardno"), r.need("atc"), r.need("arqc")), "H16"));
				out.put("dataret", data);
			}
			return code;
		}
		case "SamsungDynamic.verify": {
			String otp = r.need("otpdpass");
			return same(digits(hmac("SAMSUNG", r.need("cardno"), r.need("dTime"), r.need("cccv"), r.need("utc")), otp.length()), otp);
		}
		// ICBC features
		case "AsmsMac":
			out.put("asmsMac", shape(hmac("ASMS", r.need("mak"), r.need("macData")), "H16"));
			return "0000";
		case "TradeMac.generate":
		case "TradeMac.verify": {
			String mac = shape(hmac("TRADE", r.need("makFrom"), r.get("algorithmID"), r.need("zoneNo"), r.need("data")), "N8");
			if (api.endsWith("generate")) {
				out.put("tradeMac", mac);
				return "0000";
			}
			return same(mac, r.need("tradeMac"));
		}
		case "EbbU.Generate":
			out.put("ubkey", shape(hmac("UBKEY", r.need("inkey1"), r.need("accno"), r.get("flagNew"), r.need("keyFrom")), "H32"));
			return "0000";
		case "EbbU.Inject":
			out.put("ubcomkey", shape(hmac("UBCOM", r.need("inkey1"), r.need("accno"), r.get("flagNew"), r.get("flagComNew"), r.need("keyFrom")), "H32"));
			out.put("ubrekey", shape(hmac("UBRE", r.need("inkey1"), r.need("accno"), r.get("flagNew"), r.get("flagComNew"), r.need("keyFrom")), "H32"));
			return "0000";
		case "EidMacPinBean.EidMacPin": {
			String pinenc = pinblock("EID/" + r.need("resp"), pin(r.need("zoneno"), r.need("pinblock"), r.need("cardno")), r.need("cardno"), 0);
			out.put("pinenc", pinenc);
			out.put("mac", shape(hmac("EIDMAC", r.need("resp"), r.need("cardno"), pinenc), "H16"));
			return "0000";
		}
		case "EidOutAuthenticBean.EidOutAuthentic":
			out.put("authentic", shape(hmac("EIDAUTH", r.need("resp"), r.need("randomData")), "H16"));
			return "0000";
		case "Token.generate":
		case "Token.generateICBC":
		case "Token.generate.icbc":
		case "Token.reduction":
		case "Token.reductionICBC":
		case "Token.verify":
		case "Token.verify.icbc":
			return token(api, r, out);
		// signing, ZFMM
		case "digitalSignature":
			return sign(r, out);
		case "ZFMM.keyGenerate": {
			byte[] k = Arrays.copyOf(hmac("ZFMMKEY", r.need("accNo"), r.need("flag")), 16);
			out.put("lmk_key", HEX.formatHex(enc(false, false, key("LMK"), k)));
			out.put("kek_key", HEX.formatHex(enc(false, false, key("KEK"), k)));
			out.put("kcv", HEX.formatHex(enc(false, false, k, new byte[16]), 0, 8));
			return "0000";
		}
		case "ZFMM.ISSUE":
			out.put("zfmm", zfmm(r, r.need("startNo"), r.need("keyId")));
			return "0000";
		case "ZFMMD.GM.VERIFY":
			return same(zfmm(r, r.need("voucherNo"), r.need("keyId")), r.need("zfmm"));
		case "ZFMMD.PAST.VERIFY":
			return same(zfmm(r, r.need("voucherNo"), r.need("mac")), r.need("zfmm"));
		case "ZFMM.encrypt":
			out.put("output", HEX.formatHex(enc(true, true, key("ZFMM", r.need("zoneNo"), r.need("srcFlag")), Base64.getDecoder().decode(r.need("data")))));
			return "0000";
		// data protection and QR numbers
		case "DataEncDec.EncDec":
			out.put("out", HEX.formatHex(dek(r.need("flagEncDec"), "0", "1", r.need("mode").equals("1"), key("DEK", r.need("dekForm"), r.need("zoneNo")), HEX.parseHex(r.need("in")), new byte[16])));
			return "0000";
		case "DataProtectingBean.EncDec":
			return dataProtecting(r, out);
		case "GetQRNum.Get": {
			int length = Integer.parseInt(r.need("length"));
			if (length < 1 || length > 4096) {
				throw new Refused("8993");
			}
			byte[] random = new byte[length];
			for (int i = 0; i < length; i += 32) {
				byte[] h = hmac("QR", r.need("serverAdd"), r.need("date"), r.need("tag"), "" + i);
				System.arraycopy(h, 0, random, i, Math.min(32, length - i));
			}
			byte[] k = HEX.parseHex((r.need("date") + r.need("tag") + "00000000000000000000000000000000").substring(0, 32));
			out.put("outData", HEX.formatHex(enc(true, true, k, random)));
			return "0000";
		}
		default:
			return null;
		}
	}

	// ---- PINs and passwords ----

	/** The PIN of an SM2 envelope sealed to the stand-in's key: SM2#pub#key#pinblock#pan. */
	static String envelopePin(String envelope) {
		String[] f = envelope.split("#");
		if (f.length != 5 || !f[0].equals("SM2") || !f[4].matches("[0-9]{12}")) {
			throw new Refused("8993");
		}
		byte[] k;
		try {
			ASN1Sequence s = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(Base64.getDecoder().decode(f[2])));
			byte[] c1 = SM2.getCurve().createPoint(ASN1Integer.getInstance(s.getObjectAt(0)).getValue(),
					ASN1Integer.getInstance(s.getObjectAt(1)).getValue()).getEncoded(false);
			byte[] c3 = ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets();
			byte[] c2 = ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets();
			byte[] c = new byte[c1.length + c3.length + c2.length];
			System.arraycopy(c1, 0, c, 0, c1.length);
			System.arraycopy(c3, 0, c, c1.length, c3.length);
			System.arraycopy(c2, 0, c, c1.length + c3.length, c2.length);
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, new ECPrivateKeyParameters(SM2_D, new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN())));
			k = engine.processBlock(c, 0, c.length);
		} catch (Exception e) {
			throw new Refused("0008");
		}
		return cupPin(dec(false, false, k, HEX.parseHex(f[3])), f[4]);
	}

	/** The PIN of a clear 16-byte CUP block: "0", length, PIN, F filled, XOR the 12 PAN digits. */
	private static String cupPin(byte[] block, String pan) {
		String p = "000000000000" + (pan.length() > 12 ? pan.substring(0, pan.length() - 1) : pan);
		byte[] panField = HEX.parseHex("00000000000000000000" + p.substring(p.length() - 12));
		for (int i = 0; i < 16; i++) {
			block[i] ^= panField[i];
		}
		String f = HEX.formatHex(block);
		int len = Character.digit(f.charAt(1), 16);
		if (f.charAt(0) != '0' || len < 4 || len > 12 || !f.substring(2, 2 + len).matches("[0-9]+") || !f.substring(2 + len).matches("F+")) {
			throw new Refused("0008");
		}
		return f.substring(2, 2 + len);
	}

	/** The PIN of the request: its envelope, or its ISO pinblock under zoneNo for cardno. */
	private static String inPin(Req r) {
		if (r.get("envelope") != null) {
			return envelopePin(r.get("envelope"));
		}
		return pin(r.need("zoneNo"), r.need("pinblock"), r.need("cardno"));
	}

	/** The smOffset: "1", the PIN field under SM4 (32 hex), a 108-hex MAC over it and the card. */
	private static String smOffset(String pin, String card) {
		StringBuilder f = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
		while (f.length() < 32) {
			f.append('F');
		}
		String c = HEX.formatHex(enc(false, false, key("SMOFFSET"), HEX.parseHex(f)));
		return "1" + c + HEX.formatHex(hmac("SMO", card, c)) + HEX.formatHex(hmac("SMO2", card, c), 0, 22);
	}

	/** The PIN of an smOffset; with a card, its MAC must be the card's. */
	private static String smPin(String smOffset, String card) {
		if (!smOffset.matches("1[0-9A-Fa-f]{140}")) {
			throw new Refused("8993");
		}
		String c = smOffset.substring(1, 33).toUpperCase();
		if (card != null && !smOffset(pinOfField(c), card).equalsIgnoreCase(smOffset)) {
			throw new Refused("0008");
		}
		return pinOfField(c);
	}

	private static String pinOfField(String c) {
		String f = HEX.formatHex(dec(false, false, key("SMOFFSET"), HEX.parseHex(c)));
		int len = Character.digit(f.charAt(1), 16);
		return f.substring(2, 2 + len);
	}

	/** The password of the request: its envelope's PIN, or its transfer pinblock's password. */
	private static String password(Req r) {
		if (r.get("envelope") != null) {
			return envelopePin(r.get("envelope"));
		}
		return transferPassword(r.get("pikFrom") != null ? r.get("pikFrom") : r.need("pikfrom"), r.need("transferFactor"), r.need("transferPinblock"));
	}

	private static String transferPassword(String pik, String factor, String transferPinblock) {
		try {
			return new String(dec(true, true, key("TRANSFER", pik, factor.toUpperCase()), Base64.getDecoder().decode(transferPinblock)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Refused("8993");
		}
	}

	/** The stored password hash: 80 hex of the store factor (none for EbankpSha1.Gen) and password. */
	private static String storeSha1(String factor, String pwd) {
		return HEX.formatHex(hmac("SHA1", factor, pwd)) + HEX.formatHex(hmac("SHA1", "2", factor, pwd), 0, 8);
	}

	/** The stored password cipher: Base64 of the password under the store factor's SM4 key. */
	private static String storeSm4pass(String factor, String pwd) {
		return Base64.getEncoder().encodeToString(enc(false, true, key("STORE", factor), pwd.getBytes(StandardCharsets.UTF_8)));
	}

	private static String storePassword(String factor, String storeSm4pass) {
		try {
			return new String(dec(false, true, key("STORE", factor), Base64.getDecoder().decode(storeSm4pass)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Refused("8993");
		}
	}

	/** A value of the new keyboard's rule map, the JSON text {"minLen":"6",...}. */
	private static String rule(String rules, String name, String none) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(rules);
		return m.find() && !m.group(1).isEmpty() ? m.group(1) : none;
	}

	// ---- tokens, signatures, vouchers, data ----

	/**
	 * A token is the Base64 of "accNO|zone|minute" under SM4: the zone is zoneNO, or digits 6-10 of
	 * a 15-digit teller+zone+branch accNO; the minute is set when isOvertime/isVerify is "1". A
	 * verify refuses another teller/account or zone with 9101 and a minute over 10 minutes old
	 * with 9106.
	 */
	private static String token(String api, Req r, Map<String, String> out) {
		if (api.startsWith("Token.generate")) {
			String acc = r.need("accNO");
			String zone = r.get("zoneNO") != null ? r.get("zoneNO") : acc.length() == 15 ? acc.substring(5, 10) : "";
			String stamp = "1".equals(r.get("isOvertime")) || "1".equals(r.get("isVerify")) ? "" + System.currentTimeMillis() / 60000 : "";
			out.put("tokenData", Base64.getEncoder().encodeToString(enc(false, true, key("TOKEN"), (acc + "|" + zone + "|" + stamp).getBytes(StandardCharsets.UTF_8))));
			return "0000";
		}
		String[] t;
		try {
			t = new String(dec(false, true, key("TOKEN"), Base64.getDecoder().decode(r.need("tokenData"))), StandardCharsets.UTF_8).split("\\|", -1);
		} catch (RuntimeException e) {
			return "0008";
		}
		if (t.length != 3) {
			return "0008";
		}
		if (api.startsWith("Token.reduction")) {
			out.put("accNO", t[0]);
			return "0000";
		}
		if (!t[0].startsWith(r.need("accNO")) || !t[1].equals(r.need("zoneNO"))) {
			return "9101";
		}
		if (!t[2].isEmpty() && System.currentTimeMillis() / 60000 - Long.parseLong(t[2]) > 10) {
			return "9106";
		}
		return "0000";
	}

	/** RSA PKCS#1 v1.5 over the request's digest (srcData, Base64): signID 0 signs, 1 verifies signData; signatures in signDataType's form. */
	private static String sign(Req r, Map<String, String> out) {
		String algorithm = r.need("algorithm");
		String digest = algorithm.equals("RSA_SHA256_PKCS1") ? "SHA-256" : algorithm.equals("RSA_SHA384_PKCS1") ? "SHA-384"
				: algorithm.equals("RSA_SHA512_PKCS1") ? "SHA-512" : null;
		if (digest == null) {
			return "8995";
		}
		try {
			// DigestInfo = the algorithm's fixed DER prefix, then the digest
			byte[] hash = Base64.getDecoder().decode(r.need("srcData"));
			byte[] prefix = HEX.parseHex(digest.equals("SHA-256") ? "3031300d060960864801650304020105000420"
					: digest.equals("SHA-384") ? "3041300d060960864801650304020205000430" : "3051300d060960864801650304020305000440");
			byte[] info = Arrays.copyOf(prefix, prefix.length + hash.length);
			System.arraycopy(hash, 0, info, prefix.length, hash.length);
			Signature s = Signature.getInstance("NONEwithRSA");
			if (r.need("signID").equals("0")) {
				s.initSign(rsaKey().getPrivate());
				s.update(info);
				byte[] sig = s.sign();
				out.put("outSignData", "hex".equals(r.get("signDataType")) ? HEX.formatHex(sig) : Base64.getEncoder().encodeToString(sig));
				return "0000";
			}
			String sig = r.need("signData");
			s.initVerify(rsaKey().getPublic());
			s.update(info);
			return s.verify("hex".equals(r.get("signDataType")) ? HEX.parseHex(sig) : Base64.getDecoder().decode(sig)) ? "0000" : "0008";
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "0008";
		}
	}

	private static synchronized KeyPair rsaKey() {
		if (rsa == null) {
			try {
				SecureRandom seed = SecureRandom.getInstance("SHA1PRNG");
				seed.setSeed(hmac("RSA"));
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048, seed);
				rsa = g.generateKeyPair();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return rsa;
	}

	/** The 12-digit ZFMM of one voucher under the key keyId (or the old MAC). */
	private static String zfmm(Req r, String voucherNo, String keyId) {
		return digits(hmac("ZFMM", r.need("accNo"), r.need("voucherType"), voucherNo, keyId, r.need("userKey")), 12);
	}

	/** DataProtecting: type 1 opens the transport layer first (key = Base64(data1) XOR serverAdd's last 16). */
	private static String dataProtecting(Req r, Map<String, String> out) {
		byte[] in = HEX.parseHex(r.need("inData"));
		if ("1".equals(r.get("tpye"))) {
			String add = ("0000000000000000" + r.need("serverAdd"));
			byte[] k = Base64.getDecoder().decode(r.need("data1"));
			byte[] a = add.substring(add.length() - 16).getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < k.length && i < a.length; i++) {
				k[i] ^= a[i];
			}
			in = dec(true, true, k, in);
		}
		byte[] iv = r.get("iv") == null ? new byte[16] : Arrays.copyOf(HEX.parseHex(r.get("iv")), 16);
		byte[] k = key("DEK", r.need("dekForm"), r.need("zoneNo"), r.get("algType"));
		out.put("out", HEX.formatHex(dek(r.need("mode"), "1", "2", true, k, in, iv)));
		return "0000";
	}

	/** SM4/CBC: flag enc encrypts with PKCS7 padding, flag dec decrypts and takes the padding off when unpad. */
	private static byte[] dek(String flag, String enc, String dec, boolean unpad, byte[] k, byte[] in, byte[] iv) {
		if (!flag.equals(enc) && !flag.equals(dec)) {
			throw new Refused("8993");
		}
		return sm4(true, flag.equals(enc) || unpad, k, in, flag.equals(enc), iv);
	}

	// ---- keys and SM4 ----

	/** The 16-byte stand-in key of a key name. */
	private static byte[] key(String... name) {
		String[] parts = new String[name.length + 1];
		parts[0] = "SM4KEY";
		System.arraycopy(name, 0, parts, 1, name.length);
		return Arrays.copyOf(hmac(parts), 16);
	}

	/** SM4 encrypt, ECB or CBC (zero IV), with or without PKCS7 padding. */
	private static byte[] enc(boolean cbc, boolean padded, byte[] k, byte[] in) {
		return sm4(cbc, padded, k, in, true, new byte[16]);
	}

	private static byte[] dec(boolean cbc, boolean padded, byte[] k, byte[] in) {
		return sm4(cbc, padded, k, in, false, new byte[16]);
	}

	private static byte[] sm4(boolean cbc, boolean padded, byte[] k, byte[] in, boolean encrypt, byte[] iv) {
		BufferedBlockCipher c = padded ? new PaddedBufferedBlockCipher(cbc ? CBCBlockCipher.newInstance(new SM4Engine()) : new SM4Engine(), new PKCS7Padding())
				: new BufferedBlockCipher(cbc ? CBCBlockCipher.newInstance(new SM4Engine()) : new SM4Engine());
		c.init(encrypt, cbc ? new ParametersWithIV(new KeyParameter(k), iv) : new KeyParameter(k));
		byte[] o = new byte[c.getOutputSize(in.length)];
		try {
			int n = c.processBytes(in, 0, in.length, o, 0);
			n += c.doFinal(o, n);
			return Arrays.copyOf(o, n);
		} catch (Exception e) {
			throw new Refused("0008");
		}
	}
}
