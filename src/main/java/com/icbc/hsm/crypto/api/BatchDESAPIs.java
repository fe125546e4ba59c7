/*
 * Sends DES encrypt or decrypt requests to a hardware security module through a shared connection
 * pool, and streams whole files through it chunk by chunk. The two request builders put a header
 * (a fixed marker, the command, the key, the mode and flag fields, the IV and a four-hex-digit
 * length) ahead of the raw data and send it with CryptoRequest. They then parse the hex-encoded
 * reply into a four-element array: return code, length, data as hex, and next IV. The file methods
 * read the source in fixed chunks and call a builder for each chunk, carrying the returned IV into
 * the next call. They write the decoded data to the destination and stop at the first code other
 * than "0000".
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsmv.socket.base.HostInfo;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchDESAPIs {
	
    private Logger logger =  LoggerFactory.getLogger(BatchDESAPIs.class);
    
	/**
	 * Returns {code, data length as hex text, data as hex, IV}. "9999" means no reply arrived (a
	 * null reply or an exception). "9998" means the first 32 reply bytes do not match the marker.
	 * "9997" means a parameter was rejected. Any other value is the module's own four-character
	 * code. The mode field is always "02", so only decryptBlockFlag changes the request shape.
	 */
	protected String[] ECBEncryption(HsmConnectionPool pool, String key, byte[] src, String iv, String decryptFlag, String decryptBlockFlag) {
		String cmd;
		// Any decryptFlag other than "1", including null, selects encryption.
		if ("1".equalsIgnoreCase(decryptFlag))
			cmd = "DES_DEC";
		else
			cmd = "DES_ENC";
		String strRep = null;
		String[] resultStr = { "9999", null, null, null };

		if (key != null && key.length() != 72 && !key.matches("\\p{XDigit}")) {
			logger.error("key error");
			return new String[] { "9997", null, null, null };
		}
		if("0".equalsIgnoreCase(decryptBlockFlag)&&"1".equalsIgnoreCase(decryptBlockFlag)&&"2".equalsIgnoreCase(decryptBlockFlag)){
			logger.error("block parm error");
			return new String[] { "9997", null, null, null };
		}

		// Four uppercase hex digits of the raw byte count; for example, 4104 bytes gives "1008".
		String strLength = String.format("%1$04X", src.length);
		// "02" selects ECB mode
		String head = "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE" + cmd + key + "02" + decryptBlockFlag + iv + strLength;
		// The header text is converted with the platform default charset, and the raw src bytes
		// are then appended as they are.
		byte[] headSend = head.getBytes();
		byte[] tostrPard = new byte[headSend.length + src.length];
		System.arraycopy(headSend, 0, tostrPard, 0, headSend.length);
		System.arraycopy(src, 0, tostrPard, headSend.length, src.length);
		try {
			// An exception here is only printed, so strRep stays null and the caller receives
			// "9999".
			byte[] rep = pool.CryptoRequest(tostrPard);
			if (null != rep) {
				strRep = Hex.toHexString(rep);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (strRep != null) {
			// response: message id, return code at hex 128-136, data length at 136-144, then data
			String RepID = strRep.substring(0, 64);
			String srepid = Strings.fromByteArray(Hex.decode(RepID));
			if (!srepid.equals("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE")) {
				return new String[] { "9998", null, null, null };
			}
			// Hex characters 128-136 are reply bytes 64-68, read as four ASCII characters such as
			// "0000".
			RepID = strRep.substring(128, 136);
			srepid = Strings.fromByteArray(Hex.decode(RepID));
			resultStr[0] = srepid;
			if (resultStr[0].equalsIgnoreCase("0000")) {
				byte[] byLen = Hex.decode(strRep.substring(136, 136 + 8));
				resultStr[1] = Strings.fromByteArray(byLen);
				if (decryptBlockFlag.equalsIgnoreCase("1")) {
					// The length field is the byte count as ASCII hex, doubled to count hex
					// characters; for example, "0010" means 16 bytes, which is characters 144-176.
					resultStr[2] = strRep.substring(144, Integer.parseInt(resultStr[1], 16) * 2 + 144);
					resultStr[3] = HsmCmdConstant.DEFAULTDESIV;
				}
				if (decryptBlockFlag.equalsIgnoreCase("2")) {
					// Flag "2" takes everything after the 72-byte reply header and ignores the
					// length field.
					resultStr[2] = strRep.substring(144);
					resultStr[3] = HsmCmdConstant.DEFAULTDESIV;
				}
				if (decryptBlockFlag.equalsIgnoreCase("0")) {
					resultStr[2] = strRep.substring(144, Integer.parseInt(resultStr[1], 16) * 2 + 144);
					resultStr[3] = HsmCmdConstant.DEFAULTDESIV;
				}
			}
		}
		return resultStr;
	}

	/**
	 * Uses the same framing and reply parsing as ECBEncryption, but the caller supplies the mode
	 * and padding fields, and splitFlag decides where the returned data ends and which IV is
	 * handed back.
	 */
	protected String[] Encryption(HsmConnectionPool  pool, String key, byte[] src,String iv,  String decryptFlag, String mode,String decryptPadding,String splitFlag){
		String cmd;
		if ("1".equalsIgnoreCase(decryptFlag)) {
			cmd = "DES_DEC";
		} else {
			cmd = "DES_ENC";
		}
		String strRep = null;
		String[] resultStr = {
				"9999",
				null, null ,null};
			if (key != null && key.length() != 72 && !key.matches("\\p{XDigit}")) {
				logger.error("key error");
				return new String[] { "9997", null, null, null };
			}
			if("0".equalsIgnoreCase(splitFlag)&&"1".equalsIgnoreCase(splitFlag)&&"2".equalsIgnoreCase(splitFlag)){
				logger.error("block type parm error");
				return new String[] { "9997", null, null, null };
			}
				// A null or empty IV falls back to the default, so the header always carries an IV
				// field.
				if(iv==null||iv.length()==0) iv=HsmCmdConstant.DEFAULTDESIV;
		String strLength = String.format("%1$04X", src.length);
		String head = "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE" + cmd + key + mode+ decryptPadding+splitFlag+iv+strLength;
		byte[] headSend = head.getBytes();
		byte[] tostrPard = new byte[headSend.length + src.length];
		System.arraycopy(headSend, 0, tostrPard, 0, headSend.length);
		System.arraycopy(src, 0, tostrPard, headSend.length, src.length);
		try {
			byte[] rep = pool.CryptoRequest(tostrPard);
			if (null != rep) {
				strRep = Hex.toHexString(rep);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (strRep != null) {
			String RepID = strRep.substring(0, 64);
			String srepid = Strings.fromByteArray(Hex.decode(RepID));
			if (!srepid.equals("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE")) {
				return new String[] {"9998", null, null, null };
			}
			RepID = strRep.substring(128, 136);
			srepid = Strings.fromByteArray(Hex.decode(RepID));
			resultStr[0] = srepid;
			if (resultStr[0].equalsIgnoreCase("0000")) {
				byte[] byLen = Hex.decode(strRep.substring(136, 136 + 8));
				resultStr[1] = Strings.fromByteArray(byLen);
				if (splitFlag.equalsIgnoreCase("1")) {
					resultStr[2] = strRep.substring(144, Integer.parseInt(resultStr[1], 16) * 2 + 144);
					// With flag "1", the bytes after the data are decoded as platform-charset text
					// and returned as the next IV; flags "0" and "2" return the default IV
					// instead.
					resultStr[3] = new String(Hex.decode(strRep.substring(Integer.parseInt(resultStr[1], 16) * 2 + 144)));
				}
				if (splitFlag.equalsIgnoreCase("2")) {
					resultStr[2] = strRep.substring(144);
					resultStr[3] = HsmCmdConstant.DEFAULTDESIV;
				}
				if (splitFlag.equalsIgnoreCase("0")) {
					resultStr[2] = strRep.substring(144, Integer.parseInt(resultStr[1], 16) * 2 + 144);
					resultStr[3] = HsmCmdConstant.DEFAULTDESIV;
				}
			}
		}
		return resultStr;
	}
	/**
	 * Processes srcFile in chunks of up to 4104 bytes, each sent with the block-only flag, and
	 * writes the decoded output to dstFile. Returns false on the first failing code, a missing
	 * data field or any exception. Returns true only after the loop completes and pool statistics
	 * are logged.
	 */
	public boolean TPFDfileDecryption(HostInfo hostInfo,String key, File srcFile, File dstFile,  String decryptFlag) {
		HsmConnectionPool pool = HsmConnectionPool.getInstance();
		// The pool is obtained with getInstance and initialised with the given host before any
		// request is sent.
		pool.quickInitPool(hostInfo);
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(srcFile), 1024 * 1024 * 4);
			bos = new BufferedOutputStream(new FileOutputStream(dstFile), 1024 * 1024 * 4);
			byte[] srcbuff = new byte[4096 + 8];
			String iv = HsmCmdConstant.DEFAULTDESIV;

			int rl;
			String[] results;
			int count = 1;
			do {
				rl = bis.read(srcbuff, 0, 4104);
				// While bytes remain, the whole buffer is sent and any returned IV is kept; once
				// available() reports zero, only the rl bytes just read are copied out and sent.
				if (bis.available() > 0) {
					results = this.ECBEncryption(pool,key, srcbuff, iv, decryptFlag, HsmCmdConstant.ENCRYPTION_BLOCK_ONLY);
					if (results[3] != null)
						iv = results[3];
				} else {
					byte[] temp = new byte[rl];
					System.arraycopy(srcbuff, 0, temp, 0, rl);
					results = this.ECBEncryption(pool,key, temp, iv, decryptFlag,HsmCmdConstant.ENCRYPTION_BLOCK_ONLY);
				}
				if (!"0000".equalsIgnoreCase(results[0])) {
					logger.error("[{}]第 [{}] 个4096字节数据包解密失败，return code：[{}]",Util.getDateTime(),count,results[0]);
					return false;
				}
				if(results[2]!=null)
				bos.write(Hex.decode(results[2]));
				else{
					return false;
				}
				// Progress is logged every 250 chunks; count is 1-based, so the first entry is at
				// count 250.
				if(count%250==0)
					logger.error("[{}]完成[{}]次解密，处理数据量：[{}]",Util.getDateTime(),count,count*4*1024);
				count++;				
			} while (bis.available() > 0);
			bos.flush();
			

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		pool.loggingPoolStat();
		return true;
	}

	/**
	 * Processes srcFile in chunks of up to 4096 bytes with the ECB mode and PKCS padding
	 * constants. Every chunk is marked non-final except the one read when available() reaches
	 * zero, which is sent with the final flag. Failure handling and the result are the same as in
	 * TPFDfileDecryption.
	 */
	public boolean fileEncryption(HostInfo hostInfo,String key, File srcFile, File dstFile,String decryptFlag) {
		HsmConnectionPool pool = HsmConnectionPool.getInstance();
		pool.quickInitPool(hostInfo);
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(srcFile), 1024 * 1024 * 4);
			bos = new BufferedOutputStream(new FileOutputStream(dstFile), 1024 * 1024 * 4);
			byte[] srcbuff = new byte[4096 ];
			int rl;
			String[] results;
			int count = 1;

			String iv = HsmCmdConstant.DEFAULTDESIV;
			do {
				rl = bis.read(srcbuff, 0, 4096);
				if (bis.available() > 0) {
					results = this.Encryption(pool,key, srcbuff, iv,decryptFlag,HsmCmdConstant.ENCRYPTION_MODE_ECB,HsmCmdConstant.ENCRYPTION_PAD_PKCS,
							HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL);
					// Only the non-final calls update the IV; the next chunk's header carries it.
					if (results[3] != null) {
						iv = results[3];
					}
				} else {
					byte[] temp = new byte[rl];
					System.arraycopy(srcbuff, 0, temp, 0, rl);
					results = this.Encryption(pool,key, temp, iv,decryptFlag,HsmCmdConstant.ENCRYPTION_MODE_ECB,HsmCmdConstant.ENCRYPTION_PAD_PKCS,
							HsmCmdConstant.ENCRYPTION_BLOCK_FINAL);
				}
				if (!"0000".equalsIgnoreCase(results[0])) {
					logger.error("[{}]第[{}]个[{}]字节数据包处理失败，返回码：[{}] ",Util.getDateTime(),count,rl,results[0]);
					return false;
				}
				// The reply data is hex, so it is decoded back to raw bytes before it is written.
				if (results[2] != null) {
					bos.write(Hex.decode(results[2]));
				}else
					return false;
				if(count%250==0)
					logger.error("[{}]完成[{}]次处理，处理数据量：[{}] ",Util.getDateTime(),count,count*4096);
				count++;

			} while (bis.available() > 0);
			bos.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Pool statistics are logged only on success; every false return skips this line.
		pool.loggingPoolStat();
		return true;

	}


}
