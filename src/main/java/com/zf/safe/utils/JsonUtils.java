/*
 * Every reader goes through parse, which turns null or malformed text into null, so an empty reply
 * from postRequest yields "" or null instead of an exception. The nested readers chain:
 * getDataFromJson pulls the data value out as text, and getValueByKey parses that text again to
 * reach one field. A missing level anywhere therefore gives null.
 */
package com.zf.safe.utils;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reads the replies of the HTTP service: {"errCode":"200","msg":"...","data":...}. Every method
 * takes any text, null included, and answers "" or null where the reply does not hold the value.
 */
public class JsonUtils {

	private static JSONObject parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getErrorCodeFromJson(String json) {
		JSONObject jo = parse(json);
		// optString gives "" when errCode is absent, so "" means either no JSON at all or no code.
		return jo == null ? "" : jo.optString("errCode");
	}

	public static String getMsgFromJson(String json) {
		JSONObject jo = parse(json);
		return jo == null ? "" : jo.optString("msg");
	}

	/** The value of key in json as text (an object or array as its JSON text), or null. */
	public static String getValueByKey(String key, String json) {
		JSONObject jo = parse(json);
		// isNull is true both for a missing key and for an explicit JSON null, so the two cases
		// cannot be told apart.
		if (jo == null || jo.isNull(key)) {
			return null;
		}
		// A number comes back as its text, for example 200 as "200", and a nested object as its
		// JSON text, ready for another getValueByKey.
		return jo.opt(key).toString();
	}

	/** {errCode, msg}, or null when the reply is not JSON. */
	public static String[] getCommonInfoFromJson(String json) {
		JSONObject jo = parse(json);
		if (jo == null) {
			return null;
		}
		return new String[]{jo.optString("errCode"), jo.optString("msg")};
	}

	/** The data of a certificate application: {"register_id":..., "dn":...}. */
	public static String getCertDataFromJson(String json) {
		return getDataFromJson(json);
	}

	/** Sign step 1: {the Base64 digest to sign, the event data for step 2}. */
	public static String[] getBeforeAccTokenFromJson(String json) {
		String data = getDataFromJson(json);
		// When data is missing, both slots are null, because getValueByKey receives null and parse
		// returns null.
		return new String[]{getValueByKey("signData", data), getValueByKey("eventData", data)};
	}

	/** Sign step 2: data.accToken. */
	public static String getAccTokenFromJson(String json) {
		return getValueByKey("accToken", getDataFromJson(json));
	}

	public static String getDataFromJson(String json) {
		return getValueByKey("data", json);
	}

	/**
	 * On errCode 200 {errCode, the first count fields of data in the reply's order}; otherwise
	 * {errCode, msg}.
	 */
	public static String[] getDataFromJson(String json, int count) {
		JSONObject jo = parse(json);
		if (jo == null) {
			return new String[]{"", ""};
		}
		String errCode = jo.optString("errCode");
		if (!"200".equals(errCode)) {
			return new String[]{errCode, jo.optString("msg")};
		}
		// Slot 0 holds errCode and slots 1..count hold the values. If data has fewer keys or is
		// absent, the rest stay null: count 3 with two data fields gives {"200", v1, v2, null}. A
		// negative count throws NegativeArraySizeException.
		String[] result = new String[count + 1];
		result[0] = errCode;
		JSONObject data = jo.optJSONObject("data");
		if (data != null) {
			Iterator<String> keys = data.keys();
			for (int i = 1; i <= count && keys.hasNext(); i++) {
				// Which field lands in which slot follows the iteration order of keys().
				result[i] = data.optString(keys.next());
			}
		}
		return result;
	}

	/** data.name of a stamp-image reply (Base64 of the UTF-8 name). */
	public static String getNameFromImageJsonData(String json) {
		return getValueByKey("name", getDataFromJson(json));
	}

	/** The data of an OCR reply as text, or "". */
	public static String getOcrDataFromJson(String json) {
		String data = getDataFromJson(json);
		// Unlike getDataFromJson, a missing data gives "" here, never null.
		return data == null ? "" : data;
	}
}
