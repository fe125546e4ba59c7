/*
 * Converts RSA public keys between a fixed layout of 1048 hex characters and Base64 X.509 text,
 * and can also send a key's modulus and exponent to an HSM. In mode 0, main reads the hex layout
 * from a file, cuts out the modulus and exponent at fixed offsets, rebuilds the key through the
 * JCA KeyFactory and writes its Base64 X.509 encoding. In mode 1, main reads a Base64 or DER X.509
 * file, sends its parts in an RSA_KIM request over the pooled HSM connection and writes the key
 * string the HSM returns. The file helpers catch their own errors and report them as null or
 * false.
 */
package com.icbc.hsm.extend;

import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.RSA_KIM;
import com.icbc.hsmv.socket.base.HostInfo;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 从密钥文件中提取 RSA 模数（modulus）和 RSA 公开指数（exponent），并以 Base64 编码的 X.509 格式保存公钥
 * 
 * 公钥存储格式是 1048 个十六进制字符：模数位于 [16, 528)，指数位于 [528, 1040)
 */
public class ExtractRSApubKey {

	/**
	 * Matches exactly 1048 hex digits, and String.matches anchors the whole input, so a trailing
	 * newline or space in a key file makes every extractor here return null.
	 */
	public static final String PATTERN_KEY_TYPE_RSA_PUB = new String(
			"\\p{XDigit}{1048}");

	/*
	 * 从连续字节码中提取 modulus
	 */
	public static String getRSAmodulus(byte[] modulus) {
		// The bytes are decoded with the platform default charset. The ASCII check below rejects
		// any input that decodes to non-ASCII characters before the stricter hex pattern runs.
		String modulusStr = new String(modulus);

		if (!modulusStr.matches("\\p{ASCII}*"))
			return null;

		if (modulusStr.matches(PATTERN_KEY_TYPE_RSA_PUB)) {

			// Skips the 16-character header and returns the 512 hex characters at [16, 528), which
			// is 256 bytes, or a 2048-bit value.
			return modulusStr.substring(16, 16 + 512);
		} else
			return null;
	}

	/*
	 * 从连续字节码中提取 Exponent
	 */
	public static String getRSApubExp(byte[] modulus) {
		String modulusStr = new String(modulus);

		if (!modulusStr.matches("\\p{ASCII}*"))
			return null;

		if (modulusStr.matches(PATTERN_KEY_TYPE_RSA_PUB)) {

			// Returns [528, 1040), so the last 8 of the 1048 characters are never read.
			return modulusStr.substring(528, 528 + 512);
		} else
			return null;
	}

	/**
	 * 输入：模式（0 或 1）、源文件路径、目标文件路径、HSM IP、HSM 端口
	 */
	public static void main(String[] args) throws Exception {

		// Any argument count other than five makes main return silently, even in mode 0, which
		// uses only the first three arguments.
		if (args.length != 5) {
			return;
		}

		Logger logger = LoggerFactory.getLogger(ExtractRSApubKey.class);

		// Mode 0 turns the hex layout into Base64 X.509. When debug logging is on, the conversion
		// runs twice: once for the log and once for the write.
		if ("0".equalsIgnoreCase(args[0])) {
			String binaryPath = args[1]; // 二进制格式密钥路径
			String x509path = args[2]; // X509 文件路径

			byte[] binaryKey = readFile(binaryPath);

			if (logger.isDebugEnabled())
				logger.debug("modulus\n [{}] ", getRSAmodulus(binaryKey));

			if (logger.isDebugEnabled())
				logger.debug("exponent\n [{}] ", getRSApubExp(binaryKey));

			if (logger.isDebugEnabled())
				logger.debug("x509 format\n [{}] ",
						Hex.toHexString(reformatRSApubKey(binaryKey)));
			// If the input doesn't match the layout, reformatRSApubKey returns null, and writeFile
			// then opens the target, fails on write(null) and returns false instead of throwing.
			boolean saved = writeFile(x509path, reformatRSApubKey(binaryKey));
			if (logger.isDebugEnabled())
				logger.debug("save file: [{}] ", saved);

		}

		// Both mode branches are separate ifs, so a first argument other than 0 or 1 does nothing.
		if ("1".equalsIgnoreCase(args[0])) {
			String x509path = args[1]; // X509 文件路径
			String derPath = args[2]; // 输出文件路径
			byte[] x509key = readFile(x509path);
			String hsmIp = args[3];// HSM IP
			// A non-numeric port throws NumberFormatException out of main after the input file has
			// already been read.
			int hsmPort = Integer.parseInt(args[4]);// HSM 端口
			HostInfo hsmDetails = new HostInfo();
			hsmDetails.setHostIp(hsmIp);
			hsmDetails.setPort(hsmPort);
			String b64String = ExtractRSApubKey.parseX509(x509key, hsmDetails);

			if (logger.isDebugEnabled())
				logger.debug("上送的是加密服务层公钥 [{}] ",
						b64String);

			// The short-circuit keeps writeFile from running when the HSM rejected the request, so
			// no output file is created in that case.
			boolean saved = b64String != null
					&& writeFile(derPath, b64String.getBytes());
			if (logger.isDebugEnabled())
				logger.debug("save file: [{}]", saved);
		}
	}

