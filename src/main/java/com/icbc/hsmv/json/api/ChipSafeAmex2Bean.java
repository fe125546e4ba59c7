/*
 * Extends ChipSafeBean with an arqc2 entry, seeded in the constructor and again by clean, and
 * stored only when GF.verifyHex(arqc2, 5) returns true.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;

public class ChipSafeAmex2Bean extends ChipSafeBean {

	public ChipSafeAmex2Bean() {
		super();
		map.put("arqc2", null);
	}

	public void clean() {
		super.clean();
		map.put("arqc2", null);
	}

	public String getArqc2() {
		return map.get("arqc2");
	}

	public boolean setArqc2(String arqc2) {
		if (!GF.verifyHex(arqc2, 5))
			return false;
		map.put("arqc2", arqc2);
		return true;
	}

}
