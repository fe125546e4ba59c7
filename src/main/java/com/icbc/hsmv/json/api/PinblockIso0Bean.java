/*
 * Carries one message of the type named by DesTranslateIso0 as strings in the map inherited from
 * TranMessageBean, covering two pik sources, two zone numbers, two card numbers, the input
 * pinblock, a flag and the returned pinblockOut. Every getter reads and every setter writes one
 * fixed key, with no checks on the value. The constructor seeds all nine keys with null so each
 * field exists before any setter runs, and clean() restores that state between messages.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class PinblockIso0Bean extends TranMessageBean {

	/** bean 业务类型key*/
	public static final String DesTranslateIso0 = "PinblockIso0Bean.DesTranslateIso0";

	/** 构造器 */
	public PinblockIso0Bean() {
		// Seeding the keys here means a getter called before its setter returns null; clean()
		// writes the same nine keys.
		map.put("pikFrom1", null);
		map.put("pikFrom2", null);
		map.put("zoneNo", null);
		map.put("zoneNo2", null);
		map.put("cardNo1", null);
		map.put("cardNo2", null);
		map.put("pinblockIn", null);
		map.put("flag", null);
		map.put("pinblockOut", null);
	}

	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean(){
		// The base clean runs first, so this class's nine keys end up null whatever the base class
		// leaves in place.
		super.clean();
		map.put("pikFrom1", null);
		map.put("pikFrom2", null);
		map.put("zoneNo", null);
		map.put("zoneNo2", null);
		map.put("cardNo1", null);
		map.put("cardNo2", null);
		map.put("pinblockIn", null);
		map.put("flag", null);
		map.put("pinblockOut", null);
	}

	/** 请求信息-卡号 */
	public String getCardNo1() {
		return map.get("cardNo1");
	}
	
	/** 请求信息-卡号 */
	public String getCardNo2() {
		return map.get("cardNo2");
	}
	
	/** 请求信息-是否丢弃原请求包 */
	public String getFlag() {
		return map.get("flag");
	}
	
	/** 请求信息-目的分散源 */
	public String getPikFrom1() {
		return map.get("pikFrom1");
	}
	
	/** 请求信息-目的分散源 */
	public String getPikFrom2() {
		return map.get("pikFrom2");
	}
	
	/** 请求信息-源密码密钥密文 */
	public String getPinblockIn() {
		return map.get("pinblockIn");
	}

	/** 返回信息-目标密码密钥密文 */
	public String getPinblockOut() {
		return map.get("pinblockOut");
	}

	/** 请求信息-源区域号 */
	public String getZoneNo() {
		// Keys are matched exactly: the first zone is stored under zoneNo with no suffix, while
		// the second uses zoneNo2.
		return map.get("zoneNo");
	}

	/** 请求信息-目的区域号 */
	public String getZoneNo2(){
		return map.get("zoneNo2");
	}

	/** 请求信息-卡号 */
	public void setCardNo1(String value) {
		map.put("cardNo1", value);
	}
	
	/** 请求信息-卡号 */
	public void setCardNo2(String value) {
		map.put("cardNo2", value);
	}
	
	/** 请求信息-是否丢弃原请求包 */
	public void setFlag(String value) {
		map.put("flag", value);
	}
	
	/** 请求信息-目的分散源 */
	public void setPikFrom1(String value) {
		map.put("pikFrom1", value);
	}
	
	/** 请求信息-目的分散源 */
	public void setPikFrom2(String value) {
		map.put("pikFrom2", value);
	}
	
	/** 请求信息-源密码密钥密文 */
	public void setPinblockIn(String value) {
		map.put("pinblockIn", value);
	}
	
	/** 返回信息-目标密码密钥密文 */
	public void setPinblockOut(String value) {
		map.put("pinblockOut", value);
	}
	
	/** 请求信息-源区域号 */
	public void setZoneNo(String value) {
		map.put("zoneNo", value);
	}

	/** 请求信息-目的区域号 */
	public void setZoneNo2(String value) {
		map.put("zoneNo2", value);
	}
	
}
