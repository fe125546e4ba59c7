/*
 * Message bean whose seven fields live in the inherited string map, seeded with null by the
 * constructor and again by clean after the parent's reset. GENERATE and VERIFY are name constants
 * for callers, and nothing here reads them. Every setter stores its argument unchecked, so format
 * rules must be enforced by whoever fills the bean.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class CardPassBean extends TranMessageBean {

	public final static String GENERATE = "CardPass.generate";
	public final static String VERIFY = "CardPass.verify";

	public CardPassBean() {
		super();
		map.put("pikfrom", null);
		// pan_pinblock and pan_offset are separate keys from pinblock and offset, and each has its
		// own getter and setter.
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pan_offset", null);
		map.put("offset", null);
		map.put("zoneNo", null);
		map.put("flag", null);
	}

	public void clean() {
		super.clean();
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pan_offset", null);
		map.put("offset", null);
		map.put("zoneNo", null);
		map.put("flag", null);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getOffset() {
		return map.get("offset");
	}

	public String getPan_offset() {
		return map.get("pan_offset");
	}

	public String getPan_pinblock() {
		return map.get("pan_pinblock");
	}

	public String getPikfrom() {
		return map.get("pikfrom");
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public String getZoneNo() {
		return map.get("zoneNo");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	public void setPan_offset(String pan_offset) {
		map.put("pan_offset", pan_offset);
	}

	public void setPan_pinblock(String pan_pinblock) {
		map.put("pan_pinblock", pan_pinblock);
	}

	public void setPikfrom(String pikfrom) {
		map.put("pikfrom", pikfrom);
	}

	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}

	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}

}
