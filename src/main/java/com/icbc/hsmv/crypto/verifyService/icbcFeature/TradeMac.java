/*
 * Generates or verifies a trade MAC on the device from values bound once through getInstance:
 * makFrom, zoneNo, data and, for verification, the expected MAC. Each call takes an algorithm ID
 * and stores it, so getAlgorithmID reports the last one tried even when validation fails. It then
 * builds a TradeMacBean whose setters also act as validators and sends it via
 * Communication.travel. Failures return null or false and record status on the inherited HSMResult
 * fields.
 */
package com.icbc.hsmv.crypto.verifyService.icbcFeature;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.TradeMacBean;

public class TradeMac extends HSMResult {

	private String makFrom;
	private String zoneNo;
	private String data;
	private String tradeMac;

	private String algorithmID;

	/**
	 * This is the only place the four input fields are set, since the class has no setters, so an
	 * instance keeps the same key source, zone, data and expected MAC for its whole life.
	 */
	public static TradeMac getInstance(String makFrom, String zoneNo, String data, String tradeMac){
		
		TradeMac instance = new TradeMac();
		instance.makFrom = makFrom;
		instance.zoneNo = zoneNo;
		instance.data = data;
		instance.tradeMac = tradeMac;
		return instance;
	}
	
	public String [] generateTradeMac(String algorithmID) {

		this.algorithmID = algorithmID;
		TradeMacBean tradeMacList = new TradeMacBean();
		
		tradeMacList.setApiName("TradeMac.generate");
		tradeMacList.setMakFrom(makFrom);
		tradeMacList.setFlag(HSMConstants.DOMESTIC_FLAG);
		// Each bean setter returns false for a rejected value, which stops the call with reason
		// 8996 and that value; makFrom is set without such a check.
		if (!tradeMacList.setAlgorithmID(algorithmID)) {
			this.SetReturnCodeAbnormal("8996", algorithmID);
			return null;
		}
		if (!tradeMacList.setZoneNo(zoneNo)) {
			this.SetReturnCodeAbnormal("8996", zoneNo);
			return null;
		}
		if (!tradeMacList.setData(data)) {
			this.SetReturnCodeAbnormal("8996", data);
			return null;
		}
		
		TradeMacBean tradeMacRes = (TradeMacBean) Communication.travel(tradeMacList);

		if (tradeMacRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tradeMacList.mapToString());
			return null;
		}
		String returnCode = tradeMacRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			// Returned as a one-element array; the tradeMac field is not updated, so getTradeMac
			// still returns the value passed to getInstance.
			String[] result = new String[1];
			result[0] = tradeMacRes.getTradeMac();
			return result;
		} else {
			this.SetReturnCodeAbnormal(returnCode, tradeMacList.mapToString(),
					tradeMacRes.mapToString());
			return null;
		}
	}

	public String getAlgorithmID() {
		return algorithmID;
	}

	public String getData() {
		return data;
	}

	public String getMakFrom() {
		return makFrom;
	}

	public String getTradeMac() {
		return tradeMac;
	}

	public String getZoneNo() {
		return zoneNo;
	}

	public boolean verifyTradeMac( String algorithmID) {

		this.algorithmID = algorithmID;
		TradeMacBean tradeMacList = new TradeMacBean();

		tradeMacList.setApiName("TradeMac.verify");

		tradeMacList.setMakFrom(makFrom);
		tradeMacList.setFlag(HSMConstants.DOMESTIC_FLAG);
		if (!tradeMacList.setAlgorithmID(algorithmID)) {
			this.SetReturnCodeAbnormal("8996", algorithmID);
			return false;
		}
		if (!tradeMacList.setZoneNo(zoneNo)) {
			this.SetReturnCodeAbnormal("8996", zoneNo);
			return false;
		}
		if (!tradeMacList.setData(data)) {
			this.SetReturnCodeAbnormal("8996", data);
			return false;
		}
		// Checking the expected MAC is the one step that verification adds to the generate flow.
		if (!tradeMacList.setTradeMac(tradeMac)) {
			this.SetReturnCodeAbnormal("8996", tradeMac);
			return false;
		}
		TradeMacBean tradeMacRes = (TradeMacBean) Communication.travel(tradeMacList);

		if (tradeMacRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					tradeMacList.mapToString());
			return false;
		}
		String returnCode = tradeMacRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return true;
		} else {
			this.SetReturnCodeAbnormal(returnCode, tradeMacList.mapToString(),
					tradeMacRes.mapToString());
			return false;
		}
	}
	
}
