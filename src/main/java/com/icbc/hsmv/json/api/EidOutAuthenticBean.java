/*
 * Keeps four string fields of one message in the inherited map. The constructor and clean() both
 * set each of the four keys to null, and each getter or setter touches only its own key without
 * checking the value.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EidOutAuthenticBean extends TranMessageBean {

	public static final String EID_OUT = "EidOutAuthenticBean.EidOutAuthentic";

	public EidOutAuthenticBean() {
		map.put("resp", null);
		map.put("randomData", null);
		map.put("flag", null);
		map.put("authentic", null);
	}

	@Override
	public void clean() {
		// The parent reset comes first, so the four keys are added again as null afterwards.
		super.clean();
		map.put("resp", null);
		map.put("randomData", null);
		map.put("flag", null);
		map.put("authentic", null);
	}

	public String getAuthentic() {
		return map.get("authentic");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getRandomData() {
		return map.get("randomData");
	}

	public String getResp() {
		return map.get("resp");
	}

	public void setAuthentic(String authentic) {
		map.put("authentic", authentic);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setRandomData(String randomData) {
		map.put("randomData", randomData);
	}

	public void setResp(String resp) {
		map.put("resp", resp);
	}
}
