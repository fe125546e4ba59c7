/*
 * Carries five string fields of one message in the inherited map, with one getter and setter per
 * key and no validation. Constructing or cleaning an instance leaves all five keys present with
 * null values.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EpayOffsetGenZBean extends TranMessageBean {

	public static final String GENERATE = "Epay.Offset.Gen.Z";

	public EpayOffsetGenZBean() {
		map.put("envelope", null);
		map.put("flag", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
		map.put("pvkFrom", null);
	}

	@Override
	public void clean() {
		// The parent reset runs first and then the five keys return as null, so clean() leaves
		// these fields as a new instance has them.
		super.clean();
		map.put("envelope", null);
		map.put("flag", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
		map.put("pvkFrom", null);
	}

	public String getEnvelope() {
		return map.get("envelope");
	}

	public String getFlag() {
		return map.get("flag");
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

	public void setEnvelope(String envelope) {
		map.put("envelope", envelope);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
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

}
