/*
 * Wraps hardware security module calls for PIN offsets on cards and accounts, CVV and CSC values,
 * PIN block translation, dynamic verification codes, data encryption and card cryptogram checks.
 * Each method returns a String array whose element 0 is a return code; callers compare it with
 * "0000", and the local checks return 8996, 9997, 9999 or 1105. Offset paths first normalize the
 * card or account number with extractPan or extractAccountPan and derive a 16-character offsetPan.
 * generateOffset then packs the result into a five-part combination, which verifyOffset,
 * getOffsetsByOffset and the card-change path split again. Every call builds fresh API objects, so
 * the only per-instance state is the random source, while modSub rewrites the caller's byte array
 * in place.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.Hsm3624offset;
import com.icbc.hsm.crypto.api.HsmCsc;
import com.icbc.hsm.crypto.api.HsmCvv;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.utils.StringUtil;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 加密机业务封装。
 * <p>包含PIN offset的生成与校验、CVV/CSC的生成与校验、PIN块转换、动态验证码、
 * 数据加解密以及ARQC校验/ARPC生成等功能。
 */
@Deprecated
public class Baghsm {
	/**
	 * Upper bound in extractAccountPan; an account longer than 25 digits gives null there.
	 */
	private static final int ACCNO_LEN = 25 ;			//账号的标准长度
	/**
	 * Target length for normalized card numbers; offsetPan is then built from characters 0-10 and
	 * 10-14 of these 16 digits.
	 */
	private static final int CARDNO_LEN = 16 ;			//卡号的标准长度
	/**
	 * Values of the bz flag; the reprint path compares them ignoring case, while the offset
	 * generator and the checkers compare exactly.
	 */
	private static final String CARD_TYPE_0 = "0" ;		//卡类型：银行卡
	private static final String CARD_TYPE_1 = "1" ;		//卡类型：账号

	/**
	 * 构造方法。
	 */
	public Baghsm() {
		super();
	}
	
	/**
	 * 多样性计算。
	 * @param specifyDESkey the specifyDESkey.该密钥为rootKey
	 * @param keyIndex the keyIndex.
	 * @param cardno the cardno.
	 * @param applicationPANSerial the applicationPANSerial.
	 * @return the result of String[].
	 */
	private String[] diversifyKey(String specifyDESkey,String keyIndex,String cardno,String applicationPANSerial){
		//取卡号的14位
		cardno = extractPan(cardno,14);
		//拼接PAN Sequence Number
		cardno = cardno + applicationPANSerial ;
		// cardno now holds 14 PAN digits followed by the sequence number, e.g. 16 characters for a
		// two-character serial. GF.XOR mode 2 combines it with sixteen F characters, and the two
		// halves form the input the module diversifies under the root key.
		String cardnoRevert = GF.XOR(2,cardno,"FFFFFFFFFFFFFFFF");
		cardno = cardno + cardnoRevert;
		// Element 1 of the module result is the derived key, which every ARQC and ARPC method
		// below reads after checking element 0.
		return new HsmDESAPIs().diversifyKey(specifyDESkey, keyIndex, cardno);
	}
	
	/**
	 * 根据accid 左补0至value位,或取末value位(accid不超过25位(ACCNO_LEN)时)
	 * 
	 * @return 若accid长度非法,返回null
	 */
	private String extractAccountPan(String accid,int value) {
		// Accounts of 11 to 15 digits are left-padded with zeros, exactly 16 digits are kept, and
		// 17 to 25 digits are cut to their last 16. Anything else gives null. All callers first
		// require 25 digits, so they always take the trimming branch.
		if(accid.length() >= 11 && accid.length() < value) {
			accid = padString(accid, "0", value);
		}else if(accid.length() == value) {
			
		}else if(accid.length() > value && accid.length() <= ACCNO_LEN) {
			accid = accid.substring(accid.length() - value, accid.length());
		}else {
			accid = null ; 
		}
		
		return accid ;
	}
	
	/**
	 * extractPan:根据卡号获得value位卡号,不足时左补0,超过时(不超过19位)取末value位. <br/>
	 *
	 * @return 若卡号长度非法,返回null
	 */
	private String extractPan(String cardno,int value){
		
		// Same rule with an upper limit of 19 digits. With value 16, "1234567890123" becomes
		// "0001234567890123" and a 19-digit number keeps its last 16, while 10 or 20 digits give
		// null. With 14 from diversifyKey, a 16-digit card keeps its last 14.
		if(cardno.length() >= 11 && cardno.length() < value){
			
			cardno = padString(cardno, "0", value) ;
			
		}else if(cardno.length() == value){
			
		}else if(cardno.length() > value && cardno.length() <= 19){
			cardno = cardno.substring(cardno.length() - value, cardno.length()) ;
		}else{
			cardno = null ;
		}
			
		return cardno ;
	}
	
	/**
	 * 从offset里存的组合数据中解出offset值用做后续计算
	 * @param offset the offset data string
	 * @return the String str
	 */
	private String getOffsetsByOffset(String offset){
		if(offset==null){
			return null;
		}
		// The combination comes from generateOffset: algorithm tag, offsetPan, digit table, key
		// index and offset, so exactly five parts are required.
		String[] offsets = StringUtil.stringToStringS(offset);
		if(offsets==null||offsets.length!=5){
			return null;	
		}
		String newoffset = offsets[1];
		String oldkey = offsets[2];
		String oldkeyindex = offsets[4];
		if(GF.isBlank(newoffset) || GF.isBlank(oldkey) || GF.isBlank(oldkeyindex)){
			return null;
		}
		// Index 4 holds the offset digits, whatever the local name says; the reprint path uses
		// them to size its temporary PIN and as the old offset in modSub.
		return oldkeyindex;
	}
	  
	
	// 主函数 for test
	public static void main(String[] args) {
		// The nine-character string already has at least 8 characters, so the padding loop is
		// skipped and "userData:abcdefghi|" is printed.
		String strBCD="abcdefghi";
		while(strBCD.length() < 8)
			strBCD = strBCD +"0" ;
		
		String s = "userData:"+strBCD+"|";
		System.out.print(s);
	}
	
