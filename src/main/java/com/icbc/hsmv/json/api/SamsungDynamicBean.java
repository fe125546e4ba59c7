/*
 * Holds the fields of a message of the type named by VERIFY in the inherited map: cardno, dTime,
 * cccv, otpdpass, utc and flag. Five setters first run a GF check, store the value only when it
 * passes and return whether it was stored; setFlag stores anything. The constructor and clean()
 * put the same six keys with null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class SamsungDynamicBean extends TranMessageBean {

	public static final String VERIFY = "SamsungDynamic.verify";

	public SamsungDynamicBean() {
		map.put("cardno",null);
		map.put("dTime",null);
		map.put("cccv",null);
		map.put("otpdpass",null);
		map.put("utc",null);
		map.put("flag",null);
	}

	@Override
	public void clean(){
		super.clean();
		map.put("cardno",null);
		map.put("dTime",null);
		map.put("cccv",null);
		map.put("otpdpass",null);
		map.put("utc",null);
		map.put("flag",null);
	}

	/**
	 * @return 银行卡卡号
	 */
	public String getCardno() {
		return map.get("cardno");
	}
	
	/**
	 * @return 卡验证码
	 */
	public String getCccv() {
		return map.get("cccv");
	}

	/**
	 * @return the flag
	 */
	public String getFlag() {
		return map.get("flag");
	}

	public String getOtpdpass() {
		return map.get("otpdpass");
	}

	/**
	 * @return the utc
	 */
	public String getUtc() {
		return map.get("utc");
	}

	/**
	 * @return the dTime
	 */
	public String getdTime() {
		return map.get("dTime");
	}

	/**
	 * 设置银行卡卡号，须为16或19位数字
	 * @return 是否设置成功
	 */
	public boolean setCardno(String value) {
		// Two length arguments are tried in turn, and a value passing either the 16 or the 19
		// check is stored. Otherwise the map keeps its previous cardno and false is returned, so
		// callers must test the result.
		if(GF.verifyNumber(value, 16) || GF.verifyNumber(value, 19)){
			map.put("cardno", value);
			return true;
		} else
			return false;
	}

	public boolean setCccv(String value) {
		if(GF.verifyHex(value, 4)){
			map.put("cccv", value);
			return true;
		} else
			return false;
	}

	/**
	 * 设置 flag
	 */
	public void setFlag(String value) {
		map.put("flag", value);
	}

	public boolean setOtpdpass(String value) {
		if(GF.verifyNumber(value, 6)){
			map.put("otpdpass", value);
			return true;
		} else
			return false;
	}

	public boolean setUtc(String value) {
		// Unlike the other checked setters, no length argument is passed here.
		if(GF.verifyNumber(value)){
			map.put("utc", value);
			return true;
		} else
			return false;
	}
	
	public boolean setdTime(String value) {
		if(GF.verifyNumber(value, 4)){
			map.put("dTime", value);
			return true;
		} else
			return false;
	}

}
