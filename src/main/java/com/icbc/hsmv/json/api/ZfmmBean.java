/*
 * Holds the fields of messages of the types named by GM_ZFMMD_ISSUE, GM_ZFMMD_VERIFY and
 * PAST_ZFMMD_VERIFY in the inherited map: accNo, voucherType, startNo, voucherNo, keyId, userKey
 * and zfmm, plus an optional mac. The constructor puts the seven fixed keys with null, and mac
 * appears only after setMac is called. clean() resets the seven keys and sets mac to null only if
 * it was added, so the set of keys after clean matches the set before it.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class ZfmmBean extends TranMessageBean {

	/** bean 业务类型key - GM标准的密码打印请求*/
	public static final String GM_ZFMMD_ISSUE = "ZFMM.ISSUE";

	/** bean 业务类型key - GM标准的密码核对*/
	public static final String GM_ZFMMD_VERIFY = "ZFMMD.GM.VERIFY";

	/** bean 业务类型key - PAST标准的密码核对*/
	public static final String PAST_ZFMMD_VERIFY = "ZFMMD.PAST.VERIFY";

	/** 构造器 */
	public ZfmmBean() {
		// mac is not seeded here, so a new bean has no mac entry until setMac puts one.
		map.put("accNo", null);
		map.put("voucherType", null);
		map.put("startNo", null);
		map.put("voucherNo", null);
		map.put("keyId", null);
		map.put("userKey", null);
		map.put("zfmm", null);
	}

	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean(){
		super.clean();
		map.put("accNo", null);
		map.put("voucherType", null);
		map.put("startNo", null);
		map.put("voucherNo", null);
		// 密钥和密码
		map.put("keyId", null);
		map.put("userKey", null);
		map.put("zfmm", null);

		// mac特殊情况额外处理：如果有，则修改为null
		if(map.containsKey("mac")){
			map.put("mac", null);
		}
	}

	/** 请求信息-卡号 */
	public String getAccNo() {
		return map.get("accNo");
	}

	/** 请求信息-密钥kcv */
	public String getKeyId() {
		return map.get("keyId");
	}

	/** 返回信息-mac */
	public String getMac() {
		return map.get("mac");
	}

	/** 请求信息-文件批序号 */
	public String getStartNo() {
		return map.get("startNo");
	}

	/** 请求信息-密钥密文 */
	public String getUserKey() {
		return map.get("userKey");
	}

	/** 请求信息-文件序号 */
	public String getVoucherNo() {
		return map.get("voucherNo");
	}

	/** 请求信息-凭证类型 */
	public String getVoucherType() {
		return map.get("voucherType");
	}

	/** 请求信息-支付密码KEY机密文 */
	public String getZfmm() {
		return map.get("zfmm");
	}

	/** 设置卡号 */
	public void setAccNo(String value) {
		map.put("accNo", value);
	}

	/** 请求信息-密钥kcv */
	public void setKeyId(String value) {
		map.put("keyId", value);
	}

	/** 返回信息-mac */
	public void setMac(String value) {
		map.put("mac", value);
	}

	/** 请求信息-文件批序号 */
	public void setStartNo(String value) {
		map.put("startNo", value);
	}

	/** 请求信息-密钥密文 */
	public void setUserKey(String value) {
		map.put("userKey", value);
	}

	/** 请求信息-文件序号 */
	public void setVoucherNo(String value) {
		map.put("voucherNo", value);
	}

	/** 请求信息-凭证类型 */
	public void setVoucherType(String value) {
		map.put("voucherType", value);
	}

	/** 设置-支付密码KEY机密文 */
	public void setZfmm(String value) {
		map.put("zfmm", value);
	}

}
