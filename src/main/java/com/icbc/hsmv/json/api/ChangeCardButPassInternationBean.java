/*
 * Stores the fields of the ChangeCardButPass.Internation message in the inherited string map, with
 * getters and setters that do no checks. The constructor and clean both seed seven keys with null,
 * clean doing so after the parent's reset. Two further keys have accessors here but are not
 * seeded.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class ChangeCardButPassInternationBean extends TranMessageBean {

	/**************************************
	 * 国际换卡免密服务
	 **************************************/

	public final static String ChangeCardButPassInternation = "ChangeCardButPass.Internation";

	public ChangeCardButPassInternationBean() {
		super();
		map.put("cardno", null);
		map.put("cardType", null);
		map.put("cardno2", null);
		map.put("zoneno2", null);
		map.put("pvkFrom", null);
		map.put("offset", null);
		map.put("flag", null);
	}

	public void clean() {
		super.clean();
		map.put("cardno", null);
		map.put("cardType", null);
		map.put("cardno2", null);
		map.put("zoneno2", null);
		map.put("pvkFrom", null);
		map.put("offset", null);
		map.put("flag", null);
	}

	public String getCardType() {
		return map.get("cardType");
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public String getCardno2() {
		return map.get("cardno2");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getOffset() {
		return map.get("offset");
	}

	/**
	 * offset2 is not among the keys that the constructor or clean seeds, so it enters the map only
	 * when setOffset2 is called.
	 */
	public String getOffset2() {
		return map.get("offset2");
	}

	public String getPvkFrom() {
		return map.get("pvkFrom");
	}

	/**
	 * The key here is zoneNo, which is distinct from the seeded zoneno2; like offset2, it is
	 * written only by its own setter.
	 */
	public String getZoneNo() {
		return map.get("zoneNo");
	}

	public String getZoneno2() {
		return map.get("zoneno2");
	}

	public void setCardType(String cardType) {
		map.put("cardType", cardType);
	}

	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}

	public void setCardno2(String cardno2) {
		map.put("cardno2", cardno2);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	public void setOffset2(String offset2) {
		map.put("offset2", offset2);
	}

	public void setPvkFrom(String pvkFrom) {
		map.put("pvkFrom", pvkFrom);
	}

	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}

	public void setZoneno2(String zoneno2) {
		map.put("zoneno2", zoneno2);
	}

}
