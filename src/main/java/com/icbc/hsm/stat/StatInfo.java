/*
 * Holds one host's statistics snapshot. It has identity fields set by the protected constructors,
 * plus twenty-one string-keyed maps of arrays in three groups of seven: hsm-side API calls,
 * app-side API calls and connections. In each group, three maps hold short[] arrays (tps, success
 * and fail counts) and four hold long[] arrays (max, min and total values and total send length),
 * the same element types as StatRecord's seven arrays. Nothing in this class fills the maps. They
 * are protected, and the getters hand out the live maps, so whoever fills them and whoever reads
 * them share the same objects. Being Serializable, the whole snapshot, including map contents, can
 * be written out as one object.
 */
package com.icbc.hsm.stat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class StatInfo implements Serializable {
	
	
	/**
	 * Changing this value makes StatInfo objects serialized under the current value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * These defaults of empty strings and 0 are what the no-argument constructor leaves in place,
	 * so the string fields are null only if a constructor is passed null.
	 */
	private String appName="";// 应用名称
	private String hostIP="";// 主机IP
	private String hostMac="";// 主机Mac
	private long logTimeStamp = 0;// 日志时间戳
	private String timeStamp="";// 日志时间字符串 
	/**
	 * The seven hsm maps are separate objects, so a reader pairing them must look up the same key
	 * in each; nothing here keeps their key sets in step.
	 */
	protected HashMap<String,short[]> api_hsm_TpsInfo = new HashMap<String,short[]>(); // API统计（hsm）
	protected HashMap<String,long[]> api_hsm_MaxInfo = new HashMap<String,long[]>();
	protected HashMap<String,long[]> api_hsm_MinInfo = new HashMap<String,long[]>();
	protected HashMap<String,long[]> api_hsm_AllInfo = new HashMap<String,long[]>();
	protected HashMap<String,short[]> api_hsm_SuccessTimesInfo = new HashMap<String,short[]>();
	protected HashMap<String,short[]> api_hsm_FailTimesInfo = new HashMap<String,short[]>();
	protected HashMap<String,long[]> api_hsm_AllSendLengthInfo = new HashMap<String,long[]>();
	
	/**
	 * Same seven-map layout and element types as the hsm group, kept apart so app-side and
	 * hsm-side figures never mix under one key.
	 */
	protected HashMap<String,short[]> api_app_TpsInfo = new HashMap<String,short[]>(); // API统计（app）
	protected HashMap<String,long[]> api_app_MaxInfo = new HashMap<String,long[]>();
	protected HashMap<String,long[]> api_app_MinInfo = new HashMap<String,long[]>();
	protected HashMap<String,long[]> api_app_AllInfo = new HashMap<String,long[]>();
	protected HashMap<String,short[]> api_app_SuccessTimesInfo = new HashMap<String,short[]>();
	protected HashMap<String,short[]> api_app_FailTimesInfo = new HashMap<String,short[]>();
	protected HashMap<String,long[]> api_app_AllSendLengthInfo = new HashMap<String,long[]>();

	
	/**
	 * Connection group with the same seven-map layout; keys here are independent of the two API
	 * groups.
	 */
	protected HashMap<String,short[]> connTpsInfo = new HashMap<String,short[]>(); // 连接统计
	protected HashMap<String,long[]> connMaxInfo = new HashMap<String,long[]>();
	protected HashMap<String,long[]> connMinInfo = new HashMap<String,long[]>();
	protected HashMap<String,long[]> connAllInfo = new HashMap<String,long[]>();
	protected HashMap<String,short[]> connSuccessTimesInfo = new HashMap<String,short[]>();
	protected HashMap<String,short[]> connFailTimesInfo = new HashMap<String,short[]>();
	protected HashMap<String,long[]> connAllSendLengthInfo = new HashMap<String,long[]>();
	
	
	/**
	 * Leaves appName, hostIP and hostMac empty, logTimeStamp at 0 and timeStamp empty rather than
	 * formatting time 0.
	 */
	protected StatInfo(){
		
	}
	
	/**
	 * Used when no application name applies, so appName stays the empty string.
	 */
	protected StatInfo(String ip,String mac, long logTimeStamp){
		this.hostIP = ip;
		this.hostMac = mac;
		this.logTimeStamp = logTimeStamp;
		// Formatted in the JVM's default time zone, so one logTimeStamp gives different strings on
		// hosts with different zone settings; a new formatter is built each time because
		// SimpleDateFormat is not thread-safe.
		this.timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(logTimeStamp));

	}
	
	/**
	 * Same as the three-argument constructor but also records the application name.
	 */
	protected StatInfo(String appName,String ip,String mac, long logTimeStamp){
		this.appName = appName;
		this.hostIP = ip;
		this.hostMac = mac;
		this.logTimeStamp = logTimeStamp;
		this.timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(logTimeStamp));
	}

	public static void main(String[] args) {

	}

	/**
	 * @return the api_app_AllInfo
	 */
	public HashMap<String,long[]> getApi_app_AllInfo() {
		// Each map getter returns the field itself, so changes made through it show up in this
		// snapshot and for every other holder of the map.
		return api_app_AllInfo;
	}

	/**
	 * @return the api_app_AllSendLengthInfo
	 */
	public HashMap<String,long[]> getApi_app_AllSendLengthInfo() {
		return api_app_AllSendLengthInfo;
	}

	/**
	 * @return the api_app_FailTimesInfo
	 */
	public HashMap<String,short[]> getApi_app_FailTimesInfo() {
		return api_app_FailTimesInfo;
	}

	/**
	 * @return the api_app_MaxInfo
	 */
	public HashMap<String,long[]> getApi_app_MaxInfo() {
		return api_app_MaxInfo;
	}

	/**
	 * @return the api_app_MinInfo
	 */
	public HashMap<String,long[]> getApi_app_MinInfo() {
		return api_app_MinInfo;
	}

	/**
	 * @return the api_app_SuccessTimesInfo
	 */
	public HashMap<String,short[]> getApi_app_SuccessTimesInfo() {
		return api_app_SuccessTimesInfo;
	}

	/**
	 * @return the api_app_TpsInfo
	 */
	public HashMap<String,short[]> getApi_app_TpsInfo() {
		return api_app_TpsInfo;
	}

	/**
	 * @return the api_hsm_AllInfo
	 */
	public HashMap<String,long[]> getApi_hsm_AllInfo() {
		return api_hsm_AllInfo;
	}

	/**
	 * @return the api_hsm_AllSendLengthInfo
	 */
	public HashMap<String,long[]> getApi_hsm_AllSendLengthInfo() {
		return api_hsm_AllSendLengthInfo;
	}

	/**
	 * @return the api_hsm_FailTimesInfo
	 */
	public HashMap<String,short[]> getApi_hsm_FailTimesInfo() {
		return api_hsm_FailTimesInfo;
	}

	/**
	 * @return the api_hsm_MaxInfo
	 */
	public HashMap<String,long[]> getApi_hsm_MaxInfo() {
		return api_hsm_MaxInfo;
	}

	/**
	 * @return the api_hsm_MinInfo
	 */
	public HashMap<String,long[]> getApi_hsm_MinInfo() {
		return api_hsm_MinInfo;
	}

	/**
	 * @return the api_hsm_SuccessTimesInfo
	 */
	public HashMap<String,short[]> getApi_hsm_SuccessTimesInfo() {
		return api_hsm_SuccessTimesInfo;
	}

	/**
	 * @return the api_hsm_TpsInfo
	 */
	public HashMap<String,short[]> getApi_hsm_TpsInfo() {
		return api_hsm_TpsInfo;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @return the connAllInfo
	 */
	public HashMap<String,long[]> getConnAllInfo() {
		return connAllInfo;
	}

	/**
	 * @return the connAllSendLengthInfo
	 */
	public HashMap<String,long[]> getConnAllSendLengthInfo() {
		return connAllSendLengthInfo;
	}

	/**
	 * @return the connFailTimesInfo
	 */
	public HashMap<String,short[]> getConnFailTimesInfo() {
		return connFailTimesInfo;
	}

	/**
	 * @return the connMaxInfo
	 */
	public HashMap<String,long[]> getConnMaxInfo() {
		return connMaxInfo;
	}

	/**
	 * @return the connMinInfo
	 */
	public HashMap<String,long[]> getConnMinInfo() {
		return connMinInfo;
	}

	/**
	 * @return the connSuccessTimesInfo
	 */
	public HashMap<String,short[]> getConnSuccessTimesInfo() {
		return connSuccessTimesInfo;
	}

	/**
	 * @return the connTpsInfo
	 */
	public HashMap<String,short[]> getConnTpsInfo() {
		return connTpsInfo;
	}

	/**
	 * @return the ip
	 */
	public String getIP() {
		// Returns hostIP; the getter names here do not match the field names.
		return hostIP;
	}

	/**
	 * @return the logtime
	 */
	public long getLogtime() {
		// Raw millisecond timestamp given at construction, or 0 after the no-argument constructor.
		return logTimeStamp;
	}

	/**
	 * @return the logtimeStr
	 */
	public String getLogtimeStr() {
		// Returns the yyyy-MM-dd HH:mm:ss form of getLogtime, or the empty string after the
		// no-argument constructor.
		return timeStamp;
	}

	/**
	 * @return the mac
	 */
	public String getMac() {
		return hostMac;
	}
	
	
	
	
}
