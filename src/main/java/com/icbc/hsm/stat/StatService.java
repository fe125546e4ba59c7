/*
 * Collects per-service performance figures and queued text messages in process-wide static tables,
 * and periodically sends them out through HsmMessageThread. Callers time each operation and report
 * it with insertPerformance, which feeds both a per-minute detail group (StatRecordGroup) and a
 * running StatSummary under the same service name. init starts a daemon StatThread that calls
 * routine near each minute boundary. routine drains the message queue, formats that minute's
 * detail records into one '#'-separated string, and logs and resets the summary table once
 * statInterval has passed. destory flushes messages and detail once more, turns printing off and
 * interrupts the thread.
 */
package com.icbc.hsm.stat;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *统计服务
 */

public class StatService implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Type codes passed to insertPerformance and compared with each group's and summary's type.
	 * extractPerformanceDetail writes app, connection and HSM groups into sections 0, 1 and 2.
	 */
	public static final Integer TYPE_API_HSM = new Integer(1);
	public static final Integer TYPE_CONNECTION = new Integer(2);
	public static final Integer TYPE_API_APP = new Integer(3);

	/**
	 * Per-minute detail groups keyed by service name. Entries are created on first insert and
	 * nothing in this class removes them, so every service seen keeps appearing in each detail
	 * string.
	 */
	private static ConcurrentHashMap<String,StatRecordGroup> performanceDetail = new ConcurrentHashMap<String,StatRecordGroup>(32);
	/**
	 * Running summaries keyed by service name. drainPerformanceSummary swaps in a fresh map, so
	 * the totals cover one print interval.
	 */
	private static ConcurrentHashMap<String,StatSummary> performanceSummary = new ConcurrentHashMap<String,StatSummary>(32);
	/**
	 * Bounded to 4096 entries. addMessage uses offer, so a full queue rejects the message instead
	 * of blocking the caller.
	 */
	private static LinkedBlockingQueue<String> messageTable = new LinkedBlockingQueue<String>(4096);

	private Logger logger = LoggerFactory.getLogger(StatService.class);
	/**
	 * 统计开关
	 */

	private boolean printStaticsEnabled = true;
	private Thread performanceThread = null;
	private StatThread statThread = null;
	/* 统计间隔15分钟 */
	private int statInterval = 900000;
	/**
	 * Wall-clock start of the current summary interval. It is set when the daemon starts and reset
	 * by printSummaryStatics each time it prints.
	 */
	private long statStartTime = 0;

	private StatService() {
	}

	public final static StatService getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Holder class: the JVM creates the single instance on the first getInstance call, without
	 * explicit locking.
	 */
	private static class InstanceHolder {
		private final static StatService instance = new StatService();
	}

	/**
	 * Synchronized so two concurrent init calls cannot both start a collector. If a live thread
	 * already exists it is kept, and only printing is re-enabled.
	 */
	private synchronized void initStatDeamon() {
		if (performanceThread != null && performanceThread.isAlive()) {
			logger.info("->HSM statics monitor thread already exist, thread id: [{}] ", performanceThread.getId());
			setPrintStaticsEnabled();
			return;
		}
		statThread = new StatThread();
		performanceThread = new Thread(statThread);
		performanceThread.setName("statics_collection");
		performanceThread.setDaemon(true);
		performanceThread.start();
		setPrintStaticsEnabled();
		statStartTime = System.currentTimeMillis();
		logger.info("->HSM statics monitor thread started,thread id: [{}] collection interval:[{}] ", performanceThread.getId(), statInterval);

	}

	/**
	 * add message into message table
	 *
	 * @param severity
	 * @param message message text, truncated to 8192 characters
	 * @return false if the message table is full
	 */

	public boolean addMessage(String severity, String message) {
		StringBuffer sb = new StringBuffer();
		// Truncation bounds each queued entry. The header fields are then joined with '#' ahead of
		// the text.
		if (message.length() > 8192)
			message = message.substring(0, 8192);
		sb.append(severity + "#").append(Util.formatTime(System.currentTimeMillis()) + "#")
				.append("local_host: ").append(Util.getIp())
				.append(" mac_addr: ").append(Util.getMacAddress())
				.append(" at_time: ").append(Util.getDateTime())
				.append(" message: ").append(message);
		// offer returns at once. On false the entry is not queued, and only the truncated text
		// goes to the local error log.
		boolean result = messageTable.offer(sb.toString());
		if (!result)
			logger.error("message table full, write message to local log:\n" + message);
		return result;
	}

	/**
	 * 销毁统计服务 终止中断统计线程
	 */
	public void destory() {
		/* 发送未发送的信息 */
		sendMessage();
		/* 发送汇总细节数据 */
		// The first millisecond of the next minute: fetchStatRecord maps it to the current minute, also in second 59.
		sendDetailStatics(extractPerformanceDetail((System.currentTimeMillis() / 60000L + 1) * 60000L));
		setPrintStaticsDisabled();
		if (performanceThread != null)
			performanceThread.interrupt();
	}

	/**
	 * 从阻塞队列中提取全量数据,转移至arraylist<br>
	 *
	 * @return arraylist<string>
	 */

	public ArrayList<String> drainMessage() {
		// The initial capacity is only a hint. drainTo moves the messages present when it runs,
		// and the list grows as needed.
		ArrayList<String> messageList = new ArrayList<String>(messageTable.size());
		try {
			messageTable.drainTo(messageList);
		} catch (Exception e) {
			logger.error("dump messageTable to arrayList fail!", e);
		}
		return messageList;
	}
	/**
	 * 取出当前统计表，并以新的空表替换
	 * @return ConcurrentHashMap<String, StatSummary>
	 */
	public synchronized ConcurrentHashMap<String, StatSummary> drainPerformanceSummary() {
		// Synchronized on the same monitor as the creation step in insertPerformance. The old map
		// goes to the caller, while later inserts go into the replacement.
		ConcurrentHashMap<String, StatSummary> copy = performanceSummary;
		performanceSummary = new ConcurrentHashMap<String, StatSummary>(32);
		return copy;
	}
	/**
	 *统计细节
	 */
	public String extractPerformanceDetail(long checkTime) {
		StringBuilder connectionDetail = new StringBuilder(4096);
		StringBuilder apiTypeDetail = new StringBuilder(4096);
		StringBuilder apiHsmDetail = new StringBuilder(4096);
		// Walks every detail group and asks it for the record covering checkTime. Each group with
		// a record appends one '&key|' entry to the section matching its type; a group with no
		// record adds nothing.
		Iterator<String> iterator = performanceDetail.keySet().iterator();
		String recordDateText = "";
		while (iterator.hasNext()) {
			String key = iterator.next();
			StatRecordGroup recordGroup = performanceDetail.get(key);
			StatRecord statRecord = recordGroup.fetchStatRecord(checkTime);
			if (statRecord == null) {
				logger.debug(key + " contains no data at:" + Util.formatTime(checkTime));
				// Without a record, the date label falls back to the minute before checkTime, with
				// the last three characters of formatTime's output cut off. The last group visited
				// decides the label used in the output.
				String date = Util.formatTime(checkTime - 60000L);
				recordDateText = date.substring(0, date.length() - 3);
				continue;
			}
			recordDateText = statRecord.getTimeString("yyyy-MM-dd HH:mm");
			short[] tpsList = statRecord.getTpsList();
			short[] passedTpsList = statRecord.getPassedTpsList();
			short[] failedTpsList = statRecord.getFailedTpsList();
			long[] maxResponseTimeList = statRecord.getMaxResponseList();
			long[] minResponseTimeList = statRecord.getMinResponseList();
			long[] totalResponseTimeList = statRecord.getTotalResponseList();
			long[] totalDatasizeList = statRecord.getTotalDataSizeList();
			if (recordGroup.getType() == TYPE_CONNECTION.intValue()) {
				connectionDetail.append("&");
				connectionDetail.append(key);
				connectionDetail.append("|");
				// One bracket per slot. A slot with no traffic prints (0). Otherwise it prints the
				// count; max, min and average response in milliseconds (nanoseconds divided by
				// 1,000,000); average data size; and passed and failed counts. Example: tps 4 with
				// a total of 10,000,000 ns gives an average of 2.50.
				for (int i = 0; i < tpsList.length; i++) {
					if (tpsList[i] == 0) {
						connectionDetail.append("(0)");
					} else {
						connectionDetail.append(String.format(
								"(%1$d %2$.2f %3$.2f %4$.2f %5$.0f %6$d %7$d)", tpsList[i],
								maxResponseTimeList[i] / 1000000f, minResponseTimeList[i] / 1000000f,
								((float) totalResponseTimeList[i] / tpsList[i] / 1000000f),
								(totalDatasizeList[i] / (float) tpsList[i]), passedTpsList[i],
								failedTpsList[i]));
					}
				}

			}
			if (recordGroup.getType() == TYPE_API_APP.intValue()) {
				apiTypeDetail.append("&");
				apiTypeDetail.append(key);
				apiTypeDetail.append("|");
				// Same slot format as the connection section.
				for (int i = 0; i < tpsList.length; i++) {
					if (tpsList[i] == 0)
						apiTypeDetail.append("(0)");
					else
						apiTypeDetail.append(String.format(
								"(%1$d %2$.2f %3$.2f %4$.2f %5$.0f %6$d %7$d)", tpsList[i],
								maxResponseTimeList[i] / 1000000f, minResponseTimeList[i] / 1000000f,
								((float) totalResponseTimeList[i] / tpsList[i] / 1000000f),
								(totalDatasizeList[i] / (float) tpsList[i]), passedTpsList[i],
								failedTpsList[i]));
				}
			}
			if (recordGroup.getType() == TYPE_API_HSM.intValue()) {
				apiHsmDetail.append("&");
				apiHsmDetail.append(key);
				apiHsmDetail.append("|");
				// Same slot format as the connection section.
				for (int i = 0; i < tpsList.length; i++) {
					if (tpsList[i] == 0)
						apiHsmDetail.append("(0)");
					else
						apiHsmDetail.append(String.format(
								"(%1$d %2$.2f %3$.2f %4$.2f %5$.0f %6$d %7$d)", tpsList[i],
								maxResponseTimeList[i] / 1000000f, minResponseTimeList[i] / 1000000f,
								((float) totalResponseTimeList[i] / tpsList[i] / 1000000f),
								(totalDatasizeList[i] / (float) tpsList[i]), passedTpsList[i],
								failedTpsList[i]));
				}

			}
		}
		// The result layout is APP_NAME#ip#minute#0, then app entries, then #1 with connection
		// entries, then #2 with HSM entries. An empty section is just its digit.
		StringBuilder sb = new StringBuilder(8192);
		sb.append(HSMConstants.APP_NAME).append("#");
		sb.append(Util.getIp()).append("#");
		sb.append(recordDateText).append("#");
		sb.append(0).append(apiTypeDetail).append("#");
		sb.append(1).append(connectionDetail).append("#");
		sb.append(2).append(apiHsmDetail);
		return sb.toString();
	}

	/**
	 * Runs destory if the garbage collector finalizes this object.
	 */
	protected void finalize() throws IOException {
		destory();
	}

	public ArrayList<String> getAllPerformanceSummary(
			ConcurrentHashMap<String, StatSummary> peformanceHashMap) {
		// Returns null when printing is off, and a null map means the live summary table. App
		// summaries are listed first, then HSM, then connection.
		if (!printStaticsEnabled)
			return null;
		if (peformanceHashMap == null)
			peformanceHashMap = performanceSummary;
		ArrayList<String> statInformation = new ArrayList<String>();
		ArrayList<String> appPerformance = getPerformanceSummary(TYPE_API_APP, peformanceHashMap);
		ArrayList<String> apiPerformance = getPerformanceSummary(TYPE_API_HSM, peformanceHashMap);
		ArrayList<String> connectionPerformance = getPerformanceSummary(TYPE_CONNECTION, peformanceHashMap);
		statInformation.addAll(appPerformance);
		statInformation.addAll(apiPerformance);
		statInformation.addAll(connectionPerformance);
		return statInformation;
	}
	/**
	 * <br>
	 * getPerformanceSummary<br>
	 * @param keyString
	 * @param peformanceHashMap
	 * @return
	 */
	public String getPerformanceSummary(String keyString,
			ConcurrentHashMap<String, StatSummary> peformanceHashMap) {
		// Returns one service's summary text. The result is null when the key is null or unknown,
		// or when the summary has no transactions yet.
		if (keyString == null)
			return null;
		if (peformanceHashMap == null)
			peformanceHashMap = performanceSummary;
		StatSummary stat = peformanceHashMap.get(keyString);
		if (stat == null) {
			return null;
		}
		return stat.getSummary();
	}

	public ArrayList<String> getPerformanceSummary(int type, ConcurrentHashMap<String, StatSummary> peformanceHashMap) {
		ArrayList<String> list = new ArrayList<String>();
		if (peformanceHashMap == null)
			peformanceHashMap = performanceSummary;
		// Iterates a concurrent map, so entries added during the loop may or may not be seen.
		Iterator<StatSummary> iter = peformanceHashMap.values().iterator();
		while (iter.hasNext()) {
			StatSummary stat = iter.next();
			if (stat.getType() == type)
				list.add(stat.getSummary());
		}
		return list;
	}

	public StatSummary getPerformanceSummarySnapshot(int type) {
		// The aggregate is disabled first because addUp only accumulates into a disabled summary.
		// Its key starts as null and stays null.
		StatSummary summary = new StatSummary(type, null);
		summary.disabled();
		Iterator<StatSummary> iter = performanceSummary.values().iterator();
		while (iter.hasNext()) {
			StatSummary stat = iter.next();
			if (stat.getType() == type)
				summary.addUp(stat);
		}
		return summary;
	}

	public boolean getPrintStaticsEnabled() {
		return printStaticsEnabled;
	}

	public int getStatInterval() {
		return statInterval;
	}

	public void init() {
		initStatDeamon();
	}
	public boolean insertPerformance(int type, String uniqueString, long dataLen,
			String returnCode, long elapseTime) {
		// Only the return code 0000, compared case-insensitively, counts as success. elapseTime is
		// forwarded as the nanoTime start value.
		return insertPerformance(type, uniqueString, dataLen, returnCode.equalsIgnoreCase("0000"), elapseTime);
	}
	/**
	 * 性能统计插入
	 * insertPerformance<br>
	 * @param type API_APP/CONNECTION/API_HSM
	 * @param serviceName unique service name also host name
	 * @param dataLen data length
	 * @param succedFlag succed scuess or fail
	 * @param begintime begin time for convert to nanoTime
	 * @return boolean
	 */
	public boolean insertPerformance(int type, String serviceName, long dataLen,
			boolean succedFlag, long begintime) {
		/* 计算耗时及结束时刻 */
		long elapseTime = System.nanoTime() - begintime;
		// begintime must come from System.nanoTime, because the elapsed time is measured against
		// it. The end time is wall-clock milliseconds and goes to the detail group along with the
		// elapsed nanoseconds.
		long endTime = System.currentTimeMillis();
		if (logger.isDebugEnabled())
			logger.debug(
					"statService insertPerformance type: [{}] , service: [{}] , success_flag: [{}] , end_time: [{}] , elapse_time: [{}] nanoseconds , threadID: [{}]",
					type, serviceName, succedFlag, Util.formatTime(endTime), elapseTime,
					Thread.currentThread().getId());
		// Double-checked creation: the lock is taken only when the entry is missing. The second
		// get under the lock stops two first inserts for one service from creating two groups that
		// would split the counts.
		StatRecordGroup statRecordGroup = performanceDetail.get(serviceName);
		if (statRecordGroup == null) {
			synchronized (this) {
				statRecordGroup = performanceDetail.get(serviceName);
				if (statRecordGroup == null) {
					statRecordGroup = new StatRecordGroup(type, serviceName);
					performanceDetail.put(serviceName, statRecordGroup);
				}
			}
		}
		statRecordGroup.insertPerformance(elapseTime, dataLen, succedFlag, endTime);

		// The summary uses the same pattern. It counts a failure when succedFlag is false.
		StatSummary statSummary = performanceSummary.get(serviceName);
		if (statSummary == null) {
			synchronized (this) {
				statSummary = performanceSummary.get(serviceName);
				if (statSummary == null) {
					statSummary = new StatSummary(type, serviceName);
					performanceSummary.put(serviceName,statSummary);
				}
			}
		}
		statSummary.add2Summary(elapseTime, dataLen, !succedFlag);
		return true;
	}

	/**
	 * True only while the collector thread is running. It is false before init and after the
	 * thread exits.
	 */
	public boolean isStatDeamonActive() {
		return (performanceThread != null && performanceThread.isAlive());
	}

	public boolean isprintStaticsEnabled() {
		return this.printStaticsEnabled;
	}

	protected void printSummaryStatics() {
		long endTime = System.currentTimeMillis();
		// Counts the whole intervals elapsed since statStartTime. With the default 900000 ms,
		// 910000 ms elapsed gives 1 and triggers a print, while 899999 ms gives 0.
		long timeInterval = (endTime - statStartTime) / statInterval;
		if (timeInterval >= 1) {
			String startTimeString = Util.formatTime(statStartTime);
			String endTimeString = Util.formatTime(endTime);
			statStartTime = endTime;
			/* 取出统计表，并清空原统计表 */
			ConcurrentHashMap<String, StatSummary> statCopy = drainPerformanceSummary();
			// The table is drained before this check, so with printing off the interval's totals
			// are discarded rather than carried over.
			if (!printStaticsEnabled) {
				logger.info("HSM performance statics printer is disabled");
				return;
			}
			ArrayList<String> summary = getAllPerformanceSummary(statCopy);
			StringBuilder sb = new StringBuilder(4096);
			sb.append("[info] HSM performance summary data from ")
					.append(startTimeString).append(" to ").append(endTimeString)
					.append("; and statics data cleared\n");
			Iterator<String> iter = summary.iterator();
			while (iter.hasNext()) {
				sb.append(iter.next()).append("\n");
			}
			// The report is written at error level.
			logger.error(sb.toString());
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("time from [{}] time to [{}] interval: [{}]",
						Util.formatTime(statStartTime), Util.formatTime(endTime),statInterval);
			}
		}
	}

	/**
	 * 将统计汇总数据 达到的指定精度 发送
	 */

	protected void routine() {
		/* 发送消息 */
		sendMessage();
		/* 汇总细节数据 并发送汇总数据 */
		sendDetailStatics(extractPerformanceDetail(System.currentTimeMillis()));
		/* 打印信息 */
		printSummaryStatics();
	}

	/**
	 * Each call starts a new thread for delivery, so the caller does not wait on sending.
	 */
	protected void sendDetailStatics(String detail) {
		HsmMessageThread hsmMessageThread = new HsmMessageThread(detail);
		Thread sendThread = new Thread(hsmMessageThread);
		sendThread.setName("sending stat information");
		sendThread.start();
	}

	/**
	 * A send thread is started even when the drained list is empty.
	 */
	protected void sendMessage() {
		ArrayList<String> messageList = drainMessage();
		HsmMessageThread hsmMessageThread = new HsmMessageThread(messageList);
		Thread sendThread = new Thread(hsmMessageThread);
		sendThread.setName("sending message information");
		sendThread.start();
	}

	public void setCheckInterval(int checkInterval) {

	}

	public void setPrintStatics(boolean printStatics) {
		this.printStaticsEnabled = printStatics;
	}

	public void setPrintStaticsDisabled() {
		this.printStaticsEnabled = false;
	}

	public void setPrintStaticsEnabled() {
		this.printStaticsEnabled = true;
	}

	public void setStatInterval(int statInterval) {
		// Values below one minute are raised to the floor, so 30000 becomes 60000.
		if (statInterval < 60000)
			this.statInterval = 60000;
		else
			this.statInterval = statInterval;
	}


}
