/*
 * Carries nine string fields of one message in the inherited map, each with a getter and setter
 * that store values without checks. The constructor seeds all nine keys with null, and clean()
 * seeds them again after the parent's reset, so the key set stays fixed while the instance is
 * reused. Two operation name constants are declared but not read by this class.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class FovaEbankBean extends TranMessageBean {

	public static final String GENERATE = "FovaEbank.generate";
	public static final String VERIFY = "FovaEbank.verify";

	public FovaEbankBean() {
		map.put("zpkForm", null);
		map.put("pvkForm", null);
		map.put("zoneNo", null);
		map.put("encPin", null);
		map.put("t", null);
		map.put("s", null);
		map.put("savePwd", null);
		map.put("flag", null);
		map.put("rtnOffset", null);
	}

	@Override
	public void clean() {
		// The parent reset comes before the puts, so the nine keys are restored as null
		// afterwards.
		super.clean();
		map.put("zpkForm", null);
		map.put("pvkForm", null);
		map.put("zoneNo", null);
		map.put("encPin", null);
		map.put("t", null);
		map.put("s", null);
		map.put("savePwd", null);
		map.put("flag", null);
		map.put("rtnOffset", null);
	}

	public String getEncPin() {
		return map.get("encPin");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getPvkForm() {
		return map.get("pvkForm");
	}

	public String getRtnOffset() {
		return map.get("rtnOffset");
	}

	/**
	 * Key names match the accessor names exactly, so getS() and getT() read the one-letter keys
	 * "s" and "t".
	 */
	public String getS() {
		return map.get("s");
	}

	public String getSavePwd() {
		return map.get("savePwd");
	}

	public String getT() {
		return map.get("t");
	}

	public String getZoneNo() {
		return map.get("zoneNo");
	}

	public String getZpkForm() {
		return map.get("zpkForm");
	}

	public void setEncPin(String encPin) {
		map.put("encPin", encPin);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setPvkForm(String pvkForm) {
		map.put("pvkForm", pvkForm);
	}

	public void setRtnOffset(String rtnOffset) {
		map.put("rtnOffset", rtnOffset);
	}

	public void setS(String s) {
		map.put("s", s);
	}

	public void setSavePwd(String savePwd) {
		map.put("savePwd", savePwd);
	}

	public void setT(String t) {
		map.put("t", t);
	}

	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}

	public void setZpkForm(String zpkForm) {
		map.put("zpkForm", zpkForm);
	}
}
