/*
 * Adds a newCardNo entry, seeded with null, to the fields inherited from IcbcCardOffsetBean; with
 * no clean of its own, calling clean runs the inherited one.
 */
package com.icbc.hsmv.json.api;

public class ChangeCardBean extends IcbcCardOffsetBean {

	/*****************************************************
	 * 改卡申请
	 ******************************************************/

	public final static String CHANGECARD = "ChangeCardButPass";

	public ChangeCardBean() {
		super();
		map.put("newCardNo", null);
	}

	public String getNewCardNo() {
		return map.get("newCardNo");
	}

	public void setNewCardNo(String newCardNo) {
		map.put("newCardNo", newCardNo);
	}

}
