/*
 * Holds one message's fields in the inherited string map and names two operations. The constructor
 * and clean set eight keys to null. Most fields pass through as plain strings. transactionData and
 * pinblock are byte arrays at the API: their setters encode the bytes to Base64 text before
 * storing, and their getters decode that text on each call. The map therefore holds these two
 * fields as text.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcEpayPassBean extends TranMessageBean {
	public static final String GENERATE="IcbcEpayPass.generate";
	public static final String VERIFY="IcbcEpayPass.verify";
    public IcbcEpayPassBean(){
	    map.put("transactionData", null);	
	    map.put("pan_offset", null);	
	    map.put("pikfrom", null);	
	    map.put("pan_pinblock", null);
	    map.put("pinblock", null);
	    map.put("pin", null);
	    map.put("offset", null);
	    map.put("flag", null);
	    
    }
    public void clean(){
    	super.clean();
	    map.put("transactionData", null);	
	    map.put("pan_offset", null);	
	    map.put("pikfrom", null);	
	    map.put("pan_pinblock", null);
	    map.put("pinblock", null);
	    map.put("pin", null);
	    map.put("offset", null);
	    map.put("flag", null);
    }
	public String getFlag() {
		return  map.get("flag");
	}
	public String getPikfrom() {
		return  map.get("pikfrom");
	}
	public String getPin() {
		return  map.get("pin");
	}
	/**
	 * Decodes on every call, so the returned array is built from the stored text and is not kept
	 * as a field.
	 */
	public byte[] getTransactionData() {
		return  Base64.decode(map.get("transactionData"));
	}
	public String getPan_offset() {
		return  map.get("pan_offset");
	}
	public String getPan_pinblock() {
		return  map.get("pan_pinblock");
	}
	public void setFlag(String flag) {
		map.put("flag", flag);
	}
	public void setPikfrom(String pikform) {
		map.put("pikfrom", pikform);
	}
	public void setPin(String pin) {
		map.put("pin", pin);
	}
	public void setTransactionData(byte[] transactionData) {
		map.put("transactionData", Base64.toBase64String(transactionData));
	}
	public void setPan_offset(String pan_offset) {
		map.put("pan_offset", pan_offset);
	}
	public void setPan_pinblock(String pan_pinblock){
		map.put("pan_pinblock", pan_pinblock);
	}
	/**
	 * Unlike pan_pinblock, which is stored as given, this key holds Base64 text made from the
	 * bytes. Any code that writes the pinblock key directly through the map must also use Base64.
	 */
	public void setPinblock(byte[] pinblock) {
		map.put("pinblock", Base64.toBase64String(pinblock));
	}
	public byte[] getPinblock() {
		return  Base64.decode(map.get("pinblock"));
	}
	public String getOffset() {
		return map.get("offset");
	}
	public void setOffset(String offset) {
		map.put("offset",offset);
	}
}
