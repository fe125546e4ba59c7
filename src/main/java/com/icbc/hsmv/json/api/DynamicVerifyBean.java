/*
 * Keeps the fields of one dynamic-password request or reply as JSON-style text. Text fields live
 * in the inherited string map, and the two numeric fields, type and passLen, live in the integer
 * map map2. mapToString adds map2 to the base output, and stringToMap sorts parsed values back
 * into the two maps, so the two methods must agree on format.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

import java.util.HashMap;
import java.util.Map;

public class DynamicVerifyBean extends TranMessageBean {
	public static final String GENERATE = "DynamicVerify.generate";
	public static final String VERIFY = "DynamicVerify.verify";

	public DynamicVerifyBean() {
		super();
		// Putting null up front means each key exists before any setter runs. clean later puts 0
		// for the integer keys instead, and the getters return 0 for both null and 0.
		map.put("pikfrom", null);
		map.put("cardNo", null);
		map2.put("type", null);
		map2.put("passLen", null);
		map.put("passClear", null);
		map.put("passCipher", null);
		map.put("returncode", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("pikfrom", null);
		map.put("cardNo", null);
		map2.put("type", 0);
		map2.put("passLen", 0);
		map.put("passClear", null);
		map.put("passCipher", null);
		map.put("returncode", null);
	}

	public String getCardNo() {
		return map.get("cardNo");
	}

	public String getPassCipher() {
		return map.get("passCipher");
	}

	public String getPassClear() {
		return map.get("passClear");
	}

	public int getPassLen() {
		Integer passLen = map2.get("passLen");
		return passLen == null ? 0 : passLen.intValue();
	}

	public String getPikfrom() {
		return map.get("pikfrom");
	}

	public String getReturncode() {
		return map.get("returncode");
	}

	public int getType() {
		Integer type = map2.get("type");
		return type == null ? 0 : type.intValue();
	}

	@Override
	public String mapToString() {
		String str = super.mapToString();
		StringBuffer sb = new StringBuffer();
		sb.append(str);
		// Relies on the base output ending with a closing brace, which becomes a comma. Each map2
		// entry is then written unquoted with a trailing comma, and the last comma turns back into
		// the brace. With map2 empty, the base text comes back unchanged.
		sb.replace(sb.length() - 1, sb.length(), ",");
		for (Map.Entry<String, Integer> entry : map2.entrySet()) {
			sb.append("\"");
			sb.append(entry.getKey());
			sb.append("\":");
			if (entry.getValue() == null) {
				sb.append("null");
			} else {
				sb.append(entry.getValue());
			}
			sb.append(",");
		}
		sb.replace(sb.length() - 1, sb.length(), "}");
		return sb.toString();
	}

	public void setCardNo(String cardNo) {
		map.put("cardNo", cardNo);
	}

	public void setPassCipher(String passCipher) {
		map.put("passCipher", passCipher);
	}

	public void setPassClear(String passClear) {
		map.put("passClear", passClear);
	}

	public void setPassLen(int passLen) {
		map2.put("passLen", new Integer(passLen));
	}

	public void setPikfrom(String pikfrom) {
		map.put("pikfrom", pikfrom);
	}

	public void setReturncode(String returncode) {
		map.put("returncode", returncode);
	}

	public void setType(int type) {
		map2.put("type", new Integer(type));
	}

	@Override
	public void stringToMap(String str) {
		HashMap<String, String> map = new HashMap<String, String>();
		HashMap<String, Integer> map2 = new HashMap<String, Integer>();
		// Quoted values go to the string map, "null" goes there as null, and anything else goes
		// through new Integer into map2. So {"cardNo":"12","type":null} leaves type out of map2,
		// and getType then returns 0.
		String[] strs = str.split(",");
		for (String strTemp : strs) {
			String[] sTemps = strTemp.split(":");
			String key = sTemps[0].replaceAll("\"", "").replaceAll("\\{", "")
					.replaceAll("\\}", "");
			String value = sTemps[1].replaceAll("\\{", "")
					.replaceAll("\\}", "").replaceAll("\n", "");
			String sValue = null;
			// quoted values are strings, unquoted non-null values are integers
			if (value.equals("null")) {
				sValue = null;
				map.put(key, sValue);
			} else if (value.equals("null") || sTemps[1].contains("\"")) {
				sValue = value.replaceAll("\"", "");
				map.put(key, sValue);
			} else {
				map2.put(key, new Integer(value));
			}
		}
		// Both maps are replaced whole, so keys missing from the input are gone afterwards.
		this.map = map;
		this.map2 = map2;
	}

	public HashMap<String, Integer> map2 = new HashMap<String, Integer>();
}
