/*
 * Stores eight string fields of one message in the inherited map, with a getter and setter per key
 * that pass values through unchanged. The constructor seeds all eight keys with null, and clean()
 * seeds them again after the parent's reset, so one instance can be cleared and filled for a new
 * message. Its key set is the same as EpayVesm4Bean's plus one extra storeSha1 key.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EpayVesha1OffsetGenBean extends TranMessageBean {

	public static final String VEFIRYGENERATE = "EpayVesha1Offset";

	/**
	 * Null values still count as present keys, so the map holds all eight names from construction
	 * on.
	 */
	public EpayVesha1OffsetGenBean() {
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("pvkFrom", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSha1", null);
		map.put("storeSm4pass", null);
	}

	@Override
	public void clean() {
		// The parent reset runs first, and the eight puts after it bring the keys back as null.
		super.clean();
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("pvkFrom", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSha1", null);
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

	public String getStoreSha1() {
		return map.get("storeSha1");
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

	public void setStoreSha1(String storeSha1) {
		map.put("storeSha1", storeSha1);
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
