/*
 * Builds requests for a card-verification service and sends them through Communication.travel,
 * covering CVV generation and checking, Mastercard IAV generation and checking, and V7-key CAVV
 * generation and checking. Each operation copies the object's fields (CVK, zone, service code,
 * expiry, card number, stored CVV value) into a fresh request bean. It stops at the first setter
 * that refuses its value, recording code 8996 with that value. A null reply is recorded as 8999
 * with the request dump, and a return code that isn't normal is recorded with both dumps. Generate
 * methods return a one-element array or null, and verify methods return true only on a normal
 * return code.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.IcbcCvvBean;
import com.icbc.hsmv.json.api.IcbcCvvV7Bean;
import com.icbc.hsmv.json.api.IcbcMasterIavBean;

/**
 * VISA卡CVV生成/校验类
 */
public class VisaCvv extends Cvv {
	
	public String data;//卡序列号  三合一卡片用
	
	/**
	 * CVK passed unchanged to each request's setCvk; it is public and also reachable through
	 * getCvk/setCvk.
	 */
	public String Cvk;
	/**
	 * Zone passed to setZoneno or setZoneNo of each request.
	 */
	public String Zoneno;
	
	/**
	 * 构造器
	 * 
	 * 
	 * @param cvvValue
	 *            CVV值
	 * @param cvk
	 *            CVK
	 * @param zoneno
	 *            校验区
	 * @param serviceCode
	 *            服务码
	 * @param validDate
	 *            有效期
	 * @param cardNo
	 *            帐号
	 */
	public VisaCvv(String cvvValue, String cvk, String zoneno, String serviceCode, String validDate, String cardNo) {
		// Nothing is validated here; each value is checked by the request bean setters when an
		// operation runs, so a bad value surfaces as 8996 at that point.
		CvvValue = cvvValue;
		Cvk = cvk;
		Zoneno = zoneno;
		ServiceCode = serviceCode;
		ValidDate = validDate;
		CardNo = cardNo;
	}
	
	/**
	 * 生成CVV(国内标识)
	 * 
	 * 
	 * @return %cvv%, or return null when error occurred.
	 */
	@Override
	public String[] generate() {
		// Delegates with the domestic flag.
		return generate(HSMConstants.DOMESTIC_FLAG);
	}

