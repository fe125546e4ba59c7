/*
 * Keeps eleven string fields of one message in the inherited map, seeded with null by the
 * constructor and again by clean() after the parent's reset. Several setters guard their input and
 * return a boolean. They store the value only when the check passes; otherwise they leave the
 * earlier value in place and return false. The other setters store whatever they get. Five
 * operation name constants are declared but not read here.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class HceBean extends TranMessageBean {

	public static final String HCE_LUN_GEN = "Hce.Lun.Gen";

	public static final String HCE_MAC_GEN = "Hce.Mac.Gen";
	public static final String HCE_MAC_VERIFY = "Hce.Mac.Verify";

	public static final String HCE_PBOC_ARQC_VERIFY = "Hce.Pboc.Arqc.Verify";
	public static final String HCE_VISAMASTER_ARQC_VERIFY = "Hce.VisaMaster.Arqc.Verify";

	public HceBean() {
		map.put("keyForm", null);
		map.put("pan", null);
		map.put("panSeq", null);
		map.put("keyindex", null);
		map.put("unflag", null);
		map.put("flag", null);
		map.put("luk", null);
		map.put("atc", null);

		map.put("arqc", null);

		map.put("data", null);
		map.put("mac", null);
	}

	@Override
	public void clean() {
		// The parent reset runs first, so all eleven keys come back as null.
		super.clean();
		map.put("keyForm", null);
		map.put("pan", null);
		map.put("panSeq", null);
		map.put("keyindex", null);
		map.put("unflag", null);
		map.put("flag", null);
		map.put("luk", null);
		map.put("atc", null);

		map.put("arqc", null);

		map.put("data", null);
		map.put("mac", null);
	}

	public String getArqc() {
		return map.get("arqc");
	}

	public String getAtc() {
		return map.get("atc");
	}

	public String getData() {
		return map.get("data");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getKeyForm() {
		return map.get("keyForm");
	}

	public String getKeyindex() {
		return map.get("keyindex");
	}

	public String getLuk() {
		return map.get("luk");
	}

	public String getMac() {
		return map.get("mac");
	}

	public String getPan() {
		return map.get("pan");
	}

	public String getPanSeq() {
		return map.get("panSeq");
	}

	public String getUnflag() {
		return map.get("unflag");
	}

	public boolean setArqc(String arqc) {
		// The value is stored only when GF.verifyHex(arqc, 16) returns true; otherwise the
		// previous arqc stays.
		if (!GF.verifyHex(arqc, 16)) {
			return false;
		}
		map.put("arqc", arqc);
		return true;
	}

	public boolean setAtc(String atc) {
		if (!GF.verifyHex(atc, 4)) {
			return false;
		}
		map.put("atc", atc);
		return true;
	}

	public boolean setData(String data) {
		// Both the GF.verifyHex check and a cap of 1400 characters must pass; a 1402-character
		// string is refused even if the check accepts it.
		if (!GF.verifyHex(data) || data.length() > 1400) {
			return false;
		}
		map.put("data", data);
		return true;
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public boolean setKeyForm(String keyForm) {
		// Only null is refused here; any non-null string is stored as given.
		if (keyForm == null) {
			return false;
		}
		map.put("keyForm", keyForm);
		return true;
	}

	public void setKeyindex(String keyindex) {
		map.put("keyindex", keyindex);
	}

	public void setLuk(String luk) {
		map.put("luk", luk);
	}

	public boolean setMac(String mac) {
		if (!GF.verifyHex(mac, 16)) {
			return false;
		}
		map.put("mac", mac);
		return true;
	}

	public boolean setPan(String pan) {
		// Besides passing GF.verifyNumber, the length must fall within 11 to 19 characters
		// inclusive; a 10-character string returns false, while a 16-character one passes the
		// length test.
		if (!GF.verifyNumber(pan) || !(11 <= pan.length() && pan.length() <= 19)) {
			return false;
		}
		map.put("pan", pan);
		return true;
	}

	public boolean setPanSeq(String panSeq) {
		if (!GF.verifyNumber(panSeq, 2)) {
			return false;
		}
		map.put("panSeq", panSeq);
		return true;
	}

	public void setUnflag(String unflag) {
		map.put("unflag", unflag);
	}
}