	/**
	 * Digit-wise arithmetic that overwrites keybyte in place and always returns 0, so callers
	 * depend on the side effect. Key characters come from the hex form of keybyte; each one above
	 * code 64 is lowered by 17 and then reconverted through GF. dataa must be no longer than that
	 * key string.
	 */
	private int modSub(String dataa,int mod , byte[] keybyte){
		
		char[] key = GF.C2XS(keybyte).toCharArray() ;
		int ic;
		for(int i = 0; i < key.length ; i ++){
			ic = Integer.valueOf(key[i]) ;
			if(ic > 64)
				ic = ic - 17 ;
			char cc = GF.X2CS(Integer.toHexString(ic), null).charAt(0);
			key[i] = cc ;
		}
		
		char[] data = dataa.toCharArray() ;
		char[] res = new char[data.length] ;
		// For digit characters, mode 0 gives (data - key) mod 10 and mode 1 gives (data + key) mod
		// 10. With data '7' (55) and key '3' (51), mode 0 yields 4. In mode 1 the sum is 106,
		// which is not below 106, so the result is 0. Data '2' plus key '3' is 101, and minus 96
		// that gives 5.
		for(int i = 0 ; i < data.length ; i ++){		
			//first mod
			int idata = Integer.valueOf(data[i]) ;
			int ikey = Integer.valueOf(key[i]) ;
			if(idata >= ikey ) 
				idata = idata - ikey ;
			else 
				idata = idata + 10 - ikey ;
			
			//second mod
			int ddata = Integer.valueOf(data[i]) ;
			int dkey = Integer.valueOf(key[i]) ;
			dkey = ddata + dkey ;
			
			if(dkey < 106)
				dkey = dkey - 96 ;
			else{
				dkey = dkey - 106 ;
			}
			
			//judge
			if(mod == 0)
				res[i] = String.valueOf(idata).charAt(0) ;
			else
				res[i] = String.valueOf(dkey).charAt(0) ;
			
		}
		
		// The result digits are read back through GF.X2CB and copied over the front of keybyte;
		// any later bytes keep their previous values.
		byte[] desKey = GF.X2CB(String.valueOf(res)) ;
		//重新填充keybyte
		System.arraycopy(desKey, 0, keybyte, 0, desKey.length);
		
		return 0 ;
	}
	
	/**
	 * Prepends fillValue once per missing character, so padString("123", "0", 6) returns "000123".
	 * A string already len long or longer comes back unchanged.
	 */
	public static String padString(String str,String fillValue,int len){
		StringBuilder strb = new StringBuilder(str) ;
		int diff = len - strb.length();
		for(int i = 0 ; i < diff ; i ++){
			strb.insert(0, fillValue);
		}
		
		return strb.toString() ;
	}
	
