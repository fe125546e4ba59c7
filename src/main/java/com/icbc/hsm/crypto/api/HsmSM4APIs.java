/*
 * Runs SM4 cipher, MAC, PIN and key-management operations. Each operation fills a command object
 * from the commands package, passes it to the inherited CryptoRequest, and reads the response
 * fields back off the same object. Most public methods return a String array whose first element
 * is a four-character return code. It starts as 9999 and is replaced by the command's code after
 * the request; later elements are filled only when the command reports a normal return. Large
 * inputs are cut into fixed chunks and sent in order: 8000 bytes for in-memory ciphering, 7 KB for
 * files, 4 KB for MACs. Intermediate and final chunks use different block or MAC types, and the OV
 * returned for one chunk becomes the IV of the next. The private *basic helpers do the per-chunk
 * validation and request work for the public chunking methods.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.D2S_PTR;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.S2D_PTR;
import com.icbc.hsm.crypto.commands.SM4_CPE;
import com.icbc.hsm.crypto.commands.SM4_DEC;
import com.icbc.hsm.crypto.commands.SM4_DKG;
import com.icbc.hsm.crypto.commands.SM4_ENC;
import com.icbc.hsm.crypto.commands.SM4_KCV;
import com.icbc.hsm.crypto.commands.SM4_KGL;
import com.icbc.hsm.crypto.commands.SM4_L2Z;
import com.icbc.hsm.crypto.commands.SM4_LTZ;
import com.icbc.hsm.crypto.commands.SM4_MAG;
import com.icbc.hsm.crypto.commands.SM4_MAV;
import com.icbc.hsm.crypto.commands.SM4_MZG;
import com.icbc.hsm.crypto.commands.SM4_PT2;
import com.icbc.hsm.crypto.commands.SM4_PTR;
import com.icbc.hsm.crypto.commands.SM4_Z2L;
import com.icbc.hsm.crypto.commands.SM4_ZTL;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * 国密系列加解密接口
 */
public class HsmSM4APIs extends HsmPoolPolicy {


	/**
	 * 解密,参数错误时抛出异常
	 * 
	 * @param dek
	 *            数据密钥
	 * @param data
	 *            需要解密的密文
	 * @param chainMode
	 *            链接模式
	 * @param padMode
	 *            补位模式
	 * @param blkMode
	 *            分块模式
	 * @param iv
	 * @return
	 * @throws ParmErrorException
	 */
	private SM4_DEC decipherSM4basic(String dek, byte[] data,
			String chainMode, String padMode, String blkMode, String iv)
			throws ParmErrorException {
		// Blank values get defaults: pad mode 2, block mode 0 and HsmCmdConstant.DEFAULTSM4IV.
		// Chain mode gets no default, so a null or empty chain mode fails the chain mode check
		// below.
		padMode = (padMode == null || padMode.length() == 0) ? "2"
				: padMode;
		blkMode = (blkMode == null || blkMode.length() == 0) ? "0"
				: blkMode;
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;

		// The key must be exactly 56 hex digits; any other length or any non-hex character raises
		// ParmErrorException before a command is built.
		if (!dek.matches("\\p{XDigit}{56}")) {
			throw new ParmErrorException(
					"Modulus: encipherSM4(SM4_DEC) Code: 9998  Reason: dek error " + dek);
		}

		if (!"0".equalsIgnoreCase(chainMode) && !"1".equalsIgnoreCase(chainMode)) {
			throw new ParmErrorException(
					"Module: decipherSM4(SM4_DEC) Code: 9998  Reason: chainMode error " + chainMode);
		}

		if (!"0".equalsIgnoreCase(padMode) && !"1".equalsIgnoreCase(padMode)
				&& !"2".equalsIgnoreCase(padMode)) {
			throw new ParmErrorException(
					"Module: decipherSM4(SM4_DEC) Code: 9998  Reason: padMode error "
							+ padMode);
		}

		if (!"0".equalsIgnoreCase(blkMode) && !"1".equalsIgnoreCase(blkMode)
				&& !"2".equalsIgnoreCase(blkMode)) {
			throw new ParmErrorException(
					"Module: decipherSM4(SM4_DEC) Code: 9998  Reason: blkMode error "
							+ blkMode);
		}

		// The IV must be 32 hex digits, i.e. 16 bytes, which is one SM4 block.
		if (!iv.matches("\\p{XDigit}{32}")) {
			throw new ParmErrorException(
					"Module: decipherSM4(SM4_DEC) Code: 9998  Reason: IV error "
							+ iv);
		}

		if (data == null || data.length == 0) {
			throw new ParmErrorException(
					"Module: decipherSM4(SM4_DEC) Code: 9998  Reason: encryption data is NULL");
		}

		// Ciphertext must be whole 16-byte blocks; for example 48 bytes pass and 50 bytes throw.
		// This is the only check the encipher helper lacks, since plaintext may be padded by the
		// command.
		if ( data.length % 16!=0 ) {
			throw new ParmErrorException(
					"Module: decipherSM4(SM4_DEC) Code: 9998  Reason: encryption data lenth is error");
		}

		// Request failures do not throw here; the caller must check isReturnCodeNormal on the
		// returned command before reading its output or OV.
		SM4_DEC cmd = new SM4_DEC();
		cmd.init(null, dek, chainMode, padMode, blkMode, iv, data);

		CryptoRequest(cmd);

		return cmd;
	}

	/**
	 * 加密,参数错误时抛出异常
	 * 
	 * @param dek
	 *            数据密钥
	 * @param data
	 *            待加密的数据
	 * @param chainMode
	 *            链接模式
	 * @param padMode
	 *            补位模式
	 * @param blkMode
	 *            分块模式
	 * @return
	 * @throws ParmErrorException
	 */
	private SM4_ENC encipherSM4basic(String dek, byte[] data,
			String chainMode, String padMode, String blkMode, String iv)
			throws ParmErrorException {

		// Applies the same defaults and the same key, mode and IV rules as decipherSM4basic.
		padMode = (padMode == null || padMode.length() == 0) ? "2"
				: padMode;
		blkMode = (blkMode == null || blkMode.length() == 0) ? "0"
				: blkMode;
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;

		if (!dek.matches("\\p{XDigit}{56}")) {
			throw new ParmErrorException(
					"Modulus: encipherSM4(SM4_ENC) Code: 9998  Reason: dek error " + dek);
		}

		if (!"0".equalsIgnoreCase(chainMode) && !"1".equalsIgnoreCase(chainMode)) {
			throw new ParmErrorException(
					"Module: encipherSM4(SM4_ENC) Code: 9998  Reason: chainMode error " + chainMode);
		}

		if (!"0".equalsIgnoreCase(padMode) && !"1".equalsIgnoreCase(padMode)
				&& !"2".equalsIgnoreCase(padMode)) {
			throw new ParmErrorException(
					"Module: encipherSM4(SM4_ENC) Code: 9998  Reason: padMode error "
							+ padMode);
		}

		if (!"0".equalsIgnoreCase(blkMode) && !"1".equalsIgnoreCase(blkMode)
				&& !"2".equalsIgnoreCase(blkMode)) {
			throw new ParmErrorException(
					"Module: encipherSM4(SM4_ENC) Code: 9998  Reason: blkMode error "
							+ blkMode);
		}

		if (!iv.matches("\\p{XDigit}{32}")) {
			throw new ParmErrorException(
					"Module: encipherSM4(SM4_ENC) Code: 9998  Reason: IV error "
							+ iv);
		}


		// Only emptiness is checked for plaintext; any length is accepted because pad modes 1 and
		// 2 may extend it.
		if (data == null || data.length == 0) {
			throw new ParmErrorException(
					"Module: encipherSM4(SM4_ENC) Code: 9998  Reason: encryption data is NULL");
		}

		SM4_ENC cmd = new SM4_ENC();
		cmd.init(null, dek, chainMode, padMode, blkMode, iv, data);

		CryptoRequest(cmd);

		return cmd;
	}

