/*
 * Produces random numbers, preferably from the crypto host and otherwise from the JDK. getQRNum
 * sends a GetQRNum.Get request carrying a timestamp and a freshly derived tag. It decrypts the
 * returned data with SM4 under a key built from the reply's date and tag, and on any failure falls
 * back to local SecureRandom bytes. The overload can turn the hex result into a decimal string.
 * The length and tag of the last call stay in fields, so one instance should not serve concurrent
 * calls.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.GetQRNumBean;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRNum extends HSMResult {
	
	private Logger logger = LoggerFactory.getLogger(QRNum.class);

	private String length = null;

	private String tag = null;

	/**
	 * Salt and input are both fresh random bytes, so each call derives a different value.
	 */
	private byte[] generateRandom(int keyLen) throws Exception {
		SecureRandom srd = new SecureRandom();
		byte[] salt = new byte[20];
		srd.nextBytes(salt);
		byte[] obfInfo = new byte[32];
		srd.nextBytes(obfInfo);
		byte[] outKey = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, keyLen, salt, obfInfo, 16);
		return outKey;

	}

	public String getLength() {
		return this.length;
	}

	public String getQRNum(int keyLen) {
		// Values outside 1..4096 become 4096; for example, 0 and 5000 both request 4096.
		if (keyLen <= 0 || keyLen > 4096) {
			keyLen = 4096;
		}
		String qrnum = null;
		length = Integer.toString(keyLen);
		GetQRNumBean inBean = new GetQRNumBean();

		boolean gotNum = false;
		
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String DateStr = dateFormat.format(new Date());

			// PBKDF2生成秘钥
			tag = Hex.toHexString(generateRandom(16));
			// CMD命令
			inBean.setLength(length);
			inBean.setApiName("GetQRNum.Get");
			inBean.setDate(DateStr);
			inBean.setTag(tag);
			inBean.setFlag(HSMConstants.DOMESTIC_FLAG);
			// 加密机交易
			GetQRNumBean outBean = (GetQRNumBean) Communication.travel(inBean);

			// 加密机出错时，由finally中的软件方式产生
			String rtCode;
			if (outBean == null) {
				SetReturnCodeToBeanNullError("8999", inBean.mapToString());
			} else {
				rtCode = outBean.getReturnCode();
				if (isReturnCodeNormal(rtCode)) {
					qrnum = outBean.getOutData();
					// 解密加密机返回的数据
					String encKeyIV = (outBean.getDate() + outBean.getTag() + "00000000000000000000000000000000")
							.substring(0, 32);
					qrnum = Hex.toHexString(SymmetricCipher.blockCipher("SM4", "CBC", "PKCS5PADDING", false,
							new KeyParameter(Hex.decode(encKeyIV)), null, Hex.decode(qrnum)));

					gotNum = true;
					logger.info("getQRNum: from VerifyConnectionPool get QRNum success!");
				} else {
					SetReturnCodeAbnormal(rtCode, inBean.mapToString(), outBean.mapToString());
				}
			}
		} catch (Exception e) {
			logger.error("getQRNum: " + e.getMessage());
		} finally {
			// Also reached after an exception or an abnormal code; the fallback gives keyLen bytes
			// as 2*keyLen hex characters, for example 8 characters for keyLen 4.
			if (!gotNum) {
				byte[] random = new byte[keyLen];
				SecureRandom srd = new SecureRandom();
				srd.nextBytes(random);
				qrnum = Hex.toHexString(random);
				logger.info("getQRNum: from VerifyConnectionPool get QRNum fail, so from JAVA jdk get QRNum!");
			}
		}
		return qrnum;
	}

	public String getQRNum(int keyLen, String intFlag) {

		String qrnumHex = getQRNum(keyLen);
		String qrnumStr = qrnumHex;
		//keyLen为10进制的数的长度，而qrnumHex是16进制的数，返回字符串(qrnumStr)长度可能小于keyLen，
		//不满足keyLen长度的话，右补0，直到qrnumStr的长度到达keyLen
		if (intFlag.equals("1")) {
			// Example for keyLen 4: decimal "123" gets 8 zeros appended and is cut to "1230",
			// while a longer decimal is simply truncated to its first keyLen digits.
			BigInteger bi = new BigInteger(qrnumHex, 16);
			qrnumStr = bi.toString();
			if(qrnumStr.length() < keyLen){
				qrnumStr = qrnumStr + Hex.toHexString(new byte[keyLen]);
			}
			qrnumStr=qrnumStr.substring(0, keyLen);
		} else if (intFlag.equals("2")) {
			// 付款码

		}
		return qrnumStr;
	}

	public String getTag() {
		return this.tag;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