	/**
	 * Maps a signed byte to 0-255, e.g. -56 (0xC8) becomes 200, so the modulo in dynamicVerifyCode
	 * never sees a negative value.
	 */
	private int transDecimal(byte b){
		int a = Integer.valueOf(b);
		if(a < 0)
			a = a + 256 ;
		return a;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//CARDNO 
	
	/**
	 * IcbcCardOffsetGenerate:银行卡计算OFFSET偏移量 <br/>
	 *
	 * @param host
	 * @param keySpace
	 * @param tdkIndex
	 * @param pin 明文密码的十六进制表示字符串
	 * @param paninfo 卡号
	 * @return String[] 3个返回值 其他的为返回错误码<br/>
	 * index 0 : 返回码<br/>
	 * index 1 : 当前offsetpin<br/>
	 * index 2 : 算法标识 + offsetPan + 界定符码 + tdkIndex + offset 的组合<br/>
	 */
	public String[] IcbcCardOffsetGenerate(String host, String keySpace, String tdkIndex, String pin, String paninfo) {
		//check pin
		if(!GF.verifyHex(pin)){
			// A PIN that is not hex is rejected with 8996 before any module call.
			return new String[]{"8996"};
		}
		byte[] offsetKey = Hex.decode(pin);
		String cardno = extractPan(paninfo, CARDNO_LEN);
		// Character 10 appears twice: "1234567890123456" gives "12345678901" + "12345" =
		// "1234567890112345".
		String offsetPan = cardno.substring(0, 11)+cardno.substring(10, 15);
		// Uses the same literal digit table and tdk value "0" as the other offset generators in
		// this class.
		return new Baghsm().generateOffset(host, keySpace, tdkIndex, "0123456789012345", offsetPan, "0", offsetKey, cardno);
	}

	/**
	 * IcbcCardOffsetVerify:验证offset偏移量是否正确<br/>
	 *
	 * @param offset 明文密码的十六进制表示字符串
	 * @param tdkIndex 生成offset时返回的组合数据
	 * @param paninfo 卡号
	 * @return String[] 加密机返回结果 或者 返回的code<br/>
	 * index 0 : 返回码<br/>
	 */
	public String[] IcbcCardOffsetVerify(String host, String keySpace, String offset, String tdkIndex, String paninfo) {
		if(!GF.verifyHex(offset)){
			return new String[]{"8996"};
		}		
		byte[] offsetKey = Hex.decode(offset);
		String cardno = extractPan(paninfo, CARDNO_LEN);
		// tdkIndex here is the combination string returned by generateOffset; verifyOffset unpacks
		// it, and "0" is passed as its desKeyIndex.
		return new Baghsm().verifyOffset(host, keySpace, "0", offsetKey, tdkIndex, cardno);
	}
	
	/**
	 * CSC产生
	 * @param host
	 * @param keySpace 为"1"时密钥索引取"000"
	 * @param cscData
	 * @param keyIndex
	 * @param paninfo 15位卡号
	 * @return
	 */
	public String[] IcbcCscGenerate(String host, String keySpace, String cscData, String keyIndex, String paninfo) {
		HsmCsc hsmCsc = new HsmCsc();
		String cscKey;
		// keySpace "1" forces key index "000"; any other value passes keyIndex through.
		if("1".equalsIgnoreCase(keySpace)){
			cscKey = "000";
		}else{
			cscKey = keyIndex;
		}
		// Other lengths return a four-slot array in which only the 9997 code is set.
		if(paninfo.length() != 15){
			String[] res = new String[4];
			res[0] = "9997";
			return res;
		}
		return hsmCsc.generateCsc(host, keySpace, cscKey, cscData, paninfo);
	}
	
	/**
	 * CSC校验
	 * @param host
	 * @param keySpace 为"1"时密钥索引取"000"
	 * @param cscData
	 * @param keyIndex
	 * @param paninfo 15位卡号
	 * @param csc 待校验的CSC
	 * @return
	 */
	public String[] IcbcCscVerify(String host, String keySpace, String cscData, String keyIndex, String paninfo, String csc) {
		HsmCsc hsmCsc = new HsmCsc();
		String cscKey;
		if("1".equalsIgnoreCase(keySpace)){
			cscKey = "000";
		}else{
			cscKey = keyIndex;
		}
		if(paninfo.length() != 15){
			String[] res = new String[4];
			res[0] = "9997";
			return res;
		}
		// The CSC length goes in as a decimal string, e.g. "3" for a three-digit value.
		return hsmCsc.verifyCsc(host, keySpace, cscKey, cscData, paninfo, String.valueOf(csc.length()), csc);
	}
	
	/**
	 * 
	 * PIN块转换为ISO0格式
	 * @param host
	 * @param keySpace
	 * @param tpkNumber
	 * @param paninfo
	 * @return
	 * 
	 */
	public String[] IcbcPtrIso0(String host, String keySpace, String tpkNumber, String paninfo) {
		String cardno = extractPan(paninfo, CARDNO_LEN);
		HsmDESAPIs hsmApis = new HsmDESAPIs();
		// The normalized 16-digit number is passed as both PAN arguments of the translation.
		return hsmApis.translatePinblock(host, keySpace, cardno, cardno, tpkNumber, "0", "0");
	}
	
	public String[] IcbcPtrIso012(String host, String keySpace, String keyIndex, String tpkNumber, String paninfo) {

		// Only key index "1" or "2" is accepted; any other value returns null rather than an error
		// array, so callers must test for null.
		if( !"1".equalsIgnoreCase(keyIndex) && !"2".equalsIgnoreCase(keyIndex) ){
			return null;
		}
		String cardno = extractPan(paninfo, CARDNO_LEN);
		HsmDESAPIs hsmApis = new HsmDESAPIs();
		
		return hsmApis.translatePinblock012(host, keySpace, cardno, cardno, tpkNumber, "0", keyIndex);
	}

	public String[] IcbcRanPinblock0(String host, String paninfo, int pinLength) {
		String cardno = extractPan(paninfo, CARDNO_LEN);
		HsmDESAPIs hsmApis = new HsmDESAPIs();
		// pinLength is the number of PIN digits the module should produce; changeCardButPass
		// passes the length of the stored offset.
		return hsmApis.generateRandomPin(host, cardno, pinLength);
	}

	/**
	 * 根据原offset组合数据重新生成PIN块。
	 * @param host
	 * @param keySpace
	 * @param tdkIndex
	 * @param paninfo 账号或者卡号
	 * @param offset 原offset组合数据
	 * @param bz 标志位 0 银行卡  1 账号
	 * @return
	 */
	public String[] IcbcRePinblock(String host, String keySpace, String tdkIndex, String paninfo, String offset, String bz) {
		String offsetPan ;
		String cardno;
		
		if(CARD_TYPE_0.equalsIgnoreCase(bz)){
			cardno = extractPan(paninfo, CARDNO_LEN);
			offsetPan = cardno.substring(0, 11) + cardno.substring(10, 15) ;
		}else if(CARD_TYPE_1.equalsIgnoreCase(bz)){
			if(paninfo.length() != 25){
				return new String[]{"8996"} ;
			}
			// For a 25-digit account, the last 12 digits serve as the PAN for PIN encryption,
			// while offsetPan is built from the last 16.
			cardno = paninfo.substring(13) ;
			String accountPan = extractAccountPan(paninfo, CARDNO_LEN);
			offsetPan = accountPan.substring(0, 11) + accountPan.substring(10, 15) ;
		}else{
			return new String[]{"8996"} ;
		}
		if(offset == null){
			return new String[]{"8996"};
		}
		// Null here means the stored combination did not have five parts or had a blank field.
		String oldOffset = getOffsetsByOffset(offset);
		if(oldOffset == null){
			return new String[]{"9997"};
		}
		// 以与原offset等长的全"1"作为临时PIN
		int num = oldOffset.length();
		StringBuffer tmpPin = new StringBuffer(num);
		for(int i = 0 ; i < num ; i ++){
			tmpPin.append("1");
		}
		String tmpPinStr = tmpPin.toString();
		HsmDESAPIs hsmApis = new HsmDESAPIs();
		// The temporary PIN is enciphered, and its PIN block goes through generateOffset to learn
		// the offset the module assigns to that PIN.
		String[] res = hsmApis.encipherPin(host, cardno, tmpPinStr);
		if(res != null && AbstractHsmCmd.isReturnCodeNormal(res[0]) && res.length >= 2){
			String pinblock = res[1];
			res = new Baghsm().generateOffset(host, keySpace, tdkIndex, "0123456789012345", offsetPan, "0", Hex.decode(pinblock), cardno);
			if(res != null && AbstractHsmCmd.isReturnCodeNormal(res[0]) && res.length >= 3){
				String[] offsets = StringUtil.stringToStringS(res[2]);
				if(offsets != null && offsets.length >= 5){
					// offsetc starts as that new offset. The first modSub turns it into old minus
					// new, digit by digit, and the second adds the temporary PIN, so the order
					// matters. At digit level, old "4826", new "3905" and PIN "1111" give "1921",
					// then "2032", which is enciphered.
					byte[] offsetc = GF.X2CB(offsets[4]);
					modSub(oldOffset, 0, offsetc);
					modSub(tmpPinStr, 1, offsetc);
					return hsmApis.encipherPin(host, cardno, GF.C2XS(offsetc));
				}
				// Reached when the new combination has fewer than five parts; a module failure
				// instead falls through and returns the module's own array.
				res = new String[]{"8996"};
			}
		}
		return res;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//ACCNO 
	/**
	 * 银行卡或账号计算OFFSET偏移量 <br/>
	 * 
	 * @param mainindex 加密机
	 * @param zmkindex
	 * @param tpkType
	 * @param offsetKey 明文密码的十六进制表示字符串
	 * @param paninfo 账号或者卡号
	 * @param bz 标志位 0 银行卡  1 账号
	 * @return String[] 3个返回值 其他的为返回错误码<br/>
	 * String[0] : 返回码<br/>
	 * String[1] : 当前offsetpin<br/>
	 * String[2] : 算法标识 + offsetPan + 界定符码 + tpkType + offset 的组合<br/>
	 */
	public String[] IcbcOffsetGenerate(String mainindex, String zmkindex, String tpkType, String offsetKey, String paninfo, String bz) {
		
		// The card path follows the same rules as the card-only generator; the account path is
		// added on top.
		if(!GF.verifyHex(offsetKey)){
			return new String[]{"8996"};
		}	
		String offsetPan ;
		byte[] offsetKeys = Hex.decode(offsetKey);
		String cardno;
		
		if(CARD_TYPE_0.equals(bz)){
			cardno = extractPan(paninfo, CARDNO_LEN);
			offsetPan = cardno.substring(0, 11) + cardno.substring(10, 15) ;
			
		}else if(CARD_TYPE_1.equals(bz)){
			if(paninfo.length() != 25){
				return new String[]{"8996"} ;
			}
			// A 25-digit account uses its last 12 digits as the PIN-block PAN and its last 16 to
			// build offsetPan; any other length returns 8996.
			cardno = paninfo.substring(13) ;
			paninfo = extractAccountPan(paninfo, CARDNO_LEN);
			offsetPan = paninfo.substring(0, 11)+paninfo.substring(10, 15);
		}else{
			return new String[]{"8996"} ;
		}
		//界定符码为："0123456789012345"
		return new Baghsm().generateOffset(mainindex, zmkindex, tpkType, "0123456789012345", offsetPan, "0", offsetKeys, cardno);
	}

	/**
	 * IcbcOffsetVerify:验证offset偏移量是否正确
	 * 0-银行卡 1-存折账号。
	 *
	 * @param offsetKey 明文密码的十六进制表示字符串
	 * @param tpkType 生成offset时返回的组合数据
	 * @return String[] 加密机返回结果 或者 返回的code<br/>
	 * String[0] : 返回码<br/>
	 */
	public String[] IcbcOffsetVerify(String mainindex, String zmkindex, String offsetKey, String tpkType, String paninfo, String bz) {
		if(!GF.verifyHex(offsetKey)){
			return new String[]{"8996"};
		}		
		byte[] offsetKeys = Hex.decode(offsetKey);
		String cardno;

		// Only the PIN-block PAN is derived here; offsetPan is read back from the combination
		// passed as tpkType.
		if(CARD_TYPE_0.equals(bz)){
			cardno = extractPan(paninfo, CARDNO_LEN);
		}else if(CARD_TYPE_1.equals(bz)){
			if(paninfo.length() != 25){
				return new String[]{"8996"} ;
			}
			cardno = paninfo.substring(13) ;
		}else{
			return new String[]{"8996"} ;
		}
		
		return new Baghsm().verifyOffset(mainindex, zmkindex, "0", offsetKeys, tpkType, cardno);
	}
	/**
	 * one key dynamitic code.
	 * @param keyWordType the keyWordType, 1 means number only, otherwise number and letter.
	 * @param codeDigit the codeDigit, length of the verify code.
	 * @param timeData the timeData string data.
	 * @param indexKey the indexKey string data.
	 * @return the String[] result
	 * String[0] : 返回码<br/>
	 * String[1] : verifycode<br/>
	 * String[2] : 十六进制表示的验证码加密<br/>
	 */
	public String[] dynamicVerifyCode(int keyWordType , int codeDigit , String timeData , String indexKey ){
		HsmRSAAPIs hrsa = new HsmRSAAPIs() ;
		// The time data is hashed on the module, and the digest bytes choose the code characters
		// one by one.
		String[] sh = hrsa.SHAx("1",timeData.getBytes()) ;
		
		if(!"0000".equals(sh[0]))
			return sh ;
		byte[] shb = Hex.decode(sh[1]);
		int num = shb.length ;
		String keyword = "" ;
		
		// The numeric alphabet repeats 0-9 six times, 60 characters in all. The mixed alphabet has
		// 54 characters, leaving out I, O, S and Z in both cases.
		if(keyWordType == 1)
			keyword = "012345678901234567890123456789012345678901234567890123456789";
		else
			keyword = "0123456789ABCDEFGHJKLMNPQRTUVWXYabcdefghjklmnpqrtuvwxy" ;
		
		//get data
		int index = 0 ;
		String data = "" ;
		// Each unsigned digest byte is reduced mod 64, and values at or beyond the alphabet length
		// are skipped by undoing i. For example, 0xC8 is 200, and 200 % 64 = 8 gives '8', while 63
		// is skipped in numeric mode. When the bytes run out, a '0' is appended and reading
		// restarts at byte 0.
		for(int i = 0 ; i < codeDigit ; i++){
			if(index >= num){
				data += "0" ;
				index = 0 ;
			}else{
				int data1 = transDecimal(shb[index]);
				data1 = data1 % 64 ;
				index ++ ;
				if(data1 >= keyword.length()) {
					i --;
					continue ;
				}
				char dd = keyword.charAt(data1);
				String ddd = String.valueOf(dd) ;
				data += ddd ;
			}
		}
		
		String cwmData = GF.C2XS(data, null) ;
		// Codes of 4 to 7 characters get a fixed tail, and 8 characters need none. Any other
		// codeDigit returns 9997, but only after the code has been built.
		switch (codeDigit) {
		case 4:
			cwmData = cwmData + "00000004" ;
			break;
		case 5:
			cwmData = cwmData + "000003" ;
			break;
		case 6:
			cwmData = cwmData + "0002" ;
			break;
		case 7:
			cwmData = cwmData + "01" ;
			break;
		case 8:
			break;
		default:
			String[] unsupported = new String[1];
			unsupported[0] = "9997";
			return unsupported;
		}
		//use key to encrypt
		HsmDESAPIs hda = new HsmDESAPIs() ;
		byte[] encodeCwm = GF.X2CB(cwmData) ;
		// ECB without padding, so cwmData must already fill whole blocks; element 2 of the result
		// carries the ciphertext hex.
		String[] encres = hda.encipherECBNoPadding(indexKey, encodeCwm) ;
		
		if(!"0000".equals(encres[0]))
			return encres ;
		return new String[]{encres[0] , data , encres[2]} ;
	}

	/**
	 * 校验动态验证码
	 * @param host
	 * @param verifyCode 待比对的十六进制验证码密文
	 * @param codeData 验证码数据，codeType为0时为十六进制密文，为1时为明文
	 * @param codeType 0 密文  1 明文
	 * @param indexKey 加密验证码所用密钥
	 * @param transKey 解密验证码密文所用密钥
	 * @return String[0] : 返回码，"0000"为校验通过
	 */
	public String[] dynamicVCodeVerify(String host, String verifyCode, String codeData, int codeType, String indexKey, String transKey){
		String[] res = new String[1];
		// A null verifyCode gives 8996, and a codeType other than 0 or 1 gives 9997.
		if(verifyCode == null){
			res[0] = "8996";
			return res;
		}
		if(codeType != 1 && codeType != 0){
			res[0] = "9997";
			return res;
		}
		String cwmData;
		if(codeType == 0){
			// The ciphertext is decrypted with transKey and must come back as exactly 16 hex
			// characters, otherwise 9997.
			String[] decres = new HsmDESAPIs().decipherDES(transKey, Hex.decode(codeData), "0", "0", HsmCmdConstant.DEFAULTDESIV);
			if(!"0000".equals(decres[0]))
				return decres;
			cwmData = decres[2];
			if(cwmData == null || cwmData.length() != 16){
				res[0] = "9997";
				return res;
			}
			//去掉填充
			if("04040404".equalsIgnoreCase(cwmData.substring(8, 16))){
				cwmData = cwmData.substring(0, 8);
			}else if("030303".equalsIgnoreCase(cwmData.substring(10, 16))){
				cwmData = cwmData.substring(0, 10);
			}else if("0202".equalsIgnoreCase(cwmData.substring(12, 16))){
				cwmData = cwmData.substring(0, 12);
			}else if("01".equalsIgnoreCase(cwmData.substring(14, 16))){
				cwmData = cwmData.substring(0, 14);
			}
		}else if(codeType == 1){
			// Converts the plaintext code to hex with the same GF.C2XS call the generator uses.
			cwmData = GF.C2XS(codeData, null);
		}else{
			cwmData = "";
		}
		//按验证码位数补足8字节
		if(cwmData.length() == 8){
			cwmData = cwmData + "00000004" ;
		}else if(cwmData.length() == 10){
			cwmData = cwmData + "000003" ;
		}else if(cwmData.length() == 12){
			cwmData = cwmData + "0002" ;
		}else if(cwmData.length() == 14){
			cwmData = cwmData + "01" ;
		}
		String[] encres = new HsmDESAPIs().encipherECBNoPadding(indexKey, Hex.decode(cwmData));
		if(!"0000".equals(encres[0]))
			return encres;
		// The comparison ignores case; a mismatch gives 1105.
		if(verifyCode.equalsIgnoreCase(encres[2])){
			res[0] = "0000";
		}else{
			res[0] = "1105";
		}
		return res;
	}


	/**
	 * 
	 * IcbcCvvGenerate
	 * @param host
	 * @param keySpace
	 * @param tdkIndex
	 * @param cvvdata
	 * @param paninfo
	 * @return
	 */
	public String[] IcbcCvvGenerate(String host, String keySpace, String tdkIndex, String cvvdata, String paninfo) {

		HsmCvv hsmCvv = new HsmCvv();
		// Normalizes the number to 16 digits before the CVV call; "3" is passed as a fixed
		// argument.
		paninfo = extractPan(paninfo, CARDNO_LEN);
		return hsmCvv.generateCvv(host, keySpace, tdkIndex, cvvdata, "3",paninfo);
	}

	/**
	 * 
	 * IcbcCvvVerify
	 * @param host
	 * @param keyIndex
	 * @param tdkIndex
	 * @param cvvdata
	 * @param offset 待校验的CVV
	 * @param paninfo
	 * @return
	 */
	public String[] IcbcCvvVerify(String host, String keyIndex, String tdkIndex, String cvvdata, String offset, String paninfo) {

		HsmCvv hsmCvv = new HsmCvv();
		paninfo = extractPan(paninfo, CARDNO_LEN);
		// The value to check is sent together with its length as a decimal string.
		return hsmCvv.verifyCvv(host, keyIndex, tdkIndex, cvvdata, String.valueOf(offset.length()), offset, paninfo);
	}
	
	/**
	 * MainframeOffsetVerify:主机验证offset偏移量是否正确. 
	 * 	 
	 * @param mainIp			加密机IP
	 * @param desKeySpace		
	 * @param offsetKey			明文密码的十六进制表示字符串
	 * @param offsetData		offset数据
	 * @param paninfo			卡号 或25位账号
	 * @param bz				标志位 0 银行卡  1 账号
	 */
	public String[] MainframeOffsetVerify(String mainIp, String desKeySpace, String offsetKey, String offsetData, String paninfo, String bz) {
		// Goes straight to the offset API with the raw offsetData instead of unpacking a
		// combination through verifyOffset.
		Hsm3624offset hsmApis = new Hsm3624offset();
		if(!GF.verifyHex(offsetKey)){
			return new String[]{"8996"};
		}
		byte[] offsetKeys = Hex.decode(offsetKey);
		String cardno;
		String offsetPan;
		
		if(CARD_TYPE_0.equals(bz)){
			cardno = extractPan(paninfo, CARDNO_LEN);
			offsetPan = cardno.substring(0, 11) + cardno.substring(10, 15) ;
		}else if(CARD_TYPE_1.equals(bz)){
			if(paninfo.length() != 25){
				return new String[]{"8996"} ;
			}
			cardno = paninfo.substring(13) ;
			String cardno1 = extractAccountPan(paninfo, CARDNO_LEN);
			offsetPan = cardno1.substring(0, 11) + cardno1.substring(10, 15) ;
		}else{
			return new String[]{"8996"};
		}
		String keyBlock = "0123456789012345";
		String tdkPlain = "0";
		return hsmApis.verifyOffset(mainIp, desKeySpace, keyBlock, offsetPan, tdkPlain, offsetKeys, offsetData, cardno);
	}

	/**
	 * 校验旧offset,校验通过后生成新offset
	 *
	 * @param newOffsetKey 新密码
	 * @param oldOffsetKey 旧密码
	 * @param cardType 为"1"时offsetPan从卡号第2位开始取
	 */
	public String[] Z18310(byte[] newOffsetKey, byte[] oldOffsetKey, String tdkIndex, String masterAlgorithm, String masterKeyIndex,
			String paninfo, String masterSpace, String cardType) {
		Hsm3624offset hsmApis = new Hsm3624offset();
		String accNo16 = extractPan(paninfo, CARDNO_LEN);
		StringBuilder offsetPan;
		if("1".equals(cardType)) {
			// For cardType "1", offsetPan starts one character later: "1234567890123456" gives
			// "23456789012" + "12345".
			offsetPan = new StringBuilder().append(accNo16.substring(1, 12)).append(accNo16.substring(10, 15)) ;
		}else {
			offsetPan = new StringBuilder().append(accNo16.substring(0, 11)).append(accNo16.substring(10, 15)) ;
		}
		
		String[] verifyForRet = hsmApis.verifyOffsetAP(masterAlgorithm, masterKeyIndex, masterSpace,
				"0123456789012345", offsetPan.toString(), "0", oldOffsetKey, tdkIndex, accNo16);
		
		// The new offset is generated only after the old one verifies; a failed check returns the
		// checker's array unchanged.
		if(!"0000".equals(verifyForRet[0])) {
			return verifyForRet ;
		}
		
		String[] generateRet = hsmApis.generateOffsetAP(masterAlgorithm, masterKeyIndex, masterSpace,
				"0123456789012345", offsetPan.toString(), "0", newOffsetKey, accNo16);
		return generateRet ;
	}

	
	public String[] changeCardButPass(String zmkindex ,String masterIndex,String oldPaninfo, String newPanInfo, String pinblockInfo) {
		// Moves a stored offset to a new card number. A random PIN is offset under the old card,
		// the same PIN block is offset under the new card's offsetPan, and the stored offset is
		// shifted by the digit-wise difference.
		String[] pinStr = StringUtil.stringToStringS(pinblockInfo);
		String[] res = new String[2];
		// Fewer than five combination parts returns 9999, with element 1 left null.
		if(pinStr == null || pinStr.length < 5){
			res[0] = "9999" ;
			return res ;
		}else{
			//原offset的位数
			int num = pinStr[4].length() ;
			// In the combination from generateOffset, element 3 is the key index and element 4 the
			// offset digits.
			String tdkIndex = pinStr[3] ;
			//老卡16位
			oldPaninfo = extractPan(oldPaninfo, CARDNO_LEN);
			
			//生成随机PIN
			String[] randomPin = IcbcRanPinblock0(zmkindex, oldPaninfo, num);
			if(!"0000".equals(randomPin[0])){
				return randomPin ;
			}
			String oldGeneratePin = randomPin[1];
			
			String[] oldPinOffset = IcbcCardOffsetGenerate(zmkindex, masterIndex, tdkIndex,oldGeneratePin, oldPaninfo);//原卡OFFSET
			if(!"0000".equals(oldPinOffset[0])){return oldPinOffset;}
			if(!GF.verifyHex(oldGeneratePin)){return new String[]{"8996"};}
			byte[] oldGeneratePinKey = Hex.decode(oldGeneratePin);
			//新卡OFFSET
			String cardno = extractPan(newPanInfo, CARDNO_LEN);
			String offsetPan = cardno.substring(0, 11)+cardno.substring(10, 15);
			// The PIN block was built on the old card number, so oldPaninfo stays the PAN argument
			// while offsetPan comes from the new card.
			String[] newPinOffset = new Baghsm().generateOffset(zmkindex, masterIndex, tdkIndex,"0123456789012345", offsetPan, "0", oldGeneratePinKey, oldPaninfo);
			if(!"0000".equals(newPinOffset[0])){return newPinOffset;}
			
			byte[] offsetc = GF.X2CB(StringUtil.stringToStringS(oldPinOffset[2])[4]);
			String[]  newpinstr = StringUtil.stringToStringS(newPinOffset[2]);
			// Both calls rewrite offsetc, so the order is fixed: first new minus old-random, then
			// plus the stored offset.
			modSub(newpinstr[4], 0, offsetc); //new data - old data
			modSub(pinStr[4], 1, offsetc);	  //old data + input data
			res[0] = "0000" ;
			// Only element 4 is replaced; the tag, new offsetPan, table and key index of the new
			// combination are kept.
			newpinstr[4] = GF.C2XS(offsetc);
			res[1] = StringUtil.stringsToString(newpinstr) ;
		}

		return res;
	}

	/**
	 * Argument order is (data, key) in the PKCS5 pair but (key, data) in the X923 pair.
	 */
	public String[] decDataPkcs5(String data, String key){
		HsmDESAPIs hsmApis = new HsmDESAPIs();
		String[] res = new String[1];
		// Input that is not hex returns 8996 before the module call; the X923 variants skip this
		// check.
		if(!GF.verifyHex(data)){
			res[0] = "8996";
			return res;
		}
		return hsmApis.decipherCBC(key, Hex.decode(data));
	}
	
	public String[] decDataX923(String key, String data){
		HsmDESAPIs hsmApis = new HsmDESAPIs();
		String iv = HsmCmdConstant.DEFAULTDESIV;
		return hsmApis.decipherDES(key, Hex.decode(data), "0", "1", iv);
	}
	
	public String[] encDataPkcs5(String data, String key){
		HsmDESAPIs hsmApis = new HsmDESAPIs();
		String[] res = new String[1];
		if(!GF.verifyHex(data)){
			res[0] = "8996";
			return res;
		}
		return hsmApis.encipherCBC(key, Hex.decode(data));
	}
	
	public String[] encDataX923(String key, String data){
		HsmDESAPIs hsmApis = new HsmDESAPIs();
		String iv = HsmCmdConstant.DEFAULTDESIV;
		return hsmApis.encipherDES(key, Hex.decode(data), "0", "1", iv);
	}

	public String[] decipherECB(String key,byte[] data){
		
		// Delegates to DataProtecting without padding, so data must already fill whole blocks.
		return new DataProtecting().decipherECBNoPadding(key, data) ;
	}
	
	public String[] encipherECB(String key,byte[] data){
		return new DataProtecting().encipherECBNoPadding(key, data) ;
	}
	
	
	/**
	 * FOVA EBANK PASSWORD
	 * @param imkKeyIndexA
	 * @param masterCardIndex
	 * @param masterCardAlg
	 * @param tac
	 * @param tdkIndex
	 * @return
	 */
	public String[] generateFovaEbankPWD(String imkKeyIndexA,String masterCardIndex,String masterCardAlg,byte[] tac,byte[] tdkIndex){
		// Passes every argument straight to ICBCfeature and returns its array as is.
		return new ICBCfeature().generateFovaEbankPWD(imkKeyIndexA, masterCardIndex, masterCardAlg, tac, tdkIndex);
	}
	
	/**
	 * FOVA EBANK PASSWORD
	 * @param imkKeyIndexA
	 * @param masterCardIndex
	 * @param masterCardAlg
	 * @param tac
	 * @param tdkIndex
	 * @param pinCard
	 * @return
	 */
	public String[] verifyFovaEbankPWD(String imkKeyIndexA,String masterCardIndex,String masterCardAlg,byte[] tac,byte[] tdkIndex,String pinCard){
		// The boolean result becomes "0000" on success and "1105" otherwise.
		boolean b = new ICBCfeature().verifyFovaEbankPWD(imkKeyIndexA, masterCardIndex, masterCardAlg, tac, tdkIndex, pinCard);
		String[] ret = new String[1];
		if(b){
			ret[0] = "0000";
		}else{
			ret[0] = "1105";
		}
		return ret;
	}


	/**
	 * 按3624算法生成offset,并将算法标识、offsetPan、界定符码、密钥索引与offset组合返回
	 *
	 */
	public String[] generateOffset(String host, String desKeySpace, String desKeyIndex, String pinKeyType, String offsetCodex, String tdkIndex, byte[] offsetKey, String offsetpin) {
		Hsm3624offset hsm3624 = new Hsm3624offset();
		String[] tmps = hsm3624.generateOffset(host, desKeySpace, pinKeyType, offsetCodex, tdkIndex, offsetKey, offsetpin);
		// A null module result becomes 9999.
		if(tmps == null ){
			return new String[]{"9999"};
		}
		String[] ss = new String[3];
		// index 0 是返回码
		ss[0] = tmps[0];
		// On a failing code only element 0 is filled; elements 1 and 2 stay null.
		if(AbstractHsmCmd.isReturnCodeNormal(ss[0])){
			ss[1] = tmps[1];
			// index 2 由算法标识、offsetPan、界定符码、密钥索引和offset连缀起来
			ss[2] = StringUtil.stringsToString(new String[] {
					"3624", 
					offsetCodex,
					pinKeyType,
					desKeyIndex,
					tmps[2] 
					});
		}
		return ss;
	}

	/**
	 * 解开offset组合数据并校验
	 *
	 */
	public String[] verifyOffset(String host, String desKeySpace, String desKeyIndex, byte[] offsetKey, String offsetData, String offsetpin) {
		String[] resCodeAndPin = {"9999"};
		String[] tmpstr = StringUtil.stringToStringS(offsetData);
		// Any count other than five parts returns 9999.
		if(tmpstr == null || tmpstr.length != 5){
			return resCodeAndPin;
		}
		// Elements 1, 2 and 4 (offsetPan, digit table and offset) are passed as offsetCodex,
		// verifySpace and tdkIndex; element 3 is not read.
		String offsetCodex = tmpstr[1];
		String verifySpace = tmpstr[2];
		String tdkIndex = tmpstr[4];
		
		if( !GF.isBlank(offsetCodex) && !GF.isBlank(verifySpace) && !GF.isBlank(tdkIndex)){
			
			return new Hsm3624offset().verifyOffset(host, desKeySpace, verifySpace, offsetCodex, desKeyIndex, offsetKey, tdkIndex, offsetpin);
		}
		// Any blank field among the three gives 9997.
		resCodeAndPin[0] = "9997";
		return resCodeAndPin;
	}
	
	
	/**
	 * produce one time password.
	 * @param host 加密随机密码所用密钥
	 * @param keySpace 
	 * @param keyindex 
	 * @return String[0] : 返回码<br/>
	 * String[1] : 加密后的随机密码<br/>
	 * String[2] : 随机密码的PIN块<br/>
	 */
	public String[] randomPassGenerate(String host, String keySpace, String keyindex){
		String[] res = new String[3] ;
		// Random randomPASS
		String strBCD = "" ;
		// Eight random decimal digits are drawn, hex-encoded and turned into digits by modSub in a
		// fresh eight-byte array.
		for(int i = 0 ; i < 8 ; i++)
			strBCD = strBCD + String.valueOf(random.nextInt(10)) ;
			
		strBCD = GF.C2XS(strBCD.getBytes());
        byte[] key = new byte[8] ;
        modSub(strBCD, 0, key);	 //get data to produce pin
        byte[] datakey = new byte[8] ;
        // Only six bytes are copied, so the last two bytes of datakey remain zero and are
        // enciphered with it.
        System.arraycopy(key, 0, datakey, 0, 6);  //密码应为6位 ..
		//Encode the random PASS
        HsmDESAPIs bbs = new HsmDESAPIs() ;
		// host names the CBC key; on failure the code is returned with elements 1 and 2 still
		// null.
		String[] passRes = bbs.encipherCBC(host, datakey);
		
		res[0] = passRes[0] ;
		if(!"0000".equals(passRes[0]))
			return res ;
		res[1] = passRes[2] ;
		
		//Specify to the card account
		String[] resCode = bbs.encipherPin(keySpace, keyindex, new String(datakey).substring(0, 6));
		
		res[0] = resCode[0] ;
		if(!"0000".equals(resCode[0]))
			return res ;
		
		res[2] = resCode[1] ;
		return res ;
	}
	
	/**
	 * The per-instance source used only by randomPassGenerate; the field initializer runs at
	 * construction even though it appears after the method.
	 */
	private Random random = new SecureRandom() ;

	/**
	 * MasterCard ARPC生成。
	 * @param masterKey 主密钥
	 * @param desKeySpace
	 * @param cardno 卡号
	 * @param issueSeq PAN序列号
	 * @param arqc
	 * @param transCode 授权响应码
	 * @return the String[] result
	 */
	public String[] masterArpcGen(String masterKey,String desKeySpace,String cardno,String issueSeq,String arqc,String transCode){
		String[] diversify = null ;
		diversify = diversifyKey(masterKey,desKeySpace,cardno,issueSeq);

		if(!"0000".equals(diversify[0]))
			return diversify ;
		String subKey = diversify[1];
		// The response code is right-padded with '0' to 16 hex characters, e.g. "3030" becomes
		// "3030000000000000". It is then combined with the ARQC via GF.XOR mode 2 and MACed under
		// the derived card key.
		transCode = GF.padStringAfter(transCode, "0", 16);
		transCode = GF.XOR(2,transCode,arqc);
		return new DataIntegrity().generateMac(subKey, GF.X2CB(transCode));
	}
	
	//by masterCard II
	public String[] masterArqcVerify(String masterKey,String desKeySpace,String cardno,String issueSeq,String arc,String sessionDataType,String arqc,byte[] data){
		String[] diversify = null ;
		diversify = diversifyKey(masterKey,desKeySpace,cardno,issueSeq);
		if(!"0000".equals(diversify[0])) {
			return diversify ;
		}
		// Each half is arc, a four-character constant and sessionDataType, so a four-character arc
		// with an eight-character type gives two 16-character halves.
		arc = arc + "F000" + sessionDataType + arc + "0F00" + sessionDataType ;//EMV_II
		
		// The card key from the first step is diversified again with this data, and element 1
		// becomes the session key.
		diversify = new HsmDESAPIs().diversifyKey(diversify[1], desKeySpace, arc);
		if(!"0000".equals(diversify[0])) {
			return diversify ;
		}
		
		String mac35x = diversify[1] ;
		// The MAC over data under the session key is checked against the supplied arqc.
		return new HsmDESAPIs().verifyDESMac(mac35x, data, "1" , null, arqc);
	}
	// By visa iim 
	public String[] visaArpcGen(String masterKey,String desKeySpace,String cardno,String issueSeq,String arqc,String transCode){
		String[] diversify = null ;
		diversify = diversifyKey(masterKey,desKeySpace,cardno,issueSeq);
		if(!"0000".equals(diversify[0])) {
			return diversify ;
		}
		
		String subKey = diversify[1];
		transCode = GF.padStringAfter(transCode, "0", 16);
		transCode = GF.XOR(2,transCode,arqc);
		return new DataIntegrity().generateMac(subKey, GF.X2CB(transCode));
	}
	
	//by visa iim
	public String[] visaArqcVerify(String masterKey,String desKeySpace,String cardno,String issueSeq,String sessionDataType,byte[] data){
		String[] diversify = null ;
		diversify = diversifyKey(masterKey,desKeySpace,cardno,issueSeq);
		if(!"0000".equals(diversify[0])) {
			return diversify ;
		}
				
		String subKey = diversify[1];
				
		// On a MAC mismatch, element 0 of the diversification array becomes 1105; the array is
		// returned either way.
		if(!new DataIntegrity().verfiyMac(subKey, data, sessionDataType)) {
			diversify[0] = "1105" ;
		}

		return diversify;
	}
	
	/**
	 * NSICCS Generate Arpc 
	 * @param masterKey
	 * @param desKeySpace
	 * @param cardno
	 * @param issueSeq
	 * @param atc
	 * @param arqc
	 * @param arc
	 * @return
	 *
	 */
	public String[] nsiccsArpcGen(String masterKey,
	                               String desKeySpace,
	                               String cardno,
	                               String issueSeq,
	                               String atc,
	                               String arqc,
	                               String arc) {
		String[] diversify = null ;
		diversify = diversifyKey(masterKey,desKeySpace,cardno,issueSeq);
		if(!"0000".equals(diversify[0])) {
			return diversify ;
		}

		// For example, atc "0012" gives "0012F00000000000" + "00120F0000000000", two 16-character
		// halves.
		String sessionData = atc + "F00000000000" + atc + "0F0000000000";

		diversify = new HsmDESAPIs().diversifyKey(diversify[1], desKeySpace, sessionData);
		if(!"0000".equals(diversify[0])) {
			return diversify ;
		}

		String subKey = diversify[1];

		// arc is padded to 16 and combined with arqc as in the other ARPC methods, but here the
		// MAC key is the session key.
		String value = GF.XOR(2, GF.padStringAfter(arc, "0", 16), arqc);

		return new DataIntegrity().generateMac(subKey, GF.X2CB(value));
	}
	
	/**
	 * NSICCS Verify
	 * @param masterKey
	 * @param desKeySpace
	 * @param cardno
	 * @param issueSeq
	 * @param atc
	 * @param arqcfinish
	 * @param data
	 * @return
	 *
	 */
	public String[] nsiccsArqcVerify(String masterKey,
	                                   String desKeySpace,
	                                   String cardno,
	                                   String issueSeq,
	                                   String atc,
	                                   String arqcfinish,
	                                   byte[] data) {
		String[] diversify = null ;
		diversify = diversifyKey(masterKey,desKeySpace,cardno,issueSeq);
		if(!"0000".equals(diversify[0])) {
			return diversify ;
		}

		// Same session data as nsiccsArpcGen; despite its name, the local arqc holds that data,
		// not a cryptogram.
		String arqc = atc + "F00000000000" + atc + "0F0000000000";

		diversify = new HsmDESAPIs().diversifyKey(diversify[1], desKeySpace, arqc);
		if(!"0000".equals(diversify[0])) {
			return diversify ;
		}
		
		String arqcFinish = diversify[1] ;
		// The MAC over data under the session key is checked against arqcfinish.
		return new HsmDESAPIs().verifyDESMac(arqcFinish, data, "1", null, arqcfinish);
	}
	
}
