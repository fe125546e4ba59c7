/*
 * Keeps the fields of card and keyboard transfer calls in the inherited string map and defines
 * four operation name strings. Every accessor reads or writes one key unchanged, except setOutPik,
 * which Base64-encodes its argument before storing it.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbankTransferIsopBean extends TranMessageBean {
	/**
	 * Name strings only; this class never applies them itself.
	 */
	public static final String CARD_TRANSFER = "EbankTransferIsopBean.ebankCardTransfer";
	public static final String KEYBOARD_TRANSFER = "EbankTransferEbankBean.ebankPin1ToEbankPin2";
	public static final String CARD_TRANSFER2 = "EbankTransferIsopBean.ebankCardTransfer2";
	public static final String KEYBOARD_TRANSFER2 = "EbankTransferEbankBean.ebankPin1ToEbankPin22";

	public EbankTransferIsopBean() {
		super();
		// Calling clean here puts each key with null, so the keys exist before any setter runs.
		clean();
	}

	@Override
	public void clean() {
		map.put("prvKey", null);
		map.put("inPik", null);
		map.put("ebankPin", null);
		map.put("randID", null);
		map.put("pan", null);
		map.put("outPik", null);
		map.put("type", null);
		map.put("flag", null);
		map.put("outIsop", null);
		map.put("randID2", null);
		map.put("password", null);
		// Here the bean's own keys are put before the base reset runs, the opposite order to the
		// sibling beans.
		super.clean();
	}

	public String getEbankPin() {
		return map.get("ebankPin");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getInPik() {
		return map.get("inPik");
	}

	public String getOutIsop() {
		return map.get("outIsop");
	}

	/**
	 * Returns the stored Base64 form, not the text that was passed to setOutPik.
	 */
	public String getOutPik() {
		return map.get("outPik");
	}

	public String getPan() {
		return map.get("pan");
	}

	public String getPassword() {
		return map.get("password");
	}

	public String getPrvKey() {
		return map.get("prvKey");
	}

	public String getRandID() {
		return map.get("randID");
	}

	public String getRandID2() {
		return map.get("randID2");
	}

	public String getType() {
		return map.get("type");
	}

	public void setEbankPin(String ebankPin) {
		map.put("ebankPin", ebankPin);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setInPik(String inPik) {
		map.put("inPik", inPik);
	}

	public void setOutIsop(String outIsop) {
		map.put("outIsop", outIsop);
	}

	public void setOutPik(String outPik) {
		// A null argument is stored as null. Other text is stored as the Base64 of its bytes in
		// the platform default charset.
		String pik = null;
		if (outPik != null)
			pik = Base64.toBase64String(outPik.getBytes());
		map.put("outPik", pik);
	}

	public void setPan(String pan) {
		map.put("pan", pan);
	}

	public void setPassword(String password) {
		map.put("password", password);
	}

	public void setPrvKey(String prvKey) {
		map.put("prvKey", prvKey);
	}

	public void setRandID(String randID) {
		map.put("randID", randID);
	}

	public void setRandID2(String randID2) {
		map.put("randID2", randID2);
	}

	public void setType(String type) {
		map.put("type", type);
	}

}
