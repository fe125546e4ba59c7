/*
 * Wraps seven string fields of one message in the inherited map, with one getter and setter per
 * key and no checks on values. Construction and clean() both leave the same seven keys present
 * with null values, so an instance can be cleared and filled again.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EidMacPinBean extends TranMessageBean {

	public static final String EID_MAC = "EidMacPinBean.EidMacPin";

	/**
	 * A null value still makes the key present, so all seven field names are in the map from the
	 * start.
	 */
	public EidMacPinBean() {
		map.put("zoneno", null);
		map.put("cardno", null);
		map.put("resp", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("mac", null);
		map.put("pinenc", null);
	}

	@Override
	public void clean() {
		// This is called before the puts, so the seven keys end up present and null after the
		// parent's reset.
		super.clean();
		map.put("zoneno", null);
		map.put("cardno", null);
		map.put("resp", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("mac", null);
		map.put("pinenc", null);
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getMac() {
		return map.get("mac");
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public String getPinenc() {
		return map.get("pinenc");
	}

	public String getResp() {
		return map.get("resp");
	}

	public String getZoneno() {
		return map.get("zoneno");
	}

	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setMac(String mac) {
		map.put("mac", mac);
	}

	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}

	public void setPinenc(String pinenc) {
		map.put("pinenc", pinenc);
	}

	public void setResp(String resp) {
		map.put("resp", resp);
	}

	public void setZoneno(String zoneno) {
		map.put("zoneno", zoneno);
	}

}
