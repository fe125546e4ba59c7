/*
 * Holds one message's fields in the inherited string map and names two operations. The constructor
 * and clean set all seven keys to null, so each getter returns null until it is set. Five setters
 * check their value and report the result with a boolean: cardno, sercode, zoneno and dTime
 * through GF.verifyNumber, and cvk only by rejecting null. A rejected value is not stored. setCvv
 * and setFlag store anything, including null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcCvvBean extends TranMessageBean {
	
	public static final String GENERATE="IcbcCvv.generate";
	public static final String VERIFY="IcbcCvv.verify";
    /**
     * IcbcCvvAccnoBean runs this constructor and this clean before adding its own key, so any key
     * changed here also changes in that subclass.
     */
    public IcbcCvvBean(){
    	map.put("cvk", null);	
    	map.put("sercode", null);	
    	map.put("dTime", null);	
    	map.put("cardno", null);
    	map.put("zoneno", null);
    	map.put("flag", null);
    	map.put("cvv", null);
    }
    public void clean(){
    	super.clean();
    	map.put("cvk", null);	
    	map.put("sercode", null);	
    	map.put("dTime", null);	
    	map.put("cardno", null);
    	map.put("zoneno", null);
    	map.put("flag", null);
    	map.put("cvv", null);
    }
	public String getCardno() {
		return map.get("cardno");
	}
	public String getCvk() {
		return map.get("cvk");
	}
	public String getCvv() {
		return map.get("cvv");
	}
	public String getFlag() {
		return map.get("flag");
	}
	public String getSercode() {
		return map.get("sercode");
	}
	public String getZoneno() {
		return map.get("zoneno");
	}
	public String getdTime() {
		return map.get("dTime");
	}
	public boolean setCardno(String cardno) {
		if(!GF.verifyNumber(cardno)){
			return false;
		}
		map.put("cardno",cardno);
		return true;
	}
	public boolean setCvk(String cvk) {
		if(cvk==null){
			return false;
		}
		map.put("cvk",cvk);
		return true;
	}
	public void setCvv(String cvv) {
		map.put("cvv",cvv);
	}
	public void setFlag(String flag) {
		map.put("flag",flag);
	}
	public boolean setSercode(String sercode) {
		if(!GF.verifyNumber(sercode,3)){
			return false;
		}
		map.put("sercode",sercode);
		return true;
	}
	public boolean setZoneno(String zoneno) {
		if(!GF.verifyNumber(zoneno,5)){
			return false;
		}
		map.put("zoneno",zoneno);
		return true;
	}
	public boolean setdTime(String sTime) {
		if(!GF.verifyNumber(sTime,4)){
			return false;
		}
		map.put("dTime",sTime);
		return true;
	}
}
