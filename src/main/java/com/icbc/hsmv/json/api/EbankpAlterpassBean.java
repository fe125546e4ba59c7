/*
 * Keeps eleven string fields of one request in the inherited map, with getters and setters that
 * each read or write a single key unchanged. The constructor and clean put the same keys with
 * null, so a new bean and a cleaned one start with the same own keys.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbankpAlterpassBean extends TranMessageBean {
	/**
	 * Name string only; this class never applies it itself.
	 */
	public static final String GENERATE = "EbankpAlterpass.generate";

	public EbankpAlterpassBean() {
		super();
		// Putting null up front means each key exists before any setter runs. This list must match
		// the one in clean, which repeats it.
		map.put("pikfrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("alterType", null);
		map.put("storeSha1", null);
		map.put("storeSm4pass", null);
		map.put("storeSha1o", null);
		map.put("storeSm4passo", null);
		map.put("transferPinblockn", null);
	}

	@Override
	public void clean() {
		// The base reset runs first, so the puts that follow decide the final value of every
		// listed key, which is null.
		super.clean();
		map.put("pikfrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("alterType", null);
		map.put("storeSha1", null);
		map.put("storeSm4pass", null);
		map.put("storeSha1o", null);
		map.put("storeSm4passo", null);
		map.put("transferPinblockn", null);
	}

	public String getAlterType() {
		return map.get("alterType");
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

	/**
	 * storeSha1o is a separate key from storeSha1, and this class never copies a value between the
	 * two.
	 */
	public String getStoreSha1o() {
		return map.get("storeSha1o");
	}

	public String getStoreSm4pass() {
		return map.get("storeSm4pass");
	}

	public String getStoreSm4passo() {
		return map.get("storeSm4passo");
	}

	public String getTransferFactor() {
		return map.get("transferFactor");
	}

	public String getTransferPinblock() {
		return map.get("transferPinblock");
	}

	/**
	 * transferPinblockn is a separate key from transferPinblock, with its own getter and setter.
	 */
	public String getTransferPinblockn() {
		return map.get("transferPinblockn");
	}

	public void setAlterType(String alterType) {
		map.put("alterType", alterType);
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

	public void setStoreSha1o(String storeSha1o) {
		map.put("storeSha1o", storeSha1o);
	}

	public void setStoreSm4pass(String storeSm4pass) {
		map.put("storeSm4pass", storeSm4pass);
	}

	public void setStoreSm4passo(String storeSm4passo) {
		map.put("storeSm4passo", storeSm4passo);
	}

	public void setTransferFactor(String transferFactor) {
		map.put("transferFactor", transferFactor);
	}

	public void setTransferPinblock(String transferPinblock) {
		map.put("transferPinblock", transferPinblock);
	}

	public void setTransferPinblockn(String transferPinblockn) {
		map.put("transferPinblockn", transferPinblockn);
	}

}
