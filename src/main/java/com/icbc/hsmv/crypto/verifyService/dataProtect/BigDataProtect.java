/*
 * Sends one encrypt-or-decrypt request for a block of data to the remote service through
 * Communication.travel and returns the reply's output string. dataEncDec records its arguments in
 * fields, loads them into a DataEncDecBean whose setters validate each value, and stops at the
 * first rejected one. Success and failure are recorded through the inherited HSMResult methods, so
 * a caller that gets null reads the recorded code to learn why.
 */
package com.icbc.hsmv.crypto.verifyService.dataProtect;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.DataEncDecBean;

public class BigDataProtect extends DataProtect {
	
	private String dekForm;//密钥形式
	private String zoneNo;//域号
	
	private String inData;
	private String flagEncDec;//加解密标志
	private String mode;
	
	
	
	/**
	 * The fields are assigned before any validation, so the getters show the last attempted inputs
	 * even when the call is rejected.
	 */
	public String dataEncDec(String dekForm,String zoneNo,String inData,String flagEncDec,String mode ){
		this.dekForm = dekForm;
		this.zoneNo = zoneNo;
		this.inData = inData;
		this.flagEncDec = flagEncDec;
		this.mode = mode;		
		
		DataEncDecBean bean =new DataEncDecBean();
		
		bean.setApiName("DataEncDec.EncDec");
		
		// Checks run in a fixed order: key form, zone, input, enc/dec flag, mode. The first setter
		// that returns false records code 8996 with that value and ends the call.
		if(!bean.setDekForm(dekForm)){
			this.SetReturnCodeAbnormal("8996",dekForm);
			return null;
		}				
		if(!bean.setZoneNo(zoneNo)){
			this.SetReturnCodeAbnormal("8996",zoneNo);
			return null;
		}
		if(!bean.setIn(inData)){
			this.SetReturnCodeAbnormal("8996",inData);
			return null;
		}
		if(!bean.setFlagEncDec(flagEncDec)){
			this.SetReturnCodeAbnormal("8996",flagEncDec);
			return null;
		}
		if(!bean.setMode(mode)){
			this.SetReturnCodeAbnormal("8996",mode);
			return null;
		}
		
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		DataEncDecBean	dataEncDecBean =(DataEncDecBean)Communication.travel(bean);
		// No reply records 8999 with the request text. A reply with an abnormal code records both
		// request and reply text, and the method also returns null.
		if(dataEncDecBean==null){
			this.SetReturnCodeToBeanNullError("8999",bean.mapToString());
			return null;
		}
		String returnCode = dataEncDecBean.getReturnCode();
		
		
		if( isReturnCodeNormal(returnCode)){
			String out =  dataEncDecBean.getOut();
			return out;
		}else{
			this.SetReturnCodeAbnormal(returnCode,bean.mapToString(),dataEncDecBean.mapToString());
			return null;
		}
		
	}
	
	
	
	
	
	
	public String getDekForm() {
		return dekForm;
	}
	public String getFlagEncDec() {
		return flagEncDec;
	}
	public String getInData() {
		return inData;
	}
	public String getMode() {
		return mode;
	}
	public String getZoneNo() {
		return zoneNo;
	}
	public void setDekForm(String dekForm) {
		this.dekForm = dekForm;
	}
	public void setFlagEncDec(String flagEncDec) {
		this.flagEncDec = flagEncDec;
	}
	public void setInData(String inData) {
		this.inData = inData;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public void setZoneNo(String zoneNo) {
		this.zoneNo = zoneNo;
	}
	
	

}
