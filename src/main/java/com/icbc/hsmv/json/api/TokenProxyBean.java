/*
 * Stores accNO, isOvertime and tokenData as strings in the inherited map for the four message
 * types named by GENERATE, GENERATEICBC, REDUCTION and REDUCTIONICBC. The constructor and clean()
 * put the three keys with null, and every accessor maps straight to one key.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class TokenProxyBean extends TranMessageBean {
	
	/** bean 业务类型key*/
	public static final String GENERATE = "Token.generate";
	
	/** bean 业务类型key*/
	public static final String GENERATEICBC = "Token.generateICBC";
	
	/** bean 业务类型key*/
	public static final String REDUCTION = "Token.reduction";
	
	/** bean 业务类型key*/
	public static final String REDUCTIONICBC = "Token.reductionICBC";

	
	/** 构造器 */
	public TokenProxyBean() {
		map.put("accNO", null);
		map.put("isOvertime", null);
		map.put("tokenData", null);
	}
	
	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean(){
		// clean() writes the same three keys as the constructor in a different order, which has no
		// effect because each put is independent.
		super.clean();
		map.put("accNO", null);
		map.put("tokenData", null);
		map.put("isOvertime", null);
	}
	
	/** 请求信息-加密钥卡序号 */
	public String getAccNO() {
		return map.get("accNO");
	}
	
	/** 请求信息-允许超时时间 */
	public String getIsOvertime() {
		return map.get("isOvertime");
	}
	
	/** 返回信息-TA令牌数据密文 */
	public String getTokenData() {
		return map.get("tokenData");
	}

	/** 设置加密钥卡序号 */
	public void setAccNO(String value) {
		map.put("accNO", value);
	}
	
	/** 请求信息-允许超时时间 */
	public void setIsOvertime(String value) {
		map.put("isOvertime", value);
	}
	
	/** 设置TA令牌数据密文 */
	public void setTokenData(String value) {
		map.put("tokenData", value);
	}

	
}
