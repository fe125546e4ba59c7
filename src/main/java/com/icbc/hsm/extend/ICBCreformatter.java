/*
 * Static helpers for key and signature formats. They build and take apart a DER SEQUENCE of two
 * 32-byte INTEGERs, as used for SM2 signatures. They also parse an RSA X.509 public key from
 * Base64 or DER into modulus and exponent, and turn the 1048-hex-character RSA layout into Base64
 * X.509 text. The methods share no state and report bad input by returning null.
 */
package com.icbc.hsm.extend;

import com.icbc.hsm.utils.encoders.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ICBCreformatter {

	/**
	 * 根据 r、s 生成 ASN1 序列
	 * 
	 * @param r
	 * @param s
	 * @return DER序列的16进制码值，null if parameter error
	 */
	public static String buildAsn1ByRS(String r, String s) {

		// Both values must be exactly 64 hex digits (32 bytes); a null argument throws
		// NullPointerException.
		if (!r.matches("\\p{XDigit}{64}"))
			return null;
		if (!s.matches("\\p{XDigit}{64}"))
			return null;

		StringBuilder derStringBuf = new StringBuilder();

		// DER INTEGERs are signed, so a first hex digit from 8 to F needs a 00 byte in front. That
		// gives tag 02, length 21 (33 bytes), then 00; otherwise the encoding is tag 02, length 20
		// (32 bytes).
		int sign = Integer.parseInt(r.substring(0, 1), 16);
		// 补正：如果模值起始为负值则在模值前补正负位标志
		if (sign >= 0x08)
			derStringBuf.append("022100"); // compensate r 为负
		else
			derStringBuf.append("0220"); // compensate

		derStringBuf.append(r);

		sign = Integer.parseInt(s.substring(0, 1), 16);
		// 补正：如果模值起始为负值则在模值前补正负位标志
		if (sign >= 0x08)
			derStringBuf.append("022100"); // compensate s 为负
		else
			derStringBuf.append("0220"); // compensate
		derStringBuf.append(s);

		// The content length is half the hex length, between 68 and 70 bytes, so the short form
		// always fits in two hex digits. For example, r starting with 'a' and s with '1' give 70 +
		// 68 = 138 hex characters, which is 69 bytes, written as "45".
		derStringBuf.insert(0, Integer.toHexString(derStringBuf.length() / 2));
		derStringBuf.insert(0, "30"); // ASN1的sequence标识

		return derStringBuf.toString();
	}

	/**
	 * 输入：待解析签名（ASN1序列）；输出：提取的R+S值，由于SM2的签名是32+ 32 bytes，如果遇到r是66个十六进制字符
	 * 的，就截去一个字节的补位标志字节，变成 64 个十六进制字符;
	 * 
	 * @param sign
	 *            ASN.1的签名
	 * @return 模值HEX字符对；null if parameter mismatch
	 */
	public static String extractRSfromSM2signature(String sign) {

		// The whole string must be hex digits, and at least 128 of them.
		if (!sign.matches("\\p{XDigit}{128,}"))
			return null; // 256 bits的签名，HEX 最短是 128

		// AND ASN sequence
		if (!sign.startsWith("30"))
			return null;

		int wholeLength = sign.length() / 2;

		// 判断整长与实长的正确性
		int realLength = Integer.parseInt(sign.substring(2, 4), 16);
		if (wholeLength != realLength + 2)
			return null;

		// locate S
		String signToken = sign.substring(sign.length() - 64, sign.length());

		// locate R
		int tmpStart = (6 + 2);
		// Skips "30", the sequence length and R's "02" tag (hex 0 to 5). It then reads R's length
		// byte at [6, 8) and doubles it to get a count of hex characters; R's value starts at 8.
		int rl = Integer.parseInt(sign.substring(6, tmpStart), 16) * 2; // R 的十六进制长度
		String modulus = sign.substring(tmpStart, tmpStart + rl);

		// 处理：去掉 R 前补位的非负标志字节
		if (modulus.length() == 66) {
			modulus = modulus.substring(2); // 64 个十六进制字符
		}

		return modulus + signToken;
	}

	/**
	 * X509(公钥)文件（base64 或 DER）转 RSA 公钥（模、指数）
	 * 
	 * @param binaryFileBytes
	 * @return
	 * @throws Exception
	 */
	public static BigInteger[] parseX509(byte[] binaryFileBytes)
			throws Exception {

		// Uses the same Base64-or-DER detection as ExtractRSApubKey.parseX509 and returns
		// {modulus, exponent}. It throws if the bytes are not an RSA X.509 key.
		byte[] keyBytes = Arrays.copyOf(binaryFileBytes,
				binaryFileBytes.length);
		if (keyBytes == null)
			return null;
		String keyStr = new String(keyBytes);
		byte[] no = null;
		if (keyStr.matches("[\\p{Alnum}+/\\p{Space}]+[=]{0,2}")) // base64 格式
			no = Base64.decode(keyStr);
		else
			no = keyBytes; // 原始 DER 数据

		java.security.KeyFactory factory = KeyFactory.getInstance("RSA");

		RSAPublicKey pubkey = (RSAPublicKey) factory
				.generatePublic(new X509EncodedKeySpec(no));
		BigInteger exp = (BigInteger) pubkey.getPublicExponent();
		return new BigInteger[] { pubkey.getModulus(), exp };
	}

	/**
	 * 将 ICBC 格式（1048 个十六进制字符）的 RSA 公钥转换为 Base64 编码的 X.509 公钥
	 * 
	 * @param rsaKeyStr
	 *            16进制编码字串
	 * @return RSA KEY as String
	 */
	public static String reformatICBCRSApubKey(String rsaKeyStr) {
		RSAPublicKey pubkey = null;

		// Null, or anything other than exactly 1048 hex digits, returns null. The fields sit at
		// [16, 528) and [528, 1040).
		if (rsaKeyStr == null || !rsaKeyStr.matches("\\p{XDigit}{1048}"))
			return null;

		String modulusStr = rsaKeyStr.substring(16, 16 + 512); // 模数
		String ExponentStr = rsaKeyStr.substring(528, 528 + 512); // 指数

		BigInteger modulus = new BigInteger(modulusStr, 16);
		BigInteger Exponent = new BigInteger(ExponentStr, 16);

		try {
			java.security.KeyFactory keyFactory = KeyFactory
					.getInstance("RSA");// RSA KeyFactory 实例
			RSAPublicKeySpec pubkeySpec = new RSAPublicKeySpec(modulus,
					Exponent);// 公钥材料
			pubkey = (RSAPublicKey) keyFactory.generatePublic(pubkeySpec);// 公钥对象

			// Unlike ExtractRSApubKey.reformatRSApubKey, this returns the Base64 text as a String,
			// and any failure while building the key yields null.
			if ("X.509".equalsIgnoreCase(pubkey.getFormat()))
				return Base64.toBase64String(pubkey.getEncoded()); // RSA 公钥的 X.509 DER 编码
			else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
}
