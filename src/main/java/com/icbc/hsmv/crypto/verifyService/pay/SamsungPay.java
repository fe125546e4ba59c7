/*
 * Checks one set of dynamic card values with a single request and reports the outcome as a
 * boolean. The inputs are stored in fields before validation, so the getters show them even after
 * a rejected call. A false result means a refused input (code 8996), a null reply (8999) or an
 * abnormal return code, each recorded through the inherited reporting methods instead of thrown.
 */
package com.icbc.hsmv.crypto.verifyService.pay;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.SamsungDynamicBean;

/**
 *  三星pay业务
 *
 */
public class SamsungPay extends Pay {
	
	private String cardNo;
	private String dTime;
	private String cccv;
	private String otpdPass;
	private String utc;
	
	/**
	 * Validation stops at the first setter that refuses its value, in the order cardNo, dTime,
	 * cccv, otpdPass, utc; only that value is reported and nothing is sent.
	 */
	public boolean samsungDynamicVerify(String cardNo, String dTime, String cccv, String otpdPass, String utc) {
		setCardNo(cardNo);
		setdTime(dTime);
		setCccv(cccv);
		setOtpdPass(otpdPass);
		setUtc(utc);
		
		SamsungDynamicBean samsungDynamicBean = new SamsungDynamicBean();
		samsungDynamicBean.setApiName("SamsungDynamic.verify");
		if (!samsungDynamicBean.setCardno(cardNo)) {
			SetReturnCodeAbnormal("8996", cardNo);
			return false;
		}
		if (!samsungDynamicBean.setdTime(dTime)) {
			SetReturnCodeAbnormal("8996", dTime);
			return false;
		}
		if (!samsungDynamicBean.setCccv(cccv)) {
			SetReturnCodeAbnormal("8996", cccv);
			return false;
		}
		if (!samsungDynamicBean.setOtpdpass(otpdPass)) {
			SetReturnCodeAbnormal("8996", otpdPass);
			return false;
		}
		if (!samsungDynamicBean.setUtc(utc)) {
			SetReturnCodeAbnormal("8996", utc);
			return false;
		}
		samsungDynamicBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		SamsungDynamicBean samsungDynamicResult = (SamsungDynamicBean) Communication.travel(samsungDynamicBean);
		if (samsungDynamicResult == null) {
			SetReturnCodeToBeanNullError("8999", samsungDynamicBean.mapToString());
			return false;
		}
		String samsungDynamicReturnCode = samsungDynamicResult.getReturnCode();
		// Only the return code of the reply is read; success carries no other data back.
		if (isReturnCodeNormal(samsungDynamicReturnCode)) {
			return true;
		} else {
			SetReturnCodeAbnormal(samsungDynamicReturnCode, samsungDynamicBean.mapToString(), samsungDynamicResult.mapToString());
			return false;
		}
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getCccv() {
		return cccv;
	}

	public String getOtpdPass() {
		return otpdPass;
	}

	public String getUtc() {
		return utc;
	}

	public String getdTime() {
		return dTime;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setCccv(String cccv) {
		this.cccv = cccv;
	}

	public void setOtpdPass(String otpdPass) {
		this.otpdPass = otpdPass;
	}

	public void setUtc(String utc) {
		this.utc = utc;
	}

	public void setdTime(String dTime) {
		this.dTime = dTime;
	}
}
