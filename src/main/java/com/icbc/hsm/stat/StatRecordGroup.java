package com.icbc.hsm.stat;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * StatRecord的聚合记录，按分钟回收复用
 */

public class StatRecordGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int type=0;
	private String key=null;

	//用于重复利用的StatRecord聚合
	protected ConcurrentLinkedQueue<StatRecord> recordGroup = new ConcurrentLinkedQueue<StatRecord>();
	
	//用于处理的StatRecord列表
	protected ConcurrentHashMap<String,StatRecord> recordList = new ConcurrentHashMap<String,StatRecord>();
	
	/**
	 * Pre-fills the pool with seven records; more are created only when it runs dry.
	 */
	public StatRecordGroup(int type,String key)	{
		this.type = type;
		this.key = key;
		for(int i=0;i<7;i++){
			recordGroup.add(new StatRecord(key));
		}
	}
	
	/**
	 * 把recordGroup里拿一个加入recordList
	 */
	private synchronized boolean addStatRecordToGroup(String timeKey,long timeStamp){
		// Re-checked under the lock so two threads starting the same minute take only one
		// record.
		if (!recordList.containsKey(timeKey)){
			StatRecord psr = this.recordGroup.poll();
			if (psr == null) {
				// When the pool is empty, three records are added and one taken, so a poll here
				// never yields null.
				for (int i = 0; i < 3; i++) {
					this.recordGroup.add(new StatRecord(this.key));
				}
				psr = this.recordGroup.poll();
			}
			this.recordList.put(timeKey, psr);
			psr.setTimeStamp(timeStamp);
		}
		return true;
	}
	
	/**
	 * 回收利用list到列表
	 */
	private synchronized void recycle(String timeKey){
		// Runs only once more than five minutes are held. Keys are yyyyMMddHHmm parsed as dates,
		// so the gap is in minutes: 1401 minus 1359 gives 2. The current key has gap
		// 0 and is never removed by its own call.
		if(this.recordList.size()>5){
			long rkl = minuteOf(timeKey);
			for(String skey:this.recordList.keySet()){
				long eld = rkl - minuteOf(skey);
				if(eld > 2){
					StatRecord scr = recordList.remove(skey);
					scr.reset();
					this.recordGroup.add(scr);
				}
			}
		}
		
	}

	private static long minuteOf(String timeKey){
		try {
			return new SimpleDateFormat("yyyyMMddHHmm").parse(timeKey).getTime() / 60000;
		} catch (ParseException e) {
			throw new IllegalArgumentException(timeKey, e);
		}
	}

	/**
	 * 根据时间戳拿到具体信息
	 */
	public StatRecord fetchStatRecord(long timeStamp){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date timestamp = new Date();
		timestamp.setTime(timeStamp);
		String timeString = sdf.format(timestamp);
		String key = "";
		// 未到第59秒时取上一分钟的记录
		if(Integer.parseInt(timeString.substring(12,14))<59){
			timestamp.setTime(timeStamp-60000);
			key = sdf.format(timestamp).substring(0,12);
		}else{
			key = timeString.substring(0,12);
		}
		
		return this.recordList.get(key);
	}
	
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * 重新调整时间格式，并插入
	 */
	public synchronized void insertPerformance(long responseTime, long dataSize, boolean passed, long timeStamp){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date timestamp = new Date();
		timestamp.setTime(timeStamp);
		String timeString = sdf.format(timestamp);
		// The key is the minute (first 12 characters) and sec the last two digits. A new record
		// takes the timestamp of the first call in its minute, not the start of the minute.
		String key = timeString.substring(0,12);
		int sec =  Integer.parseInt(timeString.substring(12,14));  //秒数
		if (!recordList.containsKey(key)){
			addStatRecordToGroup(key,timeStamp);
			recycle(key);
		}
		this.recordList.get(key).insert(responseTime,dataSize,passed,sec);
		
		
	}
	
	
	
	
}
