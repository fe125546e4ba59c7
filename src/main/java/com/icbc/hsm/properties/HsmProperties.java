/*
 * Keeps the live settings of two connection pools, a statistics service and a Kafka topic list in
 * step with a properties file. A monitor thread started by initPropertiesDeamon calls
 * checkProperties, which runs manageProperties. That method reads the live values into
 * setMethod_properityMap and compares both them and the file's contents against old_properityMap
 * from the previous cycle. Depending on which side changed, it writes setter changes back to the
 * file, pushes file changes into the services through applyProperties, or reconciles both in
 * manageFileAndSetMethed, and then refreshes old_properityMap for the next cycle.
 */
package com.icbc.hsm.properties;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.journal.kafkaRuntime;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.socket.pool.HsmPoolConstant;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.socket.pool.VerifyConnectionPool;
import com.icbc.hsmv.socket.pool.VerifyPoolConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsmProperties {

	private static Logger logger = LoggerFactory.getLogger(HsmProperties.class);

	/**
	 * Property names for the main pool. The same strings serve as keys in the properties file, in
	 * environment-variable lookups and in every map of this class. Matching is exact in most
	 * places and case-insensitive in applyProperties and updateFileProperties.
	 */
	public static String hsm_minConnection ="com.icbc.hsm.CONNECTION_MIN";
	public static String hsm_maxConnection ="com.icbc.hsm.CONNECTION_MAX";
	public static String hsm_socktimeout="com.icbc.hsm.CONNECTION_TIMEOUT" ;
	public static String hsm_waittimeout="com.icbc.hsm.WAIT_TIMEOUT" ;
	public static String hsm_maxLifeCycleTime="com.icbc.hsm.RECYCLE_TIME" ;
	public static String hsm_checkInterval="com.icbc.hsm.CONNECTION_DEAMON_INTERVAL" ;

	/**
	 * Property names for the verify pool, mirroring the main pool's set. hsmv_sockBuildTimeOut is
	 * not among the keys that applyProperties, the snapshots or the differ handle.
	 */
	public static String hsmv_minConnection ="com.icbc.hsmv.CONNECTION_MIN";
	public static String hsmv_maxConnection ="com.icbc.hsmv.CONNECTION_MAX";
	public static String hsmv_socktimeout="com.icbc.hsmv.CONNECTION_TIMEOUT" ;
	public static String hsmv_waittimeout="com.icbc.hsmv.WAIT_TIMEOUT" ;
	public static String hsmv_maxLifeCycleTime="com.icbc.hsmv.RECYCLE_TIME" ;
	public static String hsmv_checkInterval="com.icbc.hsmv.CONNECTION_DEAMON_INTERVAL" ;
	public static String hsmv_sockBuildTimeOut="com.icbc.hsmv.CONNECTION_BUILD_TIMEOUT";


	/**
	 * statInterval takes a number. publish takes a flag that applyProperties treats as true only
	 * for the text "true", ignoring case.
	 */
	public static String statInterval="com.icbc.hsm.stat.INTERVAL";
	public static String publish="com.icbc.hsm.stat.PRINT_STAT";

	/**
	 * Value is a comma-separated topic list, produced by TopicListToString and split back by
	 * parseTopicList.
	 */
	public static String topicList="com.icbc.hsm.stat.Kafka_TOPIC_LIST";
	
	/**
	 * Name of the environment variable whose value getPath uses as the properties file location.
	 */
	public static String proPath="com.icbc.hsm.properties.PROPERTIES_PATH";

	//先写入默认的值
	public static HashMap<String,String> default_properityMap = new HashMap<String,String>();
	static{
		// Fills the default map from the pool and stat constants once, when the class is first
		// loaded. The publish default is the text "true", and the topic default is the joined form
		// of hsmPropertiesConstant.defaultTopicList.
		default_properityMap.put(hsm_minConnection, Integer.toString(HsmPoolConstant.MIN_CONNECTION_NUM));
		default_properityMap.put(hsm_maxConnection, Integer.toString(HsmPoolConstant.MAX_CONNECTION_NUM));
		default_properityMap.put(hsm_socktimeout,Integer.toString(HsmPoolConstant.DEFAULT_SOCK_TIME_OUT));
		default_properityMap.put(hsm_waittimeout,Integer.toString(HsmPoolConstant.DEFAULT_TIME_OUT));
		default_properityMap.put(hsm_maxLifeCycleTime,Integer.toString(HsmPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME));
		default_properityMap.put(hsm_checkInterval,Integer.toString(HsmPoolConstant.DEFAULT_CHECK_INTERVAL));

		default_properityMap.put(hsmv_minConnection, Integer.toString(VerifyPoolConstant.MIN_CONNECTION_NUM));
		default_properityMap.put(hsmv_maxConnection, Integer.toString(VerifyPoolConstant.MAX_CONNECTION_NUM));
		default_properityMap.put(hsmv_socktimeout,Integer.toString(VerifyPoolConstant.DEFAULT_SOCK_TIME_OUT));
		default_properityMap.put(hsmv_waittimeout,Integer.toString(VerifyPoolConstant.DEFAULT_TIME_OUT));
		default_properityMap.put(hsmv_maxLifeCycleTime,Integer.toString(VerifyPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME));
		default_properityMap.put(hsmv_checkInterval,Integer.toString(VerifyPoolConstant.DEFAULT_CHECK_INTERVAL));

		default_properityMap.put(statInterval,Integer.toString(StatService.getInstance().getStatInterval()));
		default_properityMap.put(publish,"true");
		default_properityMap.put(topicList,TopicListToString(hsmPropertiesConstant.defaultTopicList));
	}
	/**
	 * Live values read by getSetMethodProperties at the start of each check. FileProperties and
	 * SystemProperties consult it only for keys it already holds, and getPropertiesDiffer uses it
	 * to decide on keys missing from the old snapshot.
	 */
	public static HashMap<String,String> setMethod_properityMap = new HashMap<String,String>();
	/**
	 * Values as they stood at the end of the previous check, written by getOldProperties.
	 * manageProperties diffs against it, so it acts as the baseline for detecting any change.
	 */
	public static HashMap<String,String> old_properityMap = new HashMap<String,String>();
	
	/**
	 * Fallback path, "./HSM.properties" with the platform separator, used when the environment
	 * does not name a file.
	 */
	public static String propertiesPathDefault ="."+File.separator+"HSM.properties";;



	/**
	 * Renders each entry as " [key]: value" followed by a newline. Because String.valueOf is used,
	 * a null value prints as "null". An empty map gives null rather than an empty string, and
	 * callers that concatenate the result then show the text "null".
	 */
	public static String PasePropertiesString(HashMap<String,String> map){
		if(map.isEmpty()){
		}else{
			StringBuilder sb = new StringBuilder(8192);
			Set<Entry<String, String>> entrySet = map.entrySet();
			for(Entry<String, String> entry :entrySet){
				String key = String.valueOf(entry.getKey());
				String value = String.valueOf(entry.getValue());
				if(key!=null){key=key.trim();}
				if(value!=null){value=value.trim();}
				sb.append(" [");
				sb.append(key);
				sb.append("]: ");
				sb.append(value);
				sb.append("\n");
			}
			return sb.toString();
		}

		return null;
	}
	/**
	 * Joins the list with commas and then deletes the one trailing comma. For example, ["a","b"]
	 * builds "a,b," and returns "a,b". An empty list builds nothing, so the length check skips the
	 * delete and "" is returned.
	 */
	private static String TopicListToString(ArrayList<String> topicList2) {
		StringBuilder str = new StringBuilder(4096);
		for(int i=0;i<topicList2.size();i++){
			str.append(topicList2.get(i));
			str.append(",");
		}
		//去掉末尾的逗号
		if(str.length()>0){
			str.replace(str.length()-1, str.length(), "");
		}
		return str.toString();
	}


	/**
	 * A value for which GF.verifyNumber returns false is logged and ignored for every numeric
	 * key. Keys match case-insensitively. The keys are distinct, so at
	 * most one branch fires.
	 */
	public static void applyProperties(String key,String value) {


		// Stays 0 when the value is not numeric, which only matters for publish and topicList,
		// since they never read it.
		int value2=0;
		if(GF.verifyNumber(value)){
			value2 = Integer.parseInt(value);
		}else if(!key.equalsIgnoreCase(publish)&&!key.equalsIgnoreCase(topicList)){
			logger.error("properties [{}] value [{}] is not a number, ignored",key,value);
			return;
		}
		if(key.equalsIgnoreCase(hsm_minConnection)){
			HsmConnectionPool.getInstance().setMinCount(value2);
		}
		if(key.equalsIgnoreCase(hsm_maxConnection)){
			HsmConnectionPool.getInstance().setMaxCount(value2);
		}
		if(key.equalsIgnoreCase(hsm_socktimeout)){
			HsmConnectionPool.getInstance().setSockTimeout(value2);;
		}
		if(key.equalsIgnoreCase(hsm_waittimeout)){
			HsmConnectionPool.getInstance().setWaitTimeout(value2);
		}
		if(key.equalsIgnoreCase(hsm_maxLifeCycleTime)){
			HsmConnectionPool.getInstance().setmaxLifeCycleTime(value2);
		}
		if(key.equalsIgnoreCase(hsm_checkInterval)){
			HsmConnectionPool.getInstance().setCheckInterval(value2);
		}


		if(key.equalsIgnoreCase(hsmv_minConnection)){
			VerifyConnectionPool.getInstance().setMinCount(value2);
		}
		if(key.equalsIgnoreCase(hsmv_maxConnection)){
			VerifyConnectionPool.getInstance().setMaxCount(value2);
		}
		if(key.equalsIgnoreCase(hsmv_socktimeout)){
			VerifyConnectionPool.getInstance().setSockTimeout(value2);;
		}
		if(key.equalsIgnoreCase(hsmv_waittimeout)){
			VerifyConnectionPool.getInstance().setWaitTimeout(value2);
		}
		if(key.equalsIgnoreCase(hsmv_maxLifeCycleTime)){
			VerifyConnectionPool.getInstance().setmaxLifeCycleTime(value2);
		}
		if(key.equalsIgnoreCase(hsmv_checkInterval)){
			VerifyConnectionPool.getInstance().setCheckInterval(value2);
		}

		if(key.equalsIgnoreCase(statInterval)){
			StatService.getInstance().setStatInterval(value2);
		}
		// Any value other than "true", ignoring case, disables printing. A numeric publish value
		// such as "1" is parsed into value2 and then still disables printing.
		if(key.equalsIgnoreCase(publish)){
			if(value.equalsIgnoreCase("true")){
				StatService.getInstance().setPrintStaticsEnabled();
			}else {
				StatService.getInstance().setPrintStaticsDisabled();
			}
		}

		// The topic list is applied only while Kafka is available and has an address. Otherwise
		// the new value is dropped without a log entry.
		if(key.equalsIgnoreCase(topicList)){
			if(kafkaRuntime.isKafkaAvailable()&&KafkaInfo.getkfkIpPort()!=null){
				ArrayList<String> topicList2 = parseTopicList(value);
				kafkaProducer.getInstance().setTopicList(topicList2);
			}

		}
	}
	/**
	 * Holder idiom: the single instance is built when InstanceHolder is first touched, and JVM
	 * class initialization guarantees it is built once.
	 */
	public static final HsmProperties getInstance()
	{
		return InstanceHolder.INSTANCE;
	}
	private static class InstanceHolder
	{
		private static final HsmProperties INSTANCE = new HsmProperties();
	}

	/**
	 * Builds a message line of the form "<time> host <APP_NAME>  <ip> <mac>  <str>", which is
	 * passed to StatService.addMessage.
	 */
	public static String getPropertiesUpdateInformation(String str){

		String Time=Util.getDateTime();
		StringBuilder strbuilder =new StringBuilder(8192);
		strbuilder.append(Time);
		strbuilder.append(" ");
		strbuilder.append("host");
		strbuilder.append(" ");
		strbuilder.append(HSMConstants.APP_NAME);
		strbuilder.append("  ");
		strbuilder.append(Util.getIp());
		strbuilder.append(" ");
		strbuilder.append(Util.getMacAddress());
		strbuilder.append("  ");
		strbuilder.append(str);
		return strbuilder.toString();
	}
	/**
	 * Splits on commas without trimming, so "a, b" yields "a" and " b". String.split drops
	 * trailing empty pieces, so "a,b," yields two topics.
	 */
	private static ArrayList<String> parseTopicList(String value) {
		ArrayList<String> topicList2 = new ArrayList<String>();
		String[] topicListStr = value.split(",");
		for(int i=0;i<topicListStr.length;i++){
			topicList2.add(topicListStr[i]);
		}
		return topicList2;
	}

	/**
	 * The monitor thread, replaced on each call to initPropertiesDeamon.
	 */
	private Thread checkProperties = null;

	private HsmProperties(){

	}


	/***
	 * 读取配置文件中的数据
	 * @return
	 */
	public HashMap<String,String> FileProperties(){


		Properties properties = new Properties();
		String path= getPath().trim();
		File file = new File(path);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			return null;
		}
		try {
			properties.load(fis);
			fis.close();
		} catch (IOException e) {
			logger.error("load properties file fail [{}],path [{}] ",e,path);
			return null;
		}

		HashMap<String,String> map = new HashMap<String,String>();
		Set<Entry<Object, Object>> entrySet = properties.entrySet();
		for(Entry<Object, Object> entry :entrySet ){

			String key = String.valueOf(entry.getKey());
			String value = String.valueOf(entry.getValue());
			if(key!=null){key=key.trim();}
			if(value!=null){value=value.trim();}



			// The fifteen keys that can be managed at runtime. The same array appears in
			// SystemProperties and getPropertiesDiffer.
			String [] strs = {hsm_minConnection,hsm_maxConnection,hsm_socktimeout,hsm_waittimeout,hsm_maxLifeCycleTime,hsm_checkInterval,
					hsmv_minConnection,hsmv_maxConnection,hsmv_socktimeout,hsmv_waittimeout,hsmv_maxLifeCycleTime,hsmv_checkInterval,
					statInterval,publish,topicList};

			for(int i=0;i<15;i++){
				if(strs[i].equals(key)&&setMethod_properityMap.containsKey(key)){
					String old_value = setMethod_properityMap.get(key);
					if(!value.equals(old_value)){
						logger.info("properties [{}] change ,old value [{}],new value [{}],new value update from file [{}]",key,old_value,value,path);
						map.put(key, value);
					}
				}
			}



		}


		return map;


	}


	/**
	 * 获取环境变量
	 * @return
	 */
	public HashMap<String,String> SystemProperties(){
		HashMap<String,String> map = new HashMap<String,String>();
		Map<String,String> systemMap=System.getenv();
		Set<Entry<String, String>> entrySet = systemMap.entrySet();
		for(Entry<String,String> entry :entrySet ){

			String key = String.valueOf(entry.getKey());
			String value = String.valueOf(entry.getValue());
			if(key!=null){key=key.trim();}
			if(value!=null){value=value.trim();}

			String [] strs = {hsm_minConnection,hsm_maxConnection,hsm_socktimeout,hsm_waittimeout,hsm_maxLifeCycleTime,hsm_checkInterval,
					hsmv_minConnection,hsmv_maxConnection,hsmv_socktimeout,hsmv_waittimeout,hsmv_maxLifeCycleTime,hsmv_checkInterval,
					statInterval,publish,topicList};

			for(int i=0;i<15;i++){
				if(strs[i].equals(key)&&setMethod_properityMap.containsKey(key)){
					String old_value = setMethod_properityMap.get(key);
					if(!value.equals(old_value)){
						logger.info("properties [{}] change ,old value [{}],new value [{}],new value update from system! ",key,old_value,value);
						map.put(key, value);
					}
				}
			}
		}
		return map;
	}


	/***
	 * 定时监测properties变化
	 */
	public void checkProperties(){
		if(manageProperties(old_properityMap)){
			logger.debug("checkProperties ,have value update!!");

		}else{
			logger.debug("checkProperties,no properties update!");

		}
	}


	/**
	 * Logs the last snapshot. It shows nothing current until getOldProperties or a check cycle has
	 * filled old_properityMap.
	 */
	public void displayPropertiesValid(){
		logger.info("打印目前的配置：\n[{}]",PasePropertiesString(old_properityMap));
	}


	/**
	 * Unlike FileProperties, this returns every key in the file unfiltered. A missing file gives
	 * an empty map, so no file changes are found, but a load failure returns null.
	 */
	public HashMap<String,String> getFileProperties(){
		HashMap<String,String> system_properties_map = new HashMap<String,String>();

		String path= getPath().trim();
		File file = new File(path);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return system_properties_map;
		}
		Properties properties = new Properties();
		try {
			properties.load(fis);
			fis.close();
		} catch (IOException e) {
			logger.error("load properties file fail [{}],path [{}] ",e,path);
			return null;
		}
		Set<Entry<Object, Object>> entrySet = properties.entrySet();
		for(Entry<Object, Object> entry :entrySet ){

			String key = String.valueOf(entry.getKey());
			String value = String.valueOf(entry.getValue());
			if(key!=null){key=key.trim();}
			if(value!=null){value=value.trim();}


			system_properties_map.put(key, value);

		}
		return system_properties_map;
	}


	/**
	 * Snapshots the current live values into old_properityMap. The topicList entry is written only
	 * while Kafka is available, so without Kafka the map keeps whatever topic value it last held.
	 */
	public void getOldProperties(){

		old_properityMap.put(hsm_minConnection,Integer.toString(HsmConnectionPool.getInstance().getMinCount()));

		old_properityMap.put(hsm_maxConnection,Integer.toString(HsmConnectionPool.getInstance().getMaxCount()));

		old_properityMap.put(hsm_socktimeout,Integer.toString(HsmConnectionPool.getInstance().getSockTimeout()));

		old_properityMap.put(hsm_waittimeout,Integer.toString(HsmConnectionPool.getInstance().getWaitTimeout()));

		old_properityMap.put(hsm_maxLifeCycleTime,Integer.toString(HsmConnectionPool.getInstance().getmaxLifeCycleTime()));

		old_properityMap.put(hsm_checkInterval,Integer.toString(HsmConnectionPool.getInstance().getCheckInterval()));


		old_properityMap.put(hsmv_minConnection,Integer.toString(VerifyConnectionPool.getInstance().getMinCount()));

		old_properityMap.put(hsmv_maxConnection,Integer.toString(VerifyConnectionPool.getInstance().getMaxCount()));

		old_properityMap.put(hsmv_socktimeout,Integer.toString(VerifyConnectionPool.getInstance().getSockTimeout()));

		old_properityMap.put(hsmv_waittimeout,Integer.toString(VerifyConnectionPool.getInstance().getWaitTimeout()));

		old_properityMap.put(hsmv_maxLifeCycleTime,Integer.toString(VerifyConnectionPool.getInstance().getmaxLifeCycleTime()));

		old_properityMap.put(hsmv_checkInterval,Integer.toString(VerifyConnectionPool.getInstance().getCheckInterval()));



		old_properityMap.put(statInterval,Integer.toString(StatService.getInstance().getStatInterval()));
		if(StatService.getInstance().getPrintStaticsEnabled()){
			old_properityMap.put(publish,"true");
		}else{
			old_properityMap.put(publish,"false");
		}
		if(kafkaRuntime.isKafkaAvailable()&&(KafkaInfo.getkfkIpPort()!=null)){
			String topics = TopicListToString(kafkaProducer.getInstance().getTopicList());
			old_properityMap.put(topicList,topics);
		}
	}



	/**
	 * 获取配置文件的路径
	 * @return
	 */
	public   String getPath(){
		String path = null;
		Map<String,String> systemMap=System.getenv();
		Set<Entry<String, String>> entrySet = systemMap.entrySet();
		for(Entry<String,String> entry :entrySet ){

			String key = String.valueOf(entry.getKey());
			String value = String.valueOf(entry.getValue());
			if(key!=null){key=key.trim();}
			if(value!=null){value=value.trim();}

			if(key.equals(proPath)){
				path=value;
			}
		}
		if(this.path==null){
			if(this.path==null&&path==null){
				this.path = propertiesPathDefault;
			}else{
				this.path = path;
			}
		}
		return this.path;

	}

	//传两个参数进来，需要进行比较
	public HashMap<String,String> getPropertiesDiffer(HashMap<String,String> newProperties,HashMap<String,String> old_properties){

		HashMap<String,String> map = new HashMap<String,String>();
		Set<Entry<String, String>> entrySet = newProperties.entrySet();
		for(Entry<String,String> entry :entrySet ){
			String key = String.valueOf(entry.getKey());
			String value = String.valueOf(entry.getValue());
			if(key!=null){key=key.trim();}
			if(value!=null){value=value.trim();}

			String [] strs = {hsm_minConnection,hsm_maxConnection,hsm_socktimeout,hsm_waittimeout,hsm_maxLifeCycleTime,hsm_checkInterval,
					hsmv_minConnection,hsmv_maxConnection,hsmv_socktimeout,hsmv_waittimeout,hsmv_maxLifeCycleTime,hsmv_checkInterval,
					statInterval,publish,topicList};
			for(int i=0;i<15;i++){
				if(strs[i].equals(key)){
					if(old_properties.containsKey(key)){
						if(!value.equals(old_properties.get(key))){
							map.put(key, value);
						}
					}else{//old_properties和setMethod里面都没有，则插入
						if(!setMethod_properityMap.containsKey(key)){
							map.put(key, value);
						}
					}
				}
			}
		}
		return map;
	}



	/***
	 * 获取setmethod中的属性
	 */
	public void getSetMethodProperties(){
		setMethod_properityMap.put(hsm_minConnection,Integer.toString(HsmConnectionPool.getInstance().getMinCount()));

		setMethod_properityMap.put(hsm_maxConnection,Integer.toString(HsmConnectionPool.getInstance().getMaxCount()));

		setMethod_properityMap.put(hsm_socktimeout,Integer.toString(HsmConnectionPool.getInstance().getSockTimeout()));

		setMethod_properityMap.put(hsm_waittimeout,Integer.toString(HsmConnectionPool.getInstance().getWaitTimeout()));

		setMethod_properityMap.put(hsm_maxLifeCycleTime,Integer.toString(HsmConnectionPool.getInstance().getmaxLifeCycleTime()));

		setMethod_properityMap.put(hsm_checkInterval,Integer.toString(HsmConnectionPool.getInstance().getCheckInterval()));


		setMethod_properityMap.put(hsmv_minConnection,Integer.toString(VerifyConnectionPool.getInstance().getMinCount()));

		setMethod_properityMap.put(hsmv_maxConnection,Integer.toString(VerifyConnectionPool.getInstance().getMaxCount()));

		setMethod_properityMap.put(hsmv_socktimeout,Integer.toString(VerifyConnectionPool.getInstance().getSockTimeout()));

		setMethod_properityMap.put(hsmv_waittimeout,Integer.toString(VerifyConnectionPool.getInstance().getWaitTimeout()));

		setMethod_properityMap.put(hsmv_maxLifeCycleTime,Integer.toString(VerifyConnectionPool.getInstance().getmaxLifeCycleTime()));

		setMethod_properityMap.put(hsmv_checkInterval,Integer.toString(VerifyConnectionPool.getInstance().getCheckInterval()));



		setMethod_properityMap.put(statInterval,Integer.toString(StatService.getInstance().getStatInterval()));
		if(StatService.getInstance().getPrintStaticsEnabled()){
			setMethod_properityMap.put(publish,"true");
		}else{
			setMethod_properityMap.put(publish,"false");
		}
		if(kafkaRuntime.isKafkaAvailable()&&(KafkaInfo.getkfkIpPort()!=null)){
			String topics = TopicListToString(kafkaProducer.getInstance().getTopicList());
			setMethod_properityMap.put(topicList,topics);
		}
	}


	/**
	 * 启动配置监控线程
	 */
	public void initPropertiesDeamon(int check_interval) {

		if(checkProperties!=null){
			checkProperties.interrupt();
			if(!checkProperties.isAlive())
			{
				checkProperties=null;
				logger.info("->old properties deamon stopped!");
			}
		}
		checkProperties = new Thread(new CheckPropertiesThread(check_interval,getInstance()));
		checkProperties.setName("HsmProperties Monitor");
		checkProperties.setDaemon(true);
		checkProperties.start();
		logger.info("->HsmProperties Monitor started, thread ID: [{}] ",checkProperties.getId());
	}


	/***
	 * 管理配置文件和setmethod的配置
	 * @param newSetProperities
	 * @param fileProperity
	 */
	public void manageFileAndSetMethed(HashMap<String,String> newSetProperities,HashMap<String,String> fileProperity){
		//判断属性是否需要更新
		//配置文件和新属性都不为空
		HashMap<String,String> error_map = new HashMap<String, String>();
		HashMap<String,String> OnlyFromSetMethod_map = new HashMap<String,String>();
		HashMap<String,String> OnlyFromfile_map = new HashMap<String,String>();
		HashMap<String,String> fromSetMethodAndfile_map_same = new HashMap<String, String>();

		StringBuilder fromSetMethodFile_sb = new StringBuilder(512);

		Set<Entry<String, String>> OnlyFromSet_entrySet = newSetProperities.entrySet();
		Set<Entry<String, String>> OnlyFromfile_entrySet = fileProperity.entrySet();
		Iterator<Entry<String, String>> iterator = OnlyFromSet_entrySet.iterator();
		while(iterator.hasNext()){
			Map.Entry<String, String> entry =  iterator.next();
			String oldKey = String.valueOf(entry.getKey());
			String oldValue =String.valueOf(entry.getValue());
			if(oldKey!=null){oldKey=oldKey.trim();}
			if(oldValue!=null){oldValue=oldValue.trim();}
			if(fileProperity.containsKey(oldKey)){
				Iterator<Entry<String, String>> iterator1 = OnlyFromfile_entrySet.iterator();
				while(iterator1.hasNext()){
					Map.Entry<String, String> entry_file =  iterator1.next();
					String file_key = String.valueOf(entry_file.getKey());
					String file_value =String.valueOf(entry_file.getValue());
					if(file_key!=null){file_key=file_key.trim();}
					if(file_value!=null){file_value=file_value.trim();}

					if(oldKey.equalsIgnoreCase(file_key)&&oldValue.equalsIgnoreCase(file_value)){
						fromSetMethodAndfile_map_same.put(oldKey,file_value);
						continue;
					}else if(oldKey.equalsIgnoreCase(file_key)&&(!oldValue.equalsIgnoreCase(file_value))){
						error_map.put(oldKey, oldValue);
						fromSetMethodFile_sb.append(oldKey);
						fromSetMethodFile_sb.append(":");
						fromSetMethodFile_sb.append("set value is ");
						fromSetMethodFile_sb.append(oldValue);
						fromSetMethodFile_sb.append(";file value is ");
						fromSetMethodFile_sb.append(file_value);
						fromSetMethodFile_sb.append("\n");
						continue;
					}
					// This runs for file entries that did not match the current set key. A
					// file-only key is therefore applied and recorded once per shared set key
					// scanned.
					if(!newSetProperities.containsKey(file_key)){
						applyProperties(file_key, file_value);
						OnlyFromfile_map.put(file_key, file_value);
					}
				}
			}else{//文件的差异中没有，仅来自set方法
				OnlyFromSetMethod_map.put(oldKey, oldValue);
			}
		}

		String s1 = null;

		if(!OnlyFromSetMethod_map.isEmpty()){
			s1 = PasePropertiesString(OnlyFromSetMethod_map);
			logger.info("get properties only from set methed sucess, value :\n[{}]" ,s1);
			if(!updateFileProperties(OnlyFromSetMethod_map)){
				logger.info("update properties file [{}] error,value:\n [{}]",getPath().trim(),s1);
			}
		}
		String s2=null;
		if(!OnlyFromfile_map.isEmpty()){
			s2=PasePropertiesString(OnlyFromfile_map);
			logger.info("get properties only from file[{}] sucess, value :\n[{}]",getPath().trim(),s2);
		}

		String s3=null;
		if(!fromSetMethodAndfile_map_same.isEmpty()){
			s3 = PasePropertiesString(fromSetMethodAndfile_map_same);
			logger.info("these propeties update from set methed and file,and value is same :\n",s3);
		}

		String s4 = null;
		if(!error_map.isEmpty()){
			s4 = PasePropertiesString(error_map);
			logger.info("these propeties get from set methed and file,and value is different :\n[{}]",fromSetMethodFile_sb);
			if(!updateFileProperties(error_map)){
				logger.info("update properties file [{}] error,value:\n [{}]",getPath().trim(),fromSetMethodFile_sb);
				StatService.getInstance().addMessage("error",getPropertiesUpdateInformation("update properties file ["+getPath().trim()+"] error,value:\n "+fromSetMethodFile_sb));

			}
		}


		// A combined INFO message is sent whenever any group is non-empty. Groups that stayed
		// empty appear as "null" because their strings were never assigned.
		if(!OnlyFromSetMethod_map.isEmpty()||!OnlyFromfile_map.isEmpty()||!fromSetMethodAndfile_map_same.isEmpty()||
				!error_map.isEmpty()){
			StringBuilder s = new StringBuilder(4096);
			s.append("update properties only from set methed , value :\n").append(s1)
			.append("update properties only from file:"+getPath().trim()+",value:\n").append(s2)
			.append("these propeties update from set methed and file ["+getPath().trim()+"],and value is same :\n").append(s3)
			.append("these propeties get from set methed and file, value is different ,update base on set methed:\n").append(s4);
			StatService.getInstance().addMessage("INFO",getPropertiesUpdateInformation(s.toString()));
		}
	}

	/***
	 *   根据配置管理策略，判断是否更新  true代表配置有更新
	 * @param old_system_properties
	 */
	public boolean manageProperties(HashMap<String,String> old_system_properties){
		//get Manage Properties from setMethod
		boolean flag = false;
		getSetMethodProperties();
		HashMap<String, String> newProperitiesMap = new HashMap<String,String>();
		newProperitiesMap = getPropertiesDiffer(setMethod_properityMap, old_system_properties);

		HashMap<String, String> fileDifferFromSystem = new HashMap<String,String>();
		fileDifferFromSystem = getPropertiesDiffer(getFileProperties(), old_system_properties);

		//配置文件和新属性都为空
		if(newProperitiesMap.isEmpty()&&fileDifferFromSystem.isEmpty()){

		}
		//配置文件为空
		else if(!newProperitiesMap.isEmpty()&&fileDifferFromSystem.isEmpty()){

			// The set values win and are persisted. A failed write is reported, but the success
			// log and message still follow and the result stays true.
			String s = PasePropertiesString(newProperitiesMap);
			if(!updateFileProperties(newProperitiesMap)){
				logger.info("update properties file [{}] error,value:\n [{}]",getPath().trim(),s);
				StatService.getInstance().addMessage("error",getPropertiesUpdateInformation("update properties file ["+getPath().trim()+"] error,value:\n "+s));
			}
			logger.info("update properties from set method [{}] sucess \n"+s);
			StatService.getInstance().addMessage("INFO",getPropertiesUpdateInformation("update properties from set methord  sucess! value :\n"+s));
			flag=true;
		}
		//新的属性为空
		else if(newProperitiesMap.isEmpty()&&!fileDifferFromSystem.isEmpty()){
			Set<Entry<String, String>> entrySet = fileDifferFromSystem.entrySet();
			for(Entry<String, String> entry :entrySet ){
				String key = String.valueOf(entry.getKey());
				String value = String.valueOf(entry.getValue());
				if(key!=null){key=key.trim();}
				if(value!=null){value=value.trim();}
				// Each file value goes through applyProperties, so non-numeric values for numeric
				// keys are logged and skipped there while the others still apply.
				applyProperties(key, value);
			}
			String s = PasePropertiesString(fileDifferFromSystem);
			logger.info("update properties from file [{}] sucess, value :\n[{}]",getPath().trim(),s);

			StatService.getInstance().addMessage("info",getPropertiesUpdateInformation("update properties from file ["+getPath().trim()+"] sucess! value: \n"+s));
			flag=true;
		}
		//新的属性和配置文件中不为空并且不相等。
		else if(!newProperitiesMap.isEmpty()&&!fileDifferFromSystem.isEmpty()&&newProperitiesMap!=fileDifferFromSystem){
			manageFileAndSetMethed(newProperitiesMap,fileDifferFromSystem);
			flag=true;
		}//配置文件和新属性都不为空且都相等
		else if(!newProperitiesMap.isEmpty()&&!(fileDifferFromSystem.isEmpty())&&newProperitiesMap == fileDifferFromSystem){
			flag=true;
		}
		//保存为老的属性
		getOldProperties();
		if(!newProperitiesMap.isEmpty()||!(fileDifferFromSystem.isEmpty())){
			logger.info("打印目前的配置：\n[{}]",PasePropertiesString(old_properityMap));	
			StatService.getInstance().addMessage("INFO",getPropertiesUpdateInformation("valid total properties now :"+PasePropertiesString(old_properityMap)));

		}
		return flag;
	}


	public void setPath(String path) {
		this.path = path;
	}


	/**
	 * The cached file location read by getPath. It is public and is set either by setPath or on
	 * the first getPath call.
	 */
	public String path = null;

	/**
	 * 根据属性的改变更新配置文件
	 * @param newProperitiesMap
	 * @return
	 */
	public boolean updateFileProperties(HashMap<String,String> newProperitiesMap){

		String path = getPath().trim();
		File f = new File(path);
		FileReader fr;
		try {
			fr = new FileReader(path);
		} catch (FileNotFoundException e1) {
			return true;
		}

		StringBuilder strBuilder = new StringBuilder(4096);

		try {
			FileInputStream fis = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fis,"utf8");
			BufferedReader br = new BufferedReader(isr);
			String line=null;
			do{
				line = br.readLine();
				if(line!=null){
					if(line.length()!=0){
						System.out.println("line:"+line.length()+" "+line.toString());
					}
					if(line.length()==0||!line.trim().startsWith("#")){
						if(line.length()!=0&&line.contains("=")){
							// Splitting on "=" keeps only the text before the second "=" in
							// str[1]. For example, "k=a=b" is compared as value "a".
							String[] str = line.trim().split("=");
							Set<Entry<String, String>> entrySet = newProperitiesMap.entrySet();
							boolean replaced = false;
							for(Entry<String, String> entry :entrySet ){

								String key = String.valueOf(entry.getKey());
								String value = String.valueOf(entry.getValue());
								if(key!=null){key=key.trim();}
								if(value!=null){value=value.trim();}


								// A line is replaced when its key matches ignoring case and it has
								// no value or a different one. For example,
								// "com.icbc.hsm.CONNECTION_MAX = 10" with map value "20" becomes
								// "com.icbc.hsm.CONNECTION_MAX=20".
								if(key.equalsIgnoreCase(str[0].trim())&&(str.length<2||!(value.equalsIgnoreCase(str[1].trim())))){
									strBuilder.append(key);
									strBuilder.append("=");
									strBuilder.append(value);
									strBuilder.append("\r\n");
									replaced = true;
									break;
								}
							}
							//没有需要替换的属性时保留原行
							if(!replaced){
								strBuilder.append(line);
								strBuilder.append("\r\n");
							}
						}else{
							strBuilder.append(line);
							strBuilder.append("\r\n");
						}
					}else{
						strBuilder.append(line);
						strBuilder.append("\r\n");
					}
				}
			}while(line!=null);
			br.close();
			fr.close();
		} catch (IOException e1) {
			logger.error("read properties file [{}] error [{}]",path,e1);
			return false;
		}

		logger.debug("写入文件内容：\n[{}]",strBuilder.toString());
		try {
			// The text is encoded as UTF-8 to match the reader above, and the whole file is
			// rewritten at once from the buffered lines.
			if (!Util.writeFile(strBuilder.toString().getBytes("utf8"),path)) {
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("write properties file [{}] error [{}]",path,e);
			return false;
		}
		return true;
	}

}



;
