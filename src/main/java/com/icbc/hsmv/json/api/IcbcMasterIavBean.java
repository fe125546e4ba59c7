/*
 * Keeps one message's fields as strings in the inherited map and names two operations.
 * Construction and clean set six keys to null. Every setter returns a boolean and stores its
 * argument only when a check passes: cvk must be non-null and flag must be ICBC or ICBO.
 * dsTransIDAmount goes through GF.verifyHex, iav through GF.verifyBase64, pan through
 * GF.verifyNumber, and zoneNo through GF.verifyNumber with 5.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcMasterIavBean extends TranMessageBean {
	public static final String MasterIavGenerate = "IcbcMasterIav.generate";
	public static final String MasterIavVerify = "IcbcMasterAAV.verify";
    public IcbcMasterIavBean(){
	    map.put("cvk", null);	
	    // This class spells the key zoneNo with a capital N, unlike the lowercase zoneno in the
	    // other beans.
	    map.put("zoneNo", null);	
	    map.put("dsTransIDAmount", null);	
	    map.put("pan", null);
	    map.put("flag", null);
	    map.put("iav", null);
	    
    }
    public void clean(){
    	super.clean();
	    map.put("cvk", null);	
	    map.put("zoneNo", null);	
	    map.put("dsTransIDAmount", null);	
	    map.put("pan", null);
	    map.put("flag", null);
	    map.put("iav", null);
    }
	public String getCvk() {
		return map.get("cvk");
	}
	public String getDsTransIDAmount() {
		return map.get("dsTransIDAmount");
	}
	public String getFlag() {
		return  map.get("flag");
	}
	public String getIav() {
		return  map.get("iav");
	}
	public String getPan() {
		return  map.get("pan");
	}
	public String getZoneNo() {
		return  map.get("zoneNo");
	}
	public boolean setCvk(String cvk) {
		if(cvk==null){
			return false;
		}
		map.put("cvk",cvk);
		return true;
	}
	public boolean setDsTransIDAmount(String dsTransIDAmount) {
		if(!GF.verifyHex(dsTransIDAmount)){
			return false;
		}
		map.put("dsTransIDAmount",dsTransIDAmount);
		return true;
	}
	public boolean setFlag(String flag) {
		if(flag==null||!(flag.equals("ICBC")||flag.equals("ICBO"))){
			return false;
		}
		map.put("flag", flag);
		return true;
	}
	/**
	 * Once GF.verifyBase64 accepts it, iav is stored as the text given; it is not decoded here.
	 */
	public boolean setIav(String iav) {
		if(!GF.verifyBase64(iav)){
			return false;
		}
		map.put("iav", iav);
		return true;
	}
	public boolean setPan(String pan) {
		if(!GF.verifyNumber(pan)){
			return false;
		}
		map.put("pan", pan);
		return true;
	}
	public boolean setZoneNo(String zoneNo) {
		if(!GF.verifyNumber(zoneNo, 5)){
			return false;
		}
		map.put("zoneNo", zoneNo);
		return true;
	}
}
