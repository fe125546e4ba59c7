/*
 * Holds the named string fields of one message in the inherited map, with a getter and setter that
 * each read or write one key. The constructor seeds all nine keys with null, so each field exists
 * before any setter runs. clean() puts them back to null after the parent's own reset, so one
 * instance can be reused. The two constant names are not read anywhere in this class.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbbUBean extends TranMessageBean {

	public static final String EBBU_GEN = "EbbU.Generate";
	public static final String EBBU_INJ = "EbbU.Inject";

	/**
	 * Each key is added with a null value rather than left absent, so the key set is fixed from
	 * construction onward.
	 */
	public EbbUBean() {
		map.put("inkey1", null);
		map.put("accno", null);
		map.put("flagNew", null);
		map.put("flagComNew", null);
		map.put("flag", null);
		map.put("keyFrom", null);
		map.put("ubkey", null);
		map.put("ubcomkey", null);
		map.put("ubrekey", null);
	}

	@Override
	public void clean() {
		// The parent reset runs first, and the puts after it restore all nine keys as null
		// whatever that reset did.
		super.clean();
		map.put("inkey1", null);
		map.put("accno", null);
		map.put("flagNew", null);
		map.put("flagComNew", null);
		map.put("flag", null);
		map.put("keyFrom", null);
		map.put("ubkey", null);
		map.put("ubcomkey", null);
		map.put("ubrekey", null);
	}

	public String getAccno() {
		return map.get("accno");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getFlagComNew() {
		return map.get("flagComNew");
	}

	public String getFlagNew() {
		return map.get("flagNew");
	}

	public String getInkey1() {
		return map.get("inkey1");
	}

	public String getKeyFrom() {
		return map.get("keyFrom");
	}

	public String getUbcomkey() {
		return map.get("ubcomkey");
	}

	public String getUbkey() {
		return map.get("ubkey");
	}

	public String getUbrekey() {
		return map.get("ubrekey");
	}

	public void setAccno(String accno) {
		map.put("accno", accno);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setFlagComNew(String flagComNew) {
		map.put("flagComNew", flagComNew);
	}

	public void setFlagNew(String flagNew) {
		map.put("flagNew", flagNew);
	}

	public void setInkey1(String inkey1) {
		map.put("inkey1", inkey1);
	}

	public void setKeyFrom(String keyFrom) {
		map.put("keyFrom", keyFrom);
	}

	public void setUbcomkey(String ubcomkey) {
		map.put("ubcomkey", ubcomkey);
	}

	public void setUbkey(String ubkey) {
		map.put("ubkey", ubkey);
	}

	public void setUbrekey(String ubrekey) {
		map.put("ubrekey", ubrekey);
	}

}
