/*
 * Holds data, zoneNo, srcFlag and output as strings in the inherited map for the message type
 * named by DATA_ENCRYPT. The constructor and clean() both call initMap, so the seeded set of keys
 * is defined in one place.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class ZfmmEncBean extends TranMessageBean {
	
	/** bean 业务类型key*/
	public static final String DATA_ENCRYPT = "ZFMM.encrypt";
	
	/** 构造器 */
	public ZfmmEncBean() {
		initMap();
	}
	
	private void initMap() {
		map.put("data", null);
		map.put("zoneNo", null);
		map.put("srcFlag", null);
		map.put("output", null);
	}
	
	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean(){
		super.clean();
		// initMap runs after the base clean so the four keys end up present and null. A key added
		// to initMap is also reset by clean().
		initMap();
	}
	
	/** 请求信息-数据或mac密文 */
	public String getData() {
		return map.get("data");
	}
	
	/** 返回信息-32位密文字符 */
	public String getOutput() {
		return map.get("output");
	}

	public String getSrcFlag(){
		return map.get("srcFlag");
	}

	/** 请求信息-源区域号/目的区域号 */
	public String getZoneNo() {
		return map.get("zoneNo");
	}

	public void setData(String value) {
		map.put("data", value);
	}
	
	/** 返回信息-32位密文字符 */
	public void setOutput(String value) {
		map.put("output", value);
	}

	public void setSrcFlag(String value) {
		map.put("srcFlag", value);
	}

	/** 请求信息-源区域号/目的区域号 */
	public void setZoneNo(String value) {
		map.put("zoneNo", value);
	}
	
}
