/*
 * Wraps the inherited map for a message of the type named by GENERATE, holding a card number, zone
 * number, pikfrom value and flag, plus the returned returncode, savePass and printPass. The
 * constructor seeds all seven keys with null. Each accessor reads or writes one key without
 * checking the value.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/** 发卡密码生成JSON报文对象 */
public class RandomPassBean extends TranMessageBean {

	/** bean 业务类型key*/
	public static final String GENERATE = "RandomPass.generate";

	/** 构造器 */
	public RandomPassBean() {
		map.put("cardNo", null);
		map.put("zoneNo", null);
		// The key is spelled pikfrom with a lowercase f, and getPikfrom and setPikfrom use the
		// same literal, so changing it in only one place splits the field into two entries.
		map.put("pikfrom", null);
		map.put("flag", null);
		map.put("returncode", null);
		map.put("savePass", null);
		map.put("printPass", null);
	}

	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean(){
		// The base state is cleared first. Then all seven request and returned keys
		// are reset to null.
		super.clean();
		map.put("pikfrom", null);
		map.put("cardNo", null);
		map.put("zoneNo", null);
		map.put("flag", null);
		map.put("returncode", null);
		map.put("savePass", null);
		map.put("printPass", null);
	}

	/** 返回信息-卡号 */
	public String getCardNo() {
		return map.get("cardNo");
	}

	/** 返回信息-是否丢弃原请求包 */
	public String getFlag() {
		return map.get("flag");
	}

	/** 返回信息-目的分散源 */
	public String getPikfrom() {
		return map.get("pikfrom");
	}

	/** 返回信息-印刷密码 */
	public String getPrintPass() {
		return map.get("printPass");
	}

	/** 返回信息-请求合法性校验结果 */
	public String getReturncode() {
		return map.get("returncode");
	}

	/** 返回信息-存储密码 */
	public String getSavePass() {
		return map.get("savePass");
	}

	/** 返回信息-区域号 */
	public String getZoneNo() {
		return map.get("zoneNo");
	}
	
	/**
	 * Setters store the value as given, including null or empty strings, and replace any earlier
	 * value under the key.
	 */
	public void setCardNo(String value) {
		map.put("cardNo", value);
	}
	
	public void setFlag(String value) {
		map.put("flag", value);
	}
	
	public void setPikfrom(String value) {
		map.put("pikfrom", value);
	}
	
	public void setPrintPass(String value) {
		map.put("printPass", value);
	}
	
	public void setReturncode(String value) {
		map.put("returncode", value);
	}
	
	public void setSavePass(String value) {
		map.put("savePass", value);
	}
	
	public void setZoneNo(String value) {
		map.put("zoneNo", value);
	}
	
}
