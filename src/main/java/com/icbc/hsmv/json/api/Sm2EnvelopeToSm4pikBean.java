/*
 * Carries envelope, cardno, pinblock2 and sm4pik as strings in the inherited map for a message of
 * the type named by SM2ENVELOPETOSM4PIK. The constructor and clean() put all four keys with null,
 * and each getter or setter touches one key without validation.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class Sm2EnvelopeToSm4pikBean extends TranMessageBean {

	/** bean 业务类型key*/
	public static final String SM2ENVELOPETOSM4PIK = "Sm2Envelope.To.Sm4pik";

	/** 构造器 */
	public Sm2EnvelopeToSm4pikBean() {
		map.put("envelope", null);
		map.put("sm4pik", null);
		map.put("cardno", null);
		map.put("pinblock2", null);
	}

	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean(){
		// The base clean runs first, and the four keys are then written back as null so they are
		// present and empty afterwards.
		super.clean();
		map.put("envelope", null);
		map.put("sm4pik", null);
		map.put("cardno", null);
		map.put("pinblock2", null);
	}

	/** 请求信息-卡号 */
	public String getCardno(){
		return map.get("cardno");
	}

	/** 请求信息-信封 */
	public String getEnvelope() {
		return map.get("envelope");
	}

	/** pinblock2 */
	public String getPinblock2() {
		return map.get("pinblock2");
	}

	/** 返回信息-sm4pik密文 */
	public String getSm4pik() {
		return map.get("sm4pik");
	}

	/** 设置-请求信息-卡号 */
	public void setCardno(String value) {
		map.put("cardno", value);
	}

	/** 设置-请求信息-信封 */
	public void setEnvelope(String value) {
		map.put("envelope", value);
	}

	/** 设置 pinblock2 */
	public void setPinblock2(String value) {
		map.put("pinblock2", value);
	}

	/** 设置-sm4pik密文 */
	public void setSm4pik(String value) {
		map.put("sm4pik", value);
	}

}
