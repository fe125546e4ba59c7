/*
 * Keeps six string fields of one request in the inherited map, and each getter and setter reads or
 * writes one key unchanged.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbankcTransferBean extends TranMessageBean {
	/**
	 * Name string only; this class never applies it itself.
	 */
	public static final String PINBLOCK_DES_TO_3DES = "EbankcTransfer.desTo3desPinblock";

	public EbankcTransferBean() {
		super();
		// clean runs the base reset first and then puts each key with null, so a new instance
		// already holds every key.
		clean();
	}

	@Override
	public void clean() {
		super.clean();
		map.put("pinData", null);
		map.put("pikFrom", null);
		map.put("zoneNo", null);
		map.put("pan", null);
		map.put("flag", null);
		map.put("pinblock", null);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getPan() {
		return map.get("pan");
	}

	public String getPikFrom() {
		return map.get("pikFrom");
	}

	public String getPinData() {
		return map.get("pinData");
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public String getZoneNo() {
		return map.get("zoneNo");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setPan(String pan) {
		map.put("pan", pan);
	}

	public void setPikFrom(String pikFrom) {
		map.put("pikFrom", pikFrom);
	}

	public void setPinData(String pinData) {
		map.put("pinData", pinData);
	}

	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}

	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}

}
