/*
 * Keeps makFrom, zoneNo, data, algorithmID, tradeMac and flag in the inherited map for the
 * GENERATE and VERIFY message types. Four setters (algorithmID, data, tradeMac, zoneNo) run a GF
 * check, store the value only when it passes and otherwise return false; setMakFrom and setFlag
 * store any value. The constructor and clean() put all six keys with null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class TradeMacBean extends TranMessageBean {
	
	/** bean 业务类型key*/
	public static final String GENERATE = "TradeMac.generate";
	
	/** bean 业务类型key*/
	public static final String VERIFY = "TradeMac.verify";
	
	
	/** 构造器 */
	public TradeMacBean() {
		map.put("makFrom", null);
		map.put("zoneNo", null);
		map.put("data", null);
		map.put("algorithmID", null);
		map.put("tradeMac", null);
		map.put("flag", null);
	}
	
	/** 清理上一次的数据信息，防止污染*/
	@Override
	public void clean(){
		super.clean();
		map.put("makFrom", null);
		map.put("zoneNo", null);
		map.put("data", null);
		map.put("algorithmID", null);	
		map.put("tradeMac", null);
		map.put("flag", null);
	}
	
	/** 请求信息-算法ID */
	public String getAlgorithmID(){
		return map.get("algorithmID");
	}
	
	/** 请求信息-分散数据 */
	public String getData(){
		return map.get("data");
	}
	
	/** 请求信息-是否丢弃原请求包 */
	public String getFlag() {
		return map.get("flag");
	}
	
	/** 请求信息-目的分散源 */
	public String getMakFrom() {
		return map.get("makFrom");
	}
	
	/** 请求信息-交易MAC */
	public String getTradeMac() {
		return map.get("tradeMac");
	}

	/** 请求信息-源区域号 */
	public String getZoneNo() {
		return map.get("zoneNo");
	}
	
	/** 设置算法ID */
	public boolean setAlgorithmID(String value) {
		// The check is called with length 1. When it fails nothing is written, so an earlier
		// algorithmID stays in the map.
		if(GF.verifyNumber(value, 1)){
			map.put("algorithmID", value);
			return true;
		}
		return false;
	}
	
	/** 设置数据项 */
	public boolean setData(String value){
		// setData and setTradeMac call verifyHex with no length argument, unlike the fixed-length
		// checks on algorithmID and zoneNo.
		if(GF.verifyHex(value)){
			map.put("data", value);
			return true;
		}
		return false;	
	}

	/** 设置是否丢弃原请求包 */
	public void setFlag(String value) {
		map.put("flag", value);
	}
	
	/** 设置目的分散源 */
	public void setMakFrom(String value) {
		map.put("makFrom", value);
	}
	
	/** 设置交易MAC */
	public boolean setTradeMac(String value) {
		if(GF.verifyHex(value)){
			map.put("tradeMac", value);
			return true;
		}
		return false;
	}
	
	/** 设置-源区域号 */
	public boolean setZoneNo(String value) {
		// The check is called with length 5. A rejected zone number leaves the old value in place,
		// so the caller must look at the returned boolean.
		if(GF.verifyNumber(value, 5)){
			map.put("zoneNo", value);
			return true;
		}
		return false;
	}
	
}
