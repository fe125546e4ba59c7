/*
 * Issues, decodes and checks teller tokens on the device, with each method building one request
 * bean, sending it through Communication.travel and reading the reply. The generate variants send
 * an account string, built from teller, zone and branch numbers or from an account and zone, and
 * return token data. The reduction variants send token data and return the account string from the
 * reply, and the verify variants return true only on a normal return code. Every failure returns
 * null or false and leaves status on the inherited HSMResult fields, so each call on the same
 * instance overwrites them.
 */
package com.icbc.hsmv.crypto.verifyService.icbcFeature;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.TokenFingerPrintBean;
import com.icbc.hsmv.json.api.TokenProxyBean;

public class TellerToken extends HSMResult {

	// 生成TOKEN No.1
	public String generate(String tellerNo, String zoneNo, String cenNo, String time) {

		TokenProxyBean tokenList = new TokenProxyBean();

		tokenList.setApiName("Token.generate");

		// 账号,柜员号+地区号+个人网点号
		String modeNO = tellerNo + zoneNo + cenNo;
		// Only the joined teller, zone and branch string is checked, with 15, not each part on its
		// own. On failure the status fields are set directly (0008, reason 8996, and a message
		// holding the joined value) instead of through SetReturnCodeAbnormal.
		if(!GF.verifyNumber(modeNO, 15)) {
			super.setreturncode("0008");
			super.setresoncode("8996");
			String msg = "柜员号/地区号/网点号格式非法 " + modeNO;
			super.setmessage(msg);
			return null;
		}
		tokenList.setAccNO(modeNO);

		// TOKEN数据
		tokenList.setTokenData(null);

		// 是否加入时间戳
		tokenList.setIsOvertime(time);

		// The timestamp flag time goes to the device without a local check, unlike
		// generateProxyICBC, which checks it; token data was set to null in the request because
		// the device produces it.
		TokenProxyBean tokenRes = (TokenProxyBean) Communication.travel(tokenList);

		if (tokenRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tokenList.mapToString());
			return null;
		}
		String returnCode = tokenRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return tokenRes.getTokenData();
		} else {
			this.SetReturnCodeAbnormal(returnCode, tokenList.mapToString(),
					tokenRes.mapToString());
			return null;
		}
	}

	/**
	 * 用指纹保护生成token
	 * 
	 * @param accno
	 *            账号(必填)
	 * @param zoneNO
	 *            地区号(必填)
	 * @param isVerify
	 *            是否进行指纹验证(必填)
	 * @return 正确-token值 错误-null
	 */
	public String generateICBC(String accno, String zoneNO, String isVerify) {
		
		// accno, zoneNO and isVerify are checked before the API name or any field is set, and the
		// first failing value is the one reported. Unlike the Eid, TradeMac and UShield requests,
		// this request carries no domestic flag.
		TokenFingerPrintBean tokenList = new TokenFingerPrintBean();
		
		if (!GF.verifyNumber(accno, 5)) {
			this.SetReturnCodeAbnormal("8996", accno);
			return null;
		}

		if (!GF.verifyNumber(zoneNO, 5)) {
			this.SetReturnCodeAbnormal("8996", zoneNO);
			return null;
		}

		if (!GF.verifyNumber(isVerify, 1)) {
			this.SetReturnCodeAbnormal("8996", isVerify);
			return null;
		}
		tokenList.setApiName("Token.generate.icbc");
		tokenList.setAccNO(accno);
		tokenList.setZoneNO(zoneNO);
		tokenList.setIsVerify(isVerify);

		TokenFingerPrintBean tokenRes = (TokenFingerPrintBean)Communication.travel(tokenList);
		// A null reply records 8999 with the request dump, and a non-normal code records that code
		// with both dumps; only a normal code returns token data.
		if (tokenRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tokenList.mapToString());
			return null;
		}
		String returnCode = tokenRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return tokenRes.getTokenData();
		} else {
			this.SetReturnCodeAbnormal(returnCode, tokenList.mapToString(),
					tokenRes.mapToString());
			return null;
		}
	}

	/**
	 * 生成token
	 * 
	 * @param teller
	 *            柜员号(必填)
	 * @param zoneNO
	 *            地区号(必填)
	 * @param branchNO
	 *            网点号(必填)
	 * @param isOvertime
	 *            是否加入时间戳(必填)
	 * @return 正确-token值 错误-null
	 */
	public String generateProxyICBC(String teller, String zoneNO, String branchNO, String isOvertime) {

		TokenProxyBean tokenList = new TokenProxyBean();

		tokenList.setApiName("Token.generateICBC");

		// Each part is validated on its own (teller, zone and branch with 5, the timestamp flag
		// with 1) before anything is joined.
		if (!GF.verifyNumber(teller, 5)) {
			this.SetReturnCodeAbnormal("8996", teller);
			return null;
		}

		if (!GF.verifyNumber(zoneNO, 5)) {
			this.SetReturnCodeAbnormal("8996", zoneNO);
			return null;
		}

		if (!GF.verifyNumber(branchNO, 5)) {
			this.SetReturnCodeAbnormal("8996", branchNO);
			return null;
		}

		if (!GF.verifyNumber(isOvertime, 1)) {
			this.SetReturnCodeAbnormal("8996", isOvertime);
			return null;
		}

		// Joins the checked parts in teller, zone, branch order, so 00123, 45678 and 90001 become
		// 001234567890001, the same layout generate builds.
		tokenList.setAccNO(teller + zoneNO + branchNO);
		tokenList.setIsOvertime(isOvertime);

		TokenProxyBean tokenRes = (TokenProxyBean) Communication.travel(tokenList);

		if (tokenRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tokenList.mapToString());
			return null;
		}
		String returnCode = tokenRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return tokenRes.getTokenData();
		} else {
			this.SetReturnCodeAbnormal(returnCode, tokenList.mapToString(),
					tokenRes.mapToString());
			return null;
		}
	}

	/**
	 * token反算
	 * 
	 * @param tokenData
	 *            tokenData(使用TOKEN No.1生成的)
	 * @return 正确-tokenData中的accno 错误：异常处理
	 */
	public String reduction(String tokenData) {

		TokenProxyBean tokenList = new TokenProxyBean();

		tokenList.setApiName("Token.reduction");

		// Token data is sent without a local check, and the decoded account string comes back in
		// the reply's AccNO field; a null reply or a non-normal code gives null with status
		// recorded.
		tokenList.setTokenData(tokenData);

		TokenProxyBean tokenRes = (TokenProxyBean) Communication.travel(tokenList);

		if (tokenRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tokenList.mapToString());
			return null;
		}
		String returnCode = tokenRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return tokenRes.getAccNO();
		} else {
			this.SetReturnCodeAbnormal(returnCode, tokenList.mapToString(),
					tokenRes.mapToString());
			return null;
		}
	}

	/**
	 * token反算
	 * 
	 * @param tokenData
	 *            tokenData
	 * @return 正确-tokenData中的accno 错误：异常处理
	 */
	public String reductionICBC(String tokenData) {

		TokenProxyBean tokenList = new TokenProxyBean();

		tokenList.setApiName("Token.reductionICBC");

		// Same flow as reduction, differing only in the API name sent to the device.
		tokenList.setTokenData(tokenData);

		TokenProxyBean tokenRes = (TokenProxyBean) Communication.travel(tokenList);

		if (tokenRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tokenList.mapToString());
			return null;
		}
		String returnCode = tokenRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return tokenRes.getAccNO();
		} else {
			this.SetReturnCodeAbnormal(returnCode, tokenList.mapToString(),
					tokenRes.mapToString());
			return null;
		}
	}

	/**
	 * Token验证
	 * 
	 * @param accno
	 *            账号
	 * @param tokenData
	 *            tokenData(使用TOKEN No.1生成的)
	 * @param zoneNO
	 *            地区号
	 * @param isPrintCheck
	 *            是否进行指纹验证
	 * @return 正确-true; 错误-false
	 */
	public boolean verify(String accno, String tokenData, String zoneNO,
			String isPrintCheck) {

		// Fields are set before the zone check, but only zoneNO is validated locally; accno,
		// tokenData and isPrintCheck go out unchecked.
		TokenFingerPrintBean tokenList = new TokenFingerPrintBean();

		tokenList.setApiName("Token.verify");
		tokenList.setAccNO(accno);
		tokenList.setTokenData(tokenData);
		tokenList.setIsVerify(isPrintCheck);

		if (!GF.verifyNumber(zoneNO, 5)) {
			this.SetReturnCodeAbnormal("8996", zoneNO);
			return false;
		} else {
			tokenList.setZoneNO(zoneNO);
		}

		TokenFingerPrintBean tokenRes = (TokenFingerPrintBean) Communication.travel(tokenList);

		if (tokenRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tokenList.mapToString());
			return false;
		}
		String returnCode = tokenRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return true;
		}
		/* Token无效 */
		else {
			// A non-normal code is recorded directly as return code 0008 with the device code as
			// the reason. The message depends on that code: 9101 gives a teller-or-zone failure
			// message, 9106 a timestamp failure message, and any other code a generic one, each
			// ending with the reason code.
			setreturncode("0008");
			setresoncode(returnCode);
			if (resoncode.equalsIgnoreCase("9101")) {
				setmessage("验证柜员号或者地区号失败\nresoncode " + getResonCode());
			} else if (resoncode.equalsIgnoreCase("9106")) {
				setmessage("验证时间戳失败\nresoncode " + getResonCode());
			} else {
				setmessage("验证失败，返回码为\nresoncode " + getResonCode());
			}
			return false;
		}
	}

	/**
	 * Token验证
	 * 
	 * @param accno
	 *            账号(必填)
	 * @param tokenData
	 *            tokenData(必填)
	 * @param zoneNO
	 *            地区号(必填)
	 * @param isVerify
	 *            是否要进行指纹验证(必填)
	 * @return 正确-true 错误-false
	 */
	public boolean verifyICBC(String accno, String tokenData, String zoneNO, String isVerify) {

		TokenFingerPrintBean tokenList = new TokenFingerPrintBean();

		// Checks run accno, tokenData, isVerify, zoneNO, so the first failing value in that order
		// is the one reported; tokenData only has to be non-null and non-empty.
		if (!GF.verifyNumber(accno, 5)) {
			this.SetReturnCodeAbnormal("8996", accno);
			return false;
		}

		if (tokenData == null || "".equals(tokenData)) {
			this.SetReturnCodeAbnormal("8996", tokenData);
			return false;
		}

		if (!GF.verifyNumber(isVerify, 1)) {
			this.SetReturnCodeAbnormal("8996", isVerify);
			return false;
		}

		if (!GF.verifyNumber(zoneNO, 5)) {
			this.SetReturnCodeAbnormal("8996", zoneNO);
			return false;
		}

		tokenList.setApiName("Token.verify.icbc");
		tokenList.setAccNO(accno);
		tokenList.setTokenData(tokenData);
		tokenList.setIsVerify(isVerify);
		tokenList.setZoneNO(zoneNO);

		TokenFingerPrintBean tokenRes = (TokenFingerPrintBean) Communication.travel(tokenList);

		if (tokenRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tokenList.mapToString());
			return false;
		}
		String returnCode = tokenRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return true;
		}
		/* Token无效 */
		else {
			// Same code-to-message choice as verify, but these messages carry the request and
			// reply dumps instead of the reason code.
			setreturncode("0008");
			setresoncode(returnCode);
			if (resoncode.equalsIgnoreCase("9101")) {
				setmessage("验证柜员号或者地区号失败\nsendData: " + tokenList.mapToString()
						+ "\nreceiveData: " + tokenRes.mapToString());
			} else if (resoncode.equalsIgnoreCase("9106")) {
				setmessage("验证时间戳失败\nsendData: " + tokenList.mapToString()
						+ "\nreceiveData: " + tokenRes.mapToString());
			} else {
				setmessage("验证失败\nsendData: " + tokenList.mapToString()
						+ "\nreceiveData: " + tokenRes.mapToString());
			}
			return false;
		}
	}

}
