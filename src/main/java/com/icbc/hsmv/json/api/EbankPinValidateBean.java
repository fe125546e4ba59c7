/*
 * Keeps the fields of a PIN validation call in the inherited string map and sets its API name at
 * construction. Besides plain getters and setters, setValidateMap turns a whole string map into
 * JSON text with toJson and stores it Base64-encoded as one field.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsmv.json.bean.TranMessageBean;

import java.util.Map;

public class EbankPinValidateBean extends TranMessageBean {
	public static final String VALIDATE_API = "EbankPinValidateBean.verifyEbankPinValidate";

	public EbankPinValidateBean() {
		super();
		// The API name is set before clean runs. This clean does not call the base clean, so it
		// resets only the keys it lists.
		setApiName(VALIDATE_API);
		clean();
	}

	/**
	 * Values are always quoted and null is written as null. Keys and values are not escaped. An
	 * empty map gives {}. Example: {a=1,
	 * b=null} gives {"a":"1","b":null}.
	 */
	public static String toJson(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append("\"");
			sb.append(entry.getKey());
			sb.append("\":");
			if (entry.getValue() == null) {
				sb.append("null");
			} else {
				sb.append("\"");
				sb.append(entry.getValue());
				sb.append("\"");
			}
			sb.append(",");
		}
		// An empty map leaves no trailing comma to overwrite, so the brace is appended instead.
		if (map.isEmpty()) {
			sb.append("}");
		} else {
			sb.replace(sb.length() - 1, sb.length(), "}");
		}

		return sb.toString();
	}

	@Override
	public void clean() {
		map.put("pik", null);
		map.put("ebankPin", null);
		map.put("flag", null);
		map.put("randID1", null);
		map.put("errorCode", null);
		map.put("rule1", null);
		map.put("rule2", null);
		map.put("rule3", null);
		// validateMap has no getter; only setValidateMap writes it.
		map.put("validateMap", null);
	}

	public String getEbankPin() {
		return map.get("ebankPin");
	}

	public String getErrorCode() {
		return map.get("errorCode");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getPik() {
		return map.get("pik");
	}

	public String getRandID1() {
		return map.get("randID1");
	}

	public String getRule1() {
		return map.get("rule1");
	}

	public String getRule2() {
		return map.get("rule2");
	}

	public String getRule3() {
		return map.get("rule3");
	}

	public void setEbankPin(String ebankPin) {
		map.put("ebankPin", ebankPin);
	}

	public void setErrorCode(String errorCode) {
		map.put("errorCode", errorCode);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setPik(String pik) {
		map.put("pik", pik);
	}

	public void setRandID1(String randID1) {
		map.put("randID1", randID1);
	}

	public void setRule1(String rule1) {
		map.put("rule1", rule1);
	}

	public void setRule2(String rule2) {
		map.put("rule2", rule2);
	}

	public void setRule3(String rule3) {
		map.put("rule3", rule3);
	}

	public void setValidateMap(Map<String, String> validateMap) {
		String json = toJson(validateMap);
		// getBytes uses the platform default charset. A null map fails inside toJson with
		// NullPointerException before anything is stored.
		map.put("validateMap", Base64.toBase64String(json.getBytes()));
	}

}
