/*
 * Collects one minute of performance samples in seven parallel 60-slot arrays, one slot per
 * second. Per second it tracks call, success and failure counts, max, min and summed response
 * time, and summed data size. insert adds a sample to the slot for its second, setTimeStamp labels
 * the minute, and reset zeroes everything so the object can serve another minute. insert and reset
 * are synchronized, but the getters return the live arrays, so readers may see values still
 * changing.
 */
package com.icbc.hsm.stat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * 统计概况记录
 * 把每分钟集合为一条记录  
 */

public class StatRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	private long timeStamp = 0; // 时间戳
	private String timeString = null;// 时间字符串YYYYMMDDHHMM
	private String key = null;// 键
	
	/**
	 * Every array is sized from this at construction, and insert rejects any sec outside 0 to 59.
	 */
	private int listSize = 60;// 默认长度60，每秒一格
	private short []tpsList = null;// Tps
	private short []passedTpsList = null;//成功Tps
	private short []failedTpsList = null;//失败Tps
	private long []maxResponseList = null;//最大响应时间
	private long []minResponseList = null;//最小响应时间
	private long []totalResponseList = null;//总响应时间
	private long []totalDataSizeList = null;//总数据量
	
	
	/**
	 * All arrays start at zero, which insert relies on because a zero min slot means no sample
	 * yet; timeStamp is 0 and timeString null until setTimeStamp.
	 */
	public StatRecord(String key)	{
		this.key = key;
		tpsList = new short[listSize];
		passedTpsList = new short[listSize];
		failedTpsList = new short[listSize];
		maxResponseList = new long[listSize];
		minResponseList = new long[listSize];
		totalResponseList = new long[listSize];
		totalDataSizeList = new long[listSize];
    	
	}

	/**
	 * Sums the per-second counts into a long, e.g. 3 calls in second 0 and 2 in second 59 give 5.
	 */
	public long getAllTpsTest(){
		long total = 0;
		for(long l:this.tpsList){
			total += l;
		}
		return total;
	}
	
    /**
	 * @return the failedTpsList
	 */
	public short[] getFailedTpsList() {
		return failedTpsList;
	}

	/**
	 * @return the maxResponseList
	 */
	public long[] getMaxResponseList() {
		return maxResponseList;
	}

	/**
	 * @return the minResponseList
	 */
	public long[] getMinResponseList() {
		return minResponseList;
	}

	/**
	 * @return the passedTpsList
	 */
	public short[] getPassedTpsList() {
		return passedTpsList;
	}
    
	/**
	 * @return the timeString
	 */
	public String getTimeString() {
		return timeString;
	}

	/**
	 * 返回当前时间戳的字符串
	 */
	public String getTimeString(String format) {
		// Formats whatever timeStamp holds, so before setTimeStamp or after reset it formats time
		// 0, not the minute.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date timestamp = new Date();
		timestamp.setTime(timeStamp);
		return sdf.format(timestamp);
    }

	/**
	 * @return the totalDataSizeList
	 */
	public long[] getTotalDataSizeList() {
		return totalDataSizeList;
	}

	/**
	 * @return the totalResponseList
	 */
	public long[] getTotalResponseList() {
		return totalResponseList;
	}

	/**
	 * @return the tpsList
	 */
	public short[] getTpsList() {
		return tpsList;
	}
	
	/**
	 * 插入一条性能信息
	 * @param sec 秒数（index）
	 */
	public synchronized void insert(long responseTime,long dataSize,boolean passed,int sec){
		// A zero response time is dropped and counted nowhere, which keeps 0 free to mean an unset
		// min slot.
		if(responseTime == 0){
			return;
		}
		// Out-of-range seconds are dropped silently rather than raising an error.
		if ((sec < 0) || (sec >= this.listSize)) {
			return;
		} else {
			this.tpsList[sec]++;
			if (passed) {
				this.passedTpsList[sec]++;
			} else {
				this.failedTpsList[sec]++;
			}
			this.totalResponseList[sec] += responseTime;
			this.totalDataSizeList[sec] += dataSize;
			
      if (responseTime > this.maxResponseList[sec])  {
          this.maxResponseList[sec] = responseTime;
      }
      // Zero marks an empty slot, so the first sample always becomes the min; e.g. samples 5 then
      // 3 in one second leave min 3, max 5, total 8 and tps 2.
      if ((this.minResponseList[sec] == 0) || (responseTime < this.minResponseList[sec]))	{
          this.minResponseList[sec] = responseTime;
      }
  }
		
	}
	
	
	/**
	 * 重置信息，到规定时间了回收资源给下一分钟用
	 */
	public synchronized void reset(){
		// Zeroing the min array too restores the empty-slot marker that insert expects.
		Arrays.fill(tpsList,(short)0);
		Arrays.fill(passedTpsList,(short)0);
		Arrays.fill(failedTpsList,(short)0);
		Arrays.fill(maxResponseList,0L);
		Arrays.fill(minResponseList,0L);
		Arrays.fill(totalResponseList,0L);
		Arrays.fill(totalDataSizeList,0L);
		// timeString is not cleared, so getTimeString() keeps returning the previous minute until
		// setTimeStamp is called.
		this.timeStamp = 0;
	}

	/**
	 * 设定当前时间戳的时间字符串
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
		// The yyyyMMddHHmm label drops seconds, so every timestamp within one minute gives the
		// same label; it is formatted in the JVM's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		Date timestamp = new Date();
		timestamp.setTime(timeStamp);
		this.timeString = sdf.format(timestamp);
    }
	
	
}
