/*
 * Software AES encryption and decryption of byte arrays and whole files, built on the BouncyCastle
 * lightweight API and always using PKCS7 padding. blockCipher handles a buffer in memory in one
 * pass, while streamCipher passes an InputStream through the cipher in 4 KB chunks to an
 * OutputStream. The public instance methods wrap them, log failures and return null or false
 * instead of throwing. The byte-array methods also record each call with StatService, giving its
 * start time and whether it failed. The file methods check access first and always use ECB.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util4file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcbcAES256 {

	private static Logger logger = LoggerFactory.getLogger(IcbcAES256.class);
	/**
	 * AES 分组加解密，PKCS7 补码；CBC 模式下使用全 0x00 的 IV
	 * 
	 * @param algo
	 * @param mode
	 * @param paddingAlgo
	 * @param forEncryption
	 * @param key
	 * @param iv
	 * @param input
	 * @return
	 * @throws Exception
	 */
	static byte[] blockCipher(String algo, String mode, String paddingAlgo,
			boolean forEncryption, KeyParameter key, byte[] iv, byte[] input)
			throws Exception {

		// Starts as the bare key, so ECB uses it directly; CBC replaces it with the key plus an
		// IV.
		CipherParameters params_key = key;
		BlockCipher cipher = new AESEngine();

		int blocksize = cipher.getBlockSize();// 16 bytes 128bits

		if ("CBC".equalsIgnoreCase(mode)) {
			cipher = new CBCBlockCipher(cipher);

			// The iv argument is overwritten: CBC always runs with 16 zero bytes as the IV, so
			// encryption and decryption agree without an IV being passed in.
			iv = new byte[blocksize]; // 将IV全部置为 0x00
			params_key = new ParametersWithIV(key, iv);
		} else if ("ECB".equalsIgnoreCase(mode)) {
		}

		// Padding is PKCS7 whatever paddingAlgo names, and any mode other than CBC runs as plain
		// ECB.
		PKCS7Padding padding = new PKCS7Padding();
		BufferedBlockCipher pcipher_cbc = new PaddedBufferedBlockCipher(cipher,
				padding);

		pcipher_cbc.init(forEncryption, params_key);

		int tmpLength = 0;
		// getOutputSize gives an upper bound on what processBytes and doFinal write together. For
		// example, encrypting 20 bytes gives 32, encrypting 32 gives 48, and decrypting 32 gives
		// 32.
		int MinimumLength = pcipher_cbc.getOutputSize(input.length);

		byte[] cpt = new byte[MinimumLength]; // 输出缓冲区
		try {
			tmpLength = pcipher_cbc
					.processBytes(input, 0, input.length, cpt, 0); // output the processed bytes
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		try {
			// On encryption, doFinal writes the padded last block. On decryption it checks and
			// strips the padding, and throws on a bad pad or a length that is not a multiple of
			// 16.
			tmpLength += pcipher_cbc.doFinal(cpt, tmpLength);// output left bytes.
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		pcipher_cbc.reset(); // clear buffer space

		// Decryption writes fewer bytes than the bound; for example, 32 bytes of ciphertext from
		// 20 bytes of plaintext give 20. The result is therefore copied into an array of exact
		// size.
		if (tmpLength < cpt.length) { // trim array
			byte[] output = new byte[tmpLength];
			System.arraycopy(cpt, 0, output, 0, tmpLength);
			return output;
		} else
			return cpt;
	}

	/**
	 * AES 流式加解密，PKCS7 补码
	 * 
	 * @return 读入的输入字节总数
	 */
	static Long streamCipher(String algo, String mode, String paddingAlgo,
			boolean forEncryption, KeyParameter key, byte[] iv,
			InputStream in, OutputStream out) throws ParmErrorException,
			IOException {

		CipherParameters params_key = key;
		BlockCipher cipher = new AESEngine();

		int blocksize = cipher.getBlockSize();// 16 bytes 128bits

		if ("CBC".equalsIgnoreCase(mode)) {
			cipher = new CBCBlockCipher(cipher);

			iv = new byte[blocksize]; // 将IV全部置为 0x00
			params_key = new ParametersWithIV(key, iv);
		} else if ("ECB".equalsIgnoreCase(mode)) {
		}

		PKCS7Padding padding = new PKCS7Padding();
		PaddedBufferedBlockCipher pcipher_cbc = new PaddedBufferedBlockCipher(
				cipher, padding);

		pcipher_cbc.init(forEncryption, params_key);

		int numlBytes;
		Long totalbytes = new Long(0);
		// Input is read in 4096-byte chunks. cpt1 is sized by getOutputSize(4096), so any single
		// processBytes call fits, and the same array is reused for the doFinal output.
		int channelblock = 1024 * 4;

		int MinimumLength2 = pcipher_cbc.getOutputSize(channelblock);

		byte[] cpt = new byte[channelblock]; // update the input buffer
		byte[] cpt1 = new byte[MinimumLength2]; // 输出长度

		try {
			// Reading stops at the first read that returns 0 or -1. The count returned is input
			// bytes read, not bytes written.
			while ((numlBytes = in.read(cpt, 0, channelblock)) > 0) {

				int processed = pcipher_cbc.processBytes(cpt, 0, numlBytes, cpt1, 0); // output the processed bytes
				totalbytes = totalbytes + numlBytes;
				if (processed > 0)
					out.write(cpt1, 0, processed);
			}

			numlBytes = pcipher_cbc.doFinal(cpt1, 0);// output left bytes.
			if (numlBytes > 0)
				out.write(cpt1, 0, numlBytes);
		} catch (Exception e) {
			e.printStackTrace();
			// Cipher and write errors are rethrown as IOException with the cause kept. Neither
			// stream is closed here.
			throw new IOException(e);
		}

		pcipher_cbc.reset(); // clear buffer space

		return totalbytes;
	}

	/**
	 * Decrypts a buffer in memory with AES-CBC and a zero IV, and the key length (16, 24 or 32
	 * bytes) selects AES-128, 192 or 256. Any failure returns null.
	 */
	public byte[] decryptCBC(byte[] key, byte[] inbytes) {

		byte[] outbytes = null;
		long start = System.nanoTime();
		try {
			outbytes = blockCipher("AES", "CBC", "PKCS5PADDING", false,
					new KeyParameter(key), null, inbytes);
		} catch (Exception e) {
			logger.error("AES decryptCBC fail ", e);
		}

		// Records one call with the time since start and a failure flag equal to outbytes == null.
		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_HSM.intValue(), "deprecated_decryptCBC", 1L,
				outbytes == null, start);
		return outbytes;
	}

	/**
	 * Same as decryptCBC but in ECB mode, with no IV.
	 */
	public byte[] decryptECB(byte[] key, byte[] inbytes) {

		byte[] outbytes = null;
		long start = System.nanoTime();
		try {
			outbytes = blockCipher("AES", "ECB", "PKCS5PADDING", false,
					new KeyParameter(key), null, inbytes);
		} catch (Exception e) {
			logger.error("AES decryptECB fail ", e);
		}

		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_HSM.intValue(), "deprecated_decryptECB", 1L,
				outbytes == null, start);
		return outbytes;
	}

	
	/**
	 * 解密大文件(默认 pkcs7 补码)
	 * @param key
	 * @param sourcefile 密文文件
	 * @param destfile 明文文件
	 * @return
	 */
	public boolean decryptFile(byte[] key, String sourcefile, String destfile) {

		// ub is 131072 bytes (128 KB), used as the buffer size of both buffered streams.
		boolean ret = true;
		int ub = 131072;
		try {
			KeyParameter Keyparm = new KeyParameter(key);

			// check the sourcefile and destfile
			if (!Util4file.checkFileReadAccess(sourcefile)) {
				String errorMsg = "encipherFile souce file error!" + sourcefile;
				throw new ParmErrorException(errorMsg);
			}
			if (Util4file.checkFileExists(destfile)) {
				if (!Util4file.checkFileWriteAccess(destfile)) {
					String errorMsg = "encipherFile destination file error!"
							+ destfile;
					throw new ParmErrorException(errorMsg);
				}
			}

			File origfile = new File(sourcefile); // 读文件
			File cptfile = new File(destfile); // 写文件

			BufferedInputStream in;
			BufferedOutputStream out;

			try {
				in = new BufferedInputStream(new FileInputStream(origfile), ub); // bound
																					// by
																					// 128KB

				out = new BufferedOutputStream(new FileOutputStream(cptfile),
						ub);
			} catch (Exception e) {
				throw new ParmErrorException("open file exception!");
			}

			// Decryption always uses ECB. Bad padding or a ciphertext length that is not a
			// multiple of 16 makes streamCipher throw, and the method then returns false.
			streamCipher("AES", "ECB",
					"PKCS7PADDING", false, Keyparm, null, in, out);
			in.close();
			out.close();
		} catch (Exception e) {
			logger.error("AES decryptECB fail ", e);
			ret = false;
		}
		return ret;
	}
	/*-----------------------------------------对称加解密-----------------------------------------*/
	public byte[] encryptCBC(byte[] key, byte[] inbytes) {
		long start = System.nanoTime();
		byte[] outbytes = null;
		try {
			outbytes = blockCipher("AES", "CBC", "PKCS5PADDING", true,
					new KeyParameter(key), null, inbytes);
		} catch (Exception e) {
			logger.error("AES encryptCBC fail ", e);
		}
		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_HSM.intValue(), "deprecated_encryptCBC",
				1L, outbytes == null, start);

		return outbytes;
	}

	public byte[] encryptECB(byte[] key, byte[] inbytes) {

		long start = System.nanoTime();

		byte[] outbytes = null;
		try {
			outbytes = blockCipher("AES", "ECB", "PKCS5PADDING", true,
					new KeyParameter(key), null, inbytes);
		} catch (Exception e) {
			logger.error("AES encryptECB fail ", e);
		}

		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_HSM.intValue(), "deprecated_encryptECB",
				1L, outbytes == null, start);
		return outbytes;
	}

	/**
	 * 加密大文件，默认 pkcs7 补码方式
	 * @param key 密钥
	 * @param sourcefile 明文文件
	 * @param destfile 密文文件
	 * @return
	 */
	public boolean encryptFile(byte[] key, String sourcefile, String destfile) {

		boolean ret = true;
		int ub = 131072;
		try {
			KeyParameter Keyparm = new KeyParameter(key);

			// check the sourcefile and destfile
			if (!Util4file.checkFileReadAccess(sourcefile)) {
				String errorMsg = "encipherFile souce file error!" + sourcefile;
				throw new ParmErrorException(errorMsg);
			}
			if (Util4file.checkFileExists(destfile)) {
				if (!Util4file.checkFileWriteAccess(destfile)) {
					String errorMsg = "encipherFile destination file error!"
							+ destfile;
					throw new ParmErrorException(errorMsg);
				}
			}

			File origfile = new File(sourcefile); // 读文件
			File cptfile = new File(destfile); // 写文件
			// The source size is taken before encryption so it can be checked afterwards.
			long fsize = origfile.length();

			BufferedInputStream in;
			BufferedOutputStream out;

			try {
				in = new BufferedInputStream(new FileInputStream(origfile), ub); // bound
																					// by
																					// 128KB

				out = new BufferedOutputStream(new FileOutputStream(cptfile),
						ub);
			} catch (Exception e) {
				throw new ParmErrorException("open file exception!");
			}

			// streamCipher returns the number of plaintext bytes read, so the total must equal the
			// source size; the output itself is 1 to 16 bytes longer because of padding. The
			// comparison below unboxes the Long, so it compares values.
			Long destlength = streamCipher("AES", "ECB",
					"PKCS7PADDING", true, Keyparm, null, in, out);
			in.close();
			out.close();

			// 读入的字节数应等于源文件长度
			if (destlength != fsize) {
				throw new ParmErrorException("encrypt file exception!");
			}
		} catch (Exception e) {
			logger.error("AES encryptFile fail ", e);
			ret = false;
		}
		return ret;
	}

}
