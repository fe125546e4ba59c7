/*
 * Converts PIN blocks and messages between a per-session SM4 key and other bank keys. Almost every
 * method first derives a working key from the supplied symmetric key and a diversification input.
 * DiversifiedKeyGenerate does this in most methods; the CTB2 variants and importKey instead
 * encrypt the input under the key in ECB mode. The method then either decrypts an incoming block,
 * checks that the leading bytes are ASCII digits and re-encrypts the PIN under an output key, or
 * wraps and unwraps messages marked with the SM4_CBC_PKCS5PADDING# prefix. The class holds no
 * mutable state, so each call stands alone and the methods can be called in any order.
 */
package com.icbc.hsm.software.apiLib.internal;

import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.Pinblock;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.DiversifiedKeyGenerate;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * CTP解析方式API
 */
public class CTPfeature {

	/**
	 * Passed only to Rules.parmCheck in pinTranslate2, as the rule context for the output key
	 * check.
	 */
	private static final String API_NAME = "pin";

	/**
	 * 生成非标准格式PINBLOCK,  pinblock = pin xor tranPan
	 * @param pin 明文pin（4-12位数字）
	 * @param tranPan 交易pan（25位数字）
	 * @return 明文pinblock
	 * @throws Exception 
	 */
	private static byte[] buildNonstandardPinblock(final String pin, final String tranPan) throws Exception {
		// The regex accepts only 4 to 12 ASCII digits, so the length always fits in the single hex
		// digit written into the PIN field below.
		if(pin == null || !pin.matches("\\p{Digit}{4,12}")) 
			throw new Exception("pin error!");
		if(tranPan == null || !tranPan.matches("\\p{Digit}{25}"))
			throw new Exception("pan error!");
		// Builds the PIN field as "0", one hex length digit, the PIN, then F filler, cut to 16 hex
		// chars (8 bytes). Example: pin "1234" gives "041234FFFFFFFFFF"; a 12-digit pin gives "0C"
		// plus its 12 digits plus "FF".
		String tPin = ("0" + String.format("%1$01X", pin.length())  + pin + "FFFFFFFFFFFFFFF").substring(0,16);
		// The PAN is split at 11 digits from the right. The 14 leading digits get a "00" prefix,
		// giving 16 hex chars.
		String tPan = "00" + tranPan.substring(0, tranPan.length()-11);
		// The last 11 digits are framed as "00" + digits + "FFF", which is also 16 hex chars. The
		// two PAN halves are XORed to one 8-byte mask, and that mask is XORed with the PIN field.
		String tPanR = "00" + tranPan.substring(tranPan.length()-11) + "FFF";
		byte[] pass = Util.Xor(Hex.decode(tPan),Hex.decode(tPanR));
		byte[] pinblock = Util.Xor(Hex.decode(tPin),pass);
		return pinblock;
	}
	
	
	/**
	 * Holds no fields, so every instance behaves identically.
	 */
	public CTPfeature(){
		
	}

	
	/**
	 * 校验两个加密密码是否相同(SM4)
	 * @param key 密码密钥
	 * @param divInfo 分散因子信息
	 * @param pinblockLength 密码长度
	 * @param pinblock1	两个加密密码
	 * @param pinblock2
	 * @return
	 * @throws Exception
	 * 1、将key通过divInfo进行分散；
	 * 2、将pinblock1,pinblock2按ECB模式，SM_NOPADDING用key进行解密得到明文n1,n2;
	 * 3、前pinblockLength字节须为0-9，否则抛出异常；相等则返回true, 否则false。
	 */
	public boolean checkEncryptedPin(
			final IcbcSymmetricKeyParameter key, 
			final byte[] divInfo,
			final int pinblockLength, 
			final byte[] pinblock1, 
			final byte[] pinblock2) throws Exception{
		// key is not checked here; a null key fails inside key diversification instead.
		if(divInfo == null || pinblock1 == null || pinblock2 == null || pinblockLength <= 0)
			throw new Exception("checkEncryptedPin:input data is empty or length not greater than 0!");
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		HsmKeyParameter divedKey = divKey.generate(key, divInfo, "1");
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] bb1, bb2;
		try{
			bb1 = cipher.decipher(divedKey, pinblock1);
			bb2 = cipher.decipher(divedKey, pinblock2);
		} catch (Exception e){
			throw new Exception("CTPfeature checkEncryptedPin run  SM4 ECB NOPADDING decipher fail, exception:"+e.toString());
		}
		boolean isNumber = true;
		// Bytes 0x30 to 0x39 are the ASCII digits. Both blocks must have at least pinblockLength
		// bytes after decryption, or the direct indexing throws ArrayIndexOutOfBoundsException.
		for(int i=0; i<pinblockLength; i++){
			if(bb1[i]< 0x30 || bb1[i] > 0x39 || bb2[i]< 0x30 || bb2[i] > 0x39){
				isNumber = false;
			}
		}
		// A non-digit in either block fails the whole call instead of returning false, so false
		// always means two valid but different digit strings.
		if(isNumber == false){
			throw new Exception("checkEncryptedPin:the decrypted password is not 0-9!");
		}
		// Only the first pinblockLength bytes are compared; whatever follows in the decrypted
		// blocks is ignored.
		return new String(bb1,0,pinblockLength).equals(new String(bb2,0,pinblockLength));
	}


	/**
	 * CTB 加密报文的解密(SM4)
	 * @param key 解密密钥
	 * @param message 加密消息
	 * @param divInfo 解密密钥分散因子
	 * @throws Exception
	 * @return 明文消息；未带加密头部的消息原样返回
	 * 1、将key通过divInfo进行分散；
	 * 2、消息头部是"SM4_CBC_PKCS5PADDING#"，表示报文被加密，先去除头部；
	 * 3、SM4_CBC_PKCS5PADDING模式解密；
	 * 4、返回。
	 */
	public byte[] decryptMacCTB(
			IcbcSymmetricKeyParameter key, 
			byte[] message,
			byte[] divInfo
			)throws Exception {
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		// Diversification runs before the header test, so a diversification failure throws even
		// for a message that is returned unchanged.
		HsmKeyParameter divedKey = divKey.generate(key, divInfo, "1");
		ClearKeyParameter divedClearKey = (ClearKeyParameter) divedKey;
		// The prefix "SM4_CBC_PKCS5PADDING#" is exactly 21 bytes. A message of 21 bytes or less,
		// or null, is passed back as is.
		if(message != null && message.length > 21){
			byte[] messageHead = new byte[21]; //头部标识消息是加密的
			System.arraycopy(message, 0, messageHead, 0, 21);
			String messageHeadStr = new String(messageHead, "UTF-8");
			// The prefix is matched ignoring case. Without a match the original bytes are
			// returned, so callers cannot tell an unencrypted message from a decrypted one by type
			// alone.
			if(messageHeadStr.equalsIgnoreCase("SM4_CBC_PKCS5PADDING#")){
				Cipher cipher = Cipher.getInstance("SM4");
				// Everything after the 21-byte prefix is handed to decipherHash as a string.
				String str = new String(message).substring(21);
				message = cipher.decipherHash(divedClearKey, str);
			}
		}
		return message;
	}

	/**
	 * CTB 报文加密数据的解密(SM4)
	 * @param key 动态分散密钥1
	 * @param encDecMessage 加密数据
	 * @param destriInfo1 分散因子1
	 * @return byte[] 返回明文数据字节数组
	 */
	public byte[] decryptMacCTB2(
			IcbcSymmetricKeyParameter key,
			byte[] encDecMessage,
			byte[] destriInfo1) throws Exception {
			
		String decMessageMAC = new String(encDecMessage);
		// The text must split into exactly two parts. Any further '#' in the ciphertext, or an
		// empty ciphertext (split drops trailing empty strings), makes the length differ from 2,
		// and the input is returned unchanged.
		String[] encdKeyInfo = decMessageMAC.split("#");
		// Unlike decryptMacCTB, the prefix here is matched case-sensitively and without the
		// trailing '#'.
		if(encdKeyInfo.length == 2 && encdKeyInfo[0].equals("SM4_CBC_PKCS5PADDING"))
		{
			// 用key加密分散因子得到临时SM4密钥
			ClearKeyParameter divedMacKey = TempKeyBuilder.LoadKey("SM4", false, SymmetricCipher.blockCipher(key.getAlgorithm(), "ECB", "NOPADDING", true, key, null, destriInfo1, "1"));
			return Cipher.getInstance("SM4").decipherHash(divedMacKey, encdKeyInfo[1]);
		}
		return encDecMessage;
	}
	
	

	/**
	 * 使用SM4_CBC_PKCS5PADDING#加密报文数据(SM4)
	 * @param key 加密密钥
	 * @param message 明文消息 
	 * @param divInfo 加密密钥分散因子
	 * @return  返回加密后密文消息
	 * 1、将key通过divInfo进行分散；
	 * 2、SM4_CBC_PKCS5PADDING模式加密；
	 * 3、为密文消息添加"SM4_CBC_PKCS5PADDING#"头部；
	 * 4、返回
	 */
	public String encryptMacCTB(
			IcbcSymmetricKeyParameter key, 
			byte[] message,
			byte[] divInfo
			) throws Exception {
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		HsmKeyParameter divedKey = divKey.generate(key, divInfo, "1");

		ClearKeyParameter divedClearKey = (ClearKeyParameter) divedKey;
		Cipher cipher = Cipher.getInstance("SM4");
		// The same key, diversification input and prefix are accepted by decryptMacCTB, so the two
		// methods form an encrypt/decrypt pair.
		String encMessage = cipher.encipherHash(divedClearKey, message);
		String messageHeadStr = "SM4_CBC_PKCS5PADDING#";
		return messageHeadStr+encMessage;
	}

	/**
	 * CTB 报文数据加密(SM4)
	 * @param key 动态分散密钥1
	 * @param decDecMessage 解密数据
	 * @param destriInfo 分散因子1
	 * @return String 返回带"SM4_CBC_PKCS5PADDING#"头部的密文数据
	 */
	public String encryptMacCTB2(
			IcbcSymmetricKeyParameter key,
			byte[] decDecMessage,   //解密后的MAC或敏感数据
			byte[] destriInfo) throws Exception {
			
		// 用key加密分散因子得到临时SM4密钥
		ClearKeyParameter divedMacKey = TempKeyBuilder.LoadKey("SM4", false, SymmetricCipher.blockCipher(key.getAlgorithm(), "ECB", "NOPADDING", true, key, null, destriInfo, "1"));
		// The key is derived as in decryptMacCTB2, but the body is produced by encipherHash2
		// rather than encipherHash.
		return "SM4_CBC_PKCS5PADDING#"+Cipher.getInstance("SM4").encipherHash2(divedMacKey, decDecMessage);
	}
	
	
	
	/**
	 * 生成密钥交换报文并加密(兼容国密密钥报文)
	 * @param asymmetkey SM2公钥key/SM2私钥key，用于加载ZMK
	 * @param symmetKey SM4或DES密钥，用于加载WK
	 * @param divInfo WK导出使用的分散因子，为空时使用16字节0x00
	 * @return  
	 * 分别返回以SM2密钥加密的ZMK加密数据、以ZMK加密的WK加密数据；
	 * 以ZMK和WK分别加密的16字节0x30验证数据及16字节0x00验证数据
	 * @throws Exception 
	 * 1、生成ZMK，使用SM2密钥对ZMK进行加密，并转换为SM2-C1|C2|C3结构；
	 * 2、将symmetKey通过divInfo进行分散得到WK，用ZMK加密WK；
	 * 3、用ZMK和WK分别加密16字节0x30和16字节0x00；
	 */
	public HashMap<String, String> exchangeKey(
			HsmKeyParameter asymmetkey,
			IcbcSymmetricKeyParameter symmetKey,
			byte[] divInfo) throws Exception {
		// A missing or empty diversification input is replaced by 16 zero bytes, so
		// diversification always receives input.
		if(divInfo == null || divInfo.length ==0){
			divInfo = new byte[16];
		}
		HashMap<String, String> res = new HashMap<String, String>();
		HsmKeyParameter key;
		KeyManager km = KeyManager.getInstance("SM4");
		KeyManager.KeyHolder keyHolder;
		// Only the two known asymmetric key types can wrap the new 16-byte SM4 key; any other type
		// is rejected before any key material is produced.
		if(asymmetkey instanceof IcbcAsymmetricKeyParameter){
			keyHolder = km.exchangeKey((IcbcAsymmetricKeyParameter)asymmetkey, 16);
		}else if(asymmetkey instanceof ClearKeyParameter) {
			keyHolder = km.exchangeKey((ClearKeyParameter)asymmetkey, 16);
		}else{
			throw new Exception("asymmetricKey type error!");
		}
		// The wrapped key comes back as hex and is decoded and reordered into SM2 C1|C2|C3 form
		// before it is stored as ZMKbySM2.
		byte[] C1C2C3 = AsymmetricCipher.reformatC1C2C3(Hex.decode(keyHolder.getWappedExportedKey()));
		key = keyHolder.getHsmKeyParameter();
		
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] validDoubleKey = new byte[16]; // 双倍长验证数据
		byte[] validSingleKey = new byte[16]; // 单倍长验证数据
		// The check values are two fixed 16-byte blocks, one all 0x30 and one all 0x00. Each is
		// one SM4 block, so ECB with no padding yields 16 bytes per value.
		Arrays.fill(validDoubleKey, (byte)0x30);
		Arrays.fill(validSingleKey, (byte)0x00);
		
		res.put("ZMKbySM2", Hex.toHexString(C1C2C3));
		DiversifiedKeyGenerate divigen = new DiversifiedKeyGenerate();
		ClearKeyParameter dubpin = (ClearKeyParameter) divigen.generate(symmetKey, divInfo, "1");

		// The raw bytes of the diversified key are encrypted under the ZMK with no padding, so
		// their length must be a multiple of the 16-byte SM4 block.
		res.put("WKbyZMK", Hex.toHexString(cipher.encipher(key, ((KeyParameter)dubpin.getBCkey()).getKey())));	
		// Each check value is produced under both the ZMK and the WK, so the receiver can verify
		// both keys after unwrapping.
		res.put("DualZMKvalid", Hex.toHexString(cipher.encipher(key, validDoubleKey)));
		res.put("DualWKvalid", Hex.toHexString(cipher.encipher(dubpin, validDoubleKey)));
		res.put("NonDualZMKvalid",Hex.toHexString(cipher.encipher(key, validSingleKey)));
		res.put("NonDualWKvalid",Hex.toHexString(cipher.encipher(dubpin, validSingleKey)));
		return res;
	}

	/**
	 * 获取密码长度(SM4)
	 * @param key  动态分散密钥
	 * @param divInfo 分散因子数据
	 * @param pinblock 密文pinblock
	 * @return int 密码长度
	 * 1、将key通过divInfo进行分散；
	 * 2、通过ECB模式，SM4_NOPADDING解密pinblock；
	 * 3、第一个0x00的位置即为密码长度，没有0x00则抛出异常；
	 * 4、其前均为数字且其后均为0x00时返回该长度，否则返回-1。
	 */
	public int getLength(
			IcbcSymmetricKeyParameter key,  //动态分散密钥
			byte[] divInfo,  //分散因子数据
			byte[] pinblock  //密文pinblock
		) throws Exception{
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		ClearKeyParameter divedKey = (ClearKeyParameter) divKey.generate(key, divInfo, "1");
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] bb = cipher.decipher(divedKey, pinblock);
		if(bb == null){
			throw new Exception("decipher fail!");
		}
		// The first 0x00 byte marks the end of the PIN; its index becomes the returned length.
		int index = -1;
		for(int i=0; i<bb.length; i++){
			if(bb[i] == 0x00){
				index = i;
				break;
			}
		}
		if(index == -1){
			throw new Exception("decryption error!");
		}
		int num = 0;
		// Bytes before the marker must be ASCII digits. From the marker up to the second-last
		// byte, each byte must be 0x00 and equal to the next one; any breach increments num.
		for(int i=0; i<bb.length;i++){
			if(i<index){      //前段
				if(bb[i] < 0x30 || bb[i] > 0x39){
					num ++;
				}
			}else{         //后段
				if(i < bb.length - 1 && (bb[i] != 0x00 || bb[i] != bb[i+1])){
					num++;
				}
			}
		}
		// Example: a 16-byte block "123456" followed by ten 0x00 gives index 6 and num 0, so the
		// result is 6. A block "12A456" followed by zeros gives -1.
		return num == 0 ? index : -1;
	}
	
	
	
	/**
	 * 导入密钥(SM4)
	 * @param key 动态分散密钥
	 * @param key2 保护密钥key
	 * @param divInfo 分散因子数据
	 * @return 以key2经SM2加密的分散密钥
	 * @throws Exception 
	 */
	public byte[] importKey(
			IcbcSymmetricKeyParameter key, 
			HsmKeyParameter key2,
			byte[] divInfo
			) throws Exception {
		// The working key is divInfo encrypted under key in ECB with no padding. Those bytes are
		// then SM2-encrypted under key2, and the ciphertext is returned directly.
		return AsymmetricCipher.encipher("SM2", true, key2, SymmetricCipher.blockCipher(key.getAlgorithm(), "ECB", "NOPADDING", true, key, null, divInfo, "1"), "1");
	}
	
	


	
	/**
	 * 密码转加密(用于SM4、DES)
	 * @param key 动态分散密钥
	 * @param divInfo 分散因子数据
	 * @param keyOut  SM4或3DES密钥
	 * @param pinblockLength 密码长度
	 * @param pinblockEncrypted  CTP密码密文
	 * @param tranPan  卡号（右起第13位至右起第3位的主账号）
	 * @return String 返回转密后密码密文
	 * 1、将key通过divInfo进行分散；
	 * 2、通过ECB模式、SM4_NOPADDING解密，取前pinblockLength位数字作为明文pin；
	 * 3、以ICBC格式Pinblock用keyOut加密明文pin；
	 * 4、返回：密文pinblock
	 */
	public String pinTranslate(
			IcbcSymmetricKeyParameter key,      //动态分散密钥
			byte[] divInfo,     //分散因子数据
			IcbcKeyParameter keyOut,    //SM4或3DES密钥
			int pinblockLength,  //密码长度
			byte[] pinblockEncrypted, //CTP密码密文  加密方式为SM4的ECB加密模式
			String tranPan //卡号（右起第13位至右起第3位的主账号）
			) throws Exception {
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		ClearKeyParameter divedKey = (ClearKeyParameter) divKey.generate(key, divInfo, "1");
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		// pinblockEncrypted must decrypt to at least pinblockLength bytes, as the digit check
		// indexes it directly.
		byte[] deciphered = cipher.decipher(divedKey, pinblockEncrypted);
		boolean isNumber = true;
		for(int i=0; i<pinblockLength; i++){
			if(deciphered[i]< 0x30 || deciphered[i] > 0x39){
				isNumber = false;
			}
		}
		// A non-digit among the leading bytes aborts the call; bytes after pinblockLength are
		// never examined.
		if(isNumber == false){
			throw new Exception("decryption error!");
		}
		String pinNumber = new String(deciphered,0,pinblockLength);
		Pinblock pb = Pinblock.getInstance("ICBC");
		// The PIN and tranPan are handed to the ICBC Pinblock format, which does the output
		// encryption under keyOut.
		return pb.encipherPin(keyOut, pinNumber, tranPan);
	}
	

	
	/**
	 * 密码转加密(用于3DES)
	 * @param key 动态分散密钥
	 * @param divInfo 分散因子数据
	 * @param keyOut  3DES密钥
	 * @param pinblockLength 密码长度
	 * @param pinblockEncrypted  CTP密码密文  加密方式为SM4的ECB加密模式
	 * @param tranPan  交易pan（25位数字）
	 * @return String 返回转密后密码密文
	 * 1、将key通过divInfo进行分散；
	 * 2、通过ECB模式、SM4_NOPADDING解密，取前pinblockLength位数字作为明文pin；
	 * 3、按非标准格式构造pinblock，以keyOut进行3DES ECB加密；
	 * 4、返回：密文pinblock
	 */
	public String pinTranslate2(
			IcbcSymmetricKeyParameter key,      //动态分散密钥
			byte[] divInfo,     //分散因子数据
			IcbcKeyParameter keyOut,    //3DES密钥
			int pinblockLength,  //密码长度
			byte[] pinblockEncrypted, //CTP密码密文  加密方式为SM4的ECB加密模式
			String tranPan //交易pan（25位数字）
			) throws Exception {
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		HsmKeyParameter divedKey = divKey.generate(key, divInfo, "1");
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] deciphered = cipher.decipher(divedKey, pinblockEncrypted);
		boolean isNumber = true;
		for(int i=0; i<pinblockLength; i++){
			if(deciphered[i]< 0x30 || deciphered[i] > 0x39){
				isNumber = false;
			}
		}
		if(isNumber == false){
			throw new Exception("decryption error!");
		}
		String pinNumber = new String(deciphered,0,pinblockLength);
		String mainKeyAlgorithm = keyOut.getAlgorithm();
		// keyOut must first pass Rules.parmCheck for this API context; only then is its algorithm
		// required to be DESede. The two failures throw different exception types.
		if(Rules.parmCheck("SM4", keyOut, API_NAME)){
			if("DESede".equalsIgnoreCase(mainKeyAlgorithm)) {
				// DES密码转密
				byte[] pinblock = buildNonstandardPinblock(pinNumber, tranPan);
				byte[] xx = pinblock;
				byte[] res = SymmetricCipher.blockCipher("DESede", "ECB", "NOPadding", true, keyOut, null, pinblock);
				// xx is the same array as pinblock, so this zeroes the plaintext PIN block once it
				// has been encrypted.
				Arrays.fill(xx, (byte)0);
				return Hex.toHexString(res);
			} else {
				throw new Exception("keyOut is not 3DES!");
			}
		} else {
			throw new ParmErrorException("keyOut type error!");
		}
	}
	/**
	 * CTB密码转加密(用于3DES)
	 * @param key 动态分散密钥
	 * @param divInfo 分散因子数据
	 * @param keyOut  3DES密钥
	 * @param pinblockLength 密码长度（1-15）
	 * @param pinblockEncrypted  CTP密码密文   加密方式为SM4的ECB加密模式
	 * @return String 返回转密后密码密文
	 * @throws Exception
	 * 1、将key通过divInfo进行分散；
	 * 2、通过ECB模式、SM4_NOPADDING解密，取前pinblockLength位数字作为明文pin；
	 * 3、明文pin后接':'及随机数字补足16字节，再加8字节0x08，以keyOut进行3DES ECB加密；
	 * 4、返回：两位密码长度+Base64密文pinblock
	 */
	public String pinTranslateCTB(
			IcbcSymmetricKeyParameter key,          //动态分散密钥
			byte[] divInfo,                         //分散因子数据
			IcbcKeyParameter keyOut,                //3DES密钥
			int pinblockLength,                            //密码长度
			byte[] pinblockEncrypted //CTP密码密文   加密方式为SM4的ECB加密模式
			) throws Exception {
		// The upper bound of 15 leaves room for the ':' separator within 16 bytes.
		if(!(pinblockLength > 0 && pinblockLength <= 15)) {
			throw new Exception("CTPfeature pinTranslateCTB length error!length is not 1-15.");
		}
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		ClearKeyParameter divedKey = (ClearKeyParameter) divKey.generate(key, divInfo, "1");
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] deciphered = cipher.decipher(divedKey, pinblockEncrypted);
		boolean isNumber = true;
		for(int i=0; i<pinblockLength; i++){
			if(deciphered[i]< 0x30 || deciphered[i] > 0x39){
				isNumber = false;
			}
		}
		if(isNumber == false){
			throw new Exception("CTPfeature pinTranslateCTB decryption error!");
		}
		String pinNumber = new String(deciphered,0,pinblockLength);
		Random rand = new SecureRandom();          //补位
		StringBuffer sb = new StringBuffer();
		// Pads with 15 - pinblockLength random decimal digits, so PIN, ':' and padding always
		// total 16 ASCII bytes.
		for(int i=0; i < 15 - pinblockLength; i++){
			sb.append(rand.nextInt(10));
		}
		// Eight 0x08 bytes are appended, making 24 bytes, three 3DES blocks. Example: pin "123456"
		// becomes "123456:" plus 9 random digits, then the 0x08 bytes.
		byte[] tmpPinblock = Hex.decode(Hex.toHexString((pinNumber + ":" + sb.toString()).getBytes()) + "0808080808080808");
		byte[] bbres;
		try{
			bbres = Cipher.getInstance("DESede","ECB","NOPADDING").encipher(keyOut, tmpPinblock);
		    if(bbres == null){
				throw new Exception("false : CTPfeature pinTranslateCTB run DES ECB NOPADDING encipher/decipher fail!");
		    }
		} catch(Exception e){
			throw new Exception("false : CTPfeature pinTranslateCTB run  DES ECB NOPADDING encipher/decipher fail, exception:"+e.toString());
		}
		String final_pinblock_str = Base64.toBase64String(bbres);
		// The length is written as two digits ahead of the Base64 text: 6 gives "06" and 12 gives
		// "12". pinTranslateCTB2 reads this prefix back.
		return (pinblockLength >= 10 ? "" : "0") + pinblockLength + final_pinblock_str;
	}
	/**
	 * CTB密码转加密(用于SM4、DES)
	 * @param key 动态分散密钥
	 * @param divInfo 分散因子数据
	 * @param keyOut  SM4或3DES密钥
	 * @param type 0代表pin不足长度，pinblock采用随机字符填充;1代表pinblock以00填充
	 * @param pinblockIn 密码密文
	 * @return String 返回转密后密码密文
	 * 1、keyOut为3DES时：pinblockIn为两位密码长度+Base64密文，用keyOut进行3DES ECB解密取出明文pin，按type填充至16字节；
	 * 2、keyOut为SM4时：pinblockIn为32位Hex密文，用keyOut进行SM4 ECB解密；
	 * 3、将key通过divInfo进行分散，用分散密钥以SM4 ECB加密上述数据；
	 * 4、返回：Hex格式密文pinblock
	 */
	public String pinTranslateCTB2(
			IcbcSymmetricKeyParameter key,          //动态分散密钥
			byte[] divInfo,                         //分散因子数据
			IcbcKeyParameter keyOut,                //SM4或3DES密钥
			String type, 						//0代表pin不足长度，pinblock采用随机字符填充;1代表pinblock以00填充
			String pinblockIn 	//密码密文   由keyOut加密
			) throws Exception {
		// At least three characters are required: two for the length prefix and at least one for
		// the ciphertext.
		if(pinblockIn == null || pinblockIn.length() <= 2) {
			throw new Exception("pinblockIn error!"); 
		}
		String mainKeyAlgorithm;
		try {
			mainKeyAlgorithm = keyOut.getAlgorithm();
		} catch (Exception e) {
			throw new Exception("false : CTPfeature pinTranslateCTB2 keyOut is error, exception:"+e.toString());
		}
		byte[] bbres;
		// The algorithm name is matched exactly and case-sensitively here, unlike the
		// case-insensitive checks elsewhere in this class.
		if(mainKeyAlgorithm.equals("DESede")){
			// A non-numeric two-character prefix makes Integer.valueOf throw
			// NumberFormatException.
			int pinLength = Integer.valueOf(pinblockIn.substring(0,2));
			String paramData = pinblockIn.substring(2);
			byte[] data;
			try{
				data = Base64.decode(paramData);
			} catch(Exception e){
				throw new Exception("false : CTPfeature pinTranslateCTB2 pinblockIn is error, exception:"+e.toString());
			}
			Cipher cipher = Cipher.getInstance("DESede", "ECB", "NOPADDING");
			byte[] deciphered;
			try{
				deciphered= cipher.decipher(keyOut, data);
			} catch (Exception e){
				throw new Exception("false : CTPfeature pinTranslateCTB2 run DESede ECB NOPADDING decipher fail!, exception:"+e.toString());
			}
			if(deciphered == null || deciphered.length < pinLength){
				throw new Exception("decipher error");
			}
			// Only the first pinLength characters are kept, which drops the ':' separator, the
			// random filler and the 0x08 padding added by pinTranslateCTB.
			String pin = new String(deciphered).substring(0,pinLength);
			String tmpPinblock = null;
			StringBuffer sb = new StringBuffer();
			// Type "0" refills the PIN to 16 bytes with random ASCII digits; type "1" appends zero
			// bytes. Example: pin "1234" with type "1" gives "31323334" followed by twelve "00"
			// pairs.
			if("0".equalsIgnoreCase(type)) {
				Random rand = new SecureRandom();          //补位
				for(int i=0; i < 16 - pinLength; i++){
					sb.append(rand.nextInt(10));
				}
				tmpPinblock = pin + sb.toString();
				tmpPinblock = Hex.toHexString(tmpPinblock.getBytes());
			} else if("1".equalsIgnoreCase(type)) {
				for(int i=0; i < 16 - pinLength; i++){
					sb.append("00");
				}
				tmpPinblock = Hex.toHexString(pin.getBytes()) + sb.toString();
			} else {
				throw new Exception("type error");
			}
			bbres = Hex.decode(tmpPinblock);
		} else if(mainKeyAlgorithm.equals("SM4")) {
			Cipher cipher = Cipher.getInstance("SM4",  "ECB", "NOPADDING");
			// In the SM4 branch the input must pass GF.verifyHex with 32 before decoding. The
			// decrypted block is then passed on without any length or padding changes.
			if(!GF.verifyHex(pinblockIn, 32)) {
				throw new Exception("false : CTPfeature pinTranslateCTB2 pinblockIn is errro!");
			}
			byte[] pinblock = Hex.decode(pinblockIn);
			try{
				bbres = cipher.decipher(keyOut, pinblock);
			} catch (Exception e) {
				throw new Exception("false : CTPfeature pinTranslateCTB2 run SM4 ECB NOPADDING decipher fail!, exception:"+e.toString());
			}
		} else {
			throw new Exception("false : CTPfeature pinTranslateCTB2 keyOut type is not SM4/DESede!");
		}
		// Both branches end here: the 16-byte plaintext is encrypted under the diversified key
		// with SM4 ECB and returned as hex.
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		ClearKeyParameter divedKey = (ClearKeyParameter) divKey.generate(key, divInfo, "1");
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		return Hex.toHexString(cipher.encipher(divedKey, bbres));
	}
	/**
	 * 用于核心转加密(SM4)
	 * @param key 动态分散密钥
	 * @param divInfo 分散因子数据
	 * @param pinblockLength 密码长度
	 * @param pinblockEncrypted  CTP密码密文  加密方式为SM4的ECB加密模式
	 * @param keyOut  SM4密钥
	 * @param card  核心定义的交易数据
	 * @return String 返回转密后密码密文
	 * 1、将key通过divInfo进行分散；
	 * 2、通过ECB模式、SM4_NOPADDING解密，取前pinblockLength位数字作为明文pin；
	 * 3、判断keyOut算法为SM4, 以ICBC格式EbankPass用keyOut加密明文pin；
	 * 4、返回：密文pinblock
	 */
	public String translateToEbankPin(
			IcbcSymmetricKeyParameter key,      //动态分散密钥
			byte[] divInfo,     //分散因子数据
			int pinblockLength, //密码长度
			byte[] pinblockEncrypted, //CTP密码密文   加密方式为SM4的ECB加密模式
			IcbcSymmetricKeyParameter keyOut,    //SM4密钥
			byte[] card  //核心定义的交易数据
			) throws Exception {
		DiversifiedKeyGenerate divKey = new DiversifiedKeyGenerate();
		ClearKeyParameter divedKey = (ClearKeyParameter) divKey.generate(key, divInfo, "1");
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		// The decrypted block must hold at least pinblockLength bytes, all of them ASCII digits,
		// or the call fails.
		byte[] deciphered = cipher.decipher(divedKey, pinblockEncrypted);
		boolean isNumber = true;
		for(int i=0; i<pinblockLength; i++){
			if(deciphered[i]< 0x30 || deciphered[i] > 0x39){
				isNumber = false;
			}
		}
		if(isNumber == false){
			throw new Exception("decryption error!");
		}
		String pinNumber = new String(deciphered,0,pinblockLength);
		String mainKeyAlgorithm = keyOut.getAlgorithm();
		// The algorithm is checked ignoring case. Only SM4 is accepted as the output key for this
		// format.
		if(!"SM4".equalsIgnoreCase(mainKeyAlgorithm)) {
			throw new Exception("keyOut is not SM4!");
		}
		EbankPass ep = EbankPass.getInstance("ICBC");
		// The PIN and the caller's card bytes are handed to the ICBC EbankPass format, which
		// performs the encryption under keyOut.
		return ep.encipherPwd(keyOut, pinNumber, card);
		 
	}

}
