/*
 * Holds one message's fields in the inherited string map and names three operations. The
 * constructor and clean set the same nine keys to null, and clean does so after the parent's
 * clean, so every getter returns null until its setter runs. Setters store their argument without
 * checks.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcOffsetBean extends TranMessageBean {
	
	public static final String GENERATE="IcbcOffset.generate";
	public static final String VERIFY="IcbcOffset.verify";
	public static final String MainframeOffsetVERIFY="MainframeOffset.verify";
    /**
     * The key set is IcbcCardOffsetBean's plus cardType. Both classes spell the key pikform, while
     * IcbcAccnoBean uses pikFrom and IcbcEpayPassBean uses pikfrom.
     */
    public IcbcOffsetBean(){
	    map.put("pikform", null);	
	    map.put("pvkform", null);	
	    map.put("zoneno", null);	
	    map.put("zoneno2", null);	
	    map.put("cardno", null);
	    map.put("pinblock", null);
	    map.put("flag", null);
	    map.put("offset", null);
	    map.put("cardType", null);
	    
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
	    map.put("cardType", null);
    }
    public String getCardType() {
		return  map.get("cardType");
	}
	public String getCardno() {
		return  map.get("cardno");
	}
	public String getFlag() {
		return  map.get("flag");
	}
	public String getOffset() {
		return  map.get("offset");
	}
	public String getPikform() {
		return  map.get("pikform");
	}
	public String getPinblock() {
		return  map.get("pinblock");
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
	public void setCardType(String cardType) {
		map.put("cardType", cardType);
	}
	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}
	public void setFlag(String flag) {
		map.put("flag", flag);
	}
	/**
	 * The parameter has a different name, but the value goes to the offset key that getOffset
	 * reads.
	 */
	public void setOffset(String randomData) {
		map.put("offset", randomData);
	}
	public void setPikform(String pikform) {
		map.put("pikform", pikform);
	}
	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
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
}
