/*
 * Software RSA encryption, decryption, signing and verification with the JCA, where each method
 * builds its key from raw modulus and exponent bytes. Every call first logs, at error level, that
 * the module is obsolete and the software crypto module should be used instead. The work then runs
 * in a try block whose failures are logged and turned into null or false. Instances hold only a
 * logger and keep no key state between calls.
 */
package com.icbc.hsm.extend;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcbcRSA
{
	/**
	 * Each instance has its own logger, and every public method writes the obsolete-module message
	 * through it before doing any work.
	 */
	private Logger logger = LoggerFactory.getLogger(IcbcRSA.class);

	/**
	 * 软件RSA非对称解密
	 * 
	 * @param modulus
	 * @param Exponent
	 * @param cptext
	 * @return
	 */
	public byte[] rsaDecipher(byte[] modulus, byte[] Exponent, byte[] cptext) {

		logger.error("该模块已经作废，请使用软件加密模块");

		// Signum 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80 or
		// higher still gives a positive value. Exponent is used here as the private exponent.
		BigInteger modul = new BigInteger(1, modulus);
		BigInteger Expont = new BigInteger(1, Exponent);

		byte[] plaintext = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");// RSA KeyFactory 实例
			RSAPrivateKeySpec prvkeySpec = new RSAPrivateKeySpec(modul, Expont);// 私钥材料
			PrivateKey prvkey = keyFactory
					.generatePrivate(prvkeySpec);// 私钥对象
			// Uses PKCS#1 v1.5 padding. update buffers cptext and doFinal decrypts it as one
			// block, so data longer than the modulus makes doFinal throw and the method returns
			// null.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// 初始化为解密模式
			cipher.init(Cipher.DECRYPT_MODE, prvkey);
			cipher.update(cptext);
			// 完成解密工作
			plaintext = cipher.doFinal();
		} catch (Exception e) {
			logger.error("非对称解密执行错误", e);
		}

		return plaintext;
	}

	/**
	 * 软件RSA非对称加密
	 * 
	 * @param modulus
	 * @param Exponent
	 * @param plaintext
	 * @return
	 */
	public byte[] rsaEncipher(byte[] modulus, byte[] Exponent, byte[] plaintext) {

		logger.error("该模块已经作废，请使用软件加密模块");

		// Same unsigned reading as in rsaDecipher, but Exponent is the public exponent here.
		BigInteger modul = new BigInteger(1, modulus);
		BigInteger Expont = new BigInteger(1, Exponent);

		byte[] cptext = null;
		try {
			java.security.KeyFactory keyFactory = KeyFactory
					.getInstance("RSA");// RSA KeyFactory 实例
			RSAPublicKeySpec pubkeySpec = new RSAPublicKeySpec(modul, Expont);// 公钥材料
			PublicKey pubkey = keyFactory
					.generatePublic(pubkeySpec);// 公钥对象
			// With PKCS#1 v1.5 padding, a 2048-bit key takes at most 245 plaintext bytes (256 −
			// 11). Longer input throws and the method returns null.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// 初始化为加密模式
			cipher.init(Cipher.ENCRYPT_MODE, pubkey);
			// 加密

			cipher.update(plaintext);
			// 完成加密工作
			cptext = cipher.doFinal();
		} catch (Exception e) {
			logger.error("非对称加密执行错误", e);
		}
		return cptext;
	}

	/**
	 * 软件RSA签名
	 * 
	 * @param algorithm
	 *            签名算法
	 * @param modulus
	 * @param Exponent
	 * @param plaintext
	 * @return
	 */
	public byte[] rsaSign(String algorithm, byte[] modulus, byte[] Exponent,
			byte[] plaintext) {

		logger.error("该模块已经作废，请使用软件加密模块");

		// Here Exponent is the private exponent and is read as unsigned, as in rsaDecipher.
		BigInteger modul = new BigInteger(1, modulus);
		BigInteger Expont = new BigInteger(1, Exponent);

		byte[] cptext = null;
		try {
			// 产生RSA私钥对象
			java.security.KeyFactory keyFactory = KeyFactory
					.getInstance("RSA");// 获取KeyFactory实例
			RSAPrivateKeySpec prvkeySpec = new RSAPrivateKeySpec(modul, Expont);// 组成私钥材料
			PrivateKey pirvKey = keyFactory
					.generatePrivate(prvkeySpec);// 获得私钥对象

			// algorithm is a JCA signature name such as SHA256withRSA; an unknown name throws and
			// the method returns null.
			Signature signature = Signature.getInstance(algorithm);
			signature.initSign(pirvKey);
			signature.update(plaintext);
			cptext = signature.sign();
		} catch (Exception e) {
			logger.error("签名执行错误", e);
		}
		return cptext;
	}

	/**
	 * 软件RSA验签
	 * 
	 * @param algorithm
	 *            验签算法
	 * @param modulus
	 * @param Exponent
	 * @param plaintext
	 * @param sigbyte
	 * @return
	 */
	public boolean rsaVerify(String algorithm, byte[] modulus,
			byte[] Exponent, byte[] plaintext, byte[] sigbyte) {

		logger.error("该模块已经作废，请使用软件加密模块");

		// The modulus and public exponent are read as unsigned, as in rsaEncipher.
		BigInteger modul = new BigInteger(1, modulus);
		BigInteger Expont = new BigInteger(1, Exponent);

		boolean valid = false;
		try {
			java.security.KeyFactory keyFactory = KeyFactory
					.getInstance("RSA");// RSA KeyFactory 实例
			RSAPublicKeySpec pubkeySpec = new RSAPublicKeySpec(modul, Expont);// 公钥材料
			PublicKey pubkey = keyFactory
					.generatePublic(pubkeySpec);// 公钥对象
			Signature signature = Signature.getInstance(algorithm);

			signature.initVerify(pubkey);
			signature.update(plaintext);

			// A malformed signature may throw instead of returning false, and either way the
			// method returns false.
			valid = signature.verify(sigbyte);

		} catch (Exception e) {
			logger.error("验签执行错误", e);
		}
		return valid;
	}
}
