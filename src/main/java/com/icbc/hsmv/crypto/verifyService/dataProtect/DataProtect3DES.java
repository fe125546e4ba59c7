/*
 * Builds a DataPkcs5Bean request from key form, zone and Base64 input, checks each value locally,
 * and sends it once through Communication.travel. Any failure returns null and records its code
 * through HSMResult.
 */
package com.icbc.hsmv.crypto.verifyService.dataProtect;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.DataPkcs5Bean;

public class DataProtect3DES extends DataProtect {
	
	private String dekForm;//密钥形式
	private String zoneNo;//域号
	private String in;
	
	
	public String dataPkcs5Dec( String dekForm, String zoneNo, String in){
		this.setDekForm(dekForm);
		this.setZoneNo(zoneNo);
		this.setIn(in);
		
		String outString = null;		
		DataPkcs5Bean bean =new DataPkcs5Bean();
		bean.setApiName("DataPkcs5AciaBean.Acia.dec");
		
		// dekForm must be 3 to 12 characters: "AB" fails with 8996 and "ABC" passes. zoneNo must
		// pass GF.verifyNumber with 5, and in must pass GF.verifyBase64.
		if(null==dekForm||dekForm.length()<3||dekForm.length()>12){
			this.SetReturnCodeAbnormal("8996",dekForm);
			return null;
		}else{
			bean.setDekForm(dekForm);
			if(!GF.verifyNumber(zoneNo, 5)){
				this.SetReturnCodeAbnormal("8996",zoneNo);
				return null;
			}
			bean.setZoneNo(zoneNo);

			if(!GF.verifyBase64(in)){
				this.SetReturnCodeAbnormal("8996",in);
				return null;
			}
			bean.setIn(in);
			
		}			
		
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		DataPkcs5Bean	reBean =(DataPkcs5Bean)Communication.travel(bean);
		// A null reply records 8999 with the request text. An abnormal code records both request
		// and reply text.
		if(reBean==null){
			this.SetReturnCodeToBeanNullError("8999",bean.mapToString());
			return null;
		}
		String returnCode = reBean.getReturnCode();
		
		
		if( isReturnCodeNormal(returnCode)){

			outString = reBean.getOut();
				
		}else{
			this.SetReturnCodeAbnormal(returnCode,bean.mapToString(),reBean.mapToString());
			
			return null;
		}
		return outString;
	}
	
	
	public String getDekForm() {
		return dekForm;
	}
	public String getIn() {
		return in;
	}
	public String getZoneNo() {
		return zoneNo;
	}
	public void setDekForm(String dekForm) {
		this.dekForm = dekForm;
	}
	public void setIn(String in) {
		this.in = in;
	}
	public void setZoneNo(String zoneNo) {
		this.zoneNo = zoneNo;
	}
	
	
}
