/*
 * Accumulates, for one service, the transaction and failure counts, total and maximum response
 * time, and total and maximum data size. Atomic counters let many threads add at once. StatService
 * feeds one instance per service name through add2Summary and renders it with getSummary. It
 * builds a type-wide total by disabling a fresh instance and merging others into it with addUp.
 */
package com.icbc.hsm.stat;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 统计汇总
 */

public class StatSummary implements Serializable  {
	private static final long serialVersionUID = 1L;

	/*header*/
	private int type = 0;
	private String key = null;
	/**
	 * Times are wall-clock milliseconds. beginTime moves to the time of the first recorded
	 * transaction.
	 */
	private Long createTime;
	private Long beginTime;
	/**
	 * Transaction times are in nanoseconds. Both maxima are updated under this object's lock in
	 * add2Summary.
	 */
	private Long maxTransactionTime;
	private Long maxSendLength;
	/*status*/
	private boolean available;
	/*data*/
	private AtomicLong transactionCount = new AtomicLong(0);
	private AtomicLong transactionFailCount = new AtomicLong(0);
	private AtomicLong totoalTransactionTime = new AtomicLong(0);
	private AtomicLong totoalSendByte = new AtomicLong(0);
	
	public StatSummary(int type, String key){
		this.createTime = new Long(0);
		this.beginTime = new Long(0);
		this.maxTransactionTime = new Long(0);
		this.maxSendLength = new Long(0);
		this.beginTime = this.createTime = System.currentTimeMillis();
		this.available = true;
		this.type = type;
		this.key = key;
	}

	public void add2Summary(long transactionTime, long sendByteLength, boolean isFail){
		// A zero elapsed time is ignored entirely: it is neither counted nor timed.
		if(transactionTime == 0)
			return;		
		// getAndIncrement returns the old count, so only the first recorded transaction resets
		// beginTime.
		if(transactionCount.getAndIncrement() == 0)
			beginTime = System.currentTimeMillis();
		totoalTransactionTime.getAndAdd(transactionTime);
		totoalSendByte.getAndAdd(sendByteLength);
		if(isFail)
			transactionFailCount.getAndIncrement();

		/* update max info */
		if((sendByteLength > maxSendLength) || (transactionTime > maxTransactionTime)){
			synchronized(this){
				if(sendByteLength > maxSendLength)
					maxSendLength = sendByteLength;
				if(transactionTime > maxTransactionTime)
					maxTransactionTime = transactionTime;
			}
		}
	}

	public StatSummary addUp(StatSummary stat){
		// Accumulating only works on a disabled summary; an enabled one returns null and is left
		// untouched. A differing key clears the key, and a differing type sets it to -1.
		if (isEnable()) return null; 
		if(key != null && !key.equalsIgnoreCase(stat.getKey()))
			key = null;
		if(this.type != stat.getType())
			this.type = -1;
		this.transactionCount.addAndGet(stat.getTransactionCount());
		this.transactionFailCount.addAndGet(stat.getTransactionFailCount());
		this.totoalTransactionTime.addAndGet(stat.getTotoalTransactionTime());
		this.totoalSendByte.addAndGet(stat.getTotoalSendByte());
		this.maxTransactionTime = (this.maxTransactionTime > stat.getMaxTransactionTime() ? this.maxTransactionTime : stat.getMaxTransactionTime());
		this.maxSendLength = (this.maxSendLength > stat.getMaxSendLength() ? this.maxSendLength : stat.getMaxSendLength());

		return this;
	}

	protected void disabled(){
		this.available = false;
	}

	/**
	 * With zero transactions this divides 0 by 0 and returns NaN.
	 */
	public double getAverageDataLength(){
		double data = totoalSendByte.doubleValue();
		return  data / transactionCount.get();
	}

	public double getAverageTime(){
		double data = totoalTransactionTime.doubleValue();
		return  (data / transactionCount.get()/1000000);
	}

	protected long getBeginTime(){
		return beginTime;
	}

	public String getKey(){
		return key;
	}

	protected long getMaxSendLength(){
		return maxSendLength;
	}

	protected long getMaxTransactionTime(){
		return maxTransactionTime;
	}

	public String getSummary(){
		// Returns null before any transaction. Fields are padded to form aligned log columns, and
		// times are in milliseconds. Average data size uses integer division, so 1000 bytes over 3
		// calls gives 333.
		if(transactionCount.get() == 0)	return null;

		StringBuilder str = new StringBuilder(512);
		str.append("{");
		str.append("\"id\":\"").append(String.format("%1$40s", key)).append("\",");
		str.append("\"totalCount\":\"").append(String.format("%1$ 9d", transactionCount.longValue())).append("\",");
		str.append("\"failCount\":\"").append(String.format("%1$ 9d", transactionFailCount.longValue())).append("\",");
		str.append("\"averageTime\":\"").append(String.format("%1$ 10.2f", totoalTransactionTime.doubleValue()/transactionCount.get()/1000000)).append("\",");
		str.append("\"maxTime\":\"").append(String.format("%1$ 10.2f", maxTransactionTime.doubleValue()/1000000)).append("\",");
		str.append("\"averageDataSize\":\"").append(String.format("%1$ 9d", totoalSendByte.get()/transactionCount.get())).append("\",");
		str.append("\"maxDataSize\":\"").append(String.format("%1$ 6d", maxSendLength)).append("\"");
		str.append("}");
		return str.toString();
	}

	protected long getTotoalSendByte(){
		return totoalSendByte.get();
	}

	protected long getTotoalTransactionTime(){
		return totoalTransactionTime.get();
	}

	public long getTransactionCount(){
		return transactionCount.get();
	}
	
	public long getTransactionFailCount() {
		return transactionFailCount.get();
	}

	public int getType(){
		return type;
	}

	public boolean isEnable() {
		return available;
	}

}
