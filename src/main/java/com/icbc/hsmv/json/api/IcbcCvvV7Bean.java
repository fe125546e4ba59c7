/*
 * Keeps one message's fields as strings in the inherited map and names a generate and a verify
 * operation. Construction and clean set seven keys to null. Every setter except setCvv returns a
 * boolean and stores its value only when its check passes. cvk and data are checked only for null,
 * flag against two fixed strings, and dtime, sercode and zoneno through GF.verifyNumber.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcCvvV7Bean extends TranMessageBean {
	public static final String GENERATE="IcbcCvvV7.generate";//生成帐户的CVV
	public static final String VERIFY="IcbcCvvV7.verify";//验证帐户的CVV
	public IcbcCvvV7Bean(){
		map.put("cvk",null);
		map.put("zoneno",null);
		map.put("data",null);
		map.put("sercode",null);
		map.put("dtime",null);
		map.put("flag",null);
		map.put("cvv",null);
	}
	public void clean(){
		super.clean();
		map.put("cvk",null);
		map.put("zoneno",null);
		map.put("data",null);
		map.put("sercode",null);
		map.put("dtime",null);
		map.put("flag",null);
		map.put("cvv",null);
	}
	public String getCvk() {
		return map.get("cvk");
	}
	public String getCvv() {
		return map.get("cvv");
	}
	/**
	 * The key here is the lowercase dtime, while IcbcCvvBean and IcbcCscBean use dTime. Code that
	 * reads this field directly from the map must use this spelling.
	 */
	public String getDTime() {
		return map.get("dtime");
	}
	public String getData() {
		return map.get("data");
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
	public boolean setCvk(String cvk) {
		if(cvk==null){
			return false;
		}
		map.put("cvk", cvk);
		return true;
	}
	public void setCvv(String cvv) {
		map.put("cvv",cvv);	
	}
	public boolean setDTime(String dtime) {
		if(!GF.verifyNumber(dtime,4)){
			return false;
		}
		map.put("dtime", dtime);
		return true;
	}
	public boolean setData(String data) {
		if(data==null){
			return false;//暂不验证
		}
		map.put("data", data);
		return true;
	}
	public boolean setFlag(String flag) {
		// Accepts exactly the strings ICBC and ICBO, compared case-sensitively. For example, icbc
		// or null returns false and leaves the previous flag in place.
		if(flag==null || !(flag.equals("ICBC")||flag.equals("ICBO"))){
			return false;
		}
		map.put("flag", flag);
		return true;
	}
	public boolean setSercode(String sercode) {
		if(!GF.verifyNumber(sercode,3)){
			return false;
		}
		map.put("sercode", sercode);
		return true;
	}
	public boolean setZoneno(String zoneno) {
		if(!GF.verifyNumber(zoneno,5)){
			return false;
		}
		map.put("zoneno",zoneno);
		return true;
	}
	
}
