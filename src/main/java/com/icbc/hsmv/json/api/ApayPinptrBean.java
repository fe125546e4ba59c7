/*
 * Carries the keyForm, cardno, pinblock, flag and pinout fields as entries of the inherited string
 * map, seeded with null by both the constructor and clean. Two name constants are exposed, and
 * nothing in the class reads them.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class ApayPinptrBean extends TranMessageBean {

	public final static String APAY_PIN_PTR = "Apay.Pin.Ptr";
	public final static String APAY_PIN_DOMESTIC_PTR = "Apay.Pin.Domestic.Ptr";

	public ApayPinptrBean() {
		super();
		map.put("keyForm", null);
		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("pinout", null);
	}

	public void clean() {
		super.clean();
		map.put("keyForm", null);
		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("pinout", null);
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getKeyForm() {
		return map.get("keyForm");
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public String getPinout() {
		return map.get("pinout");
	}

	public boolean setCardno(String cardno) {
		if (!GF.verifyNumber(cardno))
			return false;
		map.put("cardno", cardno);
		return true;
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	/**
	 * keyForm is refused only when null; any other string, including an empty one, is stored.
	 */
	public boolean setKeyForm(String keyForm) {
		if (keyForm == null)
			return false;
		map.put("keyForm", keyForm);
		return true;
	}

	/**
	 * Stored only when GF.verifyHex(pinblock, 32) returns true; otherwise false is returned and
	 * the previous pinblock stays.
	 */
	public boolean setPinblock(String pinblock) {
		if (!GF.verifyHex(pinblock, 32))
			return false;
		map.put("pinblock", pinblock);
		return true;
	}

	public void setPinout(String pinout) {
		map.put("pinout", pinout);
	}

}