	/**
	 * 获取PBOC3 DKG 派生的数据
	 * @param in
	 * @return
	 */
	public static String getPBOC3dkgdata(String in) {
		// Null or empty input returns null. Otherwise the hex input is read as an unsigned number
		// and XORed with a mask of as many F digits as the input has, which gives its complement.
		// Both values are printed as uppercase hex, left-padded to at least 16 digits. For
		// example, 0123456789ABCDEF yields 0123456789ABCDEFFEDCBA9876543210. Non-hex input makes
		// the BigInteger constructor throw NumberFormatException.
		String out = null;
		if (in != null && in.length() != 0) {
			BigInteger left = new BigInteger(in, 16);

			StringBuffer fm = new StringBuffer();
			for (int i = 0; i < in.length(); i++) {
				fm.append("F");
			}
			BigInteger right = new BigInteger(fm.toString(), 16);
			BigInteger twig = left.xor(right);

			out = String.format("%1$016X", left)
					+ String.format("%1$016X", twig);
		}
		return out;
	}

	/**
	 * PBOC MAC
	 * @param dek
	 * @param data
	 * @param chainMode
	 * @param macType
	 * @param iv
	 * @return
	 */
	private String[] magSM4basic(String dek, byte[] data,
			String chainMode, String macType, String iv) {

		// Blank chain mode and MAC type both default to 0 here, unlike the cipher helpers, which
		// leave chain mode undefaulted.
		chainMode = (chainMode == null || chainMode.length() == 0) ? "0"
				: chainMode;
		
		macType = (macType == null || macType.length() == 0) ? "0"
				: macType;
		
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;

		// The result is [code, value]. The value is the MAC for MAC types 0 and 3, the OV for
		// types 1 and 2, and stays null for any other type or an abnormal return.
		String[] ret = new String[] { "9999", null };
		SM4_MAG cmd = new SM4_MAG();
		cmd.init(null, dek, chainMode, macType, iv, data);
		CryptoRequest(cmd);

		ret[0] = cmd.getErrorCode();

		if (cmd.isReturnCodeNormal()) {
			
			if ("0".equalsIgnoreCase(macType)
					|| "3".equalsIgnoreCase(macType)) {
				ret[1] = cmd.getMAC();
			}

			if ("1".equalsIgnoreCase(macType)
					|| "2".equalsIgnoreCase(macType)) {
				ret[1] = cmd.getOV();
			}
		}

		return ret;
	}
	
	/**
	 * 验证PBOC MAC
	 * @param dek
	 * @param data
	 * @param chainMode
	 * @param macType
	 * @param iv
	 * @param macData
	 * @return
	 */
	private String[] mavSM4basic(String dek, byte[] data,
			String chainMode, String macType, String iv, String macData) {

		// Same defaults as magSM4basic; macData is passed to every call so the command receives
		// the value to compare.
		chainMode = (chainMode == null || chainMode.length() == 0) ? "0"
				: chainMode;

		macType = (macType == null || macType.length() == 0) ? "0"
				: macType;
		
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;

		String[] ret = new String[] { "9999", null };

		SM4_MAV cmd = new SM4_MAV();
		cmd.init(null, dek, chainMode, macType, iv, data, macData);
		CryptoRequest(cmd);

		ret[0] = cmd.getErrorCode();

		// Only types 1 and 2 yield an OV, which a chunked caller feeds forward as the next IV. For
		// final type 3 the return code alone reports the outcome.
		if (cmd.isReturnCodeNormal()) {

			
			if ("1".equalsIgnoreCase(macType)
					|| "2".equalsIgnoreCase(macType)) {
				ret[1] = cmd.getOV();
			}
		}

		return ret;
	}
	
	
	/**
	 * Same shape and MAC-type mapping as magSM4basic, but sends an SM4_MZG command.
	 */
	private String[] mzgSM4basic(String dek, byte[] data,
			String chainMode, String macType, String iv) {

		chainMode = (chainMode == null || chainMode.length() == 0) ? "0"
				: chainMode;
		
		macType = (macType == null || macType.length() == 0) ? "0"
				: macType;
		
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;

		String[] ret = new String[] { "9999", null };
		SM4_MZG cmd = new SM4_MZG();
		cmd.init(null, dek, chainMode, macType, iv, data);
		CryptoRequest(cmd);

		ret[0] = cmd.getErrorCode();

		if (cmd.isReturnCodeNormal()) {
			
			if ("0".equalsIgnoreCase(macType)
					|| "3".equalsIgnoreCase(macType)) {
				ret[1] = cmd.getMAC();
			}

			if ("1".equalsIgnoreCase(macType)
					|| "2".equalsIgnoreCase(macType)) {
				ret[1] = cmd.getOV();
			}
		}

		return ret;
	}

