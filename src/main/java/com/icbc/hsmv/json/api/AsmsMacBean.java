/*
 * Holds the mak, macData, flag and asmsMac fields in the inherited string map, and none of its
 * setters checks its argument.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class AsmsMacBean extends TranMessageBean {

	public final static String apiName = "AsmsMac";

	public AsmsMacBean() {
		super();
		// The constructor leaves seeding to clean, so the four keys are listed once and a new bean
		// matches a cleaned one.
		clean();
	}

	public void clean() {
		super.clean();
		map.put("mak", null);
		map.put("macData", null);
		map.put("flag", null);
		map.put("asmsMac", null);
	}

	public String getAsmsMac() {
		return map.get("asmsMac");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getMacData() {
		return map.get("macData");
	}

	public String getMak() {
		return map.get("mak");
	}

	public void setAsmsMac(String asmsMac) {
		map.put("asmsMac", asmsMac);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setMacData(String macData) {
		map.put("macData", macData);
	}

	public void setMak(String mak) {
		map.put("mak", mak);
	}

}
