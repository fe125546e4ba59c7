/*
 * Carries one message's fields as strings in the map inherited from TranMessageBean, with two
 * operation-name constants. The constructor and clean register the same eight keys with null
 * values, and clean does so after the parent's own clean, so each getter returns null until it is
 * set. Setters store values without checks. getMap and setMap hand out and replace the map itself,
 * so callers can work on all fields at once.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

import java.util.HashMap;

public class IcbcCardOffsetBean extends TranMessageBean{
	
	public static final String GENERATE="IcbcCardOffset.generate";
	public static final String VERIFY="IcbcCardOffset.verify";
    public IcbcCardOffsetBean(){
	    map.put("pikform", null);	
	    map.put("pvkform", null);	
	    map.put("zoneno", null);	
	    map.put("zoneno2", null);	
	    map.put("cardno", null);
	    map.put("pinblock", null);
	    map.put("flag", null);
	    map.put("offset", null);
	    
    }
    public void clean(){
    	super.clean();
	    map.put("pikform", null);	
	    map.put("pvkform", null);	
	    map.put("zoneno", null);	
	    map.put("zoneno2", null);	
	    map.put("cardno", null);
	    map.put("pinblock", null);
	    map.put("flag", null);
	    map.put("offset", null);
    }
	public String getCardno() {
		return  map.get("cardno");
	}
	/**
	 * @return the map
	 */
	public HashMap<String, String> getMap() {
		return map;
	}
	/**
	 * @param map the map to set
	 */
	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}
	public String getFlag() {
		return  map.get("flag");
	}
	public String getPinblock() {
		return  map.get("pinblock");
	}
	public String getPikform() {
		return  map.get("pikform");
	}
	public String getPvkform() {
		return  map.get("pvkform");
	}
	public String getZoneno() {
		return  map.get("zoneno");
	}
	public String getZoneno2() {
		return  map.get("zoneno2");
	}
	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}
	public void setFlag(String flag) {
		map.put("flag", flag);
	}
	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}
	public void setPikform(String pikform) {
		map.put("pikform", pikform);
	}
	public void setPvkform(String pvkform) {
		map.put("pvkform", pvkform);
	}
	public void setZoneno(String zoneno) {
		map.put("zoneno", zoneno);
	}
	public void setZoneno2(String zoneno2) {
		map.put("zoneno2", zoneno2);
	}
	public String getOffset() {
		return map.get("offset");
	}
	public void setOffset(String offset) {
		map.put("offset",offset);
	}
}