	/**
	 * 电子对象报文加解密,ECB模式
	 * @param dek 数据密钥
	 * @param data 明文字节数组
	 * @param encType 0为加密,1为解密
	 * @return [返回码, 长度, 结果数据, OV]
	 */
	public String[] GEAGencryption(String dek, byte[] data, String encType) {

		// startTime is handed to StatService at the end so the call's duration is recorded with
		// its return code.
		long startTime = System.nanoTime();

		String[] ret = null;

		// Fixed to ECB with pad mode 0, so the command adds no padding. The 0x80 padding below is
		// applied here for encryption and stripped here after decryption.
		String chainMode = "0";
		String pad = "0";
		String dataMACFlag = null;
		String iv = null;

		if ("0".equalsIgnoreCase(encType)) {
			// 加密数据补80 直到是16的倍数
			int off = 0;
			// For example, 20 bytes give rest 4 and num 1. num becomes 2, so tmp is 32 bytes: 20
			// data bytes, then 0x80, then 11 zero bytes. Input that is already a multiple of 16 is
			// sent unpadded.
			int rest = data.length % 16;
			int num = data.length / 16; // 原始分组
			if (rest == 0) {
				ret = dataEncryption(dek, data, "0", chainMode, iv, pad,
						dataMACFlag);
			} else {
				// buf is 0x80 followed by 14 zeros, 15 bytes in all. That covers every case,
				// because a rest of 1 to 15 needs at most 15 padding bytes, and only tmp.length -
				// off of them are copied.
				byte[] buf = { (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
				num += 1; // 增加一个分组
				byte[] tmp = new byte[num * 16]; // 要加密的数据
				System.arraycopy(data, off, tmp, off, data.length); // 复制原始数据
				off += data.length; // 原始数据后移
				System.arraycopy(buf, 0, tmp, off, tmp.length - off); // 复制补位数据

				ret = dataEncryption(dek, tmp, "0", chainMode, iv, pad,
						dataMACFlag);
			}
			
		} else if ("1".equalsIgnoreCase(encType)) {
			// Decryption uses the same ECB and pad mode 0 settings; ret[2] is the plaintext as
			// hex.
			ret = dataEncryption(dek, data, "1", chainMode, iv, pad,
					dataMACFlag);
			if ("0000".equalsIgnoreCase(ret[0]) && ret.length == 4) {
				// Only the last 16 bytes (32 hex characters) are searched for the 0x80 marker.
				String tmp = ret[2].substring(ret[2].length()-32);
				int off = tmp.lastIndexOf("80");
				// 补位为 80 后跟全 00，否则末块是未补位的原始数据
				if (off > 0 && (off % 2 == 0) && tmp.substring(off + 2).matches("0*")) {
					// The offset must be even so that 80 is a whole byte and not two half bytes,
					// and only zeros may follow it. For example, a last block of 41 42 43 80
					// followed by 12 zero bytes gives off 6, and only 414243 of that block is
					// kept. An offset of 0 is not stripped.
					int eob = ret[2].length()-32+off;
					ret[2] = ret[2].substring(0, eob);
				}
			}
		}

		// The statistic length sums the key's character count, the data's byte count and encType's
		// length; for example, 56 + 20 + 1 = 77.
		long commandLength = dek.length() + data.length
				+ encType.length();

		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_APP.intValue(),
				"HsmSM4APIs.GEAGencryption", commandLength, ret[0], startTime);
		return ret;
	}

	/**
	 * 文件MAC生成接口,对散列值求MAC
	 * @param dek 数据密钥
	 * @param data 散列值字节数组,散列值长度为32个byte
	 * @return [返回码, MAC]
	 */
	public String[] GEAGfileMacGenerate(String dek, byte[] data) {

		// 开始性能统计
		long startTime = System.nanoTime();

		// MAC_ANSIX is passed as the chain mode and MAC_BLOCK_ONLY as the MAC type. A full 16-byte
		// block of 0x80 and zeros is always appended, so a 32-byte hash is sent as 48 bytes.
		String chainMode = HsmCmdConstant.MAC_ANSIX;
		String blockMode = HsmCmdConstant.MAC_BLOCK_ONLY;
		String iv = HsmCmdConstant.DEFAULTSM4IV;
		byte[] buf = { (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] tmp = new byte[data.length + buf.length];
		System.arraycopy(data, 0, tmp, 0, data.length);
		System.arraycopy(buf, 0, tmp, data.length, buf.length);
		String[] ret = new String[] { "9999", null }; // 通道错误

		if (data.length != 32) {
			ret[0] = "9998";
		}

		SM4_MAG cmd = new SM4_MAG();
		cmd.init(null, dek, chainMode, blockMode, iv, tmp);
		CryptoRequest(cmd);

		// Code 0000 yields the MAC and 0004 yields the OV; any other code leaves ret[1] null.
		ret[0] = cmd.getErrorCode();
		if (ret[0]!=null) {
			if ("0000".compareToIgnoreCase(ret[0])==0) {
				ret[1] = cmd.getMAC();
			} else if ("0004".compareToIgnoreCase(ret[0])==0) {
				ret[1] = cmd.getOV();
			}
		}

		// 结束性能统计
		long commandLength = cmd.getCommandLength();

		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_APP.intValue(),
				"HsmSM4APIs.GEAGfileMacGenerate", commandLength, ret[0],
				startTime);
		return ret;
	}
	
	/**
	 * Only ret[1], the KCV, is ever filled; ret[2] and ret[3] stay null.
	 */
	public String[] GetSM4Kcv(String dek) {
		
		String[] ret = new String[] { "9999", null, null, null }; 
		
		SM4_KCV cmd = new SM4_KCV();
		cmd.init(null, dek);
		CryptoRequest(cmd);
		
		ret[0] = cmd.getErrorCode();
		
		if (ret[0] != null) {
			if("0000".compareToIgnoreCase(ret[0])==0){
				ret[1] = cmd.getKCV();
			} 
		}
		
		return ret;
		
	}
	
	/**
	 * SM4加解密
	 * 
	 * @param dek 16进制数据密钥
	 * @param data 明文byte数组
	 * @param encType 0为加密,1为解密
	 * @param chainMode 0为ecb,1为cbc
	 * @param iv 初始化向量
	 * @param padmode 补位模式
	 * @param dataMACFlag 分块模式
	 * @return
	 */
	@Deprecated
	public String[] dataEncryption(String dek, byte[] data, String encType,
			String chainMode, String iv, String padmode, String dataMACFlag) {

		// Defaults match the basic helpers: pad mode 2, block mode 0 and the default IV.
		padmode = (padmode == null || padmode.length() == 0) ? "2"
				: padmode;
		dataMACFlag = (dataMACFlag == null || dataMACFlag.length() == 0) ? "0"
				: dataMACFlag;
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;

		// The result is [code, output length, output as hex, OV], and the OV lets callers chain
		// the next chunk.
		String[] ret = new String[] { "9999", null, null, null }; // 通道错误

		// The chain mode must match the ECB or CBC constant, ignoring case. Any other value
		// returns 9999 without a request, and a null chain mode throws NullPointerException.
		if (!chainMode.equalsIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB)
				&& !chainMode.equalsIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC)) {
			return ret;
		}
 
		// encType 0 encrypts and 1 decrypts; any other value sends nothing and returns the initial
		// 9999.
		if ("0".equalsIgnoreCase(encType)) {
			SM4_ENC cmd = new SM4_ENC();
			cmd.init(null, dek, chainMode, padmode, dataMACFlag, iv, data);
			CryptoRequest(cmd);
			ret[0] = cmd.getErrorCode();
			if (cmd.isReturnCodeNormal()) {
				ret[2] = Hex.toHexString(cmd.getReturnedData());
				ret[1] = cmd.getOutLen().toString();
				ret[3] = cmd.getOV();
			}
		}

		if ("1".equalsIgnoreCase(encType)) {
			SM4_DEC cmd = new SM4_DEC();
			cmd.init(null, dek, chainMode, padmode, dataMACFlag, iv, data);
			CryptoRequest(cmd);
			ret[0] = cmd.getErrorCode();
			if (cmd.isReturnCodeNormal()) {
				// The decrypt command exposes its output through getrOutData rather than
				// getReturnedData.
				ret[2] = Hex.toHexString(cmd.getrOutData());
				ret[1] = cmd.getOutLen().toString();
				ret[3] = cmd.getOV();
			}
		}

