/*
 * Holds seven string fields of one message in the inherited map, each reached through a getter and
 * setter of the same name and stored as given with no checks. The constructor and clean() both
 * seed the seven keys with null, so after either call every getter returns null until its setter
 * runs.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EpayOffsetGenerateDomesticBean extends TranMessageBean {

	/**
	 * Operation name constant; this class never reads it.
	 */
	public static final String EPAYOFFSETGENERATEDOMESTIC = "Epayoffset.Generate.Domestic";

	public EpayOffsetGenerateDomesticBean() {
		map.put("keyForm", null);
		map.put("flag", null);
		map.put("cardno2", null);
		map.put("cardType", null);
		map.put("transactionData", null);
		map.put("clearPwd", null);
		map.put("offset", null);
	}

	@Override
	public void clean() {
		// This runs before the keys are seeded again, so the parent's reset cannot leave any of
		// the seven keys absent.
		super.clean();
		map.put("keyForm", null);
		map.put("flag", null);
		map.put("cardno2", null);
		map.put("cardType", null);
		map.put("transactionData", null);
		map.put("clearPwd", null);
		map.put("offset", null);
	}

	public String getCardType() {
		return map.get("cardType");
	}

	public String getCardno2() {
		return map.get("cardno2");
	}

	public String getClearPwd() {
		return map.get("clearPwd");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getKeyForm() {
		return map.get("keyForm");
	}

	public String getOffset() {
		return map.get("offset");
	}

	public String getTransactionData() {
		return map.get("transactionData");
	}

	public void setCardType(String cardType) {
		map.put("cardType", cardType);
	}

	public void setCardno2(String cardno2) {
		map.put("cardno2", cardno2);
	}

	public void setClearPwd(String clearPwd) {
		map.put("clearPwd", clearPwd);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setKeyForm(String keyForm) {
		map.put("keyForm", keyForm);
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	public void setTransactionData(String transactionData) {
		map.put("transactionData", transactionData);
	}
}
