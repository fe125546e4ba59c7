/*
 * Holds accNO, tokenData, zoneNO and isVerify as strings in the inherited map for messages whose
 * type keys are GENERATEICBC, VERIFY and VERIFYICBC. The constructor and clean() put the four keys
 * with null, and each accessor reads or writes one key without checks.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class TokenFingerPrintBean extends TranMessageBean {
	
	/** bean 业务类型key*/
	public static final String GENERATEICBC = "Token.generate.icbc";
	
	/** bean 业务类型key*/
	public static final String VERIFY = "Token.verify";
	
	/** bean 业务类型key*/
	public static final String VERIFYICBC = "Token.verify.icbc";
	
	/** 构造器 */
	public TokenFingerPrintBean() {
		map.put("accNO", null);
		map.put("tokenData", null);
		// Keys are matched exactly, so zoneNO here, with an uppercase O, is a different entry from
		// the zoneNo key used by the other beans.
		map.put("zoneNO", null);
		map.put("isVerify",null);
	}
	
	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean(){
		super.clean();
		map.put("accNO", null);
		map.put("tokenData", null);
		map.put("zoneNO", null);
		map.put("isVerify",null);
	}
	
	/** 请求信息-加密钥卡序号 */
	public String getAccNO() {
		return map.get("accNO");
	}
	
	/** isVerify 标志 */
	public String getIsVerify() {
		return map.get("isVerify");
	}
	
	/** 返回信息-TA令牌数据密文 */
	public String getTokenData() {
		return map.get("tokenData");
	}
	
	/** 请求信息-源区域号 */
	public String getZoneNO() {
		return map.get("zoneNO");
	}

	/** 设置加密钥卡序号 */
	public void setAccNO(String value) {
		map.put("accNO", value);
	}
	
	/** 设置 isVerify 标志 */
	public void setIsVerify(String value) {
		map.put("isVerify",value);
	}
	
	/** 设置TA令牌数据密文 */
	public void setTokenData(String value) {
		map.put("tokenData", value);
	}
	
	/** 设置-源区域号 */
	public void setZoneNO(String value) {
		map.put("zoneNO", value);
	}
	
}
