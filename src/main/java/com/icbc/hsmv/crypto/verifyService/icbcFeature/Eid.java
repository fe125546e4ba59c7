/*
 * Requests two EID card operations from the device: a MAC and PIN encryption pair, and an external
 * authentication value. Each method builds a request bean, checks its inputs one by one with GF,
 * marks the request with the domestic flag, sends it through Communication.travel and reads the
 * reply. A failed check, a null reply or a non-normal return code makes the method return null.
 * Status is left on the inherited HSMResult fields, so callers read those after a null, and each
 * call on the same instance overwrites them.
 */
package com.icbc.hsmv.crypto.verifyService.icbcFeature;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.EidMacPinBean;
import com.icbc.hsmv.json.api.EidOutAuthenticBean;

public class Eid extends HSMResult {

	/**
	 * eid卡mac/pin加密码生成
	 * 
	 * @param zoneno
	 *            地区号(必填)
	 * @param cardno
	 *            卡号(必填)
	 * @param resp
	 *            重置因子(必填)
	 * @param pinblock
	 *            pinblock(必填)
	 * @return [mac加密码,pin码加密码]
	 */
	public String[] genMacPin(String zoneno, String cardno, String resp, String pinblock) {
		// Allocated before validation but filled only on a normal reply, as [mac, pin encryption],
		// so a caller gets either both values or null.
		String[] result = new String[2];

		EidMacPinBean eidList = new EidMacPinBean();

		eidList.setApiName("EidMacPinBean.EidMacPin");

		// 地区号
		if (!GF.verifyNumber(zoneno, 5)) {
			this.SetReturnCodeAbnormal("8996", zoneno);
			return null;
		} else {
			eidList.setZoneno(zoneno);
		}

		// 卡号
		if (!GF.verifyNumber(cardno)) {
			this.SetReturnCodeAbnormal("8996", cardno);
			return null;
		} else {
			eidList.setCardno(cardno);
		}

		// 重置因子
		if (!GF.verifyHex(resp, 16)) {
			this.SetReturnCodeAbnormal("8996", resp);
			return null;
		} else {
			eidList.setResp(resp);
		}

		// pinblock
		if (!GF.verifyHex(pinblock, 16)) {
			this.SetReturnCodeAbnormal("8996", pinblock);
			return null;
		} else {
			eidList.setPinblock(pinblock);
		}

		eidList.setFlag(HSMConstants.DOMESTIC_FLAG);

		// A null reply is told apart from a device error: null records 8999 with the request dump,
		// while a non-normal return code records that code with both the request and reply dumps.
		EidMacPinBean eidRes = (EidMacPinBean) Communication.travel(eidList);

		if (eidRes == null) {
			this.SetReturnCodeToBeanNullError("8999", eidList.mapToString());
			return null;
		}
		String returnCode = eidRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {

			String mac = eidRes.getMac();
			String pin = eidRes.getPinenc();
			result[0] = mac;
			result[1] = pin;

			return result;
		} else {
			this.SetReturnCodeAbnormal(returnCode, eidList.mapToString(), eidRes.mapToString());
			return null;
		}
	}

	/**
	 * EID外部认证
	 * 
	 * @param resp
	 *            重置因子(必填)
	 * @param randomData
	 *            随机数(必填)
	 * @return 认证结果
	 */
	public String genOutAuthentic(String resp, String randomData) {

		EidOutAuthenticBean eidAuthenticList = new EidOutAuthenticBean();

		eidAuthenticList.setApiName("EidOutAuthenticBean.EidOutAuthentic");

		// 重置因子
		if (!GF.verifyHex(resp, 16)) {
			this.SetReturnCodeAbnormal("8996", resp);
			return null;
		} else {
			eidAuthenticList.setResp(resp);
		}

		// 随机数
		if (!GF.verifyHex(randomData, 16)) {
			this.SetReturnCodeAbnormal("8996", randomData);
			return null;
		} else {
			eidAuthenticList.setRandomData(randomData);
		}

		eidAuthenticList.setFlag(HSMConstants.DOMESTIC_FLAG);

		EidOutAuthenticBean eidAuthenticRes = (EidOutAuthenticBean) Communication.travel(eidAuthenticList);

		if (eidAuthenticRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					eidAuthenticList.mapToString());
			return null;
		}
		String returnCode = eidAuthenticRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return eidAuthenticRes.getAuthentic();
		} else {
			this.SetReturnCodeAbnormal(returnCode, eidAuthenticList.mapToString(),
					eidAuthenticRes.mapToString());
			return null;
		}
	}

}
