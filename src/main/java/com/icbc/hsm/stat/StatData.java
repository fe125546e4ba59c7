/*
 * Gathers per-transaction performance figures: running totals and maxima, a 100-slot ring of
 * recent transaction times, and per-second buckets over a 60-second window held in two alternating
 * sets of arrays. The four-argument writePerformanceData updates the totals, then picks the active
 * set by groupFlag and files the transaction under the whole seconds elapsed since that set
 * started. Once 60 or more seconds have passed, it clears the other set, seeds that set's bucket
 * 0, and flips groupFlag. The bucket getters return 120-element copies with the inactive, older
 * set first and the active set second. fifoLock guards the ring and maxima, statLock guards the
 * buckets, and reset synchronizes on the instance.
 */
package com.icbc.hsm.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class StatData implements Serializable {

	// 两个分组轮流记录：有效组记录当前每秒统计，满60秒后切换到另一组
	private Long create_time = new Long(0);
	private Long begin_time = new Long(0);// 记录交易开始时间
	// 交易总数
	private AtomicLong transactionCount = new AtomicLong(0);
	private AtomicLong totoalTransactionTime = new AtomicLong(0); // 交易总毫秒数
	private AtomicLong totoalSendByte = new AtomicLong(0); // 交易总发送数据
	/**
	 * Both maxima are written only under fifoLock.
	 */
	private Long maxTransactionTime = new Long(0);// 最大交易时间
	private Long maxSendLength = new Long(0);// 最大发送数据
	/**
	 * Serves only as the monitor for the bucket updates.
	 */
	private Object statLock = new Long(0);

	/**
	 * false means the group 1 arrays are active, true means group 2.
	 */
	private boolean groupFlag = false;// 有效分组
	private long tpsGroup1TimeStamp = 0;// 分组1
	/**
	 * Bucket indexes are measured against the active group's nano start; the matching wall-clock
	 * stamp is what getActiveTpsTimeStamp returns.
	 */
	private long tpsGroup1NanoTime = 0;// 分组1
	private long tpsGroup2TimeStamp = 0;// 分组2
	private long tpsGroup2NanoTime = 0;// 分组2

	/**
	 * Each group array has one slot per second of its 60-second window.
	 */
	private short[] tpsGroup1 = new short[listSize];
	private short[] tpsGroup2 = new short[listSize];

	private long[] maxGroup1 = new long[listSize];
	private long[] maxGroup2 = new long[listSize];

	/**
	 * A minimum of 0 means that second has no sample yet.
	 */
	private long[] minGroup1 = new long[listSize];
	private long[] minGroup2 = new long[listSize];
	private long[] allGroup1 = new long[listSize];
	private long[] allGroup2 = new long[listSize];
	private short[] successTimesGroup1 = new short[listSize];
	private short[] successTimesGroup2 = new short[listSize];
	private short[] failTimesGroup1 = new short[listSize];
	private short[] failTimesGroup2 = new short[listSize];
	private long[] allSendLengthGroup1 = new long[listSize];
	private long[] allSendLengthGroup2 = new long[listSize];
	// 最近交易时间fifo
	private Object fifoLock = new Long(0);
	/**
	 * Next write position in fifoTopX; it is wrapped back to 0 when it reaches size.
	 */
	private int counter = 0;
	/**
	 * size and listSize are compile-time constants, so these initializers already see 100 and 60
	 * even though they are declared below.
	 */
	private long[] fifoTopX = new long[size];
	private static final int size = 100;
	private static final int listSize = 60;
	private static final long serialVersionUID = 1L;

	private boolean available;// 禁止

	public StatData() {

		this.begin_time = System.currentTimeMillis();
		this.create_time = this.begin_time;
		this.available = true;

		this.groupFlag = false;
		tpsGroup1NanoTime = System.nanoTime();
		tpsGroup1TimeStamp = System.currentTimeMillis();

		// Group 2 starts with group 1's times even though it is inactive.
		tpsGroup2NanoTime = tpsGroup1NanoTime; // 初始化
		tpsGroup2TimeStamp = tpsGroup1TimeStamp;
	}

	protected void disabled() {
		available = false;
	}

	protected long getActiveTpsTimeStamp() {
		if (!groupFlag) {
			// 分组1有效
			return tpsGroup1TimeStamp;
		} else {
			// 分组2有效
			return tpsGroup2TimeStamp;
		}
	}

	protected long[] getAll() {
		// Slots 0 to 59 hold the older group and slots 60 to 119 the active one; with groupFlag
		// false, a[60+k] is the total milliseconds logged in second k of the current window.
		long[] a = new long[listSize * 2];
		if (!groupFlag) {
			// 分组1有效
			System.arraycopy(allGroup2, 0, a, 0, listSize);
			System.arraycopy(allGroup1, 0, a, listSize, listSize);

		} else {
			// 分组2有效
			System.arraycopy(allGroup1, 0, a, 0, listSize);
			System.arraycopy(allGroup2, 0, a, listSize, listSize);
		}
		return a;
	}

	protected long[] getAllSendLength() {
		long[] a = new long[listSize * 2];
		if (!groupFlag) {
			// 分组1有效
			System.arraycopy(allSendLengthGroup2, 0, a, 0, listSize);// 开始位置，结果位置，副本长度
			System.arraycopy(allSendLengthGroup1, 0, a, listSize, listSize);

		} else {
			// 分组2有效
			System.arraycopy(allSendLengthGroup1, 0, a, 0, listSize);
			System.arraycopy(allSendLengthGroup2, 0, a, listSize, listSize);
		}
		return a;
	}

	protected long getBeginTime() {
		return begin_time;
	}

	protected short[] getFailTimes() {
		short[] a = new short[listSize * 2];
		if (!groupFlag) {
			// 分组1有效
			System.arraycopy(failTimesGroup2, 0, a, 0, listSize);// 开始位置，结果位置，副本长度
			System.arraycopy(failTimesGroup1, 0, a, listSize, listSize);

		} else {
			// 分组2有效
			System.arraycopy(failTimesGroup1, 0, a, 0, listSize);
			System.arraycopy(failTimesGroup2, 0, a, listSize, listSize);
		}
		return a;
	}

	protected long[] getMax() {
		long[] a = new long[listSize * 2];
		if (!groupFlag) {
			// 分组1有效
			System.arraycopy(maxGroup2, 0, a, 0, listSize);// 开始位置，结果位置，副本长度
			System.arraycopy(maxGroup1, 0, a, listSize, listSize);
		} else {
			// 分组2有效
			System.arraycopy(maxGroup1, 0, a, 0, listSize);
			System.arraycopy(maxGroup2, 0, a, listSize, listSize);
		}
		return a;
	}

	protected long[] getMin() {
		long[] a = new long[listSize * 2];
		if (!groupFlag) {
			// 分组1有效
			System.arraycopy(minGroup2, 0, a, 0, listSize);// 开始位置，结果位置，副本长度
			System.arraycopy(minGroup1, 0, a, listSize, listSize);
		} else {
			// 分组2有效
			System.arraycopy(minGroup1, 0, a, 0, listSize);
			System.arraycopy(minGroup2, 0, a, listSize, listSize);
		}
		return a;
	}

	/**
	 * Integer mean of the non-zero ring entries, so 10, 20 and 25 give 55/3 = 18; an empty ring
	 * gives 0.
	 */
	protected long getRecentRespData() {
		long[] last = getRespTimeList();
		long sum = 0;
		for (int i = 0; i < last.length; i++) {
			sum = sum + last[i];
		}
		if (last.length == 0) {
			return 0;
		}
		return sum / last.length;
	}

	protected long[] getRespTimeList() {
		ArrayList<Long> list = new ArrayList<Long>();
		// Reads from counter to the end, then from 0 up to counter, so once the ring has wrapped
		// the oldest entry comes first; zero slots count as empty.
		for (int n = counter; n < size; n++) {
			if (fifoTopX[n] != 0) {
				list.add(fifoTopX[n]);
			}
		}
		for (int m = 0; m < counter; m++) {
			if (fifoTopX[m] != 0) {
				list.add(fifoTopX[m]);
			}
		}

		int i = 0;
		long[] last = new long[list.size()];
		for (i = 0; i < last.length; i++) {
			last[i] = list.get(i);
		}
		return last;
	}

	protected short[] getSuccessTimes() {
		short[] a = new short[listSize * 2];
		if (!groupFlag) {
			// 分组1有效
			System.arraycopy(successTimesGroup2, 0, a, 0, listSize);// 开始位置，结果位置，副本长度
			System.arraycopy(successTimesGroup1, 0, a, listSize, listSize);

		} else {
			// 分组2有效
			System.arraycopy(successTimesGroup1, 0, a, 0, listSize);
			System.arraycopy(successTimesGroup2, 0, a, listSize, listSize);
		}
		return a;
	}

	protected short[] getTPS() {
		short[] a = new short[listSize * 2];
		if (!groupFlag) {
			// 分组1有效
			System.arraycopy(tpsGroup2, 0, a, 0, listSize); // 开始位置，结果位置，副本长度
			System.arraycopy(tpsGroup1, 0, a, listSize, listSize);

		} else {
			// 分组2有效
			System.arraycopy(tpsGroup1, 0, a, 0, listSize);
			System.arraycopy(tpsGroup2, 0, a, listSize, listSize);
		}
		return a;
	}

	public boolean isEnable() {
		return available;
	}

	/**
	 * Clears the totals, maxima and ring, replaces every group array with a new zeroed one, and
	 * restarts group 1's window from now.
	 */
	protected synchronized void reset() {

		this.available = false;

		this.begin_time = System.currentTimeMillis();

		this.transactionCount.set(0);
		this.totoalTransactionTime.set(0);
		this.maxTransactionTime = 0L;
		this.totoalSendByte.set(0L);
		this.maxSendLength = 0L;
		this.fifoTopX = new long[size];

		this.available = true;

		this.groupFlag = false;
		tpsGroup1NanoTime = System.nanoTime();
		tpsGroup1TimeStamp = System.currentTimeMillis();

		tpsGroup2NanoTime = tpsGroup1NanoTime; // 初始化
		tpsGroup2TimeStamp = tpsGroup1TimeStamp;

		this.tpsGroup1 = new short[listSize];
		this.tpsGroup2 = new short[listSize];

		this.maxGroup1 = new long[listSize];
		this.maxGroup2 = new long[listSize];

		this.minGroup1 = new long[listSize];
		this.minGroup2 = new long[listSize];

		this.allGroup1 = new long[listSize];
		this.allGroup2 = new long[listSize];

		this.allSendLengthGroup1 = new long[listSize];
		this.allSendLengthGroup2 = new long[listSize];

		this.successTimesGroup1 = new short[listSize];
		this.successTimesGroup2 = new short[listSize];
		this.failTimesGroup1 = new short[listSize];
		this.failTimesGroup2 = new short[listSize];
	}

	/**
	 * writePerformanceData
	 * 
	 * @param transactionTime　交易时间
	 * @param sendLen 发送数据长度
	 */
	public void writePerformanceData(long transactionTime, long sendLen) {
		// A zero time is skipped here only; the four-argument overload still counts it in the
		// per-second buckets.
		if (transactionTime == 0L) {
			return;
		}

		transactionCount.getAndIncrement();
		totoalTransactionTime.getAndAdd(transactionTime);
		totoalSendByte.getAndAdd(sendLen);

		synchronized (fifoLock) {
			// Wrapping before the write keeps counter within 0 to size.
			if (counter == size) {
				counter = 0;
			}
			fifoTopX[counter++] = transactionTime;
			if (sendLen > maxSendLength) {
				maxSendLength = sendLen;
			}
			if (transactionTime > maxTransactionTime) {
				maxTransactionTime = transactionTime;
			}
		}

	}

	/**
	 * nanoTime is compared against the active group's System.nanoTime() start; resCode "1",
	 * ignoring case, counts as success, anything else as failure, and a null resCode throws.
	 */
	public void writePerformanceData(long transactionTime, long sendLen, String resCode, long nanoTime) {
		writePerformanceData(transactionTime, sendLen);
		synchronized (statLock) {
			if (!groupFlag) {
				// 如果是分组1有效，则在这个分组上进行操作，否则在分组2上进行操作
				int timePos = (int) ((nanoTime - tpsGroup1NanoTime) / 1000000000L);
				if ((timePos < listSize) && (timePos >= 0) ) {
					// 分组1有效
					tpsGroup1[timePos]++;
					if (resCode.equalsIgnoreCase("1")) {
						successTimesGroup1[timePos]++;
					} else {
						failTimesGroup1[timePos]++;
					}
					allSendLengthGroup1[timePos] = allSendLengthGroup1[timePos] + sendLen;
					if (maxGroup1[timePos] < transactionTime) {
						maxGroup1[timePos] = transactionTime;
					}
					// Because 0 means empty, the first sample in a second always sets its minimum.
					if ((minGroup1[timePos] == 0) || (minGroup1[timePos] > transactionTime)) {
						minGroup1[timePos] = transactionTime;
					}
					allGroup1[timePos] = allGroup1[timePos] + transactionTime;
				}
				// At 60 seconds or more this transaction is not put in group 1; instead group 2 is
				// cleared and takes over, and group 1 keeps its full window as the older half for
				// the getters.
				if (timePos >= listSize) {
					tpsGroup1NanoTime = 0;
					tpsGroup1TimeStamp = 0;

					// The new window starts at the current time, not at the end of the old window,
					// so any idle seconds beyond 60 are not kept.
					tpsGroup2NanoTime = System.nanoTime();
					tpsGroup2TimeStamp = System.currentTimeMillis();

					for (int i = 0; i < listSize; i++) {
						// 初始化
						tpsGroup2[i] = 0;
						maxGroup2[i] = 0;
						minGroup2[i] = 0;
						allGroup2[i] = 0;
						successTimesGroup2[i] = 0;
						failTimesGroup2[i] = 0;
						allSendLengthGroup2[i] = 0;
					}
					groupFlag = true;

					// The buckets were just zeroed, so bucket 0 is assigned this transaction's
					// values directly.
					tpsGroup2[0] = 1;
					maxGroup2[0] = transactionTime;
					minGroup2[0] = transactionTime;
					allGroup2[0] = transactionTime;
					if (resCode.equalsIgnoreCase("1")) {
						successTimesGroup2[0]++;
					} else {
						failTimesGroup2[0]++;
					}
					allSendLengthGroup2[0] = sendLen;
				}
			} else {
				// Same bucket logic as group 1, applied to group 2.
				int timePos = (int) ((nanoTime - tpsGroup2NanoTime) / 1000000000L);
				if ((timePos < listSize) && (timePos >= 0)) {
					// 分组2有效
					tpsGroup2[timePos]++;
					if (resCode.equalsIgnoreCase("1")) {
						successTimesGroup2[timePos]++;
					} else {
						failTimesGroup2[timePos]++;
					}
					allSendLengthGroup2[timePos] = allSendLengthGroup2[timePos] + sendLen;
					if (maxGroup2[timePos] < transactionTime) {
						maxGroup2[timePos] = transactionTime;
					}
					if ((minGroup2[timePos] == 0) || (minGroup2[timePos] > transactionTime)) {
						minGroup2[timePos] = transactionTime;
					}
					allGroup2[timePos] = allGroup2[timePos] + transactionTime;
				}
				// Mirror of the switch above: group 1 is cleared, started now, seeded with this
				// transaction, and made active.
				if (timePos >= listSize) {

					tpsGroup2NanoTime = 0;
					tpsGroup2TimeStamp = 0;

					tpsGroup1NanoTime = System.nanoTime();
					tpsGroup1TimeStamp = System.currentTimeMillis();

					for (int i = 0; i < listSize; i++) {
						tpsGroup1[i] = 0;
						maxGroup1[i] = 0;
						minGroup1[i] = 0;
						allGroup1[i] = 0;
						successTimesGroup1[i] = 0;
						failTimesGroup1[i] = 0;
						allSendLengthGroup1[i] = 0;
					}

					groupFlag = false;

					tpsGroup1[0] = 1;
					maxGroup1[0] = transactionTime;
					minGroup1[0] = transactionTime;
					allGroup1[0] = transactionTime;
					if (resCode.equalsIgnoreCase("1")) {
						successTimesGroup1[0]++;
					} else {
						failTimesGroup1[0]++;
					}
					allSendLengthGroup1[0] = sendLen;

				}
			}
		}
	}

}
