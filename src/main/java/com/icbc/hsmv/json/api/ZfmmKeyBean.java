/*
 * Holds accNo, flag, lmk_key, kcv and kek_key as strings in the inherited map for the message type
 * named by KEY_GENERATE. initMap seeds the five keys with null and is shared by the constructor
 * and clean(). Each accessor reads or writes a single key without checks.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class ZfmmKeyBean extends TranMessageBean {

	/** bean 业务类型key - 生成与转加密 */
	public static final String KEY_GENERATE = "ZFMM.keyGenerate";

	/** 构造器 */
	public ZfmmKeyBean() {
		initMap();
	}

	private void initMap() {
		map.put("accNo", null);
		map.put("flag", null);
		// The keys are lowercase (lmk_key, kek_key) even though the accessors are getLMK_key and
		// getKEK_key; the string literals, not the method names, decide which map entry is used.
		map.put("lmk_key", null);
		map.put("kcv", null);
		map.put("kek_key", null);
	}

	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean() {
		super.clean();
		initMap();
	}

	/** 请求信息 - 加密钥卡序号 */
	public String getAccNo() {
		return map.get("accNo");
	}

	/** 请求信息 - 标志位 */
	public String getFlag() {
		return map.get("flag");
	}

	/** KEK加密的密钥密文 */
	public String getKEK_key() {
		return map.get("kek_key");
	}

	/** 密钥校验值 */
	public String getKcv() {
		return map.get("kcv");
	}

	/** LMK加密的密钥密文 */
	public String getLMK_key() {
		return map.get("lmk_key");
	}

	/** 设置加密钥卡id */
	public void setAccNo(String value) {
		map.put("accNo", value);
	}

	/** 请求信息 - 标志位 */
	public void setFlag(String value) {
		map.put("flag", value);
	}

	/** 设置KEK加密的密钥密文 */
	public void setKEK_key(String value) {
		map.put("kek_key", value);
	}

	/** 设置密钥校验值 */
	public void setKcv(String value) {
		map.put("kcv", value);
	}

	/** 设置LMK加密的密钥密文 */
	public void setLMK_key(String value) {
		map.put("lmk_key", value);
	}
	
}