	/**
	 * 生成CVV(三合一卡片用)
	 * 
	 * 
	 * @return %cvv%, or return null when error occurred.
	 */
	public String[] generate(String flag) {

		// A new request bean per call, so nothing from an earlier call carries into this request.
		IcbcCvvBean results = new IcbcCvvBean();

		// The API name is sent with the request and is what separates this call from verify(flag),
		// which builds the same bean type with IcbcCvv.verify.
		results.setApiName("IcbcCvv.generate");

		// Each setter returns false for a value it refuses; the first refusal records 8996 with
		// the refused value and returns before anything is sent, so later fields are not checked.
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
		
		
		if(!results.setCardno(this.CardNo)){
			SetReturnCodeAbnormal("8996", this.CardNo);
			return null;
		}
		
		if(!results.setZoneno(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return null;
		}
		
		//国内/海外标识
		results.setFlag(flag);
		
		// travel sends the request and its reply is cast back to the same bean type; a null reply
		// is recorded as 8999 together with the request dump.
		IcbcCvvBean icbcCvvBean = (IcbcCvvBean) Communication.travel(results);
		if(icbcCvvBean == null)	{
			SetReturnCodeToBeanNullError("8999",results.mapToString());
			return null;
		}
		String returnCode = icbcCvvBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){
			// On a normal return code the CVV is wrapped in a new one-element array.
			return new String[] {icbcCvvBean.getCvv()};
		}
		else{
			// The service's own return code is kept, along with dumps of both the request and the
			// response.
			SetReturnCodeAbnormal(returnCode, results.mapToString(), icbcCvvBean.mapToString());
		}
		return null;
	
	}
	/**
	 * 生成Master CAV 的Iav
	 * @param dsTransIdAmount
	 * @param flag 国内、国际标识
	 * @return 生成Master CAV中的IAV
	 */
	public String[] generateMasterIav(String dsTransIdAmount, String flag){	
		// The stored card number goes in as the PAN, while dsTransIdAmount comes from the caller
		// rather than from the object; service code and expiry are not sent on this path.
		IcbcMasterIavBean mastercavRequest =new IcbcMasterIavBean();
		mastercavRequest.setApiName("IcbcMasterIav.generate");
		
		if(!mastercavRequest.setCvk(this.Cvk)){
			SetReturnCodeAbnormal("8996", this.Cvk);
			return null;
		}

		if(!mastercavRequest.setZoneNo(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return null;
		}
		
		if(!mastercavRequest.setPan(this.CardNo)){
			SetReturnCodeAbnormal("8996", this.CardNo);
			return null;
		}
		
		if(!mastercavRequest.setDsTransIDAmount(dsTransIdAmount)){
			SetReturnCodeAbnormal("8996", dsTransIdAmount);
			return null;
		}
	
		// Here the flag goes through a checked setter, so a refused flag stops the call with 8996
		// before anything is sent.
		if(!mastercavRequest.setFlag(flag)){
			SetReturnCodeAbnormal("8996", flag);
			return null;
		}
		
		IcbcMasterIavBean icbcMasterIavBean = (IcbcMasterIavBean) Communication.travel(mastercavRequest);
		if(icbcMasterIavBean == null)	{
			SetReturnCodeToBeanNullError("8999",mastercavRequest.mapToString());
			return null;
		}
		
		String returnCode = icbcMasterIavBean.getReturnCode();
		if(	isReturnCodeNormal(returnCode)){
			// Success returns the IAV alone in a one-element array.
			return new String[] {icbcMasterIavBean.getIav()};
		}
		else{
			SetReturnCodeAbnormal(returnCode, mastercavRequest.mapToString(), icbcMasterIavBean.mapToString());
		}
		return null;
	}
	
	/**
	 * 生成caav,v7密钥,国内标识
	 * 
	 * @param data 卡序列号
	 * @return %caav%, or return null when error occurred.
	 */
	public String[] generateV7CAVV(String data){
		// Delegates with the domestic flag.
		return generateV7CAVV(data,HSMConstants.DOMESTIC_FLAG);
	}
	
	/**
	 * 生成caav,v7密钥,可以选择国内或海外
	 * 
	 * @param data 卡序列号
	 * @param flag (DOMESTIC_FLAG:国内 ;FOREIGN_FLAG:海外)
	 * @return %caav%, or return null when error occurred.
	 */
	public String[] generateV7CAVV(String data,String flag){
		// V7 requests carry the caller's data instead of the card number; CardNo is not sent on
		// this path.
		IcbcCvvV7Bean results = new IcbcCvvV7Bean();
		
		results.setApiName("IcbcCvvV7.generate");
		
		if(!results.setCvk(this.Cvk)){
			SetReturnCodeAbnormal("8996", this.Cvk);
			return null;
		}
		
		
		if(!results.setSercode(this.ServiceCode)){
			SetReturnCodeAbnormal("8996", this.ServiceCode);
			return null;
		}
		
		
		if(!results.setDTime(this.ValidDate)){
			SetReturnCodeAbnormal("8996", this.ValidDate);
			return null;
		}
		
		// data comes from the argument, not from the public data field of this object.
		if(!results.setData(data))
		{
			SetReturnCodeAbnormal("8996", data);
			return null;
		}
		
		if(!results.setZoneno(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return null;
		}
		
		
		if(!results.setFlag(flag))
		{
			SetReturnCodeAbnormal("8996", flag);
			return null;
		}
		
		IcbcCvvV7Bean resultsBean = (IcbcCvvV7Bean) Communication.travel(results);
		if(resultsBean == null)	{
			SetReturnCodeToBeanNullError("8999",results.mapToString());
			return null;
		}
		String returnCode = resultsBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){
			// The V7 response carries its result through getCvv, which is returned here as the
			// CAVV.
			return new String[] {resultsBean.getCvv()};
		}
		else{
			
			SetReturnCodeAbnormal(returnCode, results.mapToString(), resultsBean.mapToString());
		}
		return null;
	}
	
	public String getCvk() {
		return Cvk;
	}

	public String getZoneno() {
		return Zoneno;
	}
	
	
	/**
	 * 设置CVK
	 * 
	 * 
	 * @param cvk
	 *            String
	 */
	public void setCvk(String cvk) {
		// Every later operation on this object sees the new CVK, since each one reads the field
		// when it builds its request.
		Cvk = cvk;
	}

	/**
	 * 设置校验区
	 * 
	 * 
	 * @param zoneno
	 *            校验区
	 */
	public void setZoneno(String zoneno) {
		Zoneno = zoneno;
	}

	/**
	 * 验证CVV(国内标识)
	 * 
	 * 
	 * @return true-成功，false-失败
	 */
	@Override
	public boolean verify() {
		// Delegates with the domestic flag.
		return verify(HSMConstants.DOMESTIC_FLAG);
	}

	/**
	 * 验证CVV(三合一卡片用)
	 * 
	 * 
	 * @return true-成功，false-失败
	 */
	public boolean verify(String flag) {
		IcbcCvvBean results = new IcbcCvvBean();

		results.setApiName("IcbcCvv.verify");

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
		
		
		if(!results.setCardno(this.CardNo)){
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}
		
		if(!results.setZoneno(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return false;
		}
		
		//国内/海外标识
		results.setFlag(flag);
		
		
		// A stored CVV value is required; a null value is only caught after all the other fields
		// have passed their setters, and it is recorded with 8996.
		if(this.CvvValue == null){
			SetReturnCodeAbnormal("8996", this.CvvValue);
			return false;
		}
		
		results.setCvv(this.CvvValue);
		
		IcbcCvvBean icbcCvvBean = (IcbcCvvBean) Communication.travel(results);
		if(icbcCvvBean == null)	{
			SetReturnCodeToBeanNullError("8999",results.mapToString());
			return false;
		}
		String returnCode = icbcCvvBean.getReturnCode();
		// Only a normal return code counts as success; any other code returns false with the code
		// and both dumps recorded.
		if(isReturnCodeNormal(returnCode)){
			return true;
		}
		else{
			SetReturnCodeAbnormal(returnCode, results.mapToString(), icbcCvvBean.mapToString());
		}
		return false;
	}
	
	/**
	 * 
	 * Master CAV 校验
	 * @param dsTransIdAmount
	 * @param flag
	 * 国内、国际标识
	 * @return true-成功，false-失败
	 */
	public boolean verifyMasterIav(String dsTransIdAmount, String flag){
		IcbcMasterIavBean mastercavRequest =new IcbcMasterIavBean();
		mastercavRequest.setApiName("IcbcMasterAAV.verify");
		if(!mastercavRequest.setCvk(this.Cvk)){
			SetReturnCodeAbnormal("8996", this.Cvk);
			return false;
		}
		if(!mastercavRequest.setZoneNo(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return false;
		}
		if(!mastercavRequest.setPan(this.CardNo)){
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}
		
		if(!mastercavRequest.setDsTransIDAmount(dsTransIdAmount)){
			SetReturnCodeAbnormal("8996", dsTransIdAmount);
			return false;
		}
		
		// The stored CVV value is what gets checked as the IAV; if setIav refuses it, the call
		// stops with 8996.
		if(!mastercavRequest.setIav(this.CvvValue)){
			SetReturnCodeAbnormal("8996", this.CvvValue);
			return false;
		}
		if(!mastercavRequest.setFlag(flag)){
			SetReturnCodeAbnormal("8996", flag);
			return false;
		}
		IcbcMasterIavBean icbcMasterIavBean = (IcbcMasterIavBean)Communication.travel(mastercavRequest);
		if(icbcMasterIavBean == null)	{
			SetReturnCodeToBeanNullError("8999",mastercavRequest.mapToString());
			return false;
		}
		String returnCode = icbcMasterIavBean.getReturnCode();
		if(	isReturnCodeNormal(returnCode)){
			return true;
		}
		else{
			SetReturnCodeAbnormal(returnCode, mastercavRequest.mapToString(), icbcMasterIavBean.mapToString());
		}
		return false; 
	}
	
	/**
	 * 验证CAAV,采用v7密钥,国内标识
	 * 
	 * @param data 卡序列号
	 * @return true-成功，false-失败
	 */
	public boolean verifyV7CAVV(String data){
		// Delegates with the domestic flag.
		return verifyV7CAVV(data,HSMConstants.DOMESTIC_FLAG);
	}
	
	/**
	 * 验证CAAV,采用v7密钥,可以选择国内或海外
	 * 
	 * @param data 卡序列号
	 * @param flag (DOMESTIC_FLAG:国内 ;FOREIGN_FLAG:海外)
	 * @return true-成功，false-失败
	 */
	public boolean verifyV7CAVV(String data,String flag){
		
		IcbcCvvV7Bean results = new IcbcCvvV7Bean();
		
		results.setApiName("IcbcCvvV7.verify");
		
		if(!results.setCvk(this.Cvk)){
			SetReturnCodeAbnormal("8996", this.Cvk);
			return false;
		}
		
		if(!results.setSercode(this.ServiceCode)){
			SetReturnCodeAbnormal("8996", this.ServiceCode);
			return false;
		}
		
		
		if(!results.setDTime(this.ValidDate)){
			SetReturnCodeAbnormal("8996", this.ValidDate);
			return false;
		}
		
		if(!results.setData(data))
		{
			SetReturnCodeAbnormal("8996", data);
			return false;
		}
		if(!results.setZoneno(this.Zoneno)){
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return false;
		}
		
		
		if(!results.setFlag(flag))
		{
			SetReturnCodeAbnormal("8996", flag);
			return false;
		}
		
		
		// As in verify(flag), the null check on the stored value runs after the flag has been
		// accepted.
		if(this.CvvValue == null){
			SetReturnCodeAbnormal("8996", this.CvvValue);
			return false;
		}
		
		results.setCvv(this.CvvValue);
		
		// A null reply gives false and is recorded as 8999 with the request dump.
		IcbcCvvV7Bean resultsBean = (IcbcCvvV7Bean) Communication.travel(results);
		if(resultsBean == null)	{
			SetReturnCodeToBeanNullError("8999",results.mapToString());
			return false;
		}
		
		String returnCode = resultsBean.getReturnCode();
		if(	isReturnCodeNormal(returnCode)){
			return true;
		}
		else{
			SetReturnCodeAbnormal(returnCode, results.mapToString(), resultsBean.mapToString());
		}
		return false;
		
	}
	
}
