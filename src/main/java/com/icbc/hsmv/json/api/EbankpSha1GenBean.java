/*
 * Keeps five string fields of one request in the inherited map. Unlike its siblings, three setters
 * check their input and report with a boolean whether they stored it.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbankpSha1GenBean extends TranMessageBean {
	public static final String GENERATE = "EbankpSha1.Gen";

	public EbankpSha1GenBean() {
		super();
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeSha1", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeSha1", null);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getPikFrom() {
		return map.get("pikFrom");
	}

	public String getStoreSha1() {
		return map.get("storeSha1");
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

	public boolean setPikFrom(String pikFrom) {
		// A null argument is refused and the previous value stays.
		if (pikFrom == null)
			return false;
		map.put("pikFrom", pikFrom);
		return true;
	}

	public String setStoreSha1(String storeSha1) {
		// Returns whatever map.put returns, which for a Map is the value the key held before.
		return map.put("storeSha1", storeSha1);
	}

	public boolean setTransferFactor(String transferFactor) {
		// The whole string must be exactly 32 hex digits in either case. With 31 digits the method
		// returns false and stores nothing.
		if (transferFactor == null || (!transferFactor.matches("(\\p{XDigit}{32})")))
			return false;
		map.put("transferFactor", transferFactor);
		return true;
	}

	public boolean setTransferPinblock(String transferPinblock) {
		// Accepts one or more ASCII letters, digits, plus or slash, followed by at most two equals
		// signs. So "AbC+/9==" passes, while "=" alone or text with spaces fails.
		if (transferPinblock == null || (!transferPinblock.matches("[\\p{Alnum}+/]+[=]{0,2}")))
			return false;
		map.put("transferPinblock", transferPinblock);
		return true;
	}
}
