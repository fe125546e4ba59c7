/*
 * Holds the fields of an ApayDec message as entries of the inherited string map, under keys that
 * both the constructor and clean seed with null. Four setters store their value only when a GF
 * check accepts it; otherwise they return false and leave the earlier value in place. The other
 * setters store whatever they are given. Nothing in the class reads the name constant.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class ApayDecBean extends TranMessageBean {

	/*
	 JSON参数：
	 cardno:           卡号
	 atc:              应用交易计数器
	 arqc:             应用密文
	 data
	 flag
	 arqcret
	 dataret
	 */

	public final static String APAY_DEC = "apay.Dec";

	public ApayDecBean() {
		super();
		map.put("cardno", null);
		map.put("atc", null);
		map.put("arqc", null);
		map.put("data", null);
		map.put("flag", null);
		map.put("arqcret", null);
		map.put("dataret", null);
	}

	/**
	 * Seeds the same seven keys again after the parent's reset, so each reads null until it is set
	 * again.
	 */
	public void clean() {
		super.clean();
		map.put("cardno", null);
		map.put("atc", null);
		map.put("arqc", null);
		map.put("data", null);
		map.put("flag", null);
		map.put("arqcret", null);
		map.put("dataret", null);
	}

	public String getArqc() {
		return map.get("arqc");
	}

	public String getArqcret() {
		return map.get("arqcret");
	}

	public String getAtc() {
		return map.get("atc");
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public String getData() {
		return map.get("data");
	}

	public String getDataret() {
		return map.get("dataret");
	}

	public String getFlag() {
		return map.get("flag");
	}

	/**
	 * arqc is checked with GF.verifyHex at length 16 and atc at length 4; data and cardno go
	 * through the one-argument GF checks, which take no length.
	 */
	public boolean setArqc(String arqc) {
		if (!GF.verifyHex(arqc, 16))
			return false;
		map.put("arqc", arqc);
		return true;
	}

	public void setArqcret(String arqcret) {
		map.put("arqcret", arqcret);
	}

	public boolean setAtc(String atc) {
		if (!GF.verifyHex(atc, 4))
			return false;
		map.put("atc", atc);
		return true;
	}

	public boolean setCardno(String cardno) {
		if (!GF.verifyNumber(cardno))
			return false;
		map.put("cardno", cardno);
		return true;
	}

	public boolean setData(String data) {
		if (!GF.verifyHex(data))
			return false;
		map.put("data", data);
		return true;
	}

	public void setDataret(String dataret) {
		map.put("dataret", dataret);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

}
