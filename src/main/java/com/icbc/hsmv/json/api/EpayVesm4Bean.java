/*
 * Keeps seven string fields of one message in the inherited map, each with a plain getter and
 * setter that store values as given. The constructor and clean() seed the same seven keys with
 * null, so a cleaned instance looks like a new one for these fields.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EpayVesm4Bean extends TranMessageBean {

	/**
	 * Operation name constant; no code in this class reads it.
	 */
	public static final String VERIFY = "EpayVesm4.verify";

	public EpayVesm4Bean() {
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("pvkFrom", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
	}

	@Override
	public void clean() {
		// This runs ahead of the puts, so whatever the parent's reset removes, all seven keys are
		// present and null once clean() returns.
		super.clean();
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("pvkFrom", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getPikFrom() {
		return map.get("pikFrom");
	}

	public String getPvkFrom() {
		return map.get("pvkFrom");
	}

	public String getStoreFactor() {
		return map.get("storeFactor");
	}

	public String getStoreSm4pass() {
		return map.get("storeSm4pass");
	}

	public String getTransferFactor() {
		return map.get("transferFactor");
	}

	public String getTransferPinblock() {
		return map.get("transferPinblock");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setPikFrom(String pikFrom) {
		map.put("pikFrom", pikFrom);
	}

	public void setPvkFrom(String pvkFrom) {
		map.put("pvkFrom", pvkFrom);
	}

	public void setStoreFactor(String storeFactor) {
		map.put("storeFactor", storeFactor);
	}

	public void setStoreSm4pass(String storeSm4pass) {
		map.put("storeSm4pass", storeSm4pass);
	}

	public void setTransferFactor(String transferFactor) {
		map.put("transferFactor", transferFactor);
	}

	public void setTransferPinblock(String transferPinblock) {
		map.put("transferPinblock", transferPinblock);
	}
}
