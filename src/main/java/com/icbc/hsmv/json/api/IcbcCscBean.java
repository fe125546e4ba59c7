/*
 * Keeps one message's fields as strings in the inherited map, with two operation-name constants.
 * Every key starts as null in the constructor and is reset to null by clean after the parent's
 * clean. Four setters, for cardno, sercode, zoneno and dTime, run GF checks and return a boolean.
 * On rejection they return false and keep the old value; on success they store the value and
 * return true. The other setters store whatever they are given.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcCscBean extends TranMessageBean {
	
	public static final String GENERATE="IcbcCsc.generate";
	public static final String VERIFY="IcbcCsc.verify";
    public IcbcCscBean(){
    	map.put("mode", null);	
    	map.put("dTime", null);
    	map.put("sercode", null);	
    	map.put("cardno", null);
    	map.put("zoneno", null);
    	map.put("flag", null);
    	map.put("flag2", null);
    	map.put("csc", null);
    	map.put("csc3", null);
    	map.put("csc4", null);
    	map.put("csc5", null);
    }
    public void clean(){
    	super.clean();
    	map.put("mode", null);	
    	map.put("dTime", null);	
    	map.put("sercode", null);	
    	map.put("cardno", null);
    	map.put("zoneno", null);
    	map.put("flag", null);
    	map.put("flag2", null);
    	map.put("csc", null);
    	map.put("csc3", null);
    	map.put("csc4", null);
    	map.put("csc5", null);
    }
	public String getCardno() {
		return map.get("cardno");
	}
	public String getCsc() {
		return map.get("csc");
	}
	public String getCsc3() {
		return map.get("csc3");
	}
	public String getCsc4() {
		return map.get("csc4");
	}
	public String getCsc5() {
		return map.get("csc5");
	}
	public String getFlag() {
		return map.get("flag");
	}
	public String getFlag2() {
		return map.get("flag2");
	}
	public String getMode() {
		return map.get("mode");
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
	/**
	 * Callers must check the result, because a rejected card number does not throw. The previous
	 * value stays in place, and that value is null after construction or clean.
	 */
	public boolean setCardno(String cardno) {
		if(!GF.verifyNumber(cardno)){
			return false;
		}
		map.put("cardno",cardno);
		return true;
	}
	public void setCsc(String csc) {
		map.put("csc",csc);
	}
	public void setCsc3(String csc3) {
		map.put("csc3",csc3);
	}
	public void setCsc4(String csc4) {
		map.put("csc4",csc4);
	}
	public void setCsc5(String csc5) {
		map.put("csc5",csc5);
	}
	public void setFlag(String flag) {
		map.put("flag",flag);
	}
	public void setFlag2(String flag2) {
		map.put("flag2",flag2);
	}
	public void setMode(String mode) {
		map.put("mode",mode);
	}
	public boolean setSercode(String sercode) {
		// GF.verifyNumber is called here with a second argument, 3, unlike the one-argument call
		// in setCardno. setZoneno and setdTime pass 5 and 4 in the same way.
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
