/*
 * Keeps a transaction message's header fields in one string map and converts that map to and from
 * flat JSON-like text. The constructor seeds messageIp and appName from HSMConstants, a generated
 * serverAdd, and null serverIp, apiName and returnCode. Callers then set fields, send
 * mapToString() and load the reply with stringToMap(), which replaces the whole map.
 * returnCodeNormal() then judges the reply's code.
 */
package com.icbc.hsmv.json.bean;

import com.icbc.hsm.utils.HSMConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class TranMessageBean {
	
	/**
	 * Public and also returned as the live object by getMap(), so callers can change entries
	 * directly.
	 */
	public HashMap<String,String> map;
	
	public TranMessageBean(){
		super();
		map = new HashMap<String,String>();
		map.put("messageIp", HSMConstants.CLIENT_IP);
		map.put("appName", HSMConstants.APP_NAME);
		map.put("serverIp", null);
		map.put("serverAdd", setServerAdd());
		map.put("apiName", null);
		map.put("returnCode", null);
	}
	
	/**
	 * Resets only returnCode, so a reused bean does not report the previous reply's code; all
	 * other fields stay.
	 */
	public void clean(){
		map.put("returnCode", null);
	}
	

	
	public String getApiName() {
		return map.get("apiName");
	}

	public String getAppName() {
		return map.get("appName");
	}

	public HashMap<String,String> getMap(){
		return map;
	}

	public String getMessageIp() {
		return map.get("messageIp");
	}
	
	public String getReturnCode() {
		return map.get("returnCode");
	}

	public String getServerAdd() {
		return map.get("serverAdd");
	}
	
	public String getServerIp() {
		return map.get("serverIp");
	}

	
	/**
	 * Writes each entry as "key":"value" or "key":null followed by a comma, then swaps the final
	 * comma for '}'. Entry order follows HashMap iteration, not the order of the put calls.
	 */
	public String mapToString() {
		StringBuffer mapString = new StringBuffer();
		String key;
		String value;
		mapString.append("{");
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,String> entry = it.next();
			key = entry.getKey();
			value = entry.getValue();
			mapString.append("\"");
			mapString.append(key);
			mapString.append("\":");
			if(value == null){
				mapString.append("null");
			} else {
				mapString.append("\"");
				mapString.append(value);
				mapString.append("\"");
			}
			mapString.append(",");
		}
		mapString.replace(mapString.length() - 1, mapString.length(), "}");
		return mapString.toString();
	}
	
	/**
	 * True only for 0000, 0001 or 0004, ignoring case; null or any other code, such as 8992, gives
	 * false.
	 */
	public boolean returnCodeNormal() {
		if(map.get("returnCode") == null ){
			return false;
		} else {
			if ("0000".equalsIgnoreCase(map.get("returnCode"))
					|| "0001".equalsIgnoreCase(map.get("returnCode"))
					|| "0004".equalsIgnoreCase(map.get("returnCode"))
					) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public void setApiName(String apiMethod) {
		map.put("apiName", apiMethod);
	}
	
	public void setAppName(String appName){
		map.put("appName", appName);
	}
	
	public void setMap(HashMap<String,String> map){
		this.map = map;
	}
	
	public void setMessageIp(String messageIp){
		map.put("messageIp", messageIp);
	}
	
	public void setReturnCode(String returnCode) {
		map.put("returnCode", returnCode);
	}
	
	/**
	 * Stores nothing itself; it builds "APP_NAME CLIENT_IP nanoTime T<threadId>", for example
	 * ending in "T12" on thread 12, and the constructor puts the result under serverAdd.
	 */
	public String setServerAdd() {
		StringBuilder serverAdd = new StringBuilder(100);
		serverAdd.append(HSMConstants.APP_NAME).append(" ");
		serverAdd.append(HSMConstants.CLIENT_IP).append(" ");
		serverAdd.append(System.nanoTime()).append(" ");
		serverAdd.append("T").append(Thread.currentThread().getId());

		return serverAdd.toString();
	}
	
	public void setServerAdd(String serverAdd) {
		map.put("serverAdd", serverAdd);
	}


	public void setServerIp(String serverIp) {
		map.put("serverIp", serverIp);
	}
	
	
	/**
	 * Splits on every comma, then each piece on colons taking the first two parts, and strips
	 * quotes and braces, so keys and values must not contain commas or colons. Example:
	 * {"apiName":"x","returnCode":null} gives apiName=x and returnCode=null.
	 */
	public void stringToMap(String mapString) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] dataName = mapString.split(",");
		String[] data;
		String key;
		String value;
		for (int i = 0; i < dataName.length; i++) {
			data = dataName[i].split(":");
			key = data[0].replaceAll("\"","").replaceAll("\\{","").replaceAll("\\}","");
			value = data[1].replaceAll("\"","").replaceAll("\\{","").replaceAll("\\}","").replaceAll("\n","");
			// Only an unquoted null becomes a null value, also as the last pair.
			if(data[1].replaceAll("\\}","").replaceAll("\n","").equals("null")){
				map.put(key,null);
			} else {
				map.put(key, value);
			}
		}
		// The parsed map replaces the current one, so keys absent from the text are gone
		// afterwards.
		this.map = map;
	}
}
