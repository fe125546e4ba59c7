/*
 * Keeps one process-wide pool of socket connections to a list of verify hosts. Pooled connections
 * sit in a free queue or a used queue, are listed in connList, and are counted by an atomic total.
 * initPool, or quickInitPool after it sets defaults, fills the pool up to the minimum from
 * randomly chosen hosts and starts a daemon CheckConnectionThread that is handed this pool.
 * getConnection takes a free connection, waits on the free queue's monitor when the pool is full,
 * or builds one through CreateConnectionThread; releaseConnection returns it or drops it. In
 * short-connection mode each request opens its own connection and release closes it.
 */
package com.icbc.hsmv.socket.pool;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.journal.kafkaRuntime;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;
import com.icbc.hsmv.socket.base.CheckConnectionThread;
import com.icbc.hsmv.socket.base.ConnectionPoolException;
import com.icbc.hsmv.socket.base.ConnectionTimeoutException;
import com.icbc.hsmv.socket.base.CreateConnectionThread;
import com.icbc.hsmv.socket.base.VerifyHostInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyConnectionPool {
	private static Logger logger = LoggerFactory.getLogger(VerifyConnectionPool.class);

	/**
	 * The holder class is loaded only when getInstance first uses it, so the single pool is built
	 * lazily, and class-loading rules make that construction happen once.
	 */
	private static class InstanceHolder {
		private static final VerifyConnectionPool INSTANCE = new VerifyConnectionPool();
	}

	/**
	 * Set true only at the end of a successful initPool, and false by destroyPool or a failed
	 * initPool; isPoolInit also needs a monitor thread and a nonzero total.
	 */
	private boolean enabled = false;
	/**
	 * When set, createNew builds connections reflectively from this class through a no-argument
	 * constructor; otherwise a plain VerifyConnection is used.
	 */
	protected Class<?> connectionClass = null;// 连接类

	private List<VerifyHostInfo> hostList = null;
	/**
	 * Counts connections in both queues; getConnection also raises it by one while a connection is
	 * being created, so concurrent callers see that slot as taken.
	 */
	private AtomicInteger totalConnection = new AtomicInteger(0);// 总的连接数量
	private int minConnection = VerifyPoolConstant.MIN_CONNECTION_NUM;
	private int maxConnection = VerifyPoolConstant.MAX_CONNECTION_NUM;
	private int maxLifeCycleTime = VerifyPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME;
	private int checkInterval = VerifyPoolConstant.DEFAULT_CHECK_INTERVAL;
	private int waittimeout = VerifyPoolConstant.DEFAULT_TIME_OUT;
	private int socktimeout = VerifyPoolConstant.DEFAULT_SOCK_TIME_OUT;// socket连接超时
	/**
	 * Holds SOCK_CONN_TYPE_SHORT or SOCK_CONN_TYPE_NON_SHORT; setConnectionType accepts only 1 or
	 * 2, and quickInitPool picks 2.
	 */
	private int shortConnect = VerifyPoolConstant.SOCK_CONN_TYPE_NON_SHORT;// 短连接
	/**
	 * The monitor thread; initPoolDeamon interrupts and replaces it, and destroyPool interrupts
	 * it.
	 */
	private Thread checkConnection = null;
	private boolean failRetry = true;// 失败重试
	private int failRetryCount = 3;// 失败重连接

	// 连接池
	protected ConcurrentLinkedQueue<VerifyConnection> freeQueue = new ConcurrentLinkedQueue<VerifyConnection>();
	// 使用中的队列
	protected ConcurrentLinkedQueue<VerifyConnection> usedQueue = new ConcurrentLinkedQueue<VerifyConnection>();
	// 待删除的连接队列
	protected ConcurrentLinkedQueue<VerifyConnection> deleteQueue = new ConcurrentLinkedQueue<VerifyConnection>();

	// connList 包含当前所有的连接对象
	private LinkedList<VerifyConnection> connList = new LinkedList<VerifyConnection>();

	/**
	 * Private, so getInstance is the only way to obtain the pool.
	 */
	private VerifyConnectionPool() {
	}

	// 增加新的连接
	private synchronized void addNew(VerifyConnection connection) throws ConnectionPoolException {
		// Refuses once the total has reached maxConnection; the duplicate check below looks only
		// at the free queue.
		if (isPoolFull()) {
			throw new ConnectionPoolException("连接池已满,新连接无法加入连接池:" + connection.getverifyHostIp());
		}

		// 已存在
		if (freeQueue.contains(connection)) {
			throw new ConnectionPoolException("连接池中已经存在相同连接:" + connection.getCreateTime());
		}

		// Queueing, counting and listing in connList happen together under this method's lock, so
		// other synchronized methods see the three agree.
		freeQueue.add(connection);
		increaseTotalConnection();
		connList.add(connection);

		// Wakes callers blocked in turnToUsed(int), which wait on freeQueue's monitor; notifyAll
		// requires holding that monitor, hence the inner block.
		synchronized (freeQueue) {
			freeQueue.notifyAll();
		}

		VerifyHostInfo vinfo = connection.getVerifyHostInfo();
		addNewHost(vinfo);
	}

	// 在屡次新增连接时使用
	private void addNewHost(VerifyHostInfo vinfo) {

		// Linear scan with VerifyHostInfo.equals, so this method never appends a second equal
		// entry to hostList.
		boolean hostExist = false;
		int size = hostList.size();
		for (int i = 0; i < size; i++) {
			VerifyHostInfo tmpInfo = hostList.get(i);
			if (tmpInfo.equals(vinfo)) {
				hostExist = true;
				break;
			}
		}

		if (!hostExist) {
			hostList.add(vinfo);
		}
	}

	private synchronized void addUsed(VerifyConnection conn) {
		// Used when getConnection builds a connection itself: it goes straight to the used queue
		// and is counted, after getConnection has undone its temporary reservation.
		usedQueue.add(conn);
		increaseTotalConnection();
		connList.add(conn);
	}

	/**
	 * 构建连接池中的连接对象集合
	 * 
	 * @param need 需要的连接数
	 * @return 连接对象的集合
	 */
	private LinkedList<VerifyConnection> bondleCreate(int need) {

		// Marks each server already present in connList, so new connections to servers not yet
		// seen can be placed first.
		HashMap<String, Integer> serverMap = new HashMap<String, Integer>();// 服务器列表
		// 检查已存在的连接
		for (VerifyConnection connection : connList) {
			String serverKey = connection.getServerInfo();
			if (serverMap.get(serverKey) == null) {
				serverMap.put(serverKey, 1);
			}
		}

		LinkedList<VerifyConnection> availableList = new LinkedList<VerifyConnection>();// 可用连接
		VerifyConnection connection = null;
		// Makes need attempts, and failed ones return null and are skipped, so the list may be
		// shorter or empty. With existing connections to A only and new ones A, B, B, C in that
		// order, A goes last, B first, the second B last, and C first, giving C, B, A, B; callers
		// taking from the front favour new servers.
		for (int count = 0; count < need; count++) {
			connection = createNew();
			if (connection != null) {

				String serverKey = connection.getServerInfo();
				if (serverMap.get(serverKey) == null) {
					availableList.addFirst(connection);
					serverMap.put(serverKey, 1);
				} else {
					availableList.addLast(connection);
				}
			}
		}

		return availableList;
	}

	// 通过移除无效的待删除的连接
	private void clearDeleteQueue() {
		// Closes what checkFreeTime moved here; those connections are already uncounted and gone
		// from connList, so only closing remains.
		while (!deleteQueue.isEmpty()) {
			VerifyConnection connection = deleteQueue.poll();
			if (connection != null) {
				release(connection);
			}
		}
	}

	private void decreaseTotalConnection() {
		totalConnection.decrementAndGet();
	}

	public static final VerifyConnectionPool getInstance() {
		return InstanceHolder.INSTANCE;
	}

	// 获取随机的主机信息
	private VerifyHostInfo getRandHost() {
		// Uniform pick from hostList; an empty or null list throws, and createNew catches that and
		// returns null.
		int len = hostList.size();
		Random r = new Random();
		int rand = r.nextInt(len);

		return hostList.get(rand);
	}

	private void increaseTotalConnection() {
		totalConnection.incrementAndGet();
	}

	private void initKafka() {
		// Starts the kafkaProducer only when kafkaRuntime reports it usable and an address is
		// configured; otherwise it only logs.
		if (kafkaRuntime.isKafkaAvailable() && KafkaInfo.getkfkIpPort() != null) {
			kafkaProducer.getInstance().setKfkIpPort(KafkaInfo.getkfkIpPort());
			kafkaProducer.getInstance().init();
		} else {
			logger.info("do not init KafkaThread,because kafkaip is null [{}] or Jdk is 1.6 or lower",
					KafkaInfo.getkfkIpPort());
		}
	}

	// 初始化连接池
	private void initPoolConn() {
		// Closes and forgets existing connections, interrupts the old monitor, disables the pool
		// and calls StatService's destory; initPool later re-enables the pool and calls initSS.
		destroyPool();

		// 获取三倍连接
		LinkedList<VerifyConnection> availableList = bondleCreate(getMinCount() * 3);
		// Three times the minimum are attempted so the pool can still reach its minimum when some
		// hosts fail; with a minimum of 4, twelve are attempted.
		if (availableList.size() < getMinCount()) {
			logger.warn(
					"only [{}] connections returned, expecting minum is [{}]. all connections will add to connectionPool ",
					availableList.size(), getMinCount());
		}

		while (availableList.size() > 0) {
			VerifyConnection connection = availableList.pollFirst();
			// Only enough connections to reach minConnection are kept. With 12 created and a
			// minimum of 4, the first four in list order are added and the other eight are closed;
			// a connection that addNew rejects stays non-null and is closed too.
			if (isPoolLack() && connection != null) {
				try {
					addNew(connection);
					connection = null;// 连接已新增
				} catch (ConnectionPoolException ex) {
					logger.error("->hsmPool initilize(add connection to pool) failed", ex);
				}
			}

			if (connection != null) {
				this.release(connection);
			}
		}

		// Only logs; initPool decides success from the same count.
		if (getConnCount() == 0) {
			logger.error(
					"->HsmPool initilization failed, no connections established,please check host IP and port, or DNS");
		} else if (getConnCount() < getMinCount()) {
			logger.warn("->HsmPool initilization complete, connections: [{}] less than expected: [{}] ",
					getConnCount(), getMinCount());
		} else {
			logger.info("->HsmPool initilization complete, connections: [{}] ", getConnCount());
		}
	}

	// 检查连接池的守护线程
	private void initPoolDeamon() {
		// The old reference is cleared only if that thread has already stopped, but a new monitor
		// is started either way.
		if (checkConnection != null) {
			checkConnection.interrupt();
			if (!checkConnection.isAlive()) {
				checkConnection = null;
				logger.info("->old ConnectionPool deamon stopped!");
			}
		}

		// 增加连接池守护线程
		int exeInterval = this.getCheckInterval();
		// Daemon status keeps the monitor from holding the JVM open.
		checkConnection = new Thread(new CheckConnectionThread(exeInterval, this));
		checkConnection.setName("VerifyPool Monitor");
		checkConnection.setDaemon(true);
		checkConnection.start();
		logger.info("->HsmPool Monitor started, thread ID: [{}] ", checkConnection.getId());
	}

	// 初始化状态统计服务
	private void initSS() {
		StatService stat = StatService.getInstance();
		int statInterval = 900 * 1000;// 统计数据发送时间15分钟
		stat.setStatInterval(statInterval);
		stat.init();
	}

	// 当前连接数小于最小连接数
	private boolean isPoolLack() {
		return totalConnection.get() < minConnection;
	}

	// 释放连接
	private void release(VerifyConnection conn) {

		// Closes without touching the queues, counter or connList, so callers that pooled the
		// connection must uncount it themselves; close failures are logged and swallowed.
		try {
			conn.close();
		} catch (Exception e) {
			String msg = "releasing connection fail" + conn.getKey();
			logger.error(msg, e);
		}
	}

	// 释放所有连接
	private synchronized void releaseAll() {
		// Each connection taken from either queue lowers the counter before it is closed; a close
		// exception ends both loops and skips connList.clear, and the nonzero counter is then
		// logged below.
		try {
			while (!freeQueue.isEmpty()) {
				VerifyConnection conn = freeQueue.poll();
				decreaseTotalConnection();
				conn.close();
			}

			while (!usedQueue.isEmpty()) {
				VerifyConnection conn = usedQueue.poll();
				decreaseTotalConnection();
				conn.close();
			}

			connList.clear();// 释放所有的连接
		} catch (Exception e) {
			logger.error("releasing connection failed", e);
		}

		if (totalConnection.get() != 0) {
			logger.info("not all connections release sueccessfully! 上送的是连接池中连接总数totalConnection [{}] ",
					totalConnection);
		}
	}

	// 释放错误连接
	private synchronized void releaseErrorConnection(VerifyConnection conn) {
		// Acts only on a connection still in the used queue; remove's result makes sure the
		// counter drops once for it.
		if (usedQueue.contains(conn)) {
			if (usedQueue.remove(conn)) {
				decreaseTotalConnection();
				connList.remove(conn);
				release(conn);
			}
		}
	}

	// 连接放回空闲连接池
	private synchronized void turnToFree(VerifyConnection conn) {
		// The connection stays counted because it remains in the pool; it only moves from the used
		// queue to the free queue.
		usedQueue.remove(conn);
		if (!freeQueue.contains(conn)) {
			freeQueue.add(conn);
		} else {
			logger.error("insert connection to free queue stopped, cause connection already in free quee");
		}

		synchronized (freeQueue) {
			freeQueue.notifyAll();// 通知所有等待线程有可用的连接
		}
	}

	// 连接转为使用中
	private synchronized VerifyConnection turnToUsed() {

		VerifyConnection conn = null;
		try {
			// Moves the head of the free queue to the used queue under the pool lock; returns null
			// when nothing is free.
			if (freeQueue.isEmpty()) {
				return null;
			} else {
				conn = freeQueue.poll();
				usedQueue.add(conn);

				logger.debug("update connection status to used, turnToUsedTime:[{}], verifyId:[{}]",
						Util.getDateTime(), conn.getKey());
			}
		} catch (Exception e) {
			logger.error("update connection status failed, can't set inused status from free status", e);
		}

		return conn;
	}

	// 在超时时间内等待空闲连接并转为使用中
	private VerifyConnection turnToUsed(int timeout) throws InterruptedException {

		// Waits on freeQueue's monitor, which addNew and turnToFree notify, and then tries to take
		// a connection; a wakeup that finds nothing recomputes the time left from the start. With
		// timeout 5000, a wakeup after 1200 ms that finds the queue empty waits again for 3800 ms.
		// A timeout of zero or less returns null without waiting.
		long now = System.currentTimeMillis();
		VerifyConnection conn = null;
		int remaining = timeout;
		while (true) {
			if (remaining <= 0) {
				break;
			}

			synchronized (freeQueue) {
				freeQueue.wait(remaining);
			}

			remaining = timeout - (int) (System.currentTimeMillis() - now);
			// 可能是一个错误的唤醒
			conn = this.turnToUsed();

			if (conn != null) {
				return conn;
			}
		}

		return conn;
	}

	// 连接变化的检查
	public void checkConnChange(int oldCount) {
		// 重新计算当前的连接数量
		int newCount = getConnCount();
		// oldCount is an earlier count supplied by the caller; only growth goes to StatService,
		// while a drop takes the same branch as no change.
		int changeCount = newCount - oldCount;

		// Compares with the constant ceiling, not with the maxConnection set through setMaxCount.
		if (newCount == VerifyPoolConstant.MAX_CONNECTION_NUM) {
			logger.debug("VerifyConnectionPool conn count[{}] had been Max!", newCount);
			StatService.getInstance().addMessage("WARN", "VerifyConnectionPool conn count [" + newCount + "] had been Max!");
		}
		if (changeCount > 0) {
			logger.debug("VerifyConnectionPool conn count had changed!change number: [{}],total conn count:[{}]",
					changeCount, newCount);
			StatService.getInstance().addMessage("WARN", "VerifyConnectionPool conn count had changed!change number: [" + changeCount
					+ "],total conn count:[" + newCount + "]");
		} else {
			logger.debug("VerifyConnectionPool conn count not change!change number: [{}]", changeCount);
		}

	}

	// 检查空闲连接对象的有效性
	public synchronized void checkFreeTime() {

		try {
			// 当前连接池状态
			logger.info(
					"HsmPool Monitor-> current pool info: freeQueue: [{}] usedQueue: [{}] total: [{}] socket connection max life cycle is: [{}] ",
					getFreeCount(), getUsedCount(), totalConnection, maxLifeCycleTime);

			// Expired free connections are uncounted and dropped from connList here, but are
			// closed later by clearDeleteQueue in checkMinConn; iterating a ConcurrentLinkedQueue
			// while removing from it does not throw.
			Iterator<VerifyConnection> it = freeQueue.iterator();
			long time = System.currentTimeMillis();
			StringBuilder freedcons = new StringBuilder();// 删除连接信息
			while (it.hasNext()) {
				VerifyConnection conn = it.next();

				// Age is measured from creation, not from last use; with the quickInitPool limit
				// of 900000 ms, a free connection created 16 minutes ago has lifeCycle 960000 and
				// expires.
				long lifeCycle = (time - conn.getCreateTime());
				if (lifeCycle > maxLifeCycleTime) {// 超过最大生命周期

					if (freeQueue.remove(conn)) {// 重验证并只移除一次
						decreaseTotalConnection();
						connList.remove(conn);
						freedcons.append("<");
						freedcons.append(conn.getKey());
						freedcons.append(">");

						deleteQueue.add(conn);// 待删除
					}
				}
			}// while

			String strFreedcons = freedcons.toString();
			if (strFreedcons.length() > 0 && logger.isDebugEnabled()) {
				logger.debug("expired connections has cleared,current connections count: [{}] , destroy info: [{}] ",
						totalConnection, strFreedcons);// 过期连接删除
			}

			// 检查未释放的连接
			Iterator<VerifyConnection> it_used = usedQueue.iterator();
			// 删除连接信息
			freedcons = new StringBuilder();
			while (it_used.hasNext()) {
				VerifyConnection conn = it_used.next();

				// Used connections not used for over an hour are uncounted and closed at once,
				// unlike expired free ones, which wait in deleteQueue.
				long idleTime = (time - conn.getLastUsedTime());
				if (idleTime > 3600000L) {// 超过3600秒未使用
					if (usedQueue.remove(conn)) {
						decreaseTotalConnection();
						connList.remove(conn);
						freedcons.append("<");
						freedcons.append(conn.getKey());
						freedcons.append(">");

						release(conn);
					}
				}
			}

			strFreedcons = freedcons.toString();
			if (strFreedcons.length() > 0) {
				logger.warn(
						"used queue connections has cleared,because of not used for 3600 seconds, destroy info: [{}] ",
						strFreedcons);// 过期连接删除
			}
		} catch (Exception e) {
			String msg = "check minimal connection fail " + e.toString();
			logger.warn(msg, e);
		}

	}

	// 检查最小连接确保在最小连接的基础上运行
	public void checkMinConn() {
		// The shortfall below the minimum is tripled as in initPoolConn; with a minimum of 4 and 3
		// live connections, 3 are attempted. At or above the minimum, only pending deletions are
		// closed.
		int subtractor = getMinCount() - getConnCount();

		// 获取三倍连接
		subtractor *= 3;

		if (subtractor <= 0) {
			clearDeleteQueue();
			return;
		}

		LinkedList<VerifyConnection> availableList = bondleCreate(subtractor);

		// subtractor / 3 recovers the shortfall, so the warning fires only when fewer connections
		// were made than were missing.
		if (availableList.size() < subtractor / 3) {
			logger.warn(
					"only [{}] connections returned, expecting minum is [{}]. all connections will add to connectionPool ",
					availableList.size(), getMinCount());
		}

		// 新增连接信息
		StringBuilder newcons = new StringBuilder();
		while (availableList.size() > 0) {
			VerifyConnection connection = availableList.pollFirst();
			// Connections beyond the minimum are closed directly, since they were never counted.
			if (isPoolLack() && connection != null) {
				try {
					addNew(connection);

					newcons.append("<");
					newcons.append(connection.getKey());
					newcons.append(">");
				} catch (ConnectionPoolException ex) {
					logger.error("->hsmPool initilize(create connection) failed", ex);
				}
			} else if (connection != null) {
				try {
					connection.close();
				} catch (IOException ioe) {
					logger.error("releasing connection failed", ioe);
				}
			}
		}

		// 清空待删除的连接
		clearDeleteQueue();

		logger.info(
				"HsmPool Monitor add new connection,current connections count: [{}] , new connection is：[{} ]",
				totalConnection, newcons.toString());
	}

	// 连接服务器是否可用
	public boolean checkServerAvailable() {
		// Reports the first configured host to the log and to StatService when there is no pooled
		// connection and a probe fails; hostList.get(0) needs a non-empty list.
		boolean isServerAvailable = isServerAvailable();
		if (!isServerAvailable) {

			// 获取第一个服务器的信息
			VerifyHostInfo firstVerifyHostInfo = hostList.get(0);
			StringBuilder builder = new StringBuilder();
			builder.append("->can't connect to verify Server: [");
			if (firstVerifyHostInfo == null) {
				builder.append("null");
			} else {
				builder.append(((firstVerifyHostInfo.getVerifyHostName() != null) ? firstVerifyHostInfo.getVerifyHostName() : firstVerifyHostInfo.getVerifyHostIp()));
				builder.append("  ");
				builder.append(firstVerifyHostInfo.getVerifyPort());
			}
			builder.append("]");
			String firstHipInfo = builder.toString();
			logger.error(firstHipInfo);
			StatService.getInstance().addMessage("ERROR", firstHipInfo);
		}

		return isServerAvailable;
	}

	// 创建新连接
	public VerifyConnection createNew() {

		// Returns an open connection to a random host, or null when there is no host, the host has
		// no IP, or construction or connecting fails; the result is not queued or counted, so the
		// caller decides.
		VerifyConnection conn = null;
		String hostIP = null;

		VerifyHostInfo vhinfo = null;

		try {
			// 获取随机主机信息
			vhinfo = this.getRandHost();

		} catch (Exception e) {
			logger.error("VerifyConnection getRandHost is null or empty ! please check config.");
			return null;
		}

		try {
			if (connectionClass != null) {
				conn = (VerifyConnection) connectionClass.newInstance();
			} else {
				conn = new VerifyConnection();
			}

			hostIP = vhinfo.getVerifyHostIp();
			if (hostIP == null) {
				logger.error(
						"getHostIP failed, please check host IP or DNS config! VerifyHostName [{}] VerifyHostIp [{}]",
						vhinfo.getVerifyHostName(), vhinfo.getVerifyHostIp());
				return null;
			} else {
				if (shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_NON_SHORT) {// 非短连接
					if (vhinfo.getVerifyHostName() != null) {
						logger.info("get host IP: [{}] by hostName:[{}] ", hostIP, vhinfo.getVerifyHostName());
					}
				}

				conn.setverifyHostIp(hostIP);
				conn.setverifyPort(vhinfo.getVerifyPort());
				conn.setTimeout(socktimeout);// socktimeout参数设置此套接字的超时时间
				conn.setBuildTimeOut(socktimeout);

				// Short mode calls connectOnly and pooled mode calls connect.
				if (shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
					conn.connectOnly();// 连接主机
				} else {
					conn.connect();// 连接主机
				}
			}
		} catch (Exception e) {
			String msg = ("can't connect to host " + conn.getverifyHostIp() + " port " + conn.getverifyPort()
					+ " , please check network or IP/DNS config");
			logger.error(msg);
			//debug模式输出异常堆栈信息
			if (logger.isDebugEnabled()) {
				logger.debug("", e);
			}

			return null;
		}

		return conn;
	}

	// 销毁连接池
	public void destroyPool() {
		// StatService is torn down here, so a later initPool brings it back through initSS.
		this.releaseAll();

		if (checkConnection != null) {
			checkConnection.interrupt();
			if (!checkConnection.isAlive()) {
				checkConnection = null;
				logger.info("->ConnectionPool destroyed!");
			}
		}

		// 销毁连接池
		this.enabled = false;

		// 解除状态统计
		StatService.getInstance().destory();
	}

	protected VerifyConnection fetchConnection() {

		// Same as createNew apart from debug logging; the result may be null.
		VerifyConnection conn = createNew();
		if (logger.isDebugEnabled()) {
			logger.debug("->ConnectionPool 创建新的加密连接: [{}] ", conn);

		}
		return conn;
	}

	public int getCheckInterval() {
		return this.checkInterval;
	}

	// 获取连接池中的连接数
	public int getConnCount() {
		return totalConnection.get();
	}

	public VerifyConnection getConnection()
			throws ConnectionTimeoutException, ConnectionPoolException, InterruptedException {
		// Short mode hands out a fresh connection each time, possibly null, and never touches the
		// queues.
		if (shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
			return this.createNew();
		}
		VerifyConnection connection = this.turnToUsed();// 获取第一个可用连接
		if (connection == null)// 没有空闲连接可用
		{
			// 如果连接池的数量没有超过最大值，则创建新的连接
			if (this.isPoolFull()) {
				// At the maximum, the caller waits up to waittimeout ms for a returned connection
				// and gets ConnectionPoolException when none comes.
				connection = turnToUsed(this.waittimeout);
				if (connection == null) {
					logger.error(
							"->ConnectionPool exceed max count and no free one,used count [{}] , free count [{}] , max count [{}] ",
							usedQueue.size(), freeQueue.size(), getConnCount());
					throw (new ConnectionPoolException(
							"ConnectionPool exceed max count and there is no free connection"));
				} else
					return connection;
			} else {
				// The increment reserves a slot while CreateConnectionThread builds a connection
				// within waittimeout; it is undone before addUsed counts the connection, so the
				// net change is one.
				this.increaseTotalConnection();

				connection = CreateConnectionThread.createConnection(this.waittimeout, this);
				if (logger.isDebugEnabled()) {
					logger.debug("->ConnectionPool create connection: [{}] ", connection);
				}
				this.decreaseTotalConnection();
				if (connection == null)
					throw (new ConnectionTimeoutException("create connection fail"));
				else
					addUsed(connection);

			}
		}
		return connection;
	}

	public int getConnectionType() {
		return shortConnect;
	}

	public boolean isFailRetry() {
		return failRetry;
	}

	public int getFailRetryCount() {
		return failRetryCount;
	}

	// 获取当前所有连接的标识
	public ArrayList<String> getCurrentConnectionKeys() {
		// Returns null rather than a list in short mode; otherwise it returns the non-null keys of
		// every connection in connList.
		if (shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
			return null;// 短连接不需要检查
		}
		ArrayList<String> serverList = new ArrayList<String>();// 服务器列表
		// 检查已存在的连接
		for (Iterator<VerifyConnection> iterator = connList.iterator(); iterator.hasNext();) {
			VerifyConnection connection = iterator.next();
			String serverKey = connection.getKey();
			if (serverKey != null) {
				serverList.add(serverKey);
			}
		}

		return serverList;
	}

	// 获取与前一连接不同服务器的连接
	protected VerifyConnection getDistinctConnection(VerifyConnection prev)
			throws ConnectionTimeoutException, ConnectionPoolException, InterruptedException {
		VerifyConnection curr = null;
		curr = getConnection();
		if (curr == null) {
			// When getConnection yields null, the caller keeps prev.
			return prev;
		}

		if (prev == null) {
			return curr;
		}

		if (shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
			releaseConnection(prev);
			return curr;// 短连接不需要考虑是否重复
		}

		String prevServerKey = prev.getServerInfo();
		// 循环直到获取新的连接
		boolean isDistinct = false;// 是否是不同的连接
		// Retries are bounded: each connection on prev's server, or with a null server, goes back
		// to the pool before another is taken. With free connections A1, A2, B and prev on A, A1
		// and then A2 are returned to the tail and B is taken. If none differs, the last one is
		// returned anyway. Exceptions from getConnection propagate.
		for (int i = 0; i <= getConnCount() + 1; i++) {
			if (curr.getServerInfo() == null || curr.getServerInfo().equalsIgnoreCase(prevServerKey)) {
				releaseConnection(curr);
				curr = getConnection();// 重新获取
			} else {
				isDistinct = true;
			}

			if (isDistinct) {
				break;// 获取到不同的服务器连接
			}
		}

		return curr;

	}

	// 获取当前空闲连接数
	public int getFreeCount() {
		return freeQueue.size();
	}

	public List<VerifyHostInfo> getHostList() {
		// Returns the pool's own list, not a copy.
		return hostList;
	}

	public int getMaxCount() {
		return this.maxConnection;
	}

	public int getMinCount() {
		return this.minConnection;
	}

	// 运行环境信息
	public String getRuntimeInformation() {
		StringBuilder info = new StringBuilder();

		// 获取sdk版本信息
		try {
			// The version is the last path segment of the jar or directory this class was loaded
			// from; any exception here is reported as fetch-fail.
			String sdkPath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
			String sdkVersion = sdkPath.substring(sdkPath.lastIndexOf("/") + 1);
			info.append(" hsm sdk version: ");
			info.append(sdkVersion);
		} catch (Exception e) {
			info.append(" hsm sdk version: fetch-fail! ");
		}

		info.append(Util.getDateTime());
		info.append(" host ");
		info.append(HSMConstants.APP_NAME);
		info.append("  ");
		info.append(Util.getIp());
		info.append(" ");
		info.append(Util.getMacAddress());
		info.append("  connect request info:  ");
		// Needs a non-empty host list; initPool checks that before it calls here.
		VerifyHostInfo firstVerifyHostInfo = hostList.get(0);
		if (firstVerifyHostInfo == null) {
			info.append("null");
		} else {
			info.append(((firstVerifyHostInfo.getVerifyHostName() != null) ? firstVerifyHostInfo.getVerifyHostName() : firstVerifyHostInfo.getVerifyHostIp()));
			info.append("  ");
			info.append(firstVerifyHostInfo.getVerifyPort());
		}
		info.append("  min: ");
		info.append(this.minConnection);
		info.append("  max: ");
		info.append(this.maxConnection);
		info.append("  time out: ");
		info.append(this.socktimeout);
		info.append("  wait connect: ");
		info.append(this.waittimeout);
		info.append("  deamon thread interval: ");
		info.append(this.checkInterval);
		info.append("  monitor config: ");
		if (KafkaInfo.getkfkIpPort() == null) {
			info.append("null");
		} else {
			info.append(KafkaInfo.getkfkIpPort());
		}

		return info.toString();
	}

	// socket连接超时参数
	public int getSockTimeout() {
		return socktimeout;
	}

	// 获取使用中的连接数
	public int getUsedCount() {
		return usedQueue.size();
	}

	public int getWaitTimeout() {
		return waittimeout;
	}

	public int getmaxLifeCycleTime() {
		return maxLifeCycleTime;
	}

	// 初始化
	public synchronized boolean initPool() {
		// isPoolInit also needs a live connection, so a pool whose total fell to zero is rebuilt
		// here.
		if (this.isPoolInit()) {
			logger.info("socket pool already initiliazed, initilization operation abort");
			return true;// 已经初始化
		}

		if (hostList == null || hostList.size() == 0) {
			enabled = false;
			logger.error(
					"host list info is null, socket pool initiliaztion failed! please set HostList first, then initilize socket pool");
			return false;
		}

		this.initKafka();

		if (shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_NON_SHORT) {
			initPoolConn();
			initPoolDeamon();

			// Fails when not a single connection could be made, even though the monitor thread has
			// already been started.
			if (getConnCount() == 0) {
				this.enabled = false;
				return false;
			}
		} else {
			logger.info("user select short connection, socket pool will not initilize, deamons will not start");
			// Short mode only probes one connection and closes it.
			VerifyConnection verifyConn = this.createNew();
			if (verifyConn == null) {
				logger.error("verify host failed!");
				return false;
			} else {
				this.release(verifyConn);
			}
		}

		// enabled is set before the statistics and properties daemons start.
		enabled = true;

		initSS();
		int checkInterval = this.getCheckInterval();
		HsmProperties.getInstance().initPropertiesDeamon(checkInterval);

		// 发布运行时间消息到监控中心
		StatService.getInstance().addMessage("INFO", getRuntimeInformation());

		return true;
	}

	public boolean isPoolFull() {
		return totalConnection.get() >= this.maxConnection;
	}

	// 连接池状态
	public boolean isPoolInit() {
		return enabled && checkConnection != null && totalConnection.get() > 0;
	}

	public boolean isServerAvailable() {
		if (totalConnection.get() > 0) {
			return true;// 连接池已经初始化
		}

		VerifyConnection conn = null;
		boolean isServerAvailable = true;// 默认true，不影响连接池的正常使用
		try {
			conn = createNew();
		} catch (Exception e) {
			// ignore
		}

		// 获取连接失败, 服务不可用
		if (conn == null) {
			isServerAvailable = false;
		} else {
			try {
				conn.close();
			} catch (Exception e) {
				// ignore
			}
		}

		return isServerAvailable;
	}

	/**
	 * 使用默认参数快速初始化连接池
	 * 
	 * @param vhinfo 主机信息
	 */
	public boolean quickInitPool(VerifyHostInfo vhinfo) {
		if (this.isPoolInit()) {
			return true;// 已经初始化
		}

		if (vhinfo == null) {
			enabled = false;
			logger.error("host info is null, socket pool initilization failed~");
			return false;
		}

		// The host is appended even if hostList already holds an equal entry.
		if (hostList == null)
			hostList = new ArrayList<VerifyHostInfo>();
		hostList.add(vhinfo);// 添加到连接池

		// Times are in milliseconds: check every 10 minutes, a 15-minute lifetime, 5 s to wait for
		// a free connection, and a 3 s socket timeout. setMinCount runs before setMaxCount, so 4
		// is checked against the current maximum, and any value a setter rejects leaves the
		// previous one.
		this.setConnectionType(2);
		this.setCheckInterval(10 * 60 * 1000);
		this.setMinCount(4);
		this.setMaxCount(60);
		this.setmaxLifeCycleTime(15 * 60 * 1000);
		this.setWaitTimeout(5 * 1000);
		this.setSockTimeout(3 * 1000);

		return this.initPool();
	}

	public void releaseConnection(VerifyConnection conn) {
		// Null is ignored; a pooled connection in an abnormal state is removed and closed, and a
		// healthy one goes back to the free queue and wakes a waiter.
		if (conn != null) {
			if (shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
				this.release(conn);
				return;
			}

			if (!conn.isConnectNormal()) {
				if (logger.isDebugEnabled()) {
					logger.debug("->ConnectionPool release abnormal connection 上送的是连接的唯一标识 [{}] ", conn.getKey());
				}
				this.releaseErrorConnection(conn);
			} else {
				this.turnToFree(conn);
			}
		}
	}

	public synchronized void setCheckInterval(int checkInterval) {
		// Values below MIN_CHECK_INTERVAL are ignored; the interval reaches the monitor only when
		// initPoolDeamon next runs.
		if (checkInterval >= VerifyPoolConstant.MIN_CHECK_INTERVAL) {
			this.checkInterval = checkInterval;
		}
	}

	public synchronized void setConnectionType(int type) {
		// Other values are ignored; the type is read on every getConnection and releaseConnection,
		// so changing it on a live pool changes how later calls behave.
		if (type == 1 || type == 2) {
			this.shortConnect = type;
		}
	}

	public boolean setFailRetry(boolean retry) {
		// Returns the previous setting.
		boolean old = this.failRetry;
		this.failRetry = retry;

		return old;
	}

	public void setFailRetryCount(int retries) {
		// Only 1 to 32 is accepted; anything else leaves the count unchanged.
		if (retries > 0 && retries <= 32) {
			this.failRetryCount = retries;
		}
	}

	public synchronized void setHostList(List<VerifyHostInfo> hostList) {
		// Stores the caller's list itself; addNewHost and quickInitPool append to it.
		this.hostList = hostList;
	}

	public synchronized void setMaxCount(int maxCount) {
		// Only the constant ceiling is checked, so the maximum may be set below the current
		// minimum or the current total.
		if (maxCount <= VerifyPoolConstant.MAX_CONNECTION_NUM)
			this.maxConnection = maxCount;
	}

	public synchronized void setMinCount(int minCount) {
		// The minimum can only grow: a value below the current minimum or above the current
		// maximum is ignored.
		if (minCount >= this.minConnection && minCount <= this.maxConnection) {
			this.minConnection = minCount;
		}
	}

	public void setRetryCnt(int cnt) {
		// In short mode the count is always 3 whatever cnt is, and unlike setFailRetryCount no
		// range is checked.
		this.failRetryCount = this.shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT ? 3 : cnt;// 短连接
	}

	// 超时时间在createNew()中设置到连接上，最小为1000毫秒
	public synchronized void setSockTimeout(int timeout) {
		if (timeout < 1000) {
			this.socktimeout = 1000;
		} else {
			this.socktimeout = timeout;
		}
	}

	public synchronized void setWaitTimeout(int timeout) {
		// No lower bound: zero or less makes turnToUsed(int) give up at once when the pool is
		// full.
		this.waittimeout = timeout;
	}

	public synchronized void setmaxLifeCycleTime(int maxLifeCycleTime) {
		// Values below MIN_LIFECYCLE_TIME are ignored; checkFreeTime reads the limit on each pass.
		if (maxLifeCycleTime >= VerifyPoolConstant.MIN_LIFECYCLE_TIME) {
			this.maxLifeCycleTime = maxLifeCycleTime;
		}
	}
}
