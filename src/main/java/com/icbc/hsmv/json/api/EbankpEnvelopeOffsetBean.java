/*
 * Keeps five string fields of one request in the inherited map, and each getter and setter reads
 * or writes one key unchanged.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbankpEnvelopeOffsetBean extends TranMessageBean {
	/**
	 * Name strings only; this class never applies them itself.
	 */
	public static final String GENERATE = "EbankpEnvelope.Offset.Gen";
	public static final String GENERATE2 = "EbankpEnvelope.Offset.Gen2";

	/**
	 * With no constructor declared, only clean puts these keys. A new bean holds them only if the
	 * base class calls clean.
	 */
	@Override
	public void clean() {
		super.clean();
		map.put("envelope", null);
		map.put("flag", null);
		map.put("storeFactor", null);
		map.put("storeSha1", null);
		map.put("storeSm4pass", null);
	}

	public String getEnvelope() {
		return map.get("envelope");
	}

	public String getFlag() {
		return map.get("flag");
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

	public void setEnvelope(String envelope) {
		map.put("envelope", envelope);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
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

}
