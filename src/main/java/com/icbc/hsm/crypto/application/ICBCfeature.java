/*
 * Combines calls to the hardware-security-module wrappers (HsmSM4APIs, HsmDESAPIs, HsmSM2APIs,
 * HsmRSAAPIs, EbankAPIs and related helpers) into larger operations for PIN blocks, digital
 * envelopes, key export and MACs, with a few ciphers run in process through Bouncy Castle engines.
 * Nearly every public method returns a String array whose element 0 is a return code checked with
 * AbstractHsmCmd.isReturnCodeNormal; each chain stops at the first abnormal code and returns that
 * reply as is. Envelope and PIN methods share a lazily built SM4 key pair held in static fields
 * and created by the synchronized getLocalValue: data enciphered under the DEK is imported or
 * exported with the KEK. DES envelope work keeps its own pair per instance. Most public methods
 * finish by reporting input length, success and start time to StatService.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.DataLengthException;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.Hsm3624offset;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.extend.JavaRSA;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICBCfeature {

	private static Logger logger = LoggerFactory.getLogger(ICBCfeature.class);
	/**
	 * Shared by all instances and threads and null until getLocalValue succeeds; callers read it
	 * outside the lock and enter getLocalValue only when either field of the pair is still null.
	 */
	private static String localDEK = null;
	private static String localKEK = null;

	/**
	 * DES counterpart of the static SM4 pair, but per instance: filled only by
	 * decDigitalEnvelopeRSA on its first successful run for this object, so every new object
	 * generates its own pair.
	 */
	private String localDESKEK = null;
	private String localDESDEK = null;

	/**
	 * 构造CUP标准的pinblock
	 * @param pin 明文pin
	 * @param cardno 银行卡号/cardno
	 * @return pinblock
	 * @throws Exception
	 */
	private static byte[] buildCUPPinblock(String pin, String cardno) throws Exception {
		// The PIN must be 4 to 12 decimal digits, so its length always fits the single hex digit
		// written after the leading 0.
		if (pin == null || !pin.matches("\\p{Digit}{4,12}")) {
			throw new Exception("pin error!");
		}

		// A null card number is allowed here and yields an all-zero PAN block; any other value
		// must be digits only.
		if (cardno != null && !cardno.matches("\\p{Digit}+")) {
			throw new Exception("pan error!");
		}

		// Lays out control nibble 0, the PIN length as one hex digit, the PIN, then F filler, and
		// cuts the result to 32 hex characters (16 bytes). Example: PIN 123456 gives 06123456
		// followed by 24 F characters.
		String strTemp0 = "0"
				+ String.format("%1$01X", Integer.valueOf(pin.length())).toString()
				+ pin
				+ "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

		strTemp0 = strTemp0.substring(0, 32);
		String strTemp1;
		if (null == cardno) {
			strTemp1 = "00000000000000000000000000000000";
		} else {
			// Exactly 12 digits are used as given; longer numbers drop the final digit and keep
			// the 12 before it, e.g. 1234567890123 becomes 123456789012; shorter numbers are
			// rejected.
			if (cardno.length() == 12) {
				strTemp1 = "";
			} else if (cardno.length() > 12) {
				cardno = cardno.substring(cardno.length() - 1 - 12, cardno.length() - 1);
			} else {
				throw new Exception("pan data error!");
			}
			// Twenty zero hex digits plus the 12 PAN digits make the 32 hex characters needed to
			// line up with strTemp0 for the XOR.
			strTemp1 = "0000" + "0000000000000000" + cardno;
		}

		// Both operands are 16 bytes, so the pinblock returned is always 16 bytes.
		return Util.Xor(Hex.decode(strTemp0), Hex.decode(strTemp1));
	}

	/**
	 * 数据补齐
	 * @param data
	 * @return 补齐后的数据
	 */
	private static byte[] dcepMacDataPadding(byte[] data) {
		int dataLen = data.length;
		// Remainder and paddingSize describe the partial last block; paddingSize is 16 when the
		// length is already a multiple of 16.
		int dataRemainder = dataLen % 16;
		int paddingSize = 16 - dataRemainder;
		// Despite its name this is the count of whole 16-byte blocks, and the branches below split
		// on whether the input holds at least one block.
		int remainder = dataLen / 16;
		String paddingValue = null;
		String padding80Block = "80000000000000000000000000000000";
		String dataValue = Hex.toHexString(data);
		// Inputs shorter than 16 bytes get 80, zeros to the block edge, then an extra whole block
		// starting with 80, so they always come out 32 bytes: 15 bytes becomes 15+1+16, 5 bytes
		// becomes 5+11+16, and an empty input takes the second branch with 1+15+16.
		if (paddingSize == 1 && remainder == 0) {
			// 补80后再补一个80开头的整块
			paddingValue = "8080000000000000000000000000000000";
		} else if (paddingSize > 1 && remainder == 0) {
			// 80(00^(k-1))后再补一个80开头的整块
			int paddingSizeK = paddingSize - 1;
			byte[] paddingSizeKArray = new byte[paddingSizeK];
			StringBuilder sb = new StringBuilder();
			sb.append("80").append(Hex.toHexString(paddingSizeKArray)).append(padding80Block);
			paddingValue = sb.toString();
		} else if (paddingSize == 16) {
			// 整块对齐时补一个80开头的整块
			paddingValue = padding80Block;
		} else if (paddingSize == 1 && remainder >= 1) {
			// 补80
			paddingValue = "80";
		} else if (paddingSize > 1 && remainder >= 1) {
			// 80(00^(k-1))
			int paddingSizeK = paddingSize - 1;
			byte[] paddingSizeKArray = new byte[paddingSizeK];
			paddingValue = "80" + Hex.toHexString(paddingSizeKArray);
		}
		// Every length lands in one branch, so paddingValue is set here. From 16 bytes up, 80 and
		// zeros fill to the next multiple of 16 (20 bytes gets 80 plus 11 zeros, giving 32), and
		// an exact multiple such as 16 gets a whole extra block, giving 32.
		String str = dataValue + paddingValue;
		byte[] ret = Hex.decode(str);
		return ret;
	}

	/**
	 * SM2私钥解密DigitalEnvelope
	 * @param key
	 * @param digitalEnvelope
	 * @return 0,返回码 1,去掉模式标识后的明文
	 */
	private String[] decryptKeyBySM2(String key, String digitalEnvelope) {
		// Deciphers in mode 2; element 2 of a normal reply holds the plaintext as hex, which is
		// then screened by its first three bytes.
		HsmSM2APIs sm2 = new HsmSM2APIs();
		String[] str;
		byte[] dataByte = Base64.decode(digitalEnvelope);

		try {
			str = sm2.decipherSM2(key, "2", dataByte);
		} catch (ParmErrorException e) {
			String errmsg = e.getMessage();
			logger.error(errmsg);
			// Parameter errors become a one-element array, so callers must not read element 1 when
			// the code is 9999.
			return new String[] { "9999" };
		}
		if (AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			String descyptData = str[2];
            if (logger.isDebugEnabled()) {
				logger.debug("decDigitalEnvelope sucess");
			}

            // The first three plaintext bytes act as a mode tag: two tag values map to 0000 and
            // one to 0001, and in each case the six hex characters of the tag are stripped from
            // the hex handed back. genDigitalEnvelope and genDigitalEnvelope2 write these tags on
            // the encrypting side.
            if (descyptData.substring(0, 6).equalsIgnoreCase("30327C") || descyptData.substring(0, 6).equalsIgnoreCase("30337C")) {

					str = new String[] { "0000",
							descyptData.substring(6, descyptData.length()) };
            } else if (descyptData.substring(0, 6).equalsIgnoreCase("30317C")) {

						str = new String[] { "0001",
								descyptData.substring(6, descyptData.length()) };
					} else {
						//PADDING is not legal 当不是2/3/1开头的时候，返回错误提示
						logger.error("decDigitalEnvelope parm error : DigitalEnvelope paddding error! 上送的是需要解密的数字信封DigitalEnvelope [{}] ",digitalEnvelope);
						// An unknown tag keeps the HSM reply array and only overwrites its code,
						// so elements 1 and 2 still hold the HSM data.
						str[0] = "9997" ;
			}
		}
		return str;
	}

	/**
	 * SM2加密
	 * @param key
	 * @param data
	 * @return 0,返回码 1,Base64格式的密文
	 */
	private String[] encryptKeyBySM2(String key,byte[] data){
		String[] str = new String[2];
		HsmSM2APIs sm2 = new HsmSM2APIs();
		String ciphertext ;
		try {
			// The hex ciphertext in element 2 is checked with isNormal, and the whole encryption
			// is repeated while one of its integer components is 31 bytes long.
			str = sm2.encipherSM2(key, "2", data);
		} catch (ParmErrorException e) {
			String errmsg = e.getMessage();
			logger.error(errmsg);
			str[0] = "9999";
			return str;
		}
		if(AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			ciphertext = str[2];

			int i =0;
			// At most ten further attempts are made; if every one gives a 31-byte component, the
			// last ciphertext is still returned with 0000.
			while( !isNormal(ciphertext) && i < 10) {
				logger.error("ANS.1 for SM2 encryption error!!!!!");
				i++;
				try {
					str = sm2.encipherSM2(key, "2", data);
				} catch (ParmErrorException e) {
					String errmsg = e.getMessage();
					logger.error(errmsg);
					str[0] = "9999";
					return str;
				}
				if(AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					ciphertext = str[2];
				}else {
					return str ;
				}
			}
			// Success converts the hex ciphertext to Base64, so callers get Base64 in element 1
			// rather than the hex the HSM produced.
			return new String[] { "0000",
					Base64.toBase64String(Hex.decode(ciphertext)) };
		}
		// An abnormal code from the first HSM call is passed through unchanged.
		return str;
	}

	/**
	 * 将卡号处理为len位：长度在11到len之间时左补0，长度在len到19之间时取末len位，否则返回null
	 * @param cardno
	 * @param len
	 * @return 处理后的卡号
	 */
	private static String extractPan(String cardno, int len) {
		// With len 16: 11 to 15 characters are left-padded with zeros, 16 are kept, 17 to 19 keep
		// the last 16 (1234567890123456789 becomes 4567890123456789); shorter or longer input
		// prints a message to standard output and yields null. No digit check is made, and a null
		// cardno throws NullPointerException.
		if (cardno.length() >= 11 && cardno.length() < len) {
			// pad zero until len
			cardno = padString(cardno, "0", len);
		}else if (cardno.length() == len) {
			// do nothing
		}else if(cardno.length() > len && cardno.length() <= 19){
			cardno = cardno.substring(cardno.length() - len, cardno.length());
		}else{
			System.out.println("cardno length not in(11,19)! ");
			return null;
		}
		return cardno;
	}

	/**
	 * 取不带校验位的12位pan，若卡号长度小于12，或者卡号中含有非法字符，则返回null
	 * @param cardno
	 * @return 12位pan
	 */
	private static String extractPan2(String cardno) {
		// Unlike extractPan this checks digits with GF.verifyNumber and drops the final digit: a
		// longer number keeps the 12 digits before the last one, e.g. 1234567890123456 gives
		// 456789012345.
		if (cardno.length() < 12 || !GF.verifyNumber(cardno)) {
			//长度不足12，或卡号中含有非法字符
			logger.error("cardno length < 12! 或者 cardno 含有非法字符 [{}]", cardno);
			return null;
		} else {
			if (cardno.length() != 12) {
				cardno = cardno.substring(cardno.length() - 13,
						cardno.length() - 1);
			}
			return cardno;
		}
	}

	/**
	 * 从key\pan解密后的pinblock中得到pin
	 * @param decryptionData
	 * @return pin
	 * @throws Exception
	 */
	private static String extractPin(byte[] decryptionData) throws Exception {
		// Expects the ASCII digits of the PIN followed by zero bytes to the end of the block, the
		// layout a zero-padded PIN has once deciphered.
		if (decryptionData == null) {
			throw new Exception("decipher fail!");
		}
		// index becomes the position of the first zero byte, which is also the PIN length; a block
		// with no zero byte at all is rejected.
		int index = -1;
		for (int i = 0; i < decryptionData.length; i++) {
			if (decryptionData[i] == 0) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			throw new Exception("decryption error!");
		}

		boolean flag = false;
		// Every byte before index must be an ASCII digit (48 to 57) and every byte from index to
		// the end must be zero; any other byte sets flag.
		for (int i = 0; i < decryptionData.length; i++) {
			if (i < index) {
				if (decryptionData[i] < 48 || decryptionData[i] > 57) {
					flag = true;
				}
			} else {
				if (i < decryptionData.length - 1) {
					if (decryptionData[i] != 0 || decryptionData[i] != decryptionData[(i + 1)]) {
						flag = true;
					}
				}
			}
		}
		// A flagged block makes index -1, so the substring below throws instead of returning a
		// PIN; pinblockTransferCBST catches that as a generic Exception.
		if (flag) {
			index = -1;
		}

		// Example: 31 32 33 34 00 00 00 00 gives index 4 and the PIN 1234.
		return new String(decryptionData).substring(0, index);
	}

	/**
	 * Builds the static localKEK/localDEK pair at most once while it succeeds; synchronized so
	 * concurrent first callers cannot build two pairs, and the null test is repeated inside
	 * because callers test the fields outside the lock.
	 */
	private static synchronized String[] getLocalValue() {

		String[] result = new String[1];
		HsmSM4APIs sm4 = new HsmSM4APIs();
		if(localKEK == null || localDEK == null){
			// A first 0010 key made with no wrapping key wraps a second 0010 key: that key's
			// element 1 becomes localKEK, and its element 3, imported under the first key as type
			// 0040, becomes localDEK. Callers rely on this pairing, enciphering with localDEK and
			// importing or exporting with localKEK.
			result = sm4.generateRandomKey("0010", null, null);
			if(AbstractHsmCmd.isReturnCodeNormal(result[0])){

				String[] tmp = sm4.generateRandomKey("0010", null, result[1]);
				if(AbstractHsmCmd.isReturnCodeNormal(tmp[0])){
					localKEK = tmp[1];

					tmp = sm4.importKey("0040", tmp[3], result[1], null);

					if(AbstractHsmCmd.isReturnCodeNormal(tmp[0])){
						localDEK = tmp[1];
					}
				}
				// On this path the caller gets the importKey reply or the failing
				// generateRandomKey reply; a failed import leaves localKEK set and localDEK null,
				// so the next call starts again with fresh keys.
				return tmp;

			}
		}

		// Reached when the pair already existed, giving a one-element 0000 array, or when the
		// first generation failed, whose reply is returned.
		if(localKEK == null || localDEK == null){
			return result ;
		}else{
			result[0] = "0000";

		}
		return result ;
	}

	/**
	 * 检查SM2密文ASN.1编码中的两个整数分量，长度为0x1F（31字节）时视为不正常，需要重新加密
	 * @param cipherHex hex格式的SM2密文
	 * @return 是否正常
	 */
	public static boolean isNormal(String cipherHex) {
		// Reads the DER encoding as hex: 3081 is a SEQUENCE with a one-byte length, then hex
		// offset 6 holds the first INTEGER tag 02 and offset 8 its length byte. A length of 1F (31
		// bytes) marks the ciphertext for retry; ciphertexts not starting with 3081 always count
		// as normal.
		if (cipherHex.startsWith("3081") && "02".equalsIgnoreCase(cipherHex.substring(6, 8))) {
			String xLength = cipherHex.substring(8, 10);
			if ("1F".equalsIgnoreCase(xLength)) {
				return false;
			}
			// Skips over the first INTEGER's content, two hex characters per byte after the 10
			// already read: length 20 (32 bytes) puts the second tag at 74 and its length at 76,
			// length 21 puts them at 76 and 78.
			int yTagStart = Integer.parseInt(xLength, 16) * 2 + 10;
			int yLengthStart = yTagStart + 2;
			if ("02".equalsIgnoreCase(cipherHex.substring(yTagStart, yLengthStart))
					&& "1F".equalsIgnoreCase(cipherHex.substring(yLengthStart, yLengthStart + 2))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 左补齐字符串
	 * @param str 原字符串
	 * @param pad 补齐字符
	 * @param len 目标长度
	 * @return 补齐后的字符串
	 */
	private static String padString(String str, String pad, int len) {
		// Inserts pad at the front count times; a str already at or beyond len comes back
		// unchanged because count is zero or negative. Each insert adds pad's full length, so only
		// a one-character pad ends exactly at len.
		StringBuilder builder = new StringBuilder(str);
		int count = len - builder.length();
		for (int i = 0; i < count; i++) {
			builder.insert(0, pad);
		}
		return builder.toString();
	}

	/**
	 * 对pinblock、Pan进行国密SM4算法格式翻译，采用随机生成的SM4密钥保护pinblock
	 * @param encryptedPinblock 源密钥加密下的pinblock
	 * @param sourceKey 源密钥
	 * @param account pan号
	 * @param discrete 离散数据
	 * @return 0,返回码 1,"SM4#随机密钥#pinblock密文#pan"
	 */
	public String[] IsopEnvlPTR(String encryptedPinblock,String sourceKey ,String account,String discrete){
		// Generates a fresh 0050 SM4 key, translates the pinblock from sourceKey to that key
		// passing the 12-digit PAN from extractPan2 as both card arguments, and packs key and new
		// pinblock into one string separated by #.
		long startTime = System.nanoTime() ;
		HsmSM4APIs sm4 = new HsmSM4APIs();
		String[] str = sm4.generateRandomKey("0050", "00000000", null);
		if(AbstractHsmCmd.isReturnCodeNormal(str[0])){
			String sm4Key = str[1];
			String cardno = extractPan2(account) ;
			if (cardno == null) {
				// An unusable account returns a one-element 9997 array after the random key has
				// already been generated.
				return new String[]{ "9997" } ;
			}

			String[] result = sm4.translatePinblock(encryptedPinblock, sm4Key, cardno,
					cardno, sourceKey, "0", "0");
			if(AbstractHsmCmd.isReturnCodeNormal(result[0])){
				String translatedPinblock = result[1] ;
				StringBuilder builder = new StringBuilder(4096);
				builder.append("SM4").append("#");
				builder.append(sm4Key).append("#");
				builder.append(translatedPinblock).append("#");
				builder.append(cardno);
				result[0] = "0000" ;
				result[1] = builder.toString() ;

				// Performance is recorded only on the success path; failures return without a
				// StatService entry.
				long strLenth = encryptedPinblock.length() + sourceKey.length() + account.length() ;
				StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.IsopEnvlPTR", strLenth, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
				return result;
			}else{
				return result;
			}
		}else{
			return str ;
		}
	}

	public String[] asmsMac(String key, byte[] data){
		long startTime = System.nanoTime() ;
		String[] str = null;
		// Only a 56-character key is passed on; any other length returns 9997 without an HSM call,
		// but the attempt is still recorded.
		if(key.length()==56 ){
			str = new HsmSM4APIs().generateSM4Mac(key, data, "0", null);
		}else{
			str = new String[]{ "9997" };
		}
		long strLenth = data.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.asmsMac", strLenth, AbstractHsmCmd.isReturnCodeNormal(str[0]), startTime);
		return str;
	}

	/**
	 * IC 卡数字信封解密
	 * @param modulus
	 * @param digitalEnvelope
	 * @return 导入后的密钥结果，"0001"(明文plainData)，"9997"(错误)
	 */
	public String[] decDigitalEnvelope(String modulus, String digitalEnvelope) {
		// Picks the algorithm from the shape of modulus: exactly 216 hex characters means SM2
		// through decryptKeyBySM2, otherwise a Base64-looking string means RSA through JavaRSA. A
		// 216-hex value also matches the Base64 pattern, so the order of the two tests matters.
		String[] decryptenvelope = null;
		// 判断模接算法

		if (modulus.matches("\\p{XDigit}{216}")) {
			// sm2 不用判断私钥数据是否存在，因为公钥是sm2的黑匣子模式，解密和公钥有关系
			decryptenvelope = decryptKeyBySM2(modulus, digitalEnvelope);
		} else if (modulus.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
			// rsa 私钥数据应该存在，解密
			decryptenvelope = JavaRSA.rsaDecrypt(modulus, digitalEnvelope);
		}

		HsmSM4APIs sm4 = new HsmSM4APIs();
		String[] result = new String[2];

		// Neither pattern matched, or the RSA helper gave null.
		if (decryptenvelope == null) {
			result[0] = "9997";
			return result;
		}
		// On 0000 the plaintext hex is enciphered under localDEK and the ciphertext imported under
		// localKEK as a 0040 key, so the caller receives the HSM's reference to the envelope key,
		// not its clear value.
		if ("0000".equalsIgnoreCase(decryptenvelope[0])) {
			String strdata = decryptenvelope[1];
			String[] str = null;
			// The shared pair is created on first use; a failed getLocalValue reply goes back to
			// the caller as is.
			if (localKEK == null || localDEK == null) {
				str = getLocalValue();
				if (str == null || !AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
			}

			result = sm4.encipherSM4(localDEK, Hex.decode(strdata), "0", "0", null);

			if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {

				result = sm4.importKey("0040", result[2], localKEK, null);

			}
		} else if ("0001".equalsIgnoreCase(decryptenvelope[0])) {
			// A 0001 envelope is not imported: the plaintext hex after the tag is returned in
			// element 1.
			String sm4Key = decryptenvelope[1];
			result[0] = "0001";
			result[1] = sm4Key;
		} else {
			result[0] = "9997";
		}
		return result;

	}

	/**
	 * IC 卡数字信封解密，解密后的明文为hex字符串再次hex编码的形式
	 * @param modulus
	 * @param digitalEnvelope
	 * @return 导入后的密钥结果，"0001"(明文plainData)，"9997"(错误)
	 */
	public String[] decDigitalEnvelope2(String modulus, String digitalEnvelope) {
		// Same flow as decDigitalEnvelope, except that the decrypted hex is itself hex text and is
		// decoded twice before enciphering.
		String[] decryptenvelope = null;
		// 判断模接算法
		if (modulus.matches("\\p{XDigit}{216}")) {

			// sm2 不用判断私钥数据是否存在，因为公钥是sm2的黑匣子模式，解密和公钥有关系
			decryptenvelope = decryptKeyBySM2(modulus, digitalEnvelope);
		} else if (modulus.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
			// rsa 私钥数据应该存在，解密
			decryptenvelope = JavaRSA.rsaDecrypt(modulus, digitalEnvelope);
		}

		HsmSM4APIs sm4 = new HsmSM4APIs();
		String[] result = new String[2];
		String exportedkey = null;
		if (decryptenvelope == null) {
			result[0] = "9997";
			return result;
		}
		if ("0000".equalsIgnoreCase(decryptenvelope[0])) {
			String strdata = decryptenvelope[1];
			String[] str = null;
			// Example: plaintext hex 41424344 becomes the text ABCD, and Hex.decode of that gives
			// the two bytes AB CD. This matches genDigitalEnvelope2, which hex-encodes the key's
			// hex text before encryption.
			String encipherdata = new String(Hex.decode(strdata));

			if (localKEK == null || localDEK == null) {
				str = getLocalValue();
				if (str == null || !AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
			}

			result = sm4.encipherSM4(localDEK, Hex.decode(encipherdata), "0", "0", null);

			if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
				exportedkey = result[2];
				result = sm4.importKey("0040", exportedkey, localKEK, null);

			}
		} else if ("0001".equalsIgnoreCase(decryptenvelope[0])) {
			String sm4Key = decryptenvelope[1];
			result[0] = "0001";
			result[1] = sm4Key;
		} else {
			result[0] = "9997";
		}
		return result;
	}

	/**
	 * IC 卡数字信封解密，供外系统使用
	 * @param privateKey RSA私钥
	 * @param digitalEnvelope Base64格式的数字信封
	 * @return 导入后的DES密钥结果
	 */
	public String[] decDigitalEnvelopeRSA(String privateKey, String digitalEnvelope) {
		// RSA-deciphers the Base64 envelope through DataProtecting.rsaDecipher, expects a
		// fixed-layout plaintext carrying a 16-byte key as hex text, and imports that key as a DES
		// key under this object's DES KEK.
		long startTime = System.nanoTime();
		HsmDESAPIs des = new HsmDESAPIs();
		String[] decrypted = DataProtecting.rsaDecipher(privateKey, Base64.decode(digitalEnvelope));
		if (!AbstractHsmCmd.isReturnCodeNormal(decrypted[0])) {
			return decrypted;
		}
		String keyHexStr = decrypted[1] ;
		if (logger.isDebugEnabled()) {
			logger.debug("RSA dec DigitalEnvelope success");
		}

		// The plaintext must be exactly 64 bytes (128 hex characters) with a fixed 29-byte prefix
		// and 3-byte suffix; the 32 bytes between them, hex offsets 58 to 122, hold the key
		// written as 32 hex characters.
		if (keyHexStr.length()==128
				&& keyHexStr.substring(0, 58).equalsIgnoreCase("7B0A09226B65795470223A092233222C0A09226E65774B6579223A0922")
				&& keyHexStr.substring(122, 128).equalsIgnoreCase("220A7D")) {

			// Decoding the middle once yields the key's hex text; Hex.decode below turns that text
			// into the 16 key bytes.
			String key = new String(Hex.decode(keyHexStr.substring(58, 122)));

			String[] str = null;
			// Builds the per-instance DES pair the way getLocalValue builds the SM4 one: a
			// temporary double-length key wraps a second one whose element 1 becomes localDESKEK
			// and whose element 3, imported under the temporary key, becomes localDESDEK. A
			// failing step returns its reply, and a half-built pair is rebuilt on the next call.
			if (localDESKEK == null || localDESDEK == null) {
				str = des.generateRandomKey("0010", HsmCmdConstant.DOUBLE, "00000000", null);
				if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
				String tmpKek = str[1];
				str = des.generateRandomKey("0010", HsmCmdConstant.DOUBLE, "00000000", tmpKek);
				if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
				localDESKEK = str[1];
				str = des.importKey("0040", str[3], tmpKek);
				if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
				localDESDEK = str[1];
			}

			// The clear key is enciphered in ECB mode without padding under localDESDEK and the
			// result imported as a 0040 key under localDESKEK.
			str = des.encipherECBNoPadding(localDESDEK, Hex.decode(key));

			if (AbstractHsmCmd.isReturnCodeNormal(str[0])) {
				String[] OKstr = des.importKey("0040", str[2], localDESKEK);
				long strLenth = privateKey.length() + digitalEnvelope.length();
				StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.decDigitalEnvelopeRSA", strLenth, AbstractHsmCmd.isReturnCodeNormal(OKstr[0]), startTime);
				return OKstr;
			}
			return str;

		}
		// Reached when length, prefix or suffix do not match; the RSA reply array is reused with
		// code 9997.
		logger.error("decDigitalEnvelope parm error : DigitalEnvelope paddding error! 上送的是需要解密的数字信封DigitalEnvelope[{}] ",digitalEnvelope);
		decrypted[0] = "9997";
		return decrypted;
	}

	/**
	 * CUP国密模式pinblock加密：
	 * 随机生成SM4密钥，经本地DEK加密后用本地KEK导入加密机；
	 * 用该随机密钥以SM4-ECB方式加密CUP格式pinblock。
	 * @param pin
	 * @param pan
	 * @return 0,返回码 1,"SM4#加密机保护的随机密钥#pin密文#cardno"
	 * @throws Exception
	 */
	public String[] encipherPin(String pin, String pan) throws Exception {
		// Makes a random 16-byte SM4 key in process, registers it with the HSM by enciphering it
		// under localDEK and importing the result under localKEK as a 0050 key, and separately
		// encrypts the pinblock with the same clear key in software.
		long startTime = System.nanoTime();
		SecureRandom sr= new SecureRandom();
		byte seed[] = new byte[16];
		sr.nextBytes(seed);
		String aesKeyPlain = Hex.toHexString(seed);

		HsmSM4APIs sm4 = new HsmSM4APIs();

		if (localKEK == null || localDEK == null) {
			String[] tmp = getLocalValue();
			if (tmp == null || !AbstractHsmCmd.isReturnCodeNormal(tmp[0])) {
				return tmp;
			}
		}
		String[] str = sm4.encipherSM4(localDEK, Hex.decode(aesKeyPlain),
				"0", "0", null);
		if(!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			return str ;
		}

		// aesKeyID, element 1 of the import, is the reference written into the output; besides the
		// HSM call above, the clear seed is used only for the software encryption below.
		str = sm4.importKey("0050", str[2], localKEK, null);
		if(!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			return str;
		}
		String aesKeyID = str[1];

		// pin and pan are validated only after the HSM calls, so a bad PIN throws after a key has
		// been imported; a null pan passes buildCUPPinblock but is then refused with 9997.
		byte[] cupPin = buildCUPPinblock(pin, pan);
		String cardno = pan == null ? null : ICBCfeature.extractPan2(pan) ;
		if (cardno == null) {
			return new String[]{ "9997" } ;
		}

		BlockCipher cipher = new SM4Engine();
		// seed is always 16 bytes and SM4 blocks are 16 bytes, so this check never fires.
		if ((seed.length % cipher.getBlockSize()) != 0) {
			throw new DataLengthException("data not block size aligned: data len:" + seed.length + "; block size:"
					+ cipher.getBlockSize());
		}
		StringBuilder builder = new StringBuilder(4096);
		{

			// BufferedBlockCipher without padding: the 16-byte pinblock is exactly one block,
			// giving 16 bytes, i.e. 32 hex characters of pinCipher.
			BufferedBlockCipher _cipher = new BufferedBlockCipher(cipher);
			_cipher.init(true, new KeyParameter(seed));

			byte[] result = new byte[_cipher.getOutputSize(cupPin.length)];
			int out1 = 0;
			try {
				out1 = _cipher.processBytes(cupPin, 0, cupPin.length, result, 0);
			} catch (Exception e) {

				throw e;
			}

			try {
				_cipher.doFinal(result, out1);
			} catch (Exception e) {

				throw e;
			}

			_cipher.reset();
			String pinCipher = Hex.toHexString(result);
			// Output layout SM4#key reference#pin ciphertext hex#12-digit PAN, the same shape
			// IsopEnvlPTR returns.
			builder.append("SM4").append("#");
			builder.append(aesKeyID).append("#");
			builder.append(pinCipher).append("#");
			builder.append(cardno);

			String[] ret = new String[] { "0000", builder.toString() } ;
			long strLenth = pin.length() + pan.length() ;
			StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.encipherPin", strLenth, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
			return ret ;
		}

	}

	/**
	 * FOVA专用的工银e行密码加密
	 * @param pan
	 * @param customCode
	 * @param keyBytes
	 * @return
	 */
	@Deprecated
	public String[] encryptFovaEbankPWD(byte[] pan, String customCode, byte[] keyBytes){
		// A new helper object is created per call and its reply returned unchanged.
		IcbcFeature4Fova fova = new IcbcFeature4Fova() ;
		return fova.encryptFovaEbankPWD(pan, customCode, keyBytes) ;
	}

	/**
	 * 导入DEK加密的两把BIFS密钥，再用KEK加密导出
	 * @param DEKa
	 * @param KEKa
	 * @param BIFS1
	 * @param BIFS2
	 * @param checkvalue1 BIFS1校验值，可为null
	 * @param checkvalue2 BIFS2校验值，可为null
	 * @return 0,返回码 1,bifs1导出密钥 2,bifs2导出密钥 3,bifs1导出校验值 4,bifs2导出校验值
	 */
	public String[] exportBIFSKey(String DEKa, String KEKa, String BIFS1,
			String BIFS2,String checkvalue1,String checkvalue2){
		//对参数长度和内容的检查

		if (DEKa == null || KEKa == null || BIFS1 == null
				|| BIFS2 == null|| !GF.verifyHex(DEKa, 56)
				|| !GF.verifyHex(KEKa, 56) || !GF.verifyHex(BIFS1, 32)
				|| !GF.verifyHex(BIFS2, 32) ) {
			// All four keys are required; DEKa and KEKa must be 56 hex characters and BIFS1 and
			// BIFS2 32; the check values may be null.
			return new String[]{ "9997" } ;
		}

		// Both BIFS keys are imported under DEKa first; only when both imports succeed is either
		// exported under KEKa, so a failure returns the failing reply with no partial result.
		KeyManagement Xb = new KeyManagement();

		//先导入BIFS1，再导入BISF2
		String[] str = Xb.importSM4key("DEK", DEKa, BIFS1, checkvalue1);
		String keyid1 ;
		if(AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			keyid1 = str[1];
			str = Xb.importSM4key("DEK", DEKa, BIFS2, checkvalue2);
			if(AbstractHsmCmd.isReturnCodeNormal(str[0])) {
				String keyid2 = str[1];

				HsmSM4APIs sm4 = new HsmSM4APIs();
				String BIFSa1;
				String BIFSa2;

				//导出密钥
				str = sm4.keyExport(keyid1, KEKa, "DEK");

				if(AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					BIFSa1 = str[1];
					String exportCheckvalue1 = str[2];
					// A supplied check value only needs to be a prefix of the check value the
					// export computes, compared case-sensitively here unlike exportBIFSKey2; a
					// mismatch returns code 1234 with elements 1 and 2 nulled.
					if (checkvalue1 != null) {

						if (!exportCheckvalue1.startsWith(checkvalue1)) {
							logger.error("exportSM4key fail, check value not match! 上送的是chekvalue [{}] ，导入加密机算出的是value [{}] ",
									checkvalue1, exportCheckvalue1.substring(0, checkvalue1.length()));
							str[0] = "1234" ;
							str[1] = null ;
							str[2] = null ;
							return str;
						}
					}else {
						// A null check value skips verification and only logs the computed value.
						logger.info("checkvalue送null默认不对工作密钥做校验，上送的是chekvalue [{}] ，加密机算chekvalue是 [{}] ",
								checkvalue1, exportCheckvalue1.substring(0, exportCheckvalue1.length()));
					}

					str = sm4.keyExport(keyid2, KEKa, "DEK");
					if(AbstractHsmCmd.isReturnCodeNormal(str[0])) {
						BIFSa2 = str[1];
						String exportCheckvalue2 = str[2];
						if (checkvalue2 != null) {

							if (!exportCheckvalue2.startsWith(checkvalue2)) {
								logger.error("exportSM4key fail, check value not match! 上送的是chekvalue [{}] ，导入加密机算出的是value [{}] ",
										checkvalue2, exportCheckvalue2.substring(0, checkvalue2.length()));
								str[0] = "1234" ;
								str[1] = null ;
								str[2] = null ;
								return str;
							}
						}else {
							logger.info("checkvalue送null默认不对工作密钥做校验，上送的是chekvalue [{}] ，加密机算chekvalue是 [{}] ",
									checkvalue2, exportCheckvalue2.substring(0, exportCheckvalue2.length()));
						}

						// Success array: code, BIFS1 and BIFS2 wrapped under KEKa, then their two
						// check values.
						str = new String[] { "0000", BIFSa1, BIFSa2, exportCheckvalue1, exportCheckvalue2};
					}

				}
			}
		}
		return str ;
	}

	/**
	 * 导入DEK加密的BIFS密钥，再用KEK加密导出
	 * @param DEKa
	 * @param KEKa
	 * @param BIFS
	 * @param checkvalue BIFS校验值，可为null
	 * @return 0,返回码 1,bifs导出密钥 2,导出密钥校验值
	 */
	public String[] exportBIFSKey2(String DEKa, String KEKa, String BIFS,
			String checkvalue) {

		// 对参数长度和内容的检查
		if (!GF.verifyHex(DEKa, 56)
				|| !GF.verifyHex(KEKa, 56) || !GF.verifyHex(BIFS, 32)
				|| (checkvalue != null && checkvalue.length() < 32 && !GF.verifyHex(checkvalue)) ) {
			// Rejects keys of the wrong length; a check value is refused only when it is both
			// shorter than 32 characters and not hex.
			return new String[]{ "9997" } ;
		}

		KeyManagement Xb = new KeyManagement();
		String[] str = Xb.importSM4key("DEK", DEKa, BIFS, checkvalue);
		String keyid1;
		if (AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			keyid1 = str[1];

			HsmSM4APIs sm4 = new HsmSM4APIs();
			String BIFSa1;

			// 导出密钥
			str = sm4.keyExport(keyid1, KEKa, "DEK");

			if (AbstractHsmCmd.isReturnCodeNormal(str[0])) {
				BIFSa1 = str[1];
				String exportCheckvalue = str[2];
				if (checkvalue != null) {

					// Both sides are uppercased, so the prefix match ignores case.
					if (!exportCheckvalue.toUpperCase().startsWith(checkvalue.toUpperCase())) {
						logger.error("exportSM4key fail, check value not match! 上送的是chekvalue [{}] ，导入加密机算出的是value [{}] ",
								checkvalue, exportCheckvalue.substring(0, checkvalue.length()));
						str[0] = "1234";
						str[1] = null;
						str[2] = null;
						return str;
					}
				} else {
					logger.info("checkvalue送null默认不对工作密钥做校验，上送的是chekvalue [{}] ，加密机算chekvalue是 [{}] ",
							checkvalue, exportCheckvalue);
				}
				// Success array: code, BIFS wrapped under KEKa, and its check value.
				str = new String[] { "0000", BIFSa1, exportCheckvalue };
			}
		}
		return str;
	}

	/**
	 * IC 卡数字信封生成
	 * @param modulus
	 * @param type 01：AES密钥明文 02：随机SM4密钥
	 * @param data
	 * @return 加密的返回值，"0000"（hex的返回值）
	 */
	public String[] genDigitalEnvelope(String modulus, String type, byte[] data){
		byte[] plainData = data;
		long startTime = System.nanoTime() ;
		String[] str = null;

		String sm4Key = null;
		// Type 01 sends the caller's 35 bytes as they are; type 02 creates a new SM4 key and sends
		// its clear value behind a three-byte mode tag; anything else returns 9997.
		if(type.equals("01")){
			if(data.length != 35){
				logger.error("AES clearKey length error: [{}] ", data.length);
				return new String[] { "9997" };
			}
			if (logger.isDebugEnabled()) {
				logger.debug("genDigitalEnvelope AES data length : [{}] ", data.length);
			}
		}else if(type.equals("02")){
			HsmSM4APIs sm4 = new HsmSM4APIs();

			if (localKEK == null || localDEK == null) {
				str = getLocalValue();
				if (str == null || !AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
			}

			// The new 0040 key comes back as an HSM reference (element 1, returned to the caller)
			// and wrapped under localKEK (element 3); deciphering element 3 with localDEK yields
			// its clear hex, which depends on the pair built by getLocalValue.
			str = sm4.generateRandomKey("0040", null, localKEK);

			if(!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
				return str;
			}

			sm4Key = str[1];

			String pinKey = str[3];

			str = sm4.decipherSM4(localDEK,Hex.decode(pinKey), "0","0", null);

			if(!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
				return str;
			}

			String aesKey = str[2];

			// Here the tag is followed by the clear key bytes directly, which is what
			// decDigitalEnvelope expects; genDigitalEnvelope2 instead hex-encodes the key's text.
			plainData = Hex.decode("30327C" + aesKey);
		}else{
			logger.error("genDigitalEnvelope parm error : algorithm id error! 上送的是SM4算法[{}] ",type);
			return new String[] { "9997" };
		}

		String[] result = null;

		// Encryption takes a 152-hex-character SM2 value where decryption tests for 216; any other
		// Base64-like value goes to RSA.
		if (modulus.matches("\\p{XDigit}{152}")) {
			// sm2 不用判断私钥数据是否存在，因为公钥是sm2的黑匣子模式，解密和公钥有关系
			result = encryptKeyBySM2(modulus, plainData);
		} else if (modulus.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
			// rsa 私钥数据应该存在，公钥算密文，Base64格式
			result = JavaRSA.rsaEncrypt(modulus, plainData);
		}
		// A failed encryption returns only its code; when no pattern matched the result is 9998.
		if(result != null){
			if(!"0000".equalsIgnoreCase(result[0])){
				return new String[] {result[0]};
			}
		}else{
			return new String[] { "9998" };
		}

		// Type 01 leaves element 2 null and puts the ciphertext in element 1; type 02 puts the key
		// reference in element 1 and the ciphertext in element 2.
		String[] ret = new String[3] ;
		if (type.equals("01")) {
			ret[0] = result[0] ;
			ret[1] = result[1] ;
		} else if(type.equals("02")){
			ret[0] = result[0] ;
			ret[1] = sm4Key ;
			ret[2] = result[1] ;
		}

		long strLenth = modulus.length() + type.length() ;
		if(data != null){
			strLenth += data.length ;
		}
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.genDigitalEnvelope", strLenth, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		return ret ;

	}

	/**
	 * IC 卡数字信封生成
	 *
	 * @param modulus 模
	 * @param type 01：AES密钥明文 02/03：随机SM4密钥 04/05：上送的SM4密钥
	 * @param data 密钥数据
	 * @return 加密的返回值，"0000"（hex的返回值）
	 */
	public String[] genDigitalEnvelope2(String modulus, String type, byte[] data){
		// Same outline as genDigitalEnvelope with two more SM4 types: 03 uses a different tag and
		// 04/05 wrap an existing key instead of generating one.
		byte[] plainData = data;
		String[] str = null;
		long startTime = System.nanoTime() ;
		String sm4Key = null;
		if(type.equals("01")){//1类型：模式标识 + AES加密
			if(data.length != 35){
				logger.error("AES clearKey length error: [{}] ", data.length);
				return new String[] { "9997" };
			}
			if (logger.isDebugEnabled()) {
				logger.debug("genDigitalEnvelope AES data length : [{}] ", data.length);
			}
		}else if(type.equals("02") || type.equals("03") ||type.equals("04") || type.equals("05")){//2/3类型：模式标识 + 明文  4/5类型：模式标识 + 密文
			HsmSM4APIs sm4 = new HsmSM4APIs();

			if (localKEK == null || localDEK == null) {//是否已经产生默认密钥KEKs,DEKs

				str = getLocalValue();
				if (str == null || !AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
			}
			String pinKey;
			// Types 04 and 05 read data as a String key reference and export it under localKEK;
			// types 02 and 03 generate a new 0040 key. Both paths leave the key wrapped under
			// localKEK in pinKey.
			if(type.equals("04") || type.equals("05")){
				sm4Key = new String(data);
				str = sm4.keyExport(sm4Key, localKEK, "DEK");
				if(!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
				pinKey = str[1];
			}else{
				str = sm4.generateRandomKey("0040", null, localKEK);
				if(!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
					return str;
				}
				sm4Key = str[1];
				pinKey = str[3];
			}

			//对pinKey进行解密 使用LOCALDEK
			str = sm4.decipherSM4(localDEK,Hex.decode(pinKey), "0","0", null);

			if(!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
				return str;
			}

			String aesKey = str[2];
			String sessionKey = null;
			// Types 02 and 04 put one tag before the key's hex text hex-encoded again, 03 uses the
			// other tag, and 05 sends the clear key bytes with no tag. Example: key text 0A1B
			// becomes 30413142 after the tag.
			if(type.equals("02") || type.equals("04")){
				sessionKey = "30327C" + Hex.toHexString(aesKey.getBytes());//通过数字信封32方式进行传输
			}else if(type.equals("05")){//不加模式标识
				sessionKey = aesKey ;
			}else {
				sessionKey = "30337C" + Hex.toHexString(aesKey.getBytes());//通过数字信封33方式进行传输
			}
			plainData = Hex.decode(sessionKey);
		}else{
			logger.error("genDigitalEnvelope parm error : algorithm id error! 上送的是SM4算法 [{}] ",type);
			return new String[] { "9997" };
		}

		String[] result = null;

		if (modulus.matches("\\p{XDigit}{152}")) {
			// sm2 不用判断私钥数据是否存在，因为公钥是sm2的黑匣子模式，解密和公钥有关系
			result = encryptKeyBySM2(modulus, plainData);
		} else if (modulus.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
			// rsa 私钥数据应该存在，公钥算密文，Base64格式
			result = JavaRSA.rsaEncrypt(modulus, plainData);
		}
		if(result != null){
			if(!"0000".equalsIgnoreCase(result[0])){
				return new String[] {result[0]};
			}
		}else{
			return new String[] { "9998" };
		}

		String[] ret = new String[3] ;
		if (type.equals("01")) {//模式标识 + AES加密
			ret[0] = result[0] ;
			ret[1] = result[1] ;
		} else if(type.equals("02") || type.equals("03") ||type.equals("04") || type.equals("05")){//模式标识 + 明文2/3 密文4/5
			ret[0] = result[0] ;
			ret[1] = sm4Key ;
			ret[2] = result[1] ;
		}

		long strLenth = modulus.length() + type.length() ;
		if(data != null){
			strLenth += data.length ;
		}
		// Recorded under the same label as genDigitalEnvelope, so the two methods are counted
		// together.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.genDigitalEnvelope", strLenth, AbstractHsmCmd.isReturnCodeNormal(ret[0]), startTime);
		return ret ;
	}

	/**
	 * 此方法用于生成面签码。
	 * @param sm4Key 面板pin加密密钥
	 * @param sm4pinblock 面板pin密文
	 * @param cardno 银行卡号/cardno
	 * @param baseDate 基础数据
	 * @param cbcKey cbc的密钥
	 * @return 0#面签码密文
	 */
	public String[] genFacecode(String sm4Key,byte[] sm4pinblock,String cardno, String baseDate,String cbcKey){
		long startTime = System.nanoTime() ;
		DataProtecting cipher = new DataProtecting();
		// Deciphers the SM4 pinblock in ECB mode through DataProtecting; element 1 is taken as the
		// clear pinblock hex.
		String[] str = cipher.decipherECBNoPadding(sm4Key, sm4pinblock);
		if(AbstractHsmCmd.isReturnCodeNormal(str[0])){
			String pin = str[1];
			// The card number is normalised to 16 digits; its 12 digits at offsets 3 to 14, the
			// rightmost 12 before the last digit, form the PAN field.
			String pan = extractPan(cardno, 16);
			if (pan == null) {
				return new String[]{ "9997" };
			}
			// Example: PAN 1234567890123456 gives 0000456789012345, which is XORed with the clear
			// pinblock to recover the PIN field.
			String tmp = "0000" + pan.substring(3, 15);
			byte[] xor = null;
			try {
				xor = GF.XOR(pin, tmp) ;
			} catch (Exception e) {
				e.printStackTrace();
			}

			tmp = Hex.toHexString(xor);
			// Only a leading byte 06, i.e. control nibble 0 and PIN length 6 as laid out by
			// buildCUPPinblock, is accepted, and the next six hex characters are the PIN digits;
			// any other block returns the decipher reply with code 9999.
			if("06".equalsIgnoreCase(tmp.substring(0,2))) {
				tmp = tmp.substring(2, 8);
				// SM3 is taken over the ASCII bytes of the six digits, XORed with baseDate's
				// bytes, then enciphered in SM4 CBC mode with cbcKey; on success the ciphertext is
				// Base64-encoded into element 1.
				String[] str1 = new DataIntegrity().sm3(tmp.getBytes());
				if(AbstractHsmCmd.isReturnCodeNormal(str1[0])){
					str1 = cipher.encipherCBCNoPadding(cbcKey, GF.bytesXor(Hex.decode(str1[1]),baseDate.getBytes()));

					long strLenth = sm4Key.length() + sm4pinblock.length + cardno.length() + cardno.length() + baseDate.length() + cbcKey.length();
					StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.genFacecode", strLenth, AbstractHsmCmd.isReturnCodeNormal(str1[0]), startTime);

					if (AbstractHsmCmd.isReturnCodeNormal(str1[0])) {
						byte[] data = Base64.encode(Hex.decode(str1[1])) ;
						str1[1] = new String(data) ;
					}

					return str1;
				}
				return str1;
			}else{
				str[0] = "9999" ;
			}
		}
		return str;
	}

	/**
	 * 3624 算偏移量
	 * @param sm4Key 面板pin加密密钥
	 * @param pinblock 面板pin密文
	 * @param pinLength pin长度参数
	 * @param cardno 客户卡号
	 * @return 偏移量结果
	 */
	public String[] genOffset(String sm4Key,String pinblock, byte[] pinLength, String cardno){
		long startTime = System.nanoTime() ;
		String pan = extractPan(cardno, 16) ;
		if (pan == null) {
			return new String[]{ "9997" };
		}
		// Builds 16 validation digits from the 16-digit PAN, offsets 0 to 10 then 10 to 14, so the
		// digit at offset 10 appears twice. Example: 1234567890123456 gives 1234567890112345.
		String validationData = pan.substring(0, 11) + pan.substring(10, 15);
		// 0123456789012345 is passed as the decimalisation table; the normalised PAN is passed as
		// well.
		String[] result =  new Hsm3624offset().generateOffset(sm4Key, pinblock,  "0123456789012345", validationData, "0", pinLength,  pan);

		long strLenth = sm4Key.length() + pinblock.length() + pinLength.length  + cardno.length() ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.genOffset", strLenth, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result ;
	}

	/**
	 * 计算8583 报文的mac 仅用于8583报文
	 * @return
	 */
	public String[] generate8583Mac(String key,byte[] plaintext){
		long startTime = System.nanoTime() ;
		byte[] data = null;
		// Pads with zero bytes to a multiple of 8, so a 13-byte message becomes 16 bytes.
		if(plaintext.length%8 == 0){
			data = new byte[plaintext.length];
			System.arraycopy(plaintext, 0, data, 0,	plaintext.length);
		}else{
			data = new byte[plaintext.length + 8 - plaintext.length%8];
			System.arraycopy(plaintext, 0, data, 0,	plaintext.length);
			for(int i = 0; i< 8-plaintext.length%8; i++){
				data[ data.length -1 -i] = 0x00;
			}
		}
		byte[] plain = {0,0,0,0,0,0,0,0};
		byte[] temp = new byte[8];
		// XORs all 8-byte blocks together; an empty message leaves eight zero bytes.
		for(int i = 0; i < data.length/8; i++){
			System.arraycopy(data, i*8, temp, 0, 8);
			plain = Util.Xor(plain, temp);
		}

		// The 8-byte XOR is sent as 16 uppercase hex characters in ASCII, not as raw bytes, so the
		// HSM MACs 16 bytes of text.
		String tmp = Hex.toHexString(plain).toUpperCase();

		String[] str = new HsmDESAPIs().generateDESMac(key, tmp.getBytes(), "0", null);
		long strLenth = key.length() + plaintext.length ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.generate8583Mac", strLenth, AbstractHsmCmd.isReturnCodeNormal(str[0]), startTime);
		return str;
	}

	/**
	 * DCEP 计算mac
	 * @return
	 */
	public String[] generateDcepMac(String key,byte[] plaintext){
		long startTime = System.nanoTime() ;
		long strLenth = 0L;
		String[] str ;
		// Null input or more than 33554432 bytes (32 MiB) returns 9999 and records length zero.
		if(plaintext == null || plaintext.length > 33554432) {
			str = new String[]{ "9999" };
		} else {
			byte[] data = dcepMacDataPadding(plaintext);
			str = new HsmSM4APIs().generateSM4Mac(key, data, "0", null);
			strLenth = plaintext.length ;
		}
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataIntegrity.generateDcepMac", strLenth, AbstractHsmCmd.isReturnCodeNormal(str[0]), startTime);
		return str;
	}

	/**
	 * 产生opop格式工银e行密码
	 */
	@Deprecated
	public String[] generateFovaEbankPWD(String ksk, String mac_address, String customCode,byte[] pan, byte[] data){
		IcbcFeature4Fova fova = new IcbcFeature4Fova() ;
		return fova.generateFovaEbankPWD(ksk,mac_address, customCode, pan, data) ;
	}

	/**
	 * 生成SM4密钥
	 * @param key 密钥加密密钥
	 * @return 0, sm4密钥密文
	 */
	public String[] generateSM4key(String key){
		long startTime = System.nanoTime() ;
		HsmSM4APIs hsm=new HsmSM4APIs();
		// Generates a 0010 key wrapped under key and returns the reply unchanged.
		String[] str=hsm.generateRandomKey("0010","00000000",key);
		long strLenth = key.length() ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.generateSM4key", strLenth, AbstractHsmCmd.isReturnCodeNormal(str[0]), startTime);
		return str ;
	}

	/**
	 * pinblock转换为工银e行格式
	 * @param pinblock 客户pinblock密文
	 * @param sourcekey 源密钥
	 * @param mac_address 客户mac_address/卡号
	 * @param pinMode 模式，只支持"0"
	 * @param updatekey 目标密钥
	 * @param DiscreteBuffer 离散数据
	 * @return 转换结果
	 */
	public  String[] isopEbankpPTR(String pinblock,String sourcekey,String mac_address,String pinMode,String updatekey,byte[] DiscreteBuffer){
		long startTime = System.nanoTime() ;
		String[] str = new String[2] ;
		str[0] = "9999";
		HsmSM4APIs sm4 = new HsmSM4APIs();
		long strLenth = 0L;
		// Every argument must be non-null and pinMode must be 0; otherwise no HSM call is made and
		// 9999 is returned with length zero recorded.
		if(pinMode!=null && pinblock!=null && sourcekey!=null && mac_address!=null && pinMode!=null && updatekey!=null && DiscreteBuffer!=null && pinMode.equals("0")){
			// The pinblock is translated into a one-off random key using mac_address as the card
			// number, then translateEbankP re-protects it under updatekey with DiscreteBuffer;
			// each step runs only after the previous one succeeds.
			str=sm4.generateRandomKey("0050", null, null);//生成随机key，不带用户标识
			if(AbstractHsmCmd.isReturnCodeNormal(str[0])){
				String srcKey = str[1];
				str=sm4.translatePinblock(pinblock, srcKey, mac_address, mac_address, sourcekey, "0", "0");
				if(AbstractHsmCmd.isReturnCodeNormal(str[0])){
					str=sm4.translateEbankP(srcKey, updatekey, "0", str[1], DiscreteBuffer, mac_address);
				}
			}
			strLenth = pinblock.length() + updatekey.length() + sourcekey.length() + mac_address.length() + DiscreteBuffer.length ;
		}
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.isopEbankpPTR", strLenth, AbstractHsmCmd.isReturnCodeNormal(str[0]), startTime);
		return str;
	}

	/**
	 * GCF重置密钥
	 * @param kek2
	 * @param kek3
	 * @param kwa1
	 * @param kwp2
	 * @param kk
	 * @return 加密机返回结果
	 */
	public String[] key4GCF(String kek2, String kek3, String kwa1, String kwp2, byte[] kk){
		long startTime = System.nanoTime() ;
		HsmDESAPIs dsApIs = new HsmDESAPIs();
		// Thin wrapper; the reply is returned unchanged, and a null argument throws when the
		// lengths are summed.
		String[] str= dsApIs.gcfResetKey(kek2, kek3, kwa1, kwp2, kk);
		long strLenth = kek2.length()+kek3.length()+kwa1.length()+kwp2.length()+kk.length ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.key4GCF", strLenth, AbstractHsmCmd.isReturnCodeNormal(str[0]), startTime);
		return str;
	}

	/**
	 * 用KEK导出KEK类型的密钥
	 * @param tr31Key 待导出的密钥
	 * @param kek 密钥加密密钥
	 * @return 导出结果
	 */
	public String[] keyExport(String tr31Key, String kek){

		HsmSM4APIs sm4 = new HsmSM4APIs();
		// Exports with type KEK, unlike the DEK exports elsewhere, and records no statistics.
		String[] result = sm4.keyExport(tr31Key, kek, "KEK");

		return result;
	}

	/**
	 * GCF重置密钥mac计算
	 * @param key
	 * @param kra
	 * @return
	 */
	public String[] mac4GCF(String key, byte[] kra){
		long startTime = System.nanoTime();
		HsmDESAPIs dsApIs = new HsmDESAPIs();
		String[] str= dsApIs.gcfResetKeyMac(key, kra);
		long strLenth = key.length()+kra.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.mac4GCF", strLenth, AbstractHsmCmd.isReturnCodeNormal(str[0]), startTime);
		return str;
	}

	/**
	 * 在DEK保护下加密工银e行密码数据
	 * @param dekKey 72位hex的DEK密钥密文
	 * @param blockvalue 40字节整数倍的数据
	 * @return 0,返回码 1,密文
	 */
	public String[] migrateEbankPWD(String dekKey, byte[] blockvalue){
		long startTime = System.nanoTime();
		// The key must be exactly 72 characters and the data a multiple of 40 bytes; an empty
		// array passes that test.
		if (dekKey == null || blockvalue == null
				|| dekKey.length() != 72 || (blockvalue.length) % 40 != 0) {
			logger.error("input error, DEK key must be 72 hex digit, data must be multis of 40 byte length");
			return new String[]{ "9999" };
		}
		HsmDESAPIs ds = new HsmDESAPIs();
		String[] result = ds.encipherDES(dekKey, blockvalue, "0", "0",null);
		long strLenth = dekKey.length() + blockvalue.length ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.migrateEbankPWD", strLenth, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);

		return result;
	}

	/**
	 * 钱包个人化数据生成
	 * @param sm2PublicKey SM2公钥，128位hex或"02|"开头的131位
	 * @param walletId 钱包id
	 * @param dek 待分散的数据加密密钥
	 * @param mak 待分散的报文加密密钥
	 * @param mak2 待分散的认证密钥
	 * @param derivisionData 32位hex分散数据
	 * @return 个人化结果
	 */
	public HashMap<String, String> personalizeData(String sm2PublicKey, String walletId, String dek, String mak, String mak2, String derivisionData) {
		long startTime = System.nanoTime();
		HashMap<String, String> result = new HashMap<String, String>();
		// Validation failures here return returnCode 9990 with an errorMessage entry instead of a
		// String array.
		if (derivisionData == null || !derivisionData.matches("\\p{XDigit}{32}")) {
			result.put("returnCode", "9990");
			result.put("errorMessage", "derivisionData must be 32 Hex value");
			return result;
		}
		// A 128-character key must be hex; a 131-character key only has to start with 02|, and its
		// other 128 characters are left to the HSM import.
		if (sm2PublicKey == null || (sm2PublicKey.length() != 128 && sm2PublicKey.length() != 131)
				|| (sm2PublicKey.length() == 128 && !sm2PublicKey.matches("\\p{XDigit}{128}"))
				|| (sm2PublicKey.length() == 131 && !sm2PublicKey.startsWith("02|"))) {
			result.put("returnCode", "9990");
			result.put("errorMessage",
					"sm2PublicKey is error! sm2PublicKey last digit is not 128 Hex, or length is not 128||131, or sm2PublicKey startsWith is not 02|");
			return result;
		}
		if (walletId == null || walletId.length() == 0) {
			result.put("returnCode", "9990");
			result.put("errorMessage", "id must not be null");
			return result;
		}

		// The last 128 characters are split into the first 64 and the last 64 and passed as the
		// two halves; the 02| prefix, if present, is dropped.
		String[] str = new HsmSM2APIs().sm2PubKeyImport("0",
				sm2PublicKey.substring(sm2PublicKey.length() - 128, sm2PublicKey.length() - 64),
				sm2PublicKey.substring(sm2PublicKey.length() - 64));
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "import sm2 publicKey fail");
			return result;
		}
		String pubKeyIndex = str[1];

		HsmSM4APIs sm4 = new HsmSM4APIs();
		// kekA wraps a second 0010 key kekB, and kekB's element 3 imported under kekA as 0040
		// becomes randomDek, the same construction getLocalValue uses.
		str = sm4.generateRandomKey("0010", null, null);
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "generate random KEKa fail");
			return result;
		}
		String kekA = str[1];

		str = sm4.generateRandomKey("0010", null, kekA);
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "generate random KEKb fail");
			return result;
		}
		String kekB = str[1];

		str = sm4.importKey("0040", str[3], kekA, null);
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "import random DEKb fail");
			return result;
		}
		String randomDek = str[1];

		// randomDek is exported under kekB and the result deciphered with randomDek; element 2 of
		// that reply, kekPlain, is what goes into the SM2 envelope as encTrsKey.
		str = sm4.keyExport(randomDek, kekB, "DEK");
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "export random DEKb fail");
			return result;
		}

		str = sm4.decipherECBNoPadding(randomDek, Hex.decode(str[1]));
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "decode fail");
			return result;
		}
		// kekPlain is hex: a 02| public key gets those bytes directly, while a plain 128-hex key
		// gets the mode tag followed by the hex text encoded again, as genDigitalEnvelope2 does
		// for type 02.
		String kekPlain = str[2];

		// "02|"开头的公钥直接加密，否则加上模式标识30327C
		str = encryptKeyBySM2(pubKeyIndex,
				sm2PublicKey.startsWith("02|") ? Hex.decode(kekPlain)
						: Hex.decode("30327C" + Hex.toHexString(kekPlain.getBytes())));
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "sm2 publicKey encipher KEK fail");
			return result;
		}
		String encTrsKey = str[1];

		// The wallet id character check runs only after the key work above, so an invalid id still
		// costs those HSM calls.
		if (!GF.verifyLetterDigit(walletId)) {
			result.put("returnCode", "9997");
			result.put("errorMessage", "walletid is not letter or digit,please check it");
			return result;
		}

		// 钱包id按80 00..补齐到16字节整数倍
		String paddedId = Hex.toHexString(walletId.getBytes()) + "8000000000000000000000000000000000";
		str = sm4.encipherCBCNoPadding(randomDek,
				Hex.decode(walletId.length() % 16 == 0 ? Hex.toHexString(walletId.getBytes())
						: paddedId.substring(0, (walletId.length() / 16 + 1) * 32)));
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "encipher id fail");
			return result;
		}
		// The CBC ciphertext from element 2 is returned Base64-encoded.
		String hardwareWalletId = Base64.toBase64String(Hex.decode(str[2]));

		// dek, mak and mak2 are each diversified with derivisionData and wrapped under kekB;
		// element 1 is returned as is and element 3 is Base64-encoded for the matching cipher
		// entry.
		str = sm4.diversifyKey(dek, kekB, derivisionData);
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "diversify dek fail");
			return result;
		}
		String dataEncKey = str[1];
		String cipherDataEncKey = Base64.toBase64String(Hex.decode(str[3]));

		str = sm4.diversifyKey(mak, kekB, derivisionData);
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "diversify mak fail");
			return result;
		}
		String messageEncKey = str[1];
		String cipherMessageEncKey = Base64.toBase64String(Hex.decode(str[3]));

		str = sm4.diversifyKey(mak2, kekB, derivisionData);
		if (!AbstractHsmCmd.isReturnCodeNormal(str[0])) {
			result.put("returnCode", str[0]);
			result.put("errorMessage", "diversify mak2 fail");
			return result;
		}
		String authKey = str[1];
		String cipherAuthKey = Base64.toBase64String(Hex.decode(str[3]));

		result.put("returnCode", "0000");
		result.put("authKey", authKey);
		result.put("cipherAuthKey", cipherAuthKey);
		result.put("messageEncKey", messageEncKey);
		result.put("cipherMessageEncKey", cipherMessageEncKey);
		result.put("dataEncKey", dataEncKey);
		result.put("cipherDataEncKey", cipherDataEncKey);
		result.put("hardwareWalletId", hardwareWalletId);
		result.put("encTrsKey", encTrsKey);
		result.put("randomDek", randomDek);
		long strLenth = sm2PublicKey.length() + walletId.length() + dek.length() + mak.length() + mak2.length() + derivisionData.length();
		// Testing the literal 0000 makes the statistic always report success; failures return
		// earlier without a record.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.personalizeData", strLenth, AbstractHsmCmd.isReturnCodeNormal("0000"), startTime);
		return result;
	}

	/**
	 * 使用DES密钥加密工银e行密码数据
	 * @param derKey 72位hex的DEK密钥密文
	 * @param magCbcMma 40字节的数据
	 * @return 0,返回码 1,密文
	 */
	public String[] protectEbankPWD(String derKey, byte[] magCbcMma) {
		long startTime = System.nanoTime();
		// The key must be exactly 72 characters and the data exactly 40 bytes.
		if (derKey == null || magCbcMma == null
				|| derKey.length() != 72 || magCbcMma.length != 40) {
			logger.error("input error, DEK key must be 72 hex digit, data must be 40 byte length");
			return new String[]{ "9999" };
		}

		HsmDESAPIs ds = new HsmDESAPIs();
		String[] result = ds.encipherDES(derKey, magCbcMma, "0", "0",null);
		long strLenth = derKey.length() + magCbcMma.length ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.protectEbankPWD", strLenth, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);

		return result;
	}

	/**
	 * RSA私钥解密
	 * @param key 私钥
	 * @param edata 密文数据
	 * @return 0,解密数据
	 */
	public String[] rsaDecrypt(String key, byte [] edata){
		long startTime = System.nanoTime();
		// Deciphers with mode 0 and returns the reply unchanged.
		String[] tmp = new HsmRSAAPIs().RSAdec(key, "0", edata);
		long strLenth = key.length() + edata.length ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.rsaDecrypt", strLenth, AbstractHsmCmd.isReturnCodeNormal(tmp[0]), startTime);
		return tmp;
	}

	/**
	 * 3624 校验偏移量
	 * @param sm4Key 面板pin加密密钥
	 * @param pinblock 面板pin密文
	 * @param pinLength pin长度参数
	 * @param cardno 客户卡号
	 * @param offset pin偏移量
	 * @return 校验结果
	 */
	public String[] verOffset(String sm4Key,String pinblock, byte[] pinLength, String cardno, String offset){
		long startTime = System.nanoTime();
		String pan = extractPan(cardno, 16) ;
		if (pan == null) {
			return new String[]{ "9997" };
		}
		// Builds the validation data the same way as genOffset, so an offset produced there is
		// checked against the same digits here.
		String validationData = pan.substring(0, 11) + pan.substring(10, 15);
		String[] result =  new Hsm3624offset().verifyOffset(sm4Key, pinblock,  "0123456789012345", validationData, "0", pinLength, offset, pan);


		long strLenth = sm4Key.length() + pinblock.length() + pinLength.length  + cardno.length() + offset.length() ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.verOffset", strLenth, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);

		return result;
	}

	/**
	 * DCEP验证mac
	 * @return
	 */
	public boolean verifyDcepMac(String key,byte[] plaintext,String mac1){
		long startTime = System.nanoTime();
		long strLenth = 0L;
		boolean flag = false;
		// Null or oversized input returns false without a statistic; the same dcepMacDataPadding
		// as generateDcepMac is applied so a MAC made there verifies here.
		if(plaintext == null || plaintext.length > 33554432) {
			return flag;
		}

		byte[] paddingData = dcepMacDataPadding(plaintext);
		String[] tmp = new HsmSM4APIs().verifySM4Mac(key, paddingData, "0", null, mac1);
		strLenth = plaintext.length ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataIntegrity.verifyDcepMac", strLenth, AbstractHsmCmd.isReturnCodeNormal(tmp[0]), startTime);
		if(AbstractHsmCmd.isReturnCodeNormal(tmp[0])) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 验证e行pin
	 * @param sm4Key
	 * @param smpb
	 * @param account
	 * @param pinmode
	 * @param pvv
	 * @param offset
	 * @return
	 */
	public boolean verifyEbankPin(String sm4Key,String smpb,byte[] account,String pinmode,String pvv,String offset){
		long startTime = System.nanoTime();
		boolean flag=false;
		EbankAPIs ep = new EbankAPIs();
		String[] tmp=null;
		// The key's length picks the algorithm: 56 hex characters go to SM4pinVerify, 72 to
		// TDESpinVerify; any other key returns false with no HSM call and no statistic.
		if(sm4Key.matches("\\p{XDigit}{56}")){//国密
			tmp=ep.SM4pinVerify(sm4Key, smpb, null,account,pinmode,pvv,offset);
		}else if(sm4Key.matches("\\p{XDigit}{72}")){//国际
			tmp=ep.TDESpinVerify(sm4Key, smpb, null,account,pinmode,pvv,offset);
		}
		if(tmp == null){
			return flag;
		}
		long strLenth = sm4Key.length() + smpb.length() + account.length + pinmode.length() + pvv.length() +offset.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.verifyEbankPin", strLenth, AbstractHsmCmd.isReturnCodeNormal(tmp[0]), startTime);
		if(AbstractHsmCmd.isReturnCodeNormal(tmp[0])){
			flag=true;
		}
		return flag;
	}

	/**
	 * 验证pin有效性，仅支持SM4密钥
	 * @param managementKey 56位hex的SM4密钥
	 * @param pin
	 * @param cardno
	 * @param offsetType
	 * @param offsetLength
	 * @param sm4
	 * @param aes
	 * @return
	 */
	public String[] verifyEbankPinValidate(String managementKey,byte[] pin,String cardno,int offsetType,int offsetLength, boolean sm4, String aes){
		long startTime = System.nanoTime();
		String[] tmp=null;
		EbankAPIs ep = new EbankAPIs();
		// Only a 56-hex-character key reaches the HSM; other keys get 9997 but are still recorded.
		if(managementKey.matches("\\p{XDigit}{56}")){
			tmp=ep.SM4pinValidate(managementKey, pin, cardno, offsetType, offsetLength, sm4, aes);
		}else{
			tmp = new String[]{ "9997" };
		}

		long strLenth = Util.getStrLenth(new String[]{managementKey, cardno, aes}) + pin.length ;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.verifyEbankPinValidate", strLenth, AbstractHsmCmd.isReturnCodeNormal(tmp[0]), startTime);
		return tmp;
	}

	/**
	 * PIN校验
	 * @param derKey
	 * @param pan
	 * @param cbcLength
	 * @param oppoData
	 * @param magCbcMa
	 * @param dormancy
	 * @return
	 */
	@Deprecated
	public boolean verifyFovaEbankPWD(String derKey, String pan, String cbcLength, byte[] oppoData, byte[] magCbcMa, String dormancy){
		IcbcFeature4Fova fova = new IcbcFeature4Fova() ;
		return fova.verifyFovaEbankPWD(derKey, pan, cbcLength, oppoData, magCbcMa, dormancy) ;
	}

  /**
   * 渠道密码密文转加密为合作方密码密文
   * @param type 转换类型 1/2/3/4
   * @param chanelDek 渠道DEK
   * @param chanelPinblock 渠道密码密文
   * @param coperationDek 合作方DEK
   * @param kek 解密合作方DEK的KEK（类型1/3）
   * @param pan 卡号（类型2/3/4）
   * @return 转换结果
   */
  public HashMap<String, String> pinblockTransferCBST(String type, String chanelDek, String chanelPinblock, String coperationDek, String kek, String pan){

	  long startTime = System.nanoTime();
	  HashMap<String,String> result = new HashMap<String,String>() ;
	  // type, chanelDek, chanelPinblock and coperationDek are required for every type; kek and pan
	  // are checked only for the types that use them.
	  if(type==null || chanelDek==null || chanelPinblock==null || coperationDek==null){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "parameter send null");
		  return result;
	  }
	  
	  if((type.equalsIgnoreCase("1") || type.equalsIgnoreCase("2") || type.equalsIgnoreCase("3") || type.equalsIgnoreCase("4") )==false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "type send error, type is "+type);
		  return result;
	  }
	  // Each rule below reads as: if type is in the set, the formats must hold. Types 1 and 2 need
	  // a 72-hex channel DEK and a 16-hex (8-byte) pinblock.
	  if((((type.equalsIgnoreCase("1") || type.equalsIgnoreCase("2")) == false) || (GF.verifyHex(chanelDek, 72) && GF.verifyHex(chanelPinblock, 16))) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" chanelDek is "+chanelDek +" chanelPinblock is "+chanelPinblock);
		  return result;
	  }
	  // Types 3 and 4 need a 56-hex channel DEK and a 32-hex (16-byte) pinblock.
	  if((((type.equalsIgnoreCase("3") || type.equalsIgnoreCase("4")) == false) ||( GF.verifyHex(chanelDek, 56) && GF.verifyHex(chanelPinblock, 32))) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" chanelDek is "+chanelDek +" chanelPinblock is "+chanelPinblock);
		  return result;
	  }
	  
	  // Types 1 and 3 need a 16-hex partner DEK and a 72-hex kek, which deciphers that DEK below.
	  if(((type.equalsIgnoreCase("1") || type.equalsIgnoreCase("3")) == false || (GF.verifyHex(coperationDek, 16) && GF.verifyHex(kek,72)) && kek != null) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" coperationDek is "+coperationDek +" kek is "+kek);
		  return result;
	  }
	  // Types 2 and 4 need a 56-hex partner DEK, which the HSM uses directly.
	  if(((type.equalsIgnoreCase("2") || type.equalsIgnoreCase("4")) == false || GF.verifyHex(coperationDek, 56)) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" coperationDek is "+coperationDek);
		  return result;
	  }
	  
	  // Types 2, 3 and 4 require pan to be numeric.
	  if((((type.equalsIgnoreCase("2") || type.equalsIgnoreCase("3") || type.equalsIgnoreCase("4")) == false )
			  ||( GF.verifyNumber(pan) &&  pan != null)) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" pan is "+pan);
		  return result;
	  }
	  
      DataProtecting dp = new DataProtecting() ;
	  String coperationPinblock = null;
      
      //////////////////////解密客户传过来的密码密文////////////////////////////////////////////
      if(type.equalsIgnoreCase("1")){
    	  // Type 1: the channel pinblock is deciphered to clear bytes and encrypted again in
    	  // software with 3DES under the partner key.
    	  String[] chanelPinblock_cip = dp.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(chanelPinblock_cip[0])){
    		  result.put("returnCode", chanelPinblock_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
    		  return result;
    	  }
    	  byte[] chanelPinblock_plain = Hex.decode(chanelPinblock_cip[1]);
    	  
    	  /////////////////解密合作方DEK////////////////////////////////////////////////////////
    	  String[] coperationDek_cip = dp.decipherECBNoPadding(kek, Hex.decode(coperationDek));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(coperationDek_cip[0])){
    		  result.put("returnCode", coperationDek_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding coperationDek fail");
    		  return result;
    	  }
    	  // The partner key's clear value comes back as hex, and its uppercase hex text, not the
    	  // decoded bytes, becomes the 3DES key: 8 clear bytes give 16 ASCII bytes, a two-key
    	  // DESede key.
    	  byte[] coperationDek_plain = (coperationDek_cip[1].toUpperCase()).getBytes();//转大写
    	  
    	  ////////////////软件运算////////////////////////////
    	  byte[] getcoperationPinblock = null ;
    	try {
			// The 8-byte pinblock is one DESede block, so the result is 8 bytes (16 hex
			// characters).
			getcoperationPinblock = softSymeticProcessData(coperationDek_plain, chanelPinblock_plain, "DESede", true);
		} catch (Exception e1) {
			result.put("returnCode", "9997");
			result.put("errorMessage", "softSymeticProcessData exception "+e1);
	  	  return result;
		}
    	coperationPinblock = Hex.toHexString(getcoperationPinblock);
      }
      if(type.equalsIgnoreCase("2")){
    	  // Type 2: the PIN is parsed from the zero-padded ASCII block with extractPin, rebuilt as
    	  // a pinblock with pan through buildCUPPinblock, and enciphered by the HSM under
    	  // coperationDek.
    	  String[] chanelPinblock_cip = dp.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(chanelPinblock_cip[0])){
    		  result.put("returnCode", chanelPinblock_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
    		  return result;
    	  }
    	  byte[] chanelPinblock_plain = Hex.decode(chanelPinblock_cip[1]);
    	  
    	  ///////////////解析明文pinblock//////////////
    	  String coperationPassword = null ;
          
          try {
			coperationPassword = extractPin(chanelPinblock_plain);
		} catch (Exception e1) {
			result.put("returnCode", "9997");
			result.put("errorMessage", "extractPin exception "+e1);
	  	  	return result;
		}
          
          byte[] tmp = null;
          try {
  			tmp = buildCUPPinblock(coperationPassword, pan) ;
  		} catch (Exception e) {
  			result.put("returnCode", "9997");
  			result.put("errorMessage", "buildCUPPinblock exception "+e);
  		  	return result;
  		}
    	  //////////////////解析后pinblock加密///////////////////////
    	  String[] coperationPinblock_cip = dp.encipherECBNoPadding(coperationDek, tmp);
    	  if(!AbstractHsmCmd.isReturnCodeNormal(coperationPinblock_cip[0])){
    		  result.put("returnCode", coperationPinblock_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
    		  return result;
    	  }
		  coperationPinblock = coperationPinblock_cip[1];
      }
      if(type.equalsIgnoreCase("3")){
    	  String[] chanelPinblock_cip = dp.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(chanelPinblock_cip[0])){
    		  result.put("returnCode", chanelPinblock_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
    		  return result;
    	  }
    	  
    	  byte[] chanelPinblock_plain = Hex.decode(chanelPinblock_cip[1]);
    	  // Type 3: the first clear byte is the PIN length and the PIN follows as that many hex
    	  // digits. Example: 06123456FF... gives length 6 and PIN 123456.
    	  int pinlength = Integer.parseInt(Hex.toHexString(chanelPinblock_plain).substring(0, 2), 16);
    	  
    	  String coperationPassword = Hex.toHexString(chanelPinblock_plain).substring(2, pinlength+2);
		  	
    	  //////////////判断是不是数字//////////
    	  if(GF.verifyNumber(coperationPassword) == false){
    		  result.put("returnCode", "9997");
    		  result.put("errorMessage", "CTPfeature pinTranslateCTB decryption error!");
    		  return result;
    	  }
    	  // Digits are checked before length; the PIN's ASCII bytes are then zero-padded to 8
    	  // bytes for a single 3DES block.
    	  if(pinlength > 8){
    		  result.put("returnCode", "9997");
    		  result.put("errorMessage", "when type is 3 , coperation password lenth is longer than 8!");
    		  return result;
    	  }
    	  byte[] coperationPassword_plain = new byte[8];
    	  System.arraycopy(coperationPassword.getBytes(), 0, coperationPassword_plain, 0, pinlength);
    	  
    	  ///////////////////解密合作方DEK////////////////////
    	  String[] coperationDek_cip = dp.decipherECBNoPadding(kek, Hex.decode(coperationDek));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(coperationDek_cip[0])){
    		  result.put("returnCode", coperationDek_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding coperationDek fail");
    		  return result;
    	  } 
    	  byte[] coperationDek_plain = (coperationDek_cip[1].toUpperCase()).getBytes();//转大写
    	  
    	  /////////////////软件运算////////////////////////////
    	  byte[] getcoperationPinblock ;
    	  try {
    		  getcoperationPinblock = softSymeticProcessData(coperationDek_plain, coperationPassword_plain, "DESede", true);
    	  } catch (Exception e1) {
    		  result.put("returnCode", "9997");
    		  result.put("errorMessage", "softSymeticProcessData exception "+e1);
    		  return result;
    	  }
    	  coperationPinblock = Hex.toHexString(getcoperationPinblock);  	  // 新加密后的pinblock

      }
      if(type.equalsIgnoreCase("4")){
    	  // Type 4 re-enciphers the clear 16 bytes from chanelDek to coperationDek with no
    	  // parsing.
    	  String[] chanelPinblock_cip = dp.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(chanelPinblock_cip[0])){
    		  result.put("returnCode", chanelPinblock_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
    		  return result;
    	  }
    	  String[] coperationPinblock_cip = dp.encipherECBNoPadding(coperationDek, Hex.decode(chanelPinblock_cip[1]));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(coperationPinblock_cip[0])){
    		  result.put("returnCode", coperationPinblock_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
    		  return result;
    	  }
    	  coperationPinblock = coperationPinblock_cip[1];
      }

      
      // errorMessage is stored as a null value on success, so the key is present but empty.
      result.put("returnCode", "0000");
      result.put("coperationPinblock", coperationPinblock);
      result.put("errorMessage", null);
      
      long strLenth = type.length() + chanelDek.length() + chanelPinblock.length() + coperationDek.length() ;
      // Success is always recorded because the literal 0000 is tested; failures return earlier
      // without a record.
      StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.pinblockTransferCBST", strLenth, AbstractHsmCmd.isReturnCodeNormal("0000"), startTime);
      
      return result;
  }
  
  
  /**
   * Variant that takes the channel pinblock as Base64 with a 16-byte IV for types 3 and 4, a
   * target size inLength, and optional clear bytes placed before and after the result; no card
   * number is involved.
   */
  public HashMap<String, String> pinblockTransferCBST(String type, String chanelDek, String chanelPinblock, String coperationDek, String kek, byte[] iv, byte[] plain_head, byte[] plain_dekcoperationPinblock, int inLength){

	  long startTime = System.nanoTime();
	  HashMap<String,String> result = new HashMap<String,String>() ;
	  // inLength must not be negative; its unit differs by type below.
	  if(type==null || chanelDek==null || chanelPinblock==null || coperationDek==null || inLength<0){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "parameter send null");
		  return result;
	  }
	  
	  if((type.equalsIgnoreCase("1") || type.equalsIgnoreCase("2") || type.equalsIgnoreCase("3") || type.equalsIgnoreCase("4") )==false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "type send error, type is "+type);
		  return result;
	  }
	  if((((type.equalsIgnoreCase("1") || type.equalsIgnoreCase("2")) == false) || (GF.verifyHex(chanelDek, 72) && GF.verifyHex(chanelPinblock, 16))) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" chanelDek is "+chanelDek +" chanelPinblock is "+chanelPinblock);
		  return result;
	  }
	  // Types 3 and 4 need a 56-hex channel DEK, a Base64 pinblock and an IV of exactly 16 bytes,
	  // which is handed to the CBC call as hex.
	  if((((type.equalsIgnoreCase("3") || type.equalsIgnoreCase("4")) == false) ||( GF.verifyHex(chanelDek, 56) && GF.verifyBase64(chanelPinblock) && (iv != null && iv.length == 16))) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" chanelDek is "+chanelDek +" chanelPinblock is "+chanelPinblock);
		  return result;
	  }
	  
	  if(((type.equalsIgnoreCase("1") || type.equalsIgnoreCase("3")) == false || (GF.verifyHex(coperationDek, 16) && GF.verifyHex(kek,72))) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" coperationDek is "+coperationDek +" kek is "+kek);
		  return result;
	  }
	  if(((type.equalsIgnoreCase("2") || type.equalsIgnoreCase("4")) == false || GF.verifyHex(coperationDek, 56)) == false){
		  result.put("returnCode", "9997");
		  result.put("errorMessage", "chanelDek send error, type is "+type+" coperationDek is "+coperationDek);
		  return result;
	  }
	  
      DataProtecting dp = new DataProtecting() ;
	  String coperationPinblock = null;
      
      //////////////////////解密客户传过来的密码密文////////////////////////////////////////////
	  String[] chanelPinblock_cip = null;
      // Types 1 and 2 decipher in ECB mode from hex, 3 and 4 in CBC mode from Base64 with the IV;
      // both give clear hex in element 1.
      if(type.equalsIgnoreCase("1") || type.equalsIgnoreCase("2")){
    	  chanelPinblock_cip = dp.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
      }else if(type.equalsIgnoreCase("3") || type.equalsIgnoreCase("4")){
	   	 //解密客户输入的密码密文
    	  chanelPinblock_cip = dp.decipherCBCWithIv(chanelDek, Base64.decode(chanelPinblock), Hex.toHexString(iv));
      }
	  if(!AbstractHsmCmd.isReturnCodeNormal(chanelPinblock_cip[0])){
		  result.put("returnCode", chanelPinblock_cip[0]);
		  result.put("errorMessage", "decipher(decipherECBNoPadding/decipherCBC) chanelPinblock fail, type is "+type+", chanelPinblock is "+chanelPinblock);
		  return result;
	  }
      
	  byte[] chanelPinblock_plain = Hex.decode(chanelPinblock_cip[1]);
	  // digstr is the clear length in bytes and drives the padding checks below.
	  int digstr = chanelPinblock_plain.length;
	  
      if(type.equalsIgnoreCase("1") || type.equalsIgnoreCase("3")){
    	  //解密合作方DEK，ecb方式
    	  String[] coperationDek_cip = dp.decipherECBNoPadding(kek, Hex.decode(coperationDek));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(coperationDek_cip[0])){
    		  result.put("returnCode", coperationDek_cip[0]);
    		  result.put("errorMessage", "decipherECBNoPadding coperationDek fail");
    		  return result;
    	  }
    	  // As in the other overload, the uppercase hex text of the partner key's clear value is
    	  // the DESede key.
    	  byte[] coperationDek_plain = (coperationDek_cip[1].toUpperCase()).getBytes();//转大写
    	  
    	  //////////////补0字节///////////////////////////
    	  byte[] coperationPassword_plain = chanelPinblock_plain ;
    	  // Type 3 zero-pads up to 8 bytes and refuses more than 8; type 1 encrypts the clear
    	  // bytes as they are, so they must already be whole 8-byte blocks.
    	  if(type.equalsIgnoreCase("3")){//明文密码补0到8字节
    		  if(digstr > 8){
    			  result.put("returnCode", "9997");
        		  result.put("errorMessage", "when type is 3 , coperation password lenth is longer than 8!");
        		  return result;
    		  }
    		  coperationPassword_plain = new byte[8];
        	  System.arraycopy(chanelPinblock_plain, 0, coperationPassword_plain, 0, digstr);
    	  }
    	  ////////////////软件运算////////////////////////////
    	  byte[] getcoperationPinblock ;
    	try {
			getcoperationPinblock = softSymeticProcessData(coperationDek_plain, coperationPassword_plain, "DESede", true);
		} catch (Exception e1) {
			result.put("returnCode", "9997");
			result.put("errorMessage", "softSymeticProcessData exception "+e1);
	  	  return result;
		}
		coperationPinblock = Hex.toHexString(getcoperationPinblock).toUpperCase();
		
		int coplength1 = coperationPinblock.length();
		
		// For types 1 and 3, inLength limits the hex-character count of the software ciphertext:
		// one 8-byte block gives 16, so inLength 16 passes and 15 fails.
		if(coplength1 > inLength){
			result.put("returnCode", "9997");
			result.put("errorMessage", "passCryptograph length is longer than inLength error, inLength is "+inLength+" passCryptograph length is "+coplength1);
	  	  return result;
		}


      }else if(type.equalsIgnoreCase("2") || type.equalsIgnoreCase("4")){
    	  if(type.equalsIgnoreCase("2")){
    		  //判断第一个0x00之后是否全为0x00
        	  for(int i=0; i<digstr; i++){
        		  // Type 2: from the first zero byte on, the clear block must be all zeros,
        		  // compared as hex against a zero string. Example: 31 32 33 34 00 00 00 00 passes
        		  // at i 4 because the tail is eight 0 characters.
        		  if(chanelPinblock_plain[i] ==0){
        			  String str0 = Hex.toHexString(chanelPinblock_plain);
        			  if(str0.substring(i*2).equalsIgnoreCase("0000000000000000".substring(0, digstr*2 - i*2)) == false){
        				  result.put("returnCode", "9997");
        				  result.put("errorMessage", "when type is "+type+" and chanelDek is 3EDSKey , decryptedData is not complement X'00' !");
        				  return result;
        			  }
        		  }
        	  }
    	  }
    	  
    	  ///////////////明文补0到inLength字节//////////////
          byte[] tmp = new byte[inLength] ;
    	  // For types 2 and 4, inLength counts bytes: the clear data is copied into an
    	  // inLength-byte zero array, so 4 bytes with inLength 8 gain four zero bytes, and longer
    	  // data is refused.
    	  if(digstr <= inLength){
    		  System.arraycopy(chanelPinblock_plain, 0, tmp, 0, digstr);
    	  }else{
    		  result.put("returnCode", "9997");
			  result.put("errorMessage", "when type is "+type+", coperation password lenth is longer than inLength!");
			  return result;	
    	  }

		  coperationPinblock = Hex.toHexString(tmp);
		  
      }
      
      // plain_head and plain_dekcoperationPinblock, when present, are added as hex before and
      // after the result.
      String coperationPassword = coperationPinblock.toUpperCase();
      
      //拼接明文头和尾
      if(plain_head != null && plain_dekcoperationPinblock == null){
    	  coperationPassword = Hex.toHexString(plain_head) + coperationPassword;
      }else if(plain_head == null && plain_dekcoperationPinblock != null){
    	  coperationPassword = coperationPassword + Hex.toHexString(plain_dekcoperationPinblock);
      }else if(plain_head != null && plain_dekcoperationPinblock != null){
    	  coperationPassword = Hex.toHexString(plain_head) + coperationPassword + Hex.toHexString(plain_dekcoperationPinblock);
      }
      
      // Types 1 and 3 return the assembled hex in clear, with the PIN part already encrypted in
      // software; types 2 and 4 have the HSM encipher the assembled bytes in CBC mode under
      // coperationDek.
      if(type.equalsIgnoreCase("1") || type.equalsIgnoreCase("3")){

          result.put("returnCode", "0000");
          result.put("coperationPinblock", coperationPassword);
    	  result.put("errorMessage", null);
      }else if(type.equalsIgnoreCase("2") || type.equalsIgnoreCase("4")){
    	  String[] str1 = dp.encipherCBC(coperationDek, Hex.decode(coperationPassword));
    	  if(!AbstractHsmCmd.isReturnCodeNormal(str1[0])){
    		  result.put("returnCode", str1[0]);
    		  result.put("errorMessage", "encipherCBC coperationPinblock fail ! type is "+type);
    		  return result;
          }
		  String coperationPinblock_e = str1[1];

		  result.put("returnCode", "0000");
		  result.put("coperationPinblock", coperationPinblock_e);
		  result.put("errorMessage", null);
      }
      
      
      long strLenth = type.length() + chanelDek.length() + chanelPinblock.length() + coperationDek.length() ;
      StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.pinblockTransferCBST", strLenth, AbstractHsmCmd.isReturnCodeNormal("0000"), startTime);
      
      return result;
  }

	/**
	 * 仅在F-CSSP应用下执行isopEbankpPTR转换
	 * @param pinblock
	 * @param sourcekey
	 * @param mac_address
	 * @param updatekey
	 * @param DiscreteBuffer
	 * @return 转换结果
	 */
	public String[] pinblockTransferCSSP(String pinblock, String sourcekey, String mac_address, String updatekey, byte[] DiscreteBuffer) {
		long startTime = System.nanoTime();
		String[] str = new String[2];
		str[0] = "9997";
		// Calls isopEbankpPTR with pinMode 0 only when HSMConstants.APP_NAME equals the value
		// tested here; otherwise it returns 9997 without any HSM call.
		String[] result = "F-CSSP".equals(HSMConstants.APP_NAME) ? isopEbankpPTR(pinblock, sourcekey, mac_address, "0", updatekey, DiscreteBuffer) : str;
		int strLenth = Util.getStrLenth(new String[]{pinblock, sourcekey, mac_address, updatekey});
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "ICBCfeature.pinblockTransferCSSP", strLenth, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	/**
	 * Runs a Bouncy Castle block cipher in process without padding. algo picks DESede, DES or SM4
	 * ignoring case, and the key length must be a multiple of the engine's block size, e.g. 16
	 * bytes passes for DESede with its 8-byte blocks.
	 */
	private static byte[] softSymeticProcessData(byte[] key, byte[] data, String algo, boolean encrypt) throws Exception	{
		Object cipher = null;
		BlockCipher engine ;

		if (algo.equalsIgnoreCase("DESEDE"))// 3Des
		{
			engine = new DESedeEngine();

		} else if (algo.equalsIgnoreCase("DES"))
		{
			engine = new DESEngine();
		}else if (algo.equalsIgnoreCase("SM4"))
		{
			engine = new SM4Engine();
		}
		else {
			engine = null;
		}


		if((key.length % engine.getBlockSize()) != 0) {
			throw new DataLengthException(
					"data not block size aligned: data len:"+ key.length + "; block size:"+engine.getBlockSize());
		}

		cipher = new BufferedBlockCipher(engine);

		if (algo.equalsIgnoreCase("DESEDE"))// 3Des
		{
			byte[] newKey;
			newKey = key;
			((BufferedBlockCipher)cipher).init(encrypt,
					new KeyParameter(newKey));
		} else {
			((BufferedBlockCipher)cipher).init(encrypt, new KeyParameter(key));
		}



		// With no padding the output is exactly the data length, and doFinal throws
		// DataLengthException when the data is not whole blocks, so callers must pass
		// block-aligned data.
		byte[] result = new byte[((BufferedBlockCipher)cipher).getOutputSize(data.length)];
		int out1 = 0;

		try{
			out1 = ((BufferedBlockCipher)cipher).processBytes(data, 0, data.length, result, 0);
		}catch(Exception e)
		{
			throw e;
		}

		try {
			((BufferedBlockCipher)cipher).doFinal(result, out1);
		} catch (Exception e) {
			throw e;
		}

		((BufferedBlockCipher)cipher).reset();
		// The cipher is reset before returning, and result holds only the processed blocks.
		return (result);

	}

}
