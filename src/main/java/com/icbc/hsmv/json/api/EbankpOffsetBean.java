/*
 * Keeps seven string fields of one request in the inherited map, and each getter and setter reads
 * or writes one key unchanged. The constructor and clean put the same seven keys with null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbankpOffsetBean extends TranMessageBean {
	/**
	 * Name strings only; this class never applies them itself.
	 */
	public static final String GENERATE = "EbankpOffset.generate";
	public static final String GENERATE2 = "EbankpOffset.generate2";

	public EbankpOffsetBean() {
		super();
		// Putting null up front means each key exists before any setter runs. This list must match
		// the one in clean.
		map.put("pikfrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSha1", null);
		map.put("storeSm4pass", null);
	}

	@Override
	public void clean() {
		// The base reset runs before the puts, so every listed key is null once clean returns.
		super.clean();
		map.put("pikfrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSha1", null);
		map.put("storeSm4pass", null);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getPikfrom() {
		return map.get("pikfrom");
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

	public void setPikfrom(String pikfrom) {
		map.put("pikfrom", pikfrom);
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
