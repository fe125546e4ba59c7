/*
 * Extends TranMessageBean with a fixed set of string fields kept in the inherited map, plus three
 * operation-name constants. The constructor registers every key with a null value, so each key is
 * present from the start and each getter returns null until its setter runs. clean first runs the
 * parent's clean and then puts the keys back with null values, so one bean can be reused for
 * another message. Setters store their argument as given, without checks, and getters read the
 * same key back.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcAccnoBean extends TranMessageBean {
	
	public static final String ICBC_DOMESTIC_ZPTR_ACCNO = "Icbc.Domestic.ZPtr.Accno";
	public static final String ACCNO_INTERNATION_OFFSET_VERIFY = "Icbc.Accno.Internation.Offset.Verify";
	public static final String ACCNO_DOMESTIC_OFFSET_VERIFY = "Icbc.Accno.Domestic.Offset.Verify";
	
    /**
     * The map keys use lowercase spellings such as cardno and zoneno2, while the accessors use
     * mixed case such as getCardNo and getZoneNo2. A renamed key must be changed in the
     * constructor, in clean and in its getter and setter together.
     */
    public IcbcAccnoBean(){
    	map.put("pikFrom", null);	
	    map.put("pvkFrom", null);	
	    map.put("zoneno", null);	
	    map.put("zoneno2", null);	
	    map.put("flag", null);
	    map.put("cardno", null);
	    map.put("cardno2", null);
	    map.put("pinblock", null);
	    map.put("offset", null);
	    map.put("offset2", null);
	    map.put("envelope", null);
    }
    @Override
    public void clean(){
    	// The parent's clean runs before these puts, so these keys end up present with null values
    	// whatever the parent does to the map.
    	super.clean();
    	map.put("pikFrom", null);	
	    map.put("pvkFrom", null);	
	    map.put("zoneno", null);	
	    map.put("zoneno2", null);	
	    map.put("flag", null);
	    map.put("cardno", null);
	    map.put("cardno2", null);
	    map.put("pinblock", null);
	    map.put("offset", null);
	    map.put("offset2", null);
	    map.put("cardType", null);
	    map.put("envelope", null);
    }
	public String getCardNo() {
		return map.get("cardno");
	}
	public String getCardNo2() {
		return map.get("cardno2");
	}
	public String getEnvelope() {
		return map.get("envelope");
	}
	public String getFlag() {
		return map.get("flag");
	}
	public String getOffset() {
		return map.get("offset");
	}
	public String getOffset2() {
		return map.get("offset2");
	}
	public String getPikFrom() {
		return map.get("pikFrom");
	}
	public String getPinblock() {
		return map.get("pinblock");
	}
	public String getPvkFrom() {
		return map.get("pvkFrom");
	}
	public String getZoneNo() {
		return map.get("zoneno");
	}
	public String getZoneNo2() {
		return map.get("zoneno2");
	}
	public void setCardNo(String cardNo) {
		map.put("cardno",cardNo);
	}
	public void setCardNo2(String cardNo2) {
		map.put("cardno2",cardNo2);
	}
	public void setEnvelope(String envelope) {
		map.put("envelope",envelope);
	}
	public void setFlag(String flag) {
		map.put("flag",flag);
	}
	public void setOffset(String offset) {
		map.put("offset",offset);
	}
	public void setOffset2(String offset2) {
		map.put("offset2",offset2);
	}
	public void setPikFrom(String pikFrom) {
		map.put("pikFrom",pikFrom);
	}
	public void setPinblock(String pinblock) {
		map.put("pinblock",pinblock);
	}
	public void setPvkFrom(String pvkFrom) {
		map.put("pvkFrom",pvkFrom);
	}
	public void setZoneNo(String zoneNo) {
		map.put("zoneno",zoneNo);
	}
	public void setZoneNo2(String zoneNo2) {
		map.put("zoneno2",zoneNo2);
	}
}