		return ret;
	}

	/**
	 * This and the next three wrappers fix the modes and use the default IV: chain 1 or 0 with pad
	 * 2, or with pad 0 for the NoPadding variants.
	 */
	public String[] decipherCBC(String dek, byte[] data) {
		return decipherSM4(dek, data, "1", "2", null);
	}

	public String[] decipherCBCNoPadding(String dek, byte[] data) {
		return decipherSM4(dek, data, "1", "0", null);
	}

	public String[] decipherECB(String dek, byte[] data) {
		return decipherSM4(dek, data, "0", "2", null);
	}

	public String[] decipherECBNoPadding(String dek, byte[] data) {
		return decipherSM4(dek, data, "0", "0", null);
	}

	/**
	 * SM4解密文件,补位模式固定为2
	 * @param dek
	 * @param sourcePath
	 * @param destinationPath
	 * @param chainMode
	 * @param iv
	 * @return
	 */
	public boolean decipherFile(String dek, String sourcePath,
			String destinationPath, String chainMode, String iv) {

		// The IV defaults when blank and is then replaced by each chunk's OV.
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;

		// The source must be readable. A destination that does not exist yet is accepted and is
		// created by FileOutputStream.
		if (!Util4file.checkFileReadAccess(sourcePath)) {
			logger.error("decipherFile souce file error! \u4e0a\u9001\u7684\u662f\u6e90\u6587\u4ef6sourcePath [{}] ",sourcePath);
			return false;
		}
		if (Util4file.checkFileExists(destinationPath)
				&& !Util4file.checkFileWriteAccess(destinationPath)) {
			logger.error("decipherFile destination file error! \u4e0a\u9001\u7684\u662f\u76ee\u6807\u6587\u4ef6destinationPath [{}] ",destinationPath);
			return false;
		}

		
		File sourceFile = new File(sourcePath);
		File destinationFile = new File(destinationPath);

		// fileLength is used only in the progress log.
		long fileLength = sourceFile.length();

		BufferedInputStream sourceFileIn = null;
		BufferedOutputStream destinationFileOut = null;

		try {
			// Both streams use 0x38000-byte (229376-byte) buffers.
			sourceFileIn = new BufferedInputStream(new FileInputStream(sourceFile),0x38000);
			destinationFileOut = new BufferedOutputStream(
					new FileOutputStream(destinationFile),0x38000);
		} catch (Exception e) {
			logger.error("open file exception!",e);
			return false;
		}

		// The chunk size is 7168 bytes, which is 448 blocks of 16, so each intermediate chunk is
		// whole blocks.
		byte[] buffer = new byte[7*1024];

		try {
			int readLen = 0;
			int counter = 1;
			String[] ret;
			SM4_DEC cmd;

			while (true) {

				readLen = sourceFileIn.read(buffer, 0, 7*1024);
				
				// The loop breaks as soon as nothing remains, so -1 is seen only when the first
				// read finds an empty source, which returns false.
				if (readLen == -1) {
					sourceFileIn.close();
					destinationFileOut.close();
					return false;
				}

				// A short read, or no bytes left available, marks the final chunk. It is trimmed
				// to readLen and sent with pad mode 2 and block mode 2.
				if (readLen != 7*1024 || sourceFileIn.available() <= 0) {
					// 最后一片处理
					byte[] laspiece = new byte[readLen];
					System.arraycopy(buffer, 0, laspiece, 0, readLen);

					try {
						cmd = decipherSM4basic(dek, laspiece, chainMode,
								"2", "2", iv);
					} catch (ParmErrorException e) {
						String msg=e.getMessage();
						logger.error(msg, e);

						sourceFileIn.close();
						destinationFileOut.close();
						return false;
					}

					if (cmd.isReturnCodeNormal()) {
						destinationFileOut.write(cmd.getrOutData());
						// The OV from this chunk becomes the IV of the next request, so chunks
						// must be processed strictly in file order.
						iv = cmd.getOV();
					}
					
				} else {
					try {
						// Full intermediate chunks use block mode 1 with the same pad mode.
						cmd = decipherSM4basic(dek, buffer, chainMode,
								"2", "1", iv);
					} catch (ParmErrorException e) {
						String msg=e.getMessage();
						logger.error(msg, e);

						sourceFileIn.close();
						destinationFileOut.close();
						return false;
					}

					if (cmd.isReturnCodeNormal()) {
						destinationFileOut.write(cmd.getrOutData());
						iv = cmd.getOV();
					} 
				}
				// ret is built only so the code can appear in the failure log.
				ret = new String[] { cmd.getErrorCode(), null, null, null };

				// On failure, chunks already written stay in the destination file and the method
				// returns false.
				if (!cmd.isReturnCodeNormal()) {
					logger.error(
							"[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ",
							Util.getDateTime(), readLen, ret[0],cmd.toString());
					sourceFileIn.close();
					destinationFileOut.close();
					return false;
				}

				// Progress is logged every 500 chunks; for example, counter 500 reports 500 × 7168
				// = 3584000 bytes.
				if (counter % 500 == 0)
					logger.info(
							"[{}] process data(byte): [{}] of total: [{}] ",
							Util.getDateTime(), counter * 7*1024,fileLength);
				counter++;
				//如果文件读完了，则退出循环
				if(sourceFileIn.available()<=0) break;
			}

			return true;

		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		} finally {
			try {
				sourceFileIn.close();
				destinationFileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * SM4分段解密
	 * @param dek 数据密钥
	 * @param data 待解密密文
	 * @param chainMode 0 ECB 1 CBC
	 * @param padmode 解密明文的填充模式
	 * @param iv 初始化bit串
	 * @return
	 */
	public String[] decipherSM4(String dek, byte[] data,
			String chainMode, String padmode, String iv) {

	  // The result is [code, plaintext length, plaintext as hex]. Ciphertext that is not whole
	  // 16-byte blocks returns 9991 without any request.
	  String[] ret = new String[] { "9999", null, null }; //通道失败

	  if ( data.length % 16 !=0 ){
		  logger.error("decipherSM4: data length error! data length must be mulitple size of 16! \u4e0a\u9001\u7684\u662f\u9700\u8981\u89e3\u5bc6\u7684\u6570\u636esrcData\u7684\u957f\u5ea6 [{}] ",data.length);
		  ret[0]="9991";
		  return ret;
	  }
	  
	  padmode = (padmode == null || padmode.length() == 0) ? "2"
				: padmode;
	  iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;
	  
	  
	  // The chunk size is 8000 bytes, i.e. 500 blocks, so every intermediate chunk stays
	  // block-aligned. offset always marks the end of the chunk being sent.
	  byte[] srcByte = new byte[8000] ;
	  byte[] dstByte = new byte[data.length] ;
	  SM4_DEC cmd=null;
	  int offset = srcByte.length;
	  int dstLength = 0;
	  
	  // Example with 20000 bytes: chunks 0..8000 and 8000..16000 go with block mode 1, then offset
	  // 24000 leaves a 4000-byte final chunk from 16000.
	  while (offset < data.length)
	  {
		 System.arraycopy(data, offset-8000, srcByte, 0, srcByte.length);
		 
		 try {
			 // A validation failure is reported as 9998, with its message logged.
			 cmd = decipherSM4basic(dek, srcByte, chainMode, padmode, "1", iv);
		 } catch(ParmErrorException e){
			 String msg = e.getMessage();
			 logger.error(msg);
			 ret[0]="9998";
			 return ret; 
		 }
		
		 ret[0]=cmd.getReturnCode();
		 if(!cmd.isReturnCodeNormal()){
		 	 String msg = cmd.toString();
			 logger.info(msg);
			 ret[0]=cmd.getReturnCode();
			 return ret; 
		 }
		 
		byte[] rst = cmd.getrOutData();
		// dstLength counts the bytes actually returned. Unpadding can shorten the final chunk, so
		// the hex result covers only dstLength bytes of dstByte.
		dstLength += rst.length;
	  	// Because offset is always a multiple of 8000, 8000 * (offset / 8000 - 1) equals offset -
	  	// 8000, the source position of this chunk.
	  	System.arraycopy(rst, 0, dstByte, 8000*(offset/8000-1), rst.length);

	  	// The OV is carried forward as the IV of the next chunk.
	  	iv = cmd.getOV();
		offset = offset + 8000;
	  }
	  
	  // This test always holds after the loop, so a final chunk is always sent. For non-empty data
	  // its length is 1 to 8000; exactly 8000 bytes of input skips the loop and goes as one final
	  // chunk.
	  if(offset >= data.length) {
		  srcByte = new byte[data.length-offset+8000];
		  System.arraycopy(data, offset-8000, srcByte, 0, data.length-offset+8000);
		  
		 try {
			 cmd = decipherSM4basic(dek, srcByte, chainMode, padmode, "2", iv);
		 } catch(ParmErrorException e){
			 String msg = e.getMessage();
			 logger.info(msg,e);
			 ret[0]="9998";
			 return ret; 
		 }
		  
		 ret[0]=cmd.getReturnCode();
		 if(!cmd.isReturnCodeNormal()){
		 	 String msg = cmd.toString();
			 logger.info(msg);
			 ret[0]=cmd.getReturnCode();
			 return ret; 
		 }
		  
		 byte[] rst = cmd.getrOutData();
		 dstLength += rst.length;
		 System.arraycopy(rst, 0, dstByte, 8000*(offset/8000-1), rst.length);
	  
	  }


	  ret[1] = Integer.toString(dstLength);
	  ret[2] = Hex.toHexString(dstByte,0,dstLength);

	  return ret;
	}

	/**
	 * SM4密钥衍生
	 * 
	 * @param kdk：密钥衍生密钥
	 * @param kek: 密钥加密密钥
	 * @param dn: 分散数据
	 * @return
	 */
	public String[] diversifyKey(String kdk, String kek, String dn) {
		// The result is [code, working key, KCV, exported key], filled only on code 0000.
		String[] ret = new String[] { "9999", null, null, null }; 
		SM4_DKG cmd = new SM4_DKG();
		cmd.init(null, kdk, kek, dn);
		CryptoRequest(cmd);
		
		ret[0] = cmd.getErrorCode();
		if (ret[0] != null) {
			if("0000".compareToIgnoreCase(ret[0])==0){
				ret[1] = cmd.getWorkingKey();
				ret[2] = cmd.getKCV();
				ret[3] = cmd.getExportedKey();
			}
		}
		
		return ret;
	}
	/**
	 * These four wrappers mirror the decipher wrappers: chain 1 or 0, pad 2 or pad 0, default IV.
	 */
	public String[] encipherCBC(String dek, byte[] data) {
		return encipherSM4(dek, data, "1", "2", null);
	}

	public String[] encipherCBCNoPadding(String dek, byte[] data) {
		return encipherSM4(dek, data, "1", "0", null);
	}

	public String[] encipherECB(String dek, byte[] data) {
		return encipherSM4(dek, data, "0", "2", null);
	}

	public String[] encipherECBNoPadding(String dek, byte[] data) {
		return encipherSM4(dek, data, "0", "0", null);
	}

	/**
	 * 加密文件,补位模式固定为2
	 * @param dek
	 * @param sourcePath
	 * @param destinationPath
	 * @param chainMode
	 * @param iv
	 * @return
	 */
	public boolean encipherFile(String dek, String sourcePath,
			String destinationPath, String chainMode, String iv) {

		// Follows the same chunking, final-chunk detection and IV chaining as decipherFile, but
		// through the encipher helper.
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;

		if (!Util4file.checkFileReadAccess(sourcePath)) {
			logger.error("encipherFile souce file error! \u4e0a\u9001\u7684\u662f\u6e90\u6587\u4ef6sourcePath [{}] ",sourcePath);
			return false;
		}
		if (Util4file.checkFileExists(destinationPath)
				&& !Util4file.checkFileWriteAccess(destinationPath)) {
			logger.error("encipherFile destination file error! \u4e0a\u9001\u7684\u662f\u76ee\u6807\u6587\u4ef6destinationPath [{}] ",destinationPath);
			return false;
		}

		File sourceFile = new File(sourcePath);
		File destinationFile = new File(destinationPath);
		long fileLength = sourceFile.length();
		
		BufferedInputStream sourceFileIn = null;
		BufferedOutputStream destinationFileOut = null;

		try {
			sourceFileIn = new BufferedInputStream(new FileInputStream(sourceFile),0x38000);
			destinationFileOut = new BufferedOutputStream(
					new FileOutputStream(destinationFile),0x38000);
		} catch (Exception e) {
			logger.error("open file exception!",e);
			return false;
		}

		byte[] buffer = new byte[7*1024];

		try {

			int readLen = 0;
			int counter = 1;
			String[] ret;
			SM4_ENC cmd;

			while (true) {
                
				readLen = sourceFileIn.read(buffer, 0, 7*1024);
				
				if (readLen == -1) {
					sourceFileIn.close();
					destinationFileOut.close();
					return false;
				}

				// The final chunk goes with pad mode 2 and block mode 2, and intermediate chunks
				// with block mode 1. Only the final chunk's padding changes the output length.
				if (readLen !=7*1024 || sourceFileIn.available() <= 0) {
					// 最后一片处理
					byte[] laspiece = new byte[readLen];
					System.arraycopy(buffer, 0, laspiece, 0, readLen);

					try {
						cmd = encipherSM4basic(dek, laspiece, chainMode,
								"2", "2", iv);
					} catch (ParmErrorException e) {
						String msg=e.getMessage();
						logger.error(msg, e);

						sourceFileIn.close();
						destinationFileOut.close();
						return false;
					}

					if (cmd.isReturnCodeNormal()) {
						// Ciphertext is read with getReturnedData, the encrypt command's output
						// accessor.
						destinationFileOut.write(cmd.getReturnedData());
						iv = cmd.getOV();
					}

				} else {
					try {
						cmd = encipherSM4basic(dek, buffer, chainMode,
								"2", "1", iv);
					} catch (ParmErrorException e) {
						String msg=e.getMessage();
						logger.error(msg, e);

						sourceFileIn.close();
						destinationFileOut.close();
						return false;
					}

					if (cmd.isReturnCodeNormal()) {
						destinationFileOut.write(cmd.getReturnedData());
						iv = cmd.getOV();
					} 
				}
				ret = new String[] { cmd.getErrorCode(), null, null, null };

				if (!cmd.isReturnCodeNormal()) {
					logger.error(
							"[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ",
							Util.getDateTime(), readLen, ret[0],cmd.toString());
					sourceFileIn.close();
					destinationFileOut.close();
					return false;
				}
                
				if (counter % 500 == 0)
					logger.info(
							"[{}] process data(byte): [{}] of total: [{}] ",
							Util.getDateTime(), counter * 7*1024,fileLength);
				counter++;
				//如果文件读完了，则退出循环
				if(sourceFileIn.available()<=0) break;
			}
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		} finally {
			try {
				sourceFileIn.close();
				destinationFileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 加密pin码
	 * 
	 * @param dek
	 *            数据密钥
	 * @param pan
	 * @param pin
	 * @return
	 */
	public String[] encipherPin(String dek, String pan, String pin) {

		// ret[1] is the encrypted PIN as hex, set only on a normal return.
		String[] ret = new String[] { "9999", null }; // 通道错误
		
		
		SM4_CPE cmd = new SM4_CPE();
		cmd.init(null, dek, "0", pin, pan);
		CryptoRequest(cmd);
		
		ret[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			ret[1] = Hex.toHexString(cmd.getEncryptedPin());
		}

		return ret;
	}

	/**
	 * 加密数据,仅支持补位模式0和2
	 * @param dek 数据密钥
	 * @param data 明文byte数组
	 * @param chainMode 链接模式,0ECB,1为CBC
	 * @param padmode 填充模式
	 * @param iv 加密链接模式向量
	 * @return
	 */
	public String[] encipherSM4(String dek, byte[] data,
			String chainMode, String padmode, String iv) {
		
		// The result is [code, ciphertext length, ciphertext as hex].
		String[] ret = new String[] { "9999", null, null }; // 通道错误
		  
		padmode = (padmode == null || padmode.length() == 0) ? "2"
				: padmode;
		
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;
		
		byte[] srcByte = new byte[8000];
		byte[] dstByte = null;
		
		int offset = srcByte.length;
		
		SM4_ENC cmd = null;

		// Pad mode 0 requires whole blocks. Every mode other than 0 and 2, including 1, returns
		// the initial 9999 without a request.
		if("0".equalsIgnoreCase(padmode)) {
			if ( data.length % 16 !=0 ){
				logger.error("encipherSM4 parm error : padmode not match with data length, data length should be multiple size of 16");
				return ret;
			}
			dstByte = new byte[data.length];
		} else if ("2".equalsIgnoreCase(padmode)) {
			// Pad mode 2 always adds padding, so the buffer is one block beyond the whole blocks:
			// 20 bytes need 32, and 32 bytes need 48.
			int size = (data.length/16 + 1)*16;
			dstByte = new byte[size];
		} else {
			logger.error("encipherSM4 parm error : padmode not support! \u4e0a\u9001\u7684\u662f\u8865\u4f4d\u6a21\u5f0f padMode[{}] ",padmode);
			return ret;
		}

		// Chunks the data in 8000-byte pieces exactly as decipherSM4 does, with block mode 1 and
		// OV-to-IV chaining.
		while (offset < data.length) {
			System.arraycopy(data, offset - 8000, srcByte, 0,
					srcByte.length);

			try {
				cmd = encipherSM4basic(dek, srcByte, chainMode, padmode, "1",
						iv);
			} catch (ParmErrorException e) {
				String msg = e.getMessage();
				logger.error(msg);
				ret[0] = "9998";
				return ret;
			}

			ret[0] = cmd.getReturnCode();
			if (!cmd.isReturnCodeNormal()) {
				String msg = cmd.toString();
				logger.info(msg);
				ret[0] = cmd.getReturnCode();
				return ret;
			}

			byte[] rst = cmd.getReturnedData();
			// The target index works out to offset - 8000, the same position the chunk was read
			// from.
			System.arraycopy(rst, 0, dstByte, 8000 * (offset / 8000
					- 1), rst.length);

			iv = cmd.getOV();
			offset = offset + 8000;
		}

		if (offset >= data.length) {
			// The final chunk is always sent, holds the 1 to 8000 remaining bytes, and uses block
			// mode 2.
			byte[] srcByte_Last = new byte[data.length - offset + 8000];
			System.arraycopy(data, offset - 8000, srcByte_Last, 0,
					data.length - offset + 8000);

			SM4_ENC lastCmd;
			try {
				lastCmd = encipherSM4basic(dek, srcByte_Last, chainMode, padmode,
						"2", iv);
			} catch (ParmErrorException e) {
				String msg = e.getMessage();
				logger.error(msg, e);
				ret[0] = "9998";
				return ret;
			}

			ret[0] = lastCmd.getReturnCode();
			if (!lastCmd.isReturnCodeNormal()) {
				String msg = lastCmd.toString();
				logger.info(msg);
				ret[0] = lastCmd.getReturnCode();
				return ret;
			}

			byte[] rst = lastCmd.getReturnedData();
			System.arraycopy(rst, 0, dstByte, 8000 * (offset / 8000
					- 1), rst.length);

		}

		//返回值
		ret[1] =  Integer.toString(dstByte.length);
		// ret[1] is the precomputed buffer size and not a count of returned bytes, and the hex
		// covers all of dstByte.
		ret[2] = Hex.toHexString(dstByte);

		return ret;
	}
	 
	/**
	 * 按4K分块加解密文件
	 * @param dek 数据密钥
	 * @param source 源文件
	 * @param dest 目标文件
	 * @param encType 0为加密,1为解密
	 * @param chainMode 链接模式
	 * @return
	 */
	@Deprecated
	public boolean fileEncryption(String dek, File source, File dest, String encType, String chainMode){
	  
		// Ciphers a file in 4096-byte chunks through dataEncryption with 512 KB stream buffers,
		// chaining each chunk's OV into the next IV.
		BufferedInputStream sourceFileIn = null;
		BufferedOutputStream destinationFileOut = null;
		
		try {

			sourceFileIn = new BufferedInputStream(new FileInputStream(source),1024 * 512);
			destinationFileOut = new BufferedOutputStream(new FileOutputStream(dest),1024 * 512);
			
			byte[] buf = new byte[4*1024];
			int len = 0;
			int counter = 1;
			String[] ret;
			// The IV starts at the default and is replaced only when ret[3] is non-null.
			String iv =  HsmCmdConstant.DEFAULTSM4IV;  
			
			while (true) {
			
				len = sourceFileIn.read(buf, 0, buf.length);
                
				// While more bytes are available, the whole buf goes with block mode 1. Otherwise
				// the last len bytes go with block mode 2.
				if(sourceFileIn.available() > 0){
					ret = dataEncryption(dek, buf, encType, chainMode, iv, "2", "1"); 
				} else {
					byte[] laspiece = new byte[len];					
					System.arraycopy(buf, 0, laspiece, 0, len);
					if(logger.isDebugEnabled()) logger.debug("\u7b2c [{}] \u6b21\u5904\u7406\u8f93\u5165 [{}] ", len, Hex.toHexString(laspiece));
					ret = dataEncryption(dek, laspiece, encType, chainMode, iv, "2", "2"); 
				}
				// A non-0000 code or missing output aborts with false; chunks already written
				// remain in the destination.
				if (!"0000".equalsIgnoreCase(ret[0])) {
					sourceFileIn.close();
					destinationFileOut.close();
					return false;
				}
				
				if (ret[2] == null){
					sourceFileIn.close();
					destinationFileOut.close();
					return false;
				}
				
				if(logger.isDebugEnabled()) logger.debug("\u7b2c [{}] \u6b21\u5904\u7406\u5f97\u5230\u7684\u6570\u636e [{}] ", len, ret[2]);
				// dataEncryption returns hex, so it is decoded back to bytes before writing.
				destinationFileOut.write(Hex.decode(ret[2]));
				
				if (ret[3] != null){
					iv = ret[3];
				}
				// Progress is logged every 500 chunks; for example, 500 × 4096 = 2048000 bytes.
				if (counter % 500 == 0)
					logger.info("[{}] \u5b8c\u6210 [{}] \u6b21\u5904\u7406\uff0c\u5904\u7406\u6570\u636e\u91cf(\u5b57\u8282)\uff1a[{}] ", Util.getDateTime(), counter, counter*4*1024);
				counter++;

				if (sourceFileIn.available() <= 0) {
					break;
				}
			}

			return true;
			
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}  finally {
			try {
				if (sourceFileIn != null) sourceFileIn.close();
				if (destinationFileOut != null) destinationFileOut.close();
		    } catch (IOException e) {
			    e.printStackTrace();
		    }
        } 
	}
    
	/**
	 * 生成PBOC MAC
	 * @param dek 数据密钥
	 * @param data 明文byte数组
	 * @return [返回码, MAC]
	 */
	public String[] generatePBOCMac(String dek, byte[] data) {
		
		// Computes the MAC with generateSM4Mac in chain mode 1 with the default IV, and records
		// timing with a length of key characters plus data bytes.
		long startTime = System.nanoTime();
		
		String[] ret = generateSM4Mac(dek, data, "1", null);
		
		long commandLength = dek.length() + data.length;
		
		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_APP.intValue(),
				"HsmSM4APIs.generatePBOCMac", commandLength, ret[0], startTime);
		return ret;
	}
    
	/**
	 * 加密机产生随机密钥
	 * @param keyType
	 * @param keyUsage
	 * @param kek
	 * @return
	 */
	public String[] generateRandomKey(String keyType, String keyUsage, String kek) {
		// The result is [code, working key, KCV, exported key].
		String[] ret = new String[] { "9999", null, null, null }; 
		
		SM4_KGL cmd = new SM4_KGL();
		cmd.init(null, keyType, keyUsage, kek);
		CryptoRequest(cmd);
		
		ret[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			ret[1] = cmd.getWorkingKey();
			ret[2] = cmd.getKCV();
			ret[3] = cmd.getExportedKey();
		} else {
			// On failure the raw request and response bytes are logged as hex at debug level, and
			// the command's text form is always logged as an error.
			if(logger.isDebugEnabled()) logger.debug("\u53d1\u5f80\u52a0\u5bc6\u673a\u7684\u62a5\u6587 [{}] ",Hex.toHexString(cmd.getCommandinByte()));
			if(logger.isDebugEnabled()) logger.debug("\u52a0\u5bc6\u673a\u8fd4\u56de\u7684\u62a5\u6587 [{}] ",Hex.toHexString(cmd.getResponseData()));
			logger.error("\u4e0e\u52a0\u5bc6\u673a\u4ea4\u4e92\u7684\u4e0a\u9001\u548c\u8fd4\u56de\u62a5\u6587 [{}] ",cmd.toString());
 		}
		
		return ret;
	}
    
	/**
	 * 生成SM4 MAC,直接使用传进来的dek.
	 * @param dek 数据密钥
	 * @param data 对其进行MAC明文数据
	 * @param chainMode 链接模式,0或1
	 * @param iv 初始化向量,可以传递null
	 * @return
	 */
	public String[] generateSM4Mac(String dek, byte[] data, String chainMode, String iv) {
		
		// A chain mode other than 0 or 1 returns 9999 without a request; the result is [code,
		// MAC].
		String[] ret = new String[] { "9999", null}; // 通道错误
		
		if (!"0".equalsIgnoreCase(chainMode) && !"1".equalsIgnoreCase(chainMode)) {
			return ret;
		} 	  
		
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;
		
		// 4096 bytes is 256 blocks, so intermediate MAC chunks stay block-aligned.
		byte[] srcByte = new byte[4*1024] ;
		
		int offset = srcByte.length;
		
		// Example with 10000 bytes: chunks 0..4096 and 4096..8192 go as MAC type 2, then the last
		// 1808 bytes from 8192 go as type 3, which returns the MAC.
		while (offset < data.length) {
			System.arraycopy(data, offset-4*1024, srcByte, 0, srcByte.length);
			String[] retBasic = magSM4basic(dek, srcByte, chainMode, "2", iv);
			
			if(!AbstractHsmCmd.isReturnCodeNormal(retBasic[0])){
				ret[0]=retBasic[0];
				return ret;
			}
			
			// The OV from a type 2 chunk becomes the IV of the next chunk.
			iv = retBasic[1];
			offset = offset + 4*1024;
		}
		
		if(offset >= data.length) {
			byte[] srcByte_Last = new byte[data.length-offset+4*1024];
			System.arraycopy(data, offset-4*1024, srcByte_Last, 0, data.length-offset+4*1024);
			
			String[] retBasic = magSM4basic(dek, srcByte_Last, chainMode, "3", iv);
			
		  // Both branches copy the code; the MAC is copied only on a normal return.
		  if(AbstractHsmCmd.isReturnCodeNormal(retBasic[0])){
			  ret[0]=retBasic[0];
			  ret[1]=retBasic[1];
		  } else {
			  ret[0]=retBasic[0];
		  }
		}
		
		return ret;
	}
	
	/**
	 * 生成SM4 MAC,使用MZG指令,直接使用传进来的dek.
	 * @param dek 数据密钥
	 * @param data 对其进行MAC明文数据
	 * @param chainMode 链接模式,0或1
	 * @param iv 初始化向量,可以传递null
	 * @return
	 */
	public String[] generateSM4Mac2(String dek, byte[] data, String chainMode, String iv) {
		
		// Chunks and chains exactly as generateSM4Mac does, but each request goes through
		// mzgSM4basic.
		String[] ret = new String[] { "9999", null}; // 通道错误
		
		if (!"0".equalsIgnoreCase(chainMode) && !"1".equalsIgnoreCase(chainMode)) {
			return ret;
		} 	  
		
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;
		
		byte[] srcByte = new byte[4*1024] ;
		
		int offset = srcByte.length;
		
		while (offset < data.length) {
			System.arraycopy(data, offset-4*1024, srcByte, 0, srcByte.length);
			String[] retBasic = mzgSM4basic(dek, srcByte, chainMode, "2", iv);
			
			if(!AbstractHsmCmd.isReturnCodeNormal(retBasic[0])){
				ret[0]=retBasic[0];
				return ret;
			}
			
			iv = retBasic[1];
			offset = offset + 4*1024;
		}
		
		if(offset >= data.length) {
			byte[] srcByte_Last = new byte[data.length-offset+4*1024];
			System.arraycopy(data, offset-4*1024, srcByte_Last, 0, data.length-offset+4*1024);
			
			String[] retBasic = mzgSM4basic(dek, srcByte_Last, chainMode, "3", iv);
			
		  if(AbstractHsmCmd.isReturnCodeNormal(retBasic[0])){
			  ret[0]=retBasic[0];
			  ret[1]=retBasic[1];
		  } else {
			  ret[0]=retBasic[0];
		  }
		}
		
		return ret;
	}
	
	/**
	 * 密钥导入密码加密机
	 * @param keyType 密钥类型
	 * @param encryptedKey 待导入密钥密文
	 * @param kek 密钥保护密钥
	 * @param keyUsage 密钥用途(8位数字),格式不符(如16进制校验值)时使用00000000
	 * @return 导入成功的密钥密文与KCV
	 */
	public String[] importKey(String keyType,String encryptedKey, String kek, String keyUsage) {
	  
	  // The result is [code, working key, KCV].
	  String[] ret = new String[] { "9999", null, null }; // 通道错误
	  
	  // Only exactly eight decimal digits are kept: 12345678 stays, while 1234ABCD, a shorter
	  // value or null becomes 00000000.
	  if(keyUsage==null || ! keyUsage.matches("\\p{Digit}{8}")){
		  keyUsage="00000000";
	  }
		
	  SM4_ZTL cmd = new SM4_ZTL();
	  // The command takes kek first, then keyType, keyUsage and encryptedKey, which differs from
	  // this method's parameter order.
	  cmd.init(null,kek,keyType,keyUsage,encryptedKey);
	  
	  CryptoRequest(cmd);
	  
	  ret[0] = cmd.getErrorCode();
	  
	  if (cmd.isReturnCodeNormal()) {
		ret[1] = cmd.getWorkingKey();
		ret[2] = cmd.getKCV();
	  }
	  
	  return ret;
	}
	
	/**
	 * 密钥导入密码加密机,使用Z2L指令
	 * @param keyType  密钥类型
	 * @param encryptedKey  待导入密钥密文
	 * @param kek  密钥保护密钥
	 * @param keyUsage 密钥用途(8位数字),格式不符(如16进制校验值)时使用00000000
	 * @return 导入成功的密钥与KCV
	 */
	public String[] importKey2(String keyType,String encryptedKey, String kek, String keyUsage) {
		
		// Applies the same keyUsage rule and init order as importKey, with an SM4_Z2L command.
		String[] ret = new String[] { "9999", null, null }; // 通道错误
		
		if(keyUsage==null || ! keyUsage.matches("\\p{Digit}{8}")){
			keyUsage="00000000";
		}
		
		SM4_Z2L cmd = new SM4_Z2L();
		cmd.init(null, kek, keyType, keyUsage, encryptedKey);
		
		CryptoRequest(cmd);
		
		ret[0] = cmd.getErrorCode();
		
		if (cmd.isReturnCodeNormal()) {
			ret[1] = cmd.getWorkingKey();
			ret[2] = cmd.getKCV();
		}
		
		return ret;
		
	}
   
	/**
	 * 密钥转出
	 * @param key 待导出密钥,在密码机上的密钥
	 * @param kek
	 * @param keyType 导出密钥类型, DEK或KEK
	 * 
	 * @return
	 */
	 public String[] keyExport(String key,String kek, String keyType) {
		
		// keyType must be DEK or KEK in any case; anything else returns 9997 without a request.
		// The result is [code, key, KCV].
		String[] ret = new String[] { "9999", null, null}; 	 
		
		if (!"DEK".equalsIgnoreCase(keyType) &&! "KEK".equalsIgnoreCase(keyType)) {
			ret[0] = "9997";
			return ret;
		}
		
		if("KEK".equalsIgnoreCase(keyType)) {
			// KEK exports go through SM4_L2Z.
			SM4_L2Z cmd = new SM4_L2Z();
			cmd.init(null,kek,key);
			
			CryptoRequest(cmd);
			
			ret[0] = cmd.getErrorCode();
		
			if (cmd.isReturnCodeNormal()) {
				ret[1] = cmd.getKey();
				ret[2] = cmd.getKCV();
			} 
		}else { //DEK
			// DEK exports go through SM4_LTZ.
			SM4_LTZ cmd = new SM4_LTZ();
			cmd.init(null,kek,key);
			
			CryptoRequest(cmd);
			
			ret[0] = cmd.getErrorCode();
		
			if (cmd.isReturnCodeNormal()) {
				ret[1] = cmd.getKey();
				ret[2] = cmd.getKCV();
			}
		}
		
		return ret;
	}
	
	/**
	 * PIN转加密
	 * @param trd
	 * @param key
	 * @param pbTemplate
	 * @param cipherPinBlockHex
	 * @param clear
	 * @param extendInfo
	 * @return
	 */
	public String[] translateEbankP(String trd, String key, String pbTemplate, String cipherPinBlockHex,
			byte[] clear, String extendInfo) {

		// The result is [code, encrypted PIN, its length], both taken as strings from the command.
		String[] ret = new String[] { "9999", null, null };

		// Both keys must be 56 hex digits. Otherwise the initial 9999 is returned without a
		// request.
		if (!trd.matches("\\p{XDigit}{56}")
				|| !key.matches("\\p{XDigit}{56}")) {
			return ret;
		} 

		// The PIN block must be 32 hex digits and clear exactly 16 bytes; otherwise 9997 is
		// returned.
		if (!cipherPinBlockHex.matches("\\p{XDigit}{32}")
				|| clear.length != 16) {
			ret[0] =  "9997";
			return ret;
		}
		
		byte[] clearPin = null;
		try {
			// The 16 decoded bytes are what the command receives as its clearPin argument.
			clearPin = Hex.decode(cipherPinBlockHex);
		} catch (Exception e) {
			ret[0] = "9997";
			String msg = "translateEbankP pinblock error! "+null;
			logger.error(msg);
			return ret;
		}
		
		SM4_PT2 cmd = new SM4_PT2();
		cmd.init(null, trd, key, pbTemplate, clearPin, clear, extendInfo);
		CryptoRequest(cmd);
        
		ret[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			ret[1] = cmd.getEncryptedPin();	
			ret[2] = cmd.getEncryptedPinLen();
		}
		
		return ret;
	}
	
	/**
	 * 
	 * @param srcKey
	 * @param dstKey
	 * @param srcCarNo
	 * @param dstCarNo
	 * @param cipherPinBlockHex
	 * @param srcPBTemplate
	 * @param dstPBTemplate
	 * @return
	 */
	public String[] translatePinblock(String srcKey, String dstKey, String srcCarNo, String dstCarNo,
			String cipherPinBlockHex, String srcPBTemplate, String dstPBTemplate) {

		// The result is [code, translated PIN block as hex]. The command is chosen from the source
		// and destination key lengths.
		String[] ret = new String[] { "9999", null };
		byte[] cipherPinBlock = null;
		
		StringBuilder builder;
		
		// A 72-digit source key with a 56-digit destination key expects a 16-hex-digit (8-byte)
		// PIN block; the other two branches expect 32 digits (16 bytes).
		if (srcKey.matches("\\p{XDigit}{72}") && dstKey.matches("\\p{XDigit}{56}")) {
			
			// 72位密钥转56位密钥
			if (!cipherPinBlockHex.matches("\\p{XDigit}{16}")) {
				ret[0] = "9997";
				return ret;
			} else {
				try {
					cipherPinBlock = Hex.decode(cipherPinBlockHex);
				} catch (Exception e) {
					ret[0] = "9997";
					builder = new StringBuilder();
					String msg = builder.append("translatePinblock pinblock error! ").append(cipherPinBlockHex).toString();
					logger.error(msg);
					return ret;
				}
			}
			
			// A 72-to-56 translation uses D2S_PTR.
			D2S_PTR cmd = new D2S_PTR();
			cmd.init(null, srcKey, dstKey, srcPBTemplate, dstPBTemplate, cipherPinBlock, srcCarNo, dstCarNo);
			CryptoRequest(cmd);
			
			ret[0] = cmd.getErrorCode();
			if (cmd.isReturnCodeNormal()) {
				ret[1] = Hex.toHexString(cmd.getEncryptedPin());
			}
			return ret;
			
		} else if (srcKey.matches("\\p{XDigit}{56}") && dstKey.matches("\\p{XDigit}{72}")) { 
			
			// 56位密钥转72位密钥
			if (!cipherPinBlockHex.matches("\\p{XDigit}{32}")) {
				ret[0] = "9997";
				return ret;
			} else {
				try {
					cipherPinBlock = Hex.decode(cipherPinBlockHex);
				} catch (Exception e) {
					ret[0] = "9997";
					builder = new StringBuilder();
					String msg = builder.append("translatePinblock pinblock error! ").append(cipherPinBlockHex).toString();
					logger.error(msg);
					return ret;
				}
			}
			
			// A 56-to-72 translation uses S2D_PTR with a 16-byte PIN block.
			S2D_PTR cmd = new S2D_PTR();
			cmd.init(null, srcKey, dstKey, srcPBTemplate, dstPBTemplate, cipherPinBlock, srcCarNo, dstCarNo);
			CryptoRequest(cmd);
			
			ret[0] = cmd.getErrorCode();
			if (cmd.isReturnCodeNormal()) {
				ret[1] = Hex.toHexString(cmd.getEncryptedPin());
			}
			return ret;
			
		} else if (srcKey.matches("\\p{XDigit}{56}") && dstKey.matches("\\p{XDigit}{56}")) {
			
			// 56位密钥转56位密钥
			if (!cipherPinBlockHex.matches("\\p{XDigit}{32}")) {
				ret[0] = "9997";
				return ret;
			} else {
				try {
					cipherPinBlock = Hex.decode(cipherPinBlockHex);
				} catch (Exception e) {
					ret[0] = "9997";
					builder = new StringBuilder();
					String msg = builder.append("translatePinblock pinblock error! ").append(cipherPinBlockHex).toString();
					logger.error(msg);
					return ret;
				}
			}
			
			// Both keys at 56 digits use SM4_PTR.
			SM4_PTR cmd = new SM4_PTR();
			cmd.init(null, srcKey, dstKey, srcPBTemplate, dstPBTemplate, cipherPinBlock, srcCarNo, dstCarNo);
			CryptoRequest(cmd);
			
			ret[0] = cmd.getErrorCode();
			if (cmd.isReturnCodeNormal()) {
				ret[1] = Hex.toHexString(cmd.getEncryptedPin());

			}
			return ret;
			
		} else {
			// Any other key length pairing, such as 72 and 72, returns the initial 9999 without a
			// request.
			return ret;
		}

	}
	
	/**
	 * 验证PBOC MAC 
	 * @param dek 数据密钥
	 * @param data 对其进行验证MAC明文数据
	 * @param macData 比较数据
	 * @return
	 */
	public String[] verifyPBOCMac(String dek, byte[] data, String macData) {
		
		// Verifies in chain mode 1 with the default IV; the recorded length also counts macData's
		// characters.
		long startTime = System.nanoTime();
		
		String[] ret = verifySM4Mac(dek, data, "1", null, macData);
		
		long commandLength = dek.length() + data.length + macData.length();
		
		StatService.getInstance().insertPerformance(
				StatService.TYPE_API_APP.intValue(),
				"HsmSM4APIs.verifyPBOCMac", commandLength, ret[0], startTime);
		return ret;
	}

	/**
     * 验证MAC
     * @param dek 数据密钥或DEK密钥密文
     * @param data 对其进行MAC明文数据
     * @param chainMode 链接模式
	 * @param iv 初始化向量,可以传递null
     * @param macData 比较数据
     * @return
     */
	public String[] verifySM4Mac(String dek, byte[] data, String chainMode, String iv, String macData) {
		
		// No chain mode check is made here. ret[1] is never set, so the outcome is the return code
		// alone.
		String[] ret = new String[] { "9999", null}; 
		
		iv = (iv == null || iv.length() == 0) ? HsmCmdConstant.DEFAULTSM4IV : iv;
		
		byte[] srcByte = new byte[4*1024] ;
		
		int offset = srcByte.length;
		
		while (offset < data.length) {
			System.arraycopy(data, offset-4*1024, srcByte, 0, srcByte.length);
			// Intermediate 4096-byte chunks use MAC type 2, and each carries macData along with
			// the chained IV.
			String[] retBasic = mavSM4basic(dek, srcByte, chainMode, "2", iv,macData);
			if(!AbstractHsmCmd.isReturnCodeNormal(retBasic[0])){
				ret[0]=retBasic[0];
				return ret;
			}
			iv = retBasic[1];
			offset = offset + 4*1024;
		}
		
		if(offset >= data.length) {
			byte[] srcByte_Last = new byte[data.length-offset+4*1024];
			System.arraycopy(data, offset-4*1024, srcByte_Last, 0, data.length-offset+4*1024);
			// The final chunk uses MAC type 3, and its code becomes the method's result.
			String[] retBasic = mavSM4basic(dek, srcByte_Last, chainMode, "3", iv,macData);
			ret[0] = retBasic[0];
		}
		
		return ret;
	}

}
