/*
 * Stores seven string fields of one message in the inherited map. The getters and setters are
 * sorted by name rather than in key order, and none of them check their input. The constructor
 * seeds the seven keys with null, and clean() seeds them again after the parent's reset, so the
 * key set stays the same for the whole life of an instance.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EpayOffsetGenEbankpBean extends TranMessageBean {

	/**
	 * Constant operation name; no member of this class reads it.
	 */
	public static final String GENERATE = "EpayOffset.GenEbankp";

	public EpayOffsetGenEbankpBean() {
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
		map.put("pvkFrom", null);
	}

	@Override
	public void clean() {
		// The puts that follow undo any key removal the parent's reset may do, keeping all seven
		// keys present.
		super.clean();
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
		map.put("pvkFrom", null);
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
