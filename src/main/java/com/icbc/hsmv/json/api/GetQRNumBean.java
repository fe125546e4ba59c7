/*
 * Holds five string fields of one message in the inherited map. Each setter stores its value
 * directly except setLength, which stores only when GF.verifyNumber accepts the value and reports
 * the outcome as a boolean. The constructor and clean() both leave the five keys present with
 * null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class GetQRNumBean extends TranMessageBean {

	public static final String getQRNum = "GetQRNum.Get";

	public GetQRNumBean() {
		map.put("length", null);
		map.put("date", null);
		map.put("tag", null);
		map.put("flag", null);
		map.put("outData", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("length", null);
		map.put("date", null);
		map.put("tag", null);
		map.put("outData", null);
		map.put("flag", null);
	}

	public String getDate() {
		return map.get("date");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getLength() {
		return map.get("length");
	}

	public String getOutData() {
		return map.get("outData");
	}

	public String getTag() {
		return map.get("tag");
	}

	public void setDate(String date) {
		map.put("date", date);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	/**
	 * On rejection the map is left untouched and false is returned, so an earlier stored length
	 * survives; callers must check the result.
	 */
	public boolean setLength(String length) {
		if (!GF.verifyNumber(length)) {
			return false;
		}
		map.put("length", length);
		return true;
	}

	public void setOutData(String outData) {
		map.put("outData", outData);
	}

	public void setTag(String tag) {
		map.put("tag", tag);
	}
}