	/**
	 * 解析 X509(公钥)文件（base64 或 DER），将模、指数通过 RSA_KIM 指令上送 HSM，返回 HSM 给出的 RSA 公钥
	 * 
	 * @param x509Bytes
	 * @param hsmLogin HSM 登录信息
	 * @return null if the HSM return code is not normal
	 * @throws Exception
	 */
	public static String parseX509(byte[] x509Bytes, HostInfo hsmLogin)
			throws Exception {
		RSA_KIM keyExchangeCmd = null;
		RSAPublicKey pubkey = null;
		byte[] no = null;
		String x509KeyStr = null;

		byte[] keyBytes = Arrays.copyOf(x509Bytes, x509Bytes.length);
		if (keyBytes == null)
			return null;
		String keyStr = new String(keyBytes);

		// Text made only of letters, digits, '+', '/' and whitespace, optionally ending in up to
		// two '=', is treated as Base64. Anything else, including raw DER, goes to the key spec
		// unchanged.
		if (keyStr.matches("[\\p{Alnum}+/\\p{Space}]+[=]{0,2}")) // base64 格式
			no = Base64.decode(keyStr);
		else
			no = keyBytes; // 原始 DER 数据

		java.security.KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		// Throws if the bytes are not an RSA X.509 SubjectPublicKeyInfo, and the exception
		// propagates to the caller.
		pubkey = (RSAPublicKey) keyFactory
				.generatePublic(new X509EncodedKeySpec(no));

		BigInteger exp = (BigInteger) pubkey.getPublicExponent();

		// Modulus and exponent are sent as lowercase hex without leading zeros; for example,
		// exponent 65537 becomes "10001".
		keyExchangeCmd = HsmRSAAPIs.buildRSAKIMReq("0", pubkey.getModulus()
				.toString(16), exp.toString((16)));

		// The pool must be initialised from hsmLogin before the request. The command bytes go out,
		// and the raw reply is stored back on the command so its return code and key can be read.
		HsmConnectionPool.getInstance().quickInitPool(hsmLogin);
		keyExchangeCmd
				.setResponse(HsmConnectionPool.getInstance().CryptoRequest(
						keyExchangeCmd.getCommandinByte()));

		// Only a normal return code yields the HSM's key string; any other code returns null.
		if (AbstractHsmCmd.isReturnCodeNormal(keyExchangeCmd.getReturnCode()))

			x509KeyStr = keyExchangeCmd.getRSApublicKey();
		return x509KeyStr;
	}

	/**
	 * Uses the same Base64-or-DER detection and parsing but never contacts an HSM, and returns
	 * {modulus, exponent}.
	 */
	public static BigInteger[] parseX509(byte[] x509Bytes) throws Exception {

		byte[] keyBytes = Arrays.copyOf(x509Bytes, x509Bytes.length);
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
	 * 从二进制文件中读取字节码。如果出错，返回 null
	 * 
	 * @param path
	 * @return
	 */
	public static byte[] readFile(String path) {
		FileInputStream pf = null;
		try {
			pf = new FileInputStream(path);
			// Allocates available() bytes and fills them with one read call. Any exception prints
			// its trace, closes the stream and returns null.
			byte[] data = new byte[pf.available()];
			pf.read(data);
			pf.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (pf != null)
					pf.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * 将 ICBC 格式公钥（1048 个十六进制字符）转换为 X.509 格式：
	 * 模数位于 [16, 528)，指数位于 [528, 1040)
	 * 
	 * @param binaryBytes
	 * @return Base64 编码的 X.509 公钥字节序列；null if the input does not match
	 */
	public static byte[] reformatRSApubKey(byte[] binaryBytes) {
		// Parses the hex layout the same way getRSAmodulus and getRSApubExp do. The bytes it
		// returns are the ASCII of the Base64 text, not raw DER.
		String binaryStr = new String(binaryBytes);
		RSAPublicKey pubkey = null;
		if (!binaryStr.matches("\\p{ASCII}*"))
			return null;

		if (binaryStr.matches(PATTERN_KEY_TYPE_RSA_PUB)) {

			String modulusStr = binaryStr.substring(16, 16 + 512); // 模数
			String ExponentStr = binaryStr.substring(528, 528 + 512); // 指数

			// Parsing in radix 16 gives non-negative values, so a modulus whose first digit is 8
			// to F stays positive.
			BigInteger modulus = new BigInteger(modulusStr, 16);
			BigInteger Exponent = new BigInteger(ExponentStr, 16);

			// 产生RSA公钥对象
			try {
				java.security.KeyFactory keyFactory = KeyFactory
						.getInstance("RSA");// RSA KeyFactory 实例
				RSAPublicKeySpec pubkeySpec = new RSAPublicKeySpec(modulus,
						Exponent);// 公钥材料
				pubkey = (RSAPublicKey) keyFactory.generatePublic(pubkeySpec);// 公钥对象
			} catch (Exception e) {
				e.printStackTrace();
			}

			return Base64.toBase64String(pubkey.getEncoded()).getBytes();

		} else
			return null;
	}

	/**
	 * 将字节码序列写入文件
	 * 
	 * @param path
	 * @param data
	 * @return
	 */
	public static boolean writeFile(String path, byte[] data) {
		FileOutputStream pf = null;
		try {
			// Opening the stream creates the file or truncates an existing one. Any write error
			// closes the stream and returns false.
			pf = new FileOutputStream(path);

			pf.write(data);
			pf.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (pf != null)
					pf.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		return true;
	}

}
