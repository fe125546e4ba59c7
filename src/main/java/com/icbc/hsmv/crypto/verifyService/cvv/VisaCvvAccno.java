/*
 * Generates and checks an account verification code from a card number and a nine-character
 * voucher that packs an account suffix, expiry and service code. generate and verify each first
 * split the voucher into accno2, ValidDate and ServiceCode. They then validate fields in order and
 * send an IcbcCvvAccnoBean through Communication.travel with the domestic flag. A refused field is
 * recorded as 8996 with its value, a null reply as 8999, and an abnormal return code with both
 * dumps.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.IcbcCvvAccnoBean;

public class VisaCvvAccno extends Cvv {
	
	/**
	 * Set only by the constructor; each generate or verify call parses it again.
	 */
	private String voucherNo;
	/**
	 * Two-character account suffix taken from voucher positions 0 and 1 by parseVoucherNo.
	 */
	private String accno2;
	public String Cvk;
	public String Zoneno;

	/**
	 * Visa帐户验证码
	 * 
	 * @param cvvValue
	 *            String CVV值
	 * @param voucherNo
	 *            凭证号(前2位账号后缀+4位有效期+3位服务码)
	 * @param cvk
	 *            String CVK
	 * @param zoneno
	 *            String 校验区
	 * @param cardNo
	 *            String 主账号
	 */
	public VisaCvvAccno(String cvvValue, String voucherNo, String cvk, String zoneno, String cardNo) {
		CvvValue = cvvValue;
		this.voucherNo = voucherNo;
		Cvk = cvk;
		Zoneno = zoneno;
		CardNo = cardNo;
	}

	/**
	 * 解析凭证号，拆出账号后缀、有效期和服务码
	 * 
	 * @return true-成功，false-失败
	 */
	private boolean parseVoucherNo() {
		// voucherNo must be non-null, and only a length of exactly 9 is accepted, for example
		// "011225101" gives accno2 "01", ValidDate "1225" and ServiceCode "101", overwriting the
		// inherited fields; any other length leaves the fields unchanged and returns false.
		int supnorLen = voucherNo.length();
		boolean flag = false;
		if (supnorLen == 9) {
			ServiceCode = voucherNo.substring(6, 9);
			ValidDate = voucherNo.substring(2, 6);
			accno2 = voucherNo.substring(0, 2);
			flag = true;
		}
		return flag;
	}
	
	@Override
	public String[] generate() {
		String[] res = null;
		IcbcCvvAccnoBean results = new IcbcCvvAccnoBean();
		results.setApiName("IcbcCvvAccno.generate");
		// Parsing must come first because the service-code and expiry checks below read the fields
		// it fills.
		if (!parseVoucherNo()){
			SetReturnCodeAbnormal("8996", this.voucherNo);
			return null;
		}
		if(!results.setCvk(this.Cvk)){
			SetReturnCodeAbnormal("8996", this.Cvk);
			return null;
		}
		if(!results.setSercode(this.ServiceCode)){
			SetReturnCodeAbnormal("8996", this.ServiceCode);
			return null;
		}
		if(!results.setdTime(this.ValidDate)){
			SetReturnCodeAbnormal("8996", this.ValidDate);
			return null;
		}
		// The card number must pass GF.verifyNumber at one of the lengths 17, 18 or 19.
		if (!(GF.verifyNumber(this.CardNo, 17) || GF.verifyNumber(this.CardNo, 18)|| GF.verifyNumber(this.CardNo, 19)))	{
			SetReturnCodeAbnormal("8996", this.CardNo);
			return null;
		}
		results.setCardno(this.CardNo);
		if(!results.setZoneno(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return null;
		}	
		// The voucher split does not look at the characters, so the suffix gets its own
		// GF.verifyNumber check with length 2.
		if (!GF.verifyNumber(this.accno2, 2))	{
			SetReturnCodeAbnormal("8996", this.accno2);
			return null;
		}
		results.setAccno2(this.accno2);
		results.setFlag(HSMConstants.DOMESTIC_FLAG);
		IcbcCvvAccnoBean icbcCvvAccnoBean = (IcbcCvvAccnoBean) Communication.travel(results);
		if(icbcCvvAccnoBean == null)	{
			SetReturnCodeToBeanNullError("8999",results.mapToString());
			return null;
		}
		
		String returnCode = icbcCvvAccnoBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){			
			// The generated value is also stored in CvvValue, so a later verify() on the same
			// object checks this value.
			CvvValue = icbcCvvAccnoBean.getCvv();
			res = new String[1];
			res[0]= CvvValue ;
		}else{			
			SetReturnCodeAbnormal(returnCode, results.mapToString(), icbcCvvAccnoBean.mapToString());
		}
		return res;
	}
	
	public String getaccNo2() {
		return this.accno2;
	}

	/**
	 * A value set here is replaced whenever generate or verify parses the voucher number.
	 */
	public void setaccNo2(String accno2) {
		this.accno2= accno2;
	}

	@Override
	public boolean verify() {
		
		if (!parseVoucherNo()){
			SetReturnCodeAbnormal("8996", this.voucherNo);
			return false;
		}
		
		IcbcCvvAccnoBean results = new IcbcCvvAccnoBean();
		
		results.setApiName("IcbcCvvAccno.verify");
		if(!results.setCvk(this.Cvk)){
			SetReturnCodeAbnormal("8996", this.Cvk);
			return false;
		}
		if(!results.setSercode(this.ServiceCode)){
			SetReturnCodeAbnormal("8996", this.ServiceCode);
			return false;
		}
		if(!results.setdTime(this.ValidDate)){
			SetReturnCodeAbnormal("8996", this.ValidDate);
			return false;
		}
		if (!(GF.verifyNumber(this.CardNo, 17) || GF.verifyNumber(this.CardNo, 18)|| GF.verifyNumber(this.CardNo, 19)))	{
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}
		results.setCardno(this.CardNo);
		if(!results.setZoneno(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return false;
		}	
		if (!GF.verifyNumber(this.accno2, 2))	{
			SetReturnCodeAbnormal("8996", this.accno2);
			return false;
		}
		results.setAccno2(this.accno2);
		
		// The CVV to check must pass GF.verifyNumber with length 5.
		if (!GF.verifyNumber(this.CvvValue, 5))	{
			SetReturnCodeAbnormal("8996", this.CvvValue);
			return false;
		}
		results.setCvv(this.CvvValue);
		// Both generate and verify fix the flag to domestic; this class has no overseas variant.
		results.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		IcbcCvvAccnoBean icbcCvvAccnoBean = (IcbcCvvAccnoBean) Communication.travel(results);
		if(icbcCvvAccnoBean == null)	{
			SetReturnCodeToBeanNullError("8999",results.mapToString());
			return false;
		}
		String returnCode = icbcCvvAccnoBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){
			return true;
		}else{			
			SetReturnCodeAbnormal(returnCode, results.mapToString(), icbcCvvAccnoBean.mapToString());
		}
		
		return false;
	
	}

}
