/*
 * Keeps one shared pool of socket connections to HSM servers. It creates connections to hosts
 * picked at random, lends them to callers, sends command bytes over them and takes them back.
 * Connections move between freeQueue and usedQueue. connList and totalConnection track every
 * pooled connection, and deleteQueue holds expired ones until they are closed. Call setHostList
 * and the setters before initPool, or call quickInitPool. In long-connection mode, initialization
 * fills the pool to the minimum and starts a daemon monitor thread. In short-connection mode, each
 * request opens its own connection and closes it on release. The CryptoRequest methods borrow
 * connections and retry after exceptions, and the command-object variant cross-checks abnormal
 * return codes on other servers.
 */
package com.icbc.hsm.socket.pool;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.journal.kafkaRuntime;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsm.socket.base.CheckConnectionThread;
import com.icbc.hsmv.socket.base.ConnectionPoolException;
import com.icbc.hsmv.socket.base.ConnectionTimeoutException;
import com.icbc.hsmv.socket.base.HostInfo;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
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

/***
 * HSM连接池, 可用于与HSM服务器创建物理连接,发送报文并读取响应，并管理连接池和连接池守护线程
 */
public class HsmConnectionPool
{

	private Logger logger = LoggerFactory.getLogger(HsmConnectionPool.class);

	/**
	 * Set true only at the end of a successful initPool and cleared by destroyPool; isPoolInit
	 * also requires it.
	 */
	private boolean enabled = false;
	/**
	 * When non-null, createNew instantiates this class through its no-argument constructor instead
	 * of HsmConnection, so it must be HsmConnection or a subclass.
	 */
	protected Class<?> connectionClass = null;
	/**
	 * Supplied by setHostList or quickInitPool; getRandHost picks from it, and addNewHost may
	 * append to it, so the list must accept add.
	 */
	private List<HostInfo> hostList = null;

	// connection numbers in pool
	private AtomicInteger totalConnection = new AtomicInteger(0);
	/**
	 * Target that initPoolConn and checkMinConn fill up to; setMinCount can only raise it, and
	 * never above maxConnection.
	 */
	private int minConnection = HsmPoolConstant.MIN_CONNECTION_NUM;
	private int maxConnection = HsmPoolConstant.MAX_CONNECTION_NUM;
	/**
	 * Free connections whose age since creation exceeds this many milliseconds are retired by
	 * checkFreeTime.
	 */
	private int maxLifeCycleTime = HsmPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME; // ms
	private int checkInterval = HsmPoolConstant.DEFAULT_CHECK_INTERVAL;
	/**
	 * Milliseconds getConnection waits for a connection to come back once the pool is full.
	 */
	private int waittimeout = HsmPoolConstant.DEFAULT_TIME_OUT;
	private int socktimeout = HsmPoolConstant.DEFAULT_SOCK_TIME_OUT;// 发送指令超时时间
	/**
	 * Either HsmPoolConstant short or non-short; in short mode the queues, counters and monitor
	 * thread are bypassed.
	 */
	private int shortConnect = HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT;

	// 守护线程
	private Thread checkConnection = null;

	// 加密机连接异常时，可选择重试
	private boolean failRetry = true;

	// 加密机连接异常后，重试的次数
	private int failRetryCount = 3;

	// 上次实时检测 HsmServer 是否可用的时间
	long past = 0L;

	/**
	 * 连接池分配使用的关键队列
	 */
	protected ConcurrentLinkedQueue<HsmConnection> freeQueue = new ConcurrentLinkedQueue<HsmConnection>();
	/**
	 * Connections currently lent out; a pooled connection is expected to sit in either freeQueue
	 * or usedQueue, not both.
	 */
	protected ConcurrentLinkedQueue<HsmConnection> usedQueue = new ConcurrentLinkedQueue<HsmConnection>();
	/**
	 * Expired free connections that have already been taken out of the count and connList;
	 * clearDeleteQueue closes them.
	 */
	protected ConcurrentLinkedQueue<HsmConnection> deleteQueue = new ConcurrentLinkedQueue<HsmConnection>();

	/**
	 * connection Pool list收录所有的connection
	 */
	private LinkedList<HsmConnection> connList = new LinkedList<HsmConnection>();

	/**
	 * The only instance is built by InstanceHolder on the first getInstance call.
	 */
	private HsmConnectionPool()
	{
	}

	/***
	 * add connection object to connection pool manually
	 * 
	 * 手动增加连接到池子里
	 * 
	 * @param connection
	 * @throws ConnectionPoolException 
	 */
	private synchronized void addNew(HsmConnection connection) throws ConnectionPoolException
	{
		// 连接数总数量最大MaxConnection
		if (isPoolFull())
		{
			// Fires when free plus used plus reserved connections already reach maxConnection;
			// initPoolConn then closes the rejected connection.
			throw new ConnectionPoolException("连接池已满,新连接无法加入连接池:" + connection.getHostIp());
		}

		// Duplicate check relies on HsmConnection equality and only looks at the free queue.
		if (freeQueue.contains(connection))
		{
			throw new ConnectionPoolException("连接池中已经存在相同连接:" + connection.getCreateTime());
		}

		// Queue, counter and connList are updated together under this method's lock so the count
		// stays in step with the queues.
		freeQueue.add(connection);
		// 连接数加1
		increaseTotalConnection();
		connList.add(connection);

		// Wake up threads that are waiting for a connection
		synchronized (freeQueue)
		{
			// notifyAll needs the freeQueue monitor; it wakes callers blocked in turnToUsed(int)
			// so they can take this connection.
			freeQueue.notifyAll();
		}

		// Keeps hostList covering every host that has a pooled connection.
		addNewHost(connection.getHostInfo());
	}

	/**
	 * Linear scan using HostInfo equality; not synchronized itself, but its only caller, addNew,
	 * is.
	 */
	private void addNewHost(HostInfo host)
	{
		int count = hostList.size();
		boolean exist = false;

		for (int i = 0; i < count; i++)
		{
			if (hostList.get(i).equals(host))
			{
				exist = true;
				break;
			}

		}

		if (!exist)
		{
			hostList.add(host);
		}
	}

	// register a newly created connection as in use
	private synchronized void addUsed(HsmConnection connection)
	{
		// Used by getConnection for a connection created on demand, so it goes straight to the
		// used side and is counted once here.
		usedQueue.add(connection);
		increaseTotalConnection();
		connList.add(connection);
	}

	/**
	 * 创建连接，服务端标识尚未出现过的连接排在列表前面.
	 * 
	 * @param createCount
	 * @return
	 */
	private LinkedList<HsmConnection> bondleCreate(int createCount)
	{
		// Seeded with the server identifiers already present in the pool, so that new connections
		// to unseen servers can be recognized.
		HashMap<String, Object> exists = new HashMap<String, Object>();

		for (HsmConnection conn : connList)
		{
			String serverInfo = conn.getServerInfo();

			if (exists.get(serverInfo) == null)
			{
				exists.put(serverInfo, 1);
			}
		}

		LinkedList<HsmConnection> creates = new LinkedList<HsmConnection>();

		for (int i = 0; i < createCount; i++)
		{
			// createNew returns null on failure; nulls are dropped, so the list may hold fewer
			// than createCount connections.
			HsmConnection conn = createNew();

			if (conn != null)
			{
				String serverInfo = conn.getServerInfo();
				// Example: the pool already has server A and three new connections land on A, B,
				// B. A goes last giving [A], the first B goes first giving [B, A], the second B
				// goes last giving [B, A, B]. Callers take from the front and stop at the minimum,
				// so unseen servers are pooled first.
				if (exists.get(serverInfo) == null)
				{
					// 优先保证没有出现过的IP．
					creates.addFirst(conn);
					exists.put(serverInfo, 1);
				}
				else
				{
					creates.addLast(conn);
				}
			}

		}

		return creates;
	}

	/**
	 * Only closes; the counter and connList were already adjusted when checkFreeTime queued these
	 * connections.
	 */
	private void clearDeleteQueue()
	{

		HsmConnection connection = null;

		while (!deleteQueue.isEmpty())
		{
			// poll can return null if another thread drained the queue after isEmpty, hence the
			// null check.
			connection = deleteQueue.poll();
			if (null != connection)
			{
				release(connection);
			}

		}

	}

	private void decreaseTotalConnection()
	{
		totalConnection.decrementAndGet();
	}

	/**
	 * get unique connection pool instance
	 * 
	 * @return connection pool instance
	 */
	public final static HsmConnectionPool getInstance()
	{
		// Class-holder idiom: the JVM initializes InstanceHolder once, on first access, so no
		// locking is needed here.
		return InstanceHolder.INSTANCE;
	}

	/**
	 * 随机获取一个host信息
	 * 
	 * @return
	 */
	private HostInfo getRandHost()
	{

		// An empty list makes nextInt throw IllegalArgumentException, and a null list throws
		// NullPointerException; createNew and isHostAvailable catch both.
		int size = hostList.size();

		Random rand = new Random();

		int index = rand.nextInt(size);

		return hostList.get(index);
	}

	private void increaseTotalConnection()
	{
		totalConnection.incrementAndGet();
	}

	/**
	 * The Kafka producer singleton is set up only when the runtime supports it and an address is
	 * configured; otherwise the reason is logged.
	 */
	private void initKafka()
	{
		// 支持监控功能
		if (kafkaRuntime.isKafkaAvailable() && (KafkaInfo.getkfkIpPort() != null))
		{
			kafkaProducer.getInstance().setKfkIpPort(KafkaInfo.getkfkIpPort());
			kafkaProducer.getInstance().init();
		}
		else
		{
			logger.info("do not init KafkaThread,because kafkaip is null [{}] or Jdk is 1.6 or lower" , KafkaInfo.getkfkIpPort());
		}

	}

	/** 初始化连接池，只将最小数量的connection加入连接池 **/
	private void initPoolConn()
	{
		// Starts from scratch: closes existing connections, interrupts any old monitor and clears
		// enabled before new connections are made.
		destroyPool();

		// Three attempts per required connection leave room for failures and for server spread.
		// For example, a minimum of 4 tries 12 connections, and any beyond the fourth that is
		// added are closed below.
		LinkedList<HsmConnection> availableConnList = bondleCreate(getMinCount() * 3);

		if (availableConnList.size() < getMinCount())
		{
			logger.warn("only [{}] connections returned, expecting minum is [{}]. all connections will add to connectionPool ", availableConnList.size(), getMinCount());
		}

		while (availableConnList.size() > 0)
		{

			HsmConnection connection = availableConnList.pollFirst();

			// isPoolLack is rechecked for every candidate, so additions stop exactly at
			// minConnection and the rest fall through to release.
			if (isPoolLack() && connection != null)
			{
				try
				{
					addNew(connection);
				}
				catch (ConnectionPoolException e)
				{
					logger.error("->hsmPool initilize(add connection to pool) failed", e);
					release(connection);
				}
			}
			else
			{
				if (connection == null)
				{
					continue;
				}

				release(connection);
			}

		}

		// totalConnection now counts only what addNew accepted.
		if (getConnCount() == 0)
		{
			logger.error("->HsmPool initilization failed, no connections established,please check host IP and port, or DNS");
		}
		else if (getConnCount() < (getMinCount()))
		{

			logger.warn("->HsmPool initilization complete, connections: [{}] less than expected: [{}] ", getConnCount(), getMinCount());
		}
		else
		{
			logger.info("->HsmPool initilization complete, connections: [{}] ", getConnCount());
		}

	}

	/** 启动守护线程(包括监控线程) **/
	private void initPoolDeamon()
	{
		// 确保先前的守护已经退出．
		if (checkConnection != null)
		{
			// Interrupting asks the previous monitor to stop; if it is still alive afterwards, the
			// reference is simply replaced below.
			checkConnection.interrupt();

			if (!checkConnection.isAlive())
			{
				checkConnection = null;

				logger.info("->old ConnectionPool deamon stopped!");
			}
		}

		int interval = getCheckInterval();

		// The monitor receives this pool and the check interval in milliseconds.
		checkConnection = new Thread(new CheckConnectionThread(interval, this));
		checkConnection.setName("HsmPool Monitor");
		// Daemon, so the monitor never keeps the JVM alive on its own.
		checkConnection.setDaemon(true);
		checkConnection.start();

		logger.info("->HsmPool Monitor started, thread ID: [{}] ", checkConnection.getId());

	}

	/** performance and usage statistics **/
	private void initSS()
	{
		StatService ss = StatService.getInstance();
		// 15 * 60000 ms is a 15-minute statistics interval.
		ss.setStatInterval(15 * 60000);
		ss.init();
	}

	/** 判断连接池中连接数是否低于最小值．**/
	private boolean isPoolLack()
	{
		// Counts free, used and in-creation reservations together, not only idle connections.
		return totalConnection.get() < minConnection ;
	}

	/**
	 * Closes the socket only; queues, connList and the counter are left for the caller to
	 * maintain.
	 */
	private void release(HsmConnection connection)
	{
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
			String errinfo = "releasing connection fail" + connection.getKey() ;
			logger.error(errinfo , e );
		}
	}

	/**
	 * If a close throws, the catch ends both loops, leaving later connections queued and counted;
	 * the size check below then reports a non-zero total.
	 */
	private synchronized void releaseAll()
	{
		try
		{
			/** close all connections in free queue **/
			while (!freeQueue.isEmpty())
			{
				HsmConnection conn = freeQueue.poll();

				decreaseTotalConnection();

				conn.close();
			}

			while (!usedQueue.isEmpty())
			{
				HsmConnection conn = usedQueue.poll();
				decreaseTotalConnection();

				conn.close();
			}

			connList.clear();
		}
		catch (Exception e)
		{

			logger.error("releasing connection failed", e);

		}

		// Connections waiting in deleteQueue are not counted, so they do not affect this check.
		int size = totalConnection.get();

		if (size != 0)
		{
			logger.info("not all connections release sueccessfully! " + "上送的是连接池中连接总数totalConnection [{}] " , totalConnection);
		}

	}

	/**
	 * 连接异常，从连接池中移除并关闭该连接．
	 * 
	 * @param connection
	 */
	private synchronized void releaseErrorConnection(HsmConnection connection)
	{

		// Only a connection still listed as used is removed, counted down and closed; anything
		// else is ignored.
		if (usedQueue.contains(connection))
		{
			if (usedQueue.remove(connection))
			{
				decreaseTotalConnection();

				connList.remove(connection);

				release(connection);
			}

		}

	}

	/** used ---> free **/
	synchronized private void turnToFree(HsmConnection connection)
	{
		// remove is harmless if the connection is not in usedQueue; the contains check prevents
		// one connection from being queued twice as free.
		usedQueue.remove(connection);

		if (!freeQueue.contains(connection))
		{
			freeQueue.add(connection);
		}
		else
		{
			logger.error("insert connection to free queue stopped, cause connection already in free quee");
		}

		synchronized (freeQueue)
		{
			// Wakes callers waiting in turnToUsed(int) now that a connection is free.
			freeQueue.notifyAll();
		}

	}

	/**
	 * Non-blocking hand-out: takes the head of freeQueue if there is one, otherwise returns null;
	 * synchronized so poll and add happen as one step.
	 */
	private synchronized HsmConnection turnToUsed()
	{
		HsmConnection connection = null;
		try
		{

			if (!freeQueue.isEmpty())
			{
				connection = freeQueue.poll();

				usedQueue.add(connection);
			}

		}
		catch (Exception e)
		{
			logger.error("update connection status failed, can't set inused status from free status", e);

		}
		return connection;

	}

	/** wait for a free connection, if no free one after "waittimeout", return null **/
	private HsmConnection turnToUsed(int waittimeout) throws InterruptedException
	{
		// wait for free to used

		long past = System.currentTimeMillis();
		// Remaining wait in milliseconds; since the loop runs only while it is positive, wait is
		// never called with 0, which would block with no time limit.
		int wt = waittimeout;

		HsmConnection conn = null;

		// Each pass waits first and then tries the queue, so a woken caller that loses the race
		// waits again for the rest of the time. For example, with 5000 ms and a wake-up after 1200
		// ms, wt becomes 3800.
		while (wt > 0)
		{

			synchronized (freeQueue)
			{
				freeQueue.wait(wt);
			}

			long now = System.currentTimeMillis();
			// Elapsed time is measured from the start, so spurious or early wake-ups do not extend
			// the total wait.
			wt = waittimeout - (int) (now - past);

			conn = turnToUsed();

			if (conn != null)
			{
				break;
			}

		}

		return conn;
	}

	/** to request cryptographic operation from HSM, message and result are hex encoded **/
	public String CryptoRequest(String message) throws Exception
	{
		// Hex wrapper around the byte[] overload; the input must be valid hex.
		byte[] command = Hex.decode(message);
		byte[] resultByte = CryptoRequest(command);
		return Hex.toHexString(resultByte);
	}

	/**
	 * to request cryptographic operation from HSM, the response is set into the command
	 * 
	 * 
	 * @param command 需要执行的加密指令
	 * @throws Exception
	 */
	public void CryptoRequest(AbstractHsmCmd command) throws Exception
	{
		byte[] commandinByte = command.getCommandinByte();

		// An empty command is not sent: the command is given error 9997 and the method returns.
		if (commandinByte == null || commandinByte.length == 0)
		{
			command.setErrorCode("9997");
			command.setErrorMsg(command.getCommandID() + " get command input String fail! " + command.toString());
			return;
		}

		// 连接断开所支持的重试的次数

		// 默认，短连接，重试三次

		int cntRetry = 3;

		// A non-zero failRetryCount sets the limit; otherwise the default is 3 in short mode and
		// the current connection count plus one in long mode.
		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
		{
			if (failRetryCount != 0)
			{
				cntRetry = failRetryCount;
			}
		}
		else
		{
			// 默认，长连接，重试次数为当前连接数加一

			cntRetry = (failRetryCount != 0 ? failRetryCount : getConnCount() + 1);

		}

		// 初始每次为，从连接池中取一个新的连接．
		HsmConnection logicalConnection = null;

		String errinfo = null;
		String serverIpInfo = null;

		// retry flag
		boolean retry = false;

		// 记录实际的重试次数
		int rcount = 0;

		// Return code from the first server, kept for comparing answers from other servers.
		String orgReturnCode = null;

		// 算上第一次（非重试次发）

		while (true)
		{
			if (retry)
			{
				logger.info("retry sending data ![{}] of [{}] " , rcount , cntRetry );
			}

			// Cleared each pass so an error message reports null when no connection was obtained.
			serverIpInfo = null;

			try
			{
				// Passing the previous connection asks for one on a different server. On the first
				// pass it is null, so any pooled connection is taken. The previous one was released
				// already, so it is cleared first: if no connection can be had, finally must not
				// release it again.
				HsmConnection lastConnection = logicalConnection;
				logicalConnection = null;
				logicalConnection = getDistinctConnection(lastConnection);
				serverIpInfo = logicalConnection.getKey();

				// Exceptions from sending or obtaining a connection go to the catch below and
				// trigger another pass.
				byte[] reciInMessage = logicalConnection.sendAndReceive(commandinByte);

				command.setResponse(reciInMessage);

				String returnCode = command.getReturnCode();

				// 返回码异常且允许重试时，换另一种连接再发送一次
				if (!command.isReturnCodeNormal() && failRetry)
				{
					// An abnormal code may come from one faulty server, so the same bytes are sent
					// to a connection on another server for comparison.
					orgReturnCode = returnCode;
					HsmConnection firstConnection = logicalConnection;

					// getDistinctConnection prefers a different server than firstConnection; if
					// none is found, it can return a connection on the same server.
					logicalConnection = getDistinctConnection(firstConnection);
					HsmConnection secondConnection = logicalConnection;
					serverIpInfo = secondConnection.getKey();
					reciInMessage = secondConnection.sendAndReceive(commandinByte);
					command.setResponse(reciInMessage);

					String secondReturnCode = command.getReturnCode();

					// 两次错误码不同时，用第三个连接确认是哪一个连接异常
					if (secondReturnCode == null || !secondReturnCode.equalsIgnoreCase(orgReturnCode))
					{
						// The two codes differ, so a third connection settles which of the first
						// two is faulty.
						logicalConnection = getDistinctConnection(secondConnection);
						serverIpInfo = logicalConnection.getKey();
						reciInMessage = logicalConnection.sendAndReceive(commandinByte);
						command.setResponse(reciInMessage);

						returnCode = command.getReturnCode();

						// Example: the codes are X, Y and then X, so the second connection is
						// flagged; with X, Y and then Y, the first connection is flagged; any
						// other outcome flags nothing.
						if (returnCode != null && returnCode.equalsIgnoreCase(orgReturnCode))
						{
							// 与第一次结果相同，第二个连接异常
							logger.info("hsm server error detected: [{}] \n fail data: [{}] " , secondConnection.getKey(), command.toString());
							secondConnection.setConnectAbnormal();
						}
						else if (returnCode != null && returnCode.equalsIgnoreCase(secondReturnCode))
						{
							// 与第二次结果相同，第一个连接异常
							logger.info("hsm server error detected: [{}] \n fail data: [{}] " , firstConnection.getKey(), command.toString());
							firstConnection.setConnectAbnormal();
						}
						else
						{
							logger.info("hsm server error detected: [{}] [{}] [{}] \n fail data: [{}] " , firstConnection.getKey() ,
									firstConnection.getKey(), firstConnection.getKey(), command.toString());
						}
					}
					// 表决后归还前面借出的连接（被判异常的由 releaseConnection 关闭），最后一个由 finally 归还
					releaseConnection(firstConnection);
					// If the first two codes matched, logicalConnection is still secondConnection,
					// and finally will return it, so it is not released twice.
					if (secondConnection != logicalConnection)
					{
						releaseConnection(secondConnection);
					}
				}

				if (retry)
				{
					logger.info("retry sending data to HSM successful");
				}

				// The command keeps the response from the last connection used, whichever vote
				// branch ran.
				break;

			}
			catch (Exception e)
			{
				// Any exception, including failure to get a connection, marks the command with
				// 9990 and requests another pass.
				String str = "failed socket :" + serverIpInfo + " error info:" + e.getMessage();
				errinfo = str;
				logger.error(str);

				// 报文异常或连接异常（当前连接）
				command.setErrorCode("9990");
				command.setErrorMsg(command.getCommandID() + " " + errinfo);

				retry = true;
			}
			finally
			{
				// Runs before the break as well, so the last borrowed connection goes back to the
				// pool on success too.
				if (logicalConnection != null)
				{
					releaseConnection(logicalConnection);
				}
			}

			// 避免陷入死循环
			if (!retry)
			{
				break;
			}

			// 重试次数达到上限时退出
			if (rcount++ > cntRetry)
			{
				break;
			}

		}

		// rcount counts failed passes, so the command is logged whenever any attempt failed, even
		// if a later one succeeded.
		if (rcount >= 1)
		{
			logger.error("retry message [{}] times : [{}] " , rcount, Hex.toHexString(commandinByte));
		}
	}

	/**
	 * to request cryptographic operation from HSM
	 * 
	 * @param commandInByte 需要执行的加密指令
	 * @return response result from HSM
	 * @throws Exception 
	 */
	public byte[] CryptoRequest(byte[] commandInByte) throws Exception
	{

		// 连接断开所支持的重试的次数

		// 默认，短连接，重试三次

		int cntRetry = 3;

		// Same retry limit rule as the command-object overload.
		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
		{
			if (failRetryCount != 0)
			{
				cntRetry = failRetryCount;
			}
		}
		else
		{
			// 默认，长连接，重试次数为当前连接数加一

			cntRetry = (failRetryCount != 0 ? failRetryCount : getConnCount() + 1);

		}

		// 初始每次为，从连接池中取一个新的连接．
		HsmConnection logicalConnection = null;

		String errinfo = null;
		String serverIpInfo = null;

		// retry flag
		boolean retry = false;

		// 记录实际的重试次数
		int rcount = 0;

		// 整个处理过程的返回结果
		byte[] reciInMessage = null;

		// 算上第一次（非重试次发）

		while (true)
		{
			if (retry)
			{
				logger.info("retry sending data! [{}] of [{}] " , rcount , cntRetry);
			}

			serverIpInfo = null;

			try
			{
				// A plain pooled connection is used; unlike the command-object variant, no
				// different server is sought on retry.
				logicalConnection = getConnection();

				serverIpInfo = logicalConnection.getKey();

				reciInMessage = logicalConnection.sendAndReceive(commandInByte);

				if (retry)
				{
					logger.info("retry sending data to HSM successful");
				}

				break;
			}
			catch (Exception e)
			{
				errinfo = "failed socket info:" + serverIpInfo;
				logger.error(errinfo);

				// SocketTimeoutException and SocketException are both IOException subtypes, so
				// they must be tested before IOException to be reported separately.
				if (e instanceof SocketTimeoutException)
				{
					errinfo = " SocketTimeoutException! \n " + e.getMessage();

					logger.error(errinfo);
				}
				else if (e instanceof SocketException)
				{
					errinfo = " SocketException! \n " + e.getMessage();

					logger.error(errinfo);
				}
				else if (e instanceof IOException)
				{
					errinfo = " IOException! \n " + e.getMessage();

					logger.error(errinfo);
				}
				else
				{
					// Errors outside the IO hierarchy also get a stack trace on standard error.
					e.printStackTrace();
					errinfo = " other exception! \n " + e.toString();
					logger.error(errinfo);
				}

				retry = true;

			}
			finally
			{
				if (logicalConnection != null)
				{
					releaseConnection(logicalConnection);
					// released: a retry whose getConnection fails must not release it again
					logicalConnection = null;
				}
			}

			// 避免陷入死循环
			if (!retry)
			{
				break;
			}

			// 重试次数达到上限时退出
			if (rcount++ > cntRetry)
			{
				break;
			}

		}

		if (rcount >= 1)
		{
			logger.error("retry message [{}] times : [{}] " , rcount , Hex.toHexString(commandInByte) );
		}

		// Failures are only logged; after the last failed attempt this returns null instead of
		// throwing.
		return reciInMessage;
	}

	/**
	 * to send a crytographic request to a hsm connection and get response from this connection, will not retry on connection fail or unavailable. the connection is released afterwards
	 * 加密请求，不自动重试，请求结束后释放连接
	 * 
	 * 
	 * @param connection
	 * @param command
	 */
	public void CryptoRequestOnly(HsmConnection connection, AbstractHsmCmd command)
	{
		// The connection comes from the caller and is given back to the pool in finally whatever
		// happens.
		byte[] commandInByte = command.getCommandinByte();

		String errinfo = null;
		String serverIpInfo = null;

		// 整个处理过程的返回结果
		byte[] reciInMessage = null;

		try
		{
			// A null connection fails here with NullPointerException, which the generic branch
			// logs; finally skips the release.
			serverIpInfo = connection.getKey();
			reciInMessage = connection.sendAndReceive(commandInByte);

			command.setResponse(reciInMessage);

		}
		catch (Exception e)
		{
			errinfo = "failed socket info:" + serverIpInfo;
			logger.error(errinfo);

			if (e instanceof SocketTimeoutException)
			{
				errinfo = " SocketTimeoutException! \n " + e.getMessage();

				logger.error(errinfo);
			}
			else if (e instanceof SocketException)
			{
				errinfo = " SocketException! \n " + e.getMessage();

				logger.error(errinfo);
			}
			else if (e instanceof IOException)
			{
				errinfo = " IOException! \n " + e.getMessage();

				logger.error(errinfo);
			}
			else
			{
				e.printStackTrace();
				errinfo = " other exception! \n " + e.toString();
				logger.error(errinfo);
			}

		}
		finally
		{

			if (connection != null)
			{
				releaseConnection(connection);
			}

		}

	}

	/**
	 * 检测连接池中连接数是否变化
	 * 
	 * @param conncount
	 */
	public void checkConnChange(int conncount)
	{
		int newConnCount = getConnCount();
		int changeNum = newConnCount - conncount;

		// Compares against the constant HsmPoolConstant limit, not the configured maxConnection.
		if (newConnCount == HsmPoolConstant.MAX_CONNECTION_NUM)
		{
			logger.debug("hsmConnectionPool conn count[{}] had been Max!" , newConnCount);
			StatService.getInstance().addMessage("WARN", "hsmConnectionPool conn count [" + newConnCount + "] had been Max!");
		}

		// Example: the previous count is 4 and the current one is 6, so changeNum is 2 and a WARN
		// message goes to StatService; decreases are only debug-logged.
		if (changeNum <= 0)
		{
			logger.debug("hsmConnectionPool conn count not change!change number: [{}]" , changeNum);
		}
		else
		{
			logger.debug("hsmConnectionPool conn count had changed!change number: [{}],total conn count:[{}]" , changeNum , newConnCount);
			StatService.getInstance().addMessage("WARN", "hsmConnectionPool conn count had changed!change number: [" + changeNum + "],total conn count:[" + newConnCount + "]");
		}
	}

	/**
	 * 检测连接生命周期
	 */
	public synchronized void checkFreeTime()
	{
		try
		{

			logger.info("HsmPool Monitor check(connection)FreeTime start -> current pool info: freeQueue: [{}] usedQueue: [{}] total: [{}] socket connection max life cycle is: [{}] " ,
					getFreeCount(), getUsedCount(), totalConnection, maxLifeCycleTime);

			// 检测freeQueue中连接生命周期
			Iterator<HsmConnection> it = freeQueue.iterator();
			// One timestamp serves both scans.
			long now = System.currentTimeMillis();
			StringBuilder destroyInfo = new StringBuilder();
			while (it.hasNext())
			{
				HsmConnection conn = it.next();

				// Free connections age from creation time, not last use.
				long life = now - conn.getCreateTime();

				// Example: with a lifetime of 900000 ms, a connection created 16 minutes ago has
				// life 960000 and is retired.
				if (life > maxLifeCycleTime)
				{

					// 移除连接
					boolean result = freeQueue.remove(conn);

					// ConcurrentLinkedQueue iterators are weakly consistent, so removing during
					// iteration does not throw ConcurrentModificationException.
					if (result)
					{

						// The count drops now so checkMinConn sees the shortfall, while closing is
						// left to clearDeleteQueue.
						decreaseTotalConnection();
						connList.remove(conn);
						// 添加详细日志
						destroyInfo.append("<");
						destroyInfo.append(conn.getKey());
						destroyInfo.append(">");
						// 放入待删除队列
						deleteQueue.add(conn);
					}
				}
			}

			if (destroyInfo.length() > 0 && logger.isDebugEnabled())
			{
				logger.debug("expired connections has cleared,current connections count: [{}] , destroy info: [{}] " , totalConnection , destroyInfo.toString());
			}

			// 检测usedQueue中连接生命周期
			Iterator<HsmConnection> usedit = usedQueue.iterator();
			StringBuilder destroyUsedInfo = new StringBuilder();
			while (usedit.hasNext())
			{
				HsmConnection conn = usedit.next();

				// Lent connections are judged by time since last use; 1000 * 60 * 60 ms is one
				// hour.
				long life = now - conn.getLastUsedTime();
				// 一个小时未使用，无论如何清理
				if (life > 1000 * 60 * 60L)
				{

					// 移除连接,并关闭连接
					boolean result = usedQueue.remove(conn);

					if (result)
					{

						decreaseTotalConnection();
						connList.remove(conn);
						// 添加详细日志
						destroyUsedInfo.append("<");
						destroyUsedInfo.append(conn.getKey());
						destroyUsedInfo.append(">");
						// 关闭连接
						release(conn);
					}
				}
			}
			// 添加详细日志
			if (destroyUsedInfo.length() > 0)
			{
				logger.warn("used queue connections has cleared,because of not used for 3600 seconds, destroy info: [{}] " , destroyUsedInfo.toString());
			}

		}
		catch (Exception e)
		{
			String errmsg = "check minimal connection fail " + e.toString();
			logger.warn(errmsg , e);
		}
	}

	/**
	 * 检测加密机是否可用, 不可用时记录日志并上报.
	 * */
	public boolean checkHostAvailable()
	{

		// Probes a randomly chosen host with a 100 ms connect timeout.
		boolean result = isHostAvailable();

		if (!result)
		{
			// The message names the first configured host, whichever host the probe picked.
			HostInfo host = hostList.get(0);
			StringBuilder errinfo = new StringBuilder();
			errinfo.append("->can't connect to Hsm Server: [");

			if (host == null)
			{
				errinfo.append("null");
			}
			else
			{
				String name = host.getHostName() != null ? host.getHostName() : host.getHostIp();
				errinfo.append(name);
				errinfo.append("  ");
				errinfo.append(host.getPort());
			}

			errinfo.append("]");

			logger.error(errinfo.toString());

			StatService.getInstance().addMessage("ERROR", errinfo.toString());
		}

		return result;
	}

	/**
	 * 补充连接池连接数(在配置的最小值范围内补充), 并清除待删除的连接
	 */
	public void checkMinConn()
	{
		// 确保每次需要生成３倍的路数
		int createCount = (getMinCount() - getConnCount()) * 3;

		// 判断连接池是否需要增加连接池
		if (createCount <= 0)
		{
			// 无需增加连接，仅清除需要删除的连接
			clearDeleteQueue();
			// Nothing to add: only expired connections queued by checkFreeTime are closed.
			return;
		}

		// 连接池中有需要增加的连接
		LinkedList<HsmConnection> availableConnList = bondleCreate(createCount);

		// Example: a minimum of 4 with 2 connections gives createCount 6; fewer than 6 / 3 = 2
		// successful creations triggers the warning.
		if (availableConnList.size() < createCount / 3)
		{
			logger.warn("only [{}] connections returned, expecting minum is [{}]. all connections will add to connectionPool", availableConnList.size(), getMinCount());
		}

		// 添加详细日志信息
		StringBuilder creInfo = new StringBuilder();

		while (availableConnList.size() > 0)
		{

			HsmConnection connection = availableConnList.pollFirst();

			// 检测连接池中连接数是否低于最小值
			if (isPoolLack() && connection != null)
			{
				// isPoolLack is rechecked for every candidate, so the pool is filled only up to
				// minConnection.
				try
				{
					addNew(connection);
					// 添加详细日志
					creInfo.append("<");
					creInfo.append(connection.getKey());
					creInfo.append(">");
				}
				catch (ConnectionPoolException e)
				{

					logger.error("->hsmPool initilize(create connection) failed", e);
					continue;
				}
			}
			else
			{
				if (connection == null)
				{
					continue;
				}

				try
				{
					// Surplus connections beyond the minimum are closed directly.
					connection.close();
				}
				catch (IOException e)
				{

					logger.error("releasing connection failed", e);
				}

			}

		}

		// 同时清除需要删除的连接
		clearDeleteQueue();

		logger.info("HsmPool Monitor add new connection,current connections count: [{}] , new connection is：[{}] " , totalConnection , creInfo.toString());

	}

	/**
	 * 创建新的连接
	 * 
	 * @return
	 */
	public HsmConnection createNew()
	{
		HsmConnection conn = null;
		HostInfo host = null;
		try
		{
			// Any failure to pick a host, such as an empty or null list, ends creation with null.
			host = getRandHost();
		}
		catch (Exception e)
		{
			logger.error("HsmConnection getRandHost is null or empty ! please check config.");
			return null;
		}

		try
		{
			if (connectionClass != null)
			{
				// Needs an accessible no-argument constructor; an instantiation failure is caught
				// below.
				conn = (HsmConnection) connectionClass.newInstance();
			}
			else
			{
				conn = new HsmConnection();
			}

			String hostIP = host.getHostIp();

			if (hostIP == null)
			{
				logger.error("getHostIP failed, please check host IP or DNS config");
				conn = null;
				return conn;
			}

			if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT)
			{
				if (host.getHostName() != null)
					logger.info("get host IP: [{}] by hostName: [{}] " , hostIP , host.getHostName());

			}

			// The socket timeout is copied from the pool when the connection is created; later
			// setSockTimeout calls do not reach existing connections.
			conn.setHostIp(hostIP);
			conn.setPort(host.getPort());
			conn.setTimeout(getSockTimeout());

			// Short mode calls connectOnly, long mode calls connect.
			if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
			{
				// connection to HSM to verify host IP and Port
				conn.connectOnly();
			}
			else
			{
				conn.connect();
			}

		}
		catch (Exception e)
		{
			String errinfo = "can't connect to host " + conn.getHostIp() + " port " + conn.getPort() + " , please check network or IP/DNS config. reason: " + e.getMessage();

			// null is the failure signal: bondleCreate skips it and getConnection throws
			// ConnectionTimeoutException.
			conn = null;

			logger.error(errinfo);

			if (logger.isDebugEnabled())
			{
				logger.debug( "" , e );
			}
		}
		return conn;
	}

	/** 注销连接池 **/
	public void destroyPool()
	{
		// Statistics are logged first because getPoolStat reads connList, which releaseAll clears.
		loggingPoolStat();

		releaseAll();

		// 确保先前的守护已经退出．
		if (checkConnection != null)
		{
			checkConnection.interrupt();

			if (!checkConnection.isAlive())
			{
				checkConnection = null;
				logger.info("->ConnectionPool destroyed!");
			}

		}

		enabled = false;

		// Statistics service is stopped too; initPool starts it again through initSS.
		StatService.getInstance().destory();
	}

	/**
	 * get a new connection object, if fail to create with pre-defined error info, and null returned
	 * 
	 * @return connection object or null
	 */
	protected HsmConnection fetchConnection()
	{

		// The connection is neither queued nor counted; the caller owns it.
		HsmConnection connection = createNew();

		if (logger.isDebugEnabled())
		{
			logger.debug( ">ConnectionPool 创建新的加密连接: [{}] " , connection);
		}

		return connection;
	}

	public int getCheckInterval()
	{
		return checkInterval;
	}

	public int getConnCount()
	{
		return totalConnection.get();
	}

	/** 可用于观察连接的详细性能 **/
	public String getConnStat(String connKey)
	{

		return StatService.getInstance().getPerformanceSummary(connKey, null);

	}

	public HsmConnection getConnection() throws ConnectionTimeoutException, ConnectionPoolException, InterruptedException
	{
		// short connection, create new connection every time
		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
		{
			// Short mode: a fresh connection outside the queues and counter; it may be null if
			// creation failed.
			return createNew();
		}

		HsmConnection connection = turnToUsed();

		if (connection == null)
		{
			// Pool at capacity: block for up to waittimeout ms until a connection is released.
			if (isPoolFull())
			{
				connection = turnToUsed(waittimeout);

				if (connection == null)
				{
					logger.error("->ConnectionPool exceed max count and no free one,used count [{}] , free count [{}] , max count [{}] " , usedQueue.size() , freeQueue.size() , getConnCount() );
					throw new ConnectionPoolException("ConnectionPool exceed max count and there is no free connection");
				}
				else
				{
					return connection;
				}
			}
			else
			{
				// Reserves a slot during the slow connect so concurrent isPoolFull checks see it;
				// it is returned right after, because addUsed counts the connection again.
				increaseTotalConnection();

				connection = createNew();
				if (logger.isDebugEnabled())
				{
					logger.debug( "->ConnectionPool create connection: [{}] " , connection);
				}

				decreaseTotalConnection();

				if (connection == null)
				{
					throw new ConnectionTimeoutException("create connection fail");
				}
				else
				{
					// Registered as used and counted, so releaseConnection later moves it to the
					// free queue.
					addUsed(connection);
				}

			}
		}

		return connection;

	}

	public int getConnectionType()
	{
		return shortConnect;
	}

	/**
	 * 获取所有连接对应服务器的标识
	 * 
	 * @return
	 */
	public ArrayList<String> getCurrentConnectionKeys()
	{

		// 短连接情况下，不监控
		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
		{
			return null;
		}

		ArrayList<String> results = new ArrayList<String>();

		for (HsmConnection conn : connList)
		{

			// One entry per connection, so a server with several connections appears several
			// times.
			String serverInfo = conn.getServerInfo();

			if (serverInfo != null)
			{
				results.add(serverInfo);
			}
		}

		return results;
	}

	/**
	 * 获取指定服务端上的连接标识
	 * 
	 * @return
	 */
	public ArrayList<String> getCurrentConnectionKeys_ServerInfo(String serverinfo)
	{

		// 短连接情况下，不监控
		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
		{
			return null;
		}

		ArrayList<String> results = new ArrayList<String>();

		String name = null;

		for (HsmConnection conn : connList)
		{
			name = conn.getKey();
			// Matches servers case-insensitively and returns the per-connection keys, not the
			// server identifiers.
			if (name != null && conn.getServerInfo().equalsIgnoreCase(serverinfo))
			{
				results.add(name);
			}
		}

		return results;
	}

	/**
	 * 
	 * 更换连接通道。
	 * 
	 * 根据上次使用的的连接来获取一个新的连接，使得连接更新为另外一种连接IP．
	 * 
	 * @param lastUsedConnection
	 * 
	 * @return
	 * @throws InterruptedException 
	 * @throws ConnectionPoolException 
	 * @throws ConnectionTimeoutException 
	 */
	public HsmConnection getDistinctConnection(HsmConnection lastUsedConnection) throws ConnectionTimeoutException, ConnectionPoolException, InterruptedException
	{

		// Exceptions from getConnection, such as a full pool after the wait, propagate to the
		// caller.
		HsmConnection currentConnecton = getConnection();
		// 没有新的连接时
		if (currentConnecton == null)
		{
			// Without a new connection, the previous connection is handed back as it is.
			return lastUsedConnection;
		}

		// 没有旧的连接时
		if (lastUsedConnection == null)
		{
			return currentConnecton;
		}

		// 短链接，不管新旧连接，使用新链接
		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
		{
			// 释放旧的短连接
			releaseConnection(lastUsedConnection);
			return currentConnecton;
		}
		else
		{

			// key为 连接物理标识．不是唯一标识
			String oldKey = lastUsedConnection.getServerInfo();
			// 服务端标识是否符合条件
			boolean serverflag = false;
			// Bounds the retries so a pool whose connections all sit on one server cannot loop
			// forever.
			int count = 0;
			while (true)
			{
				String newKey = currentConnecton.getServerInfo();

				// 若可以满足
				if (newKey != null && !newKey.equalsIgnoreCase(oldKey))
				{
					serverflag = true;
				}
				else
				{
					// 服务端标识没有满足，归还连接，重新申请．
					releaseConnection(currentConnecton);
					// turnToFree appends at the tail and turnToUsed takes from the head, so with
					// several free connections the next one tried is a different connection.
					currentConnecton = getConnection();
				}

				// Example: with 4 pooled connections, count runs from 0 to 5 before 5 > 4 exits,
				// so up to 6 connections are tried.
				if (serverflag)
				{
					// 服务标识符满足条件
					return currentConnecton;
				}
				else if (count++ > getConnCount())
				{
					// 超过最多循环次数，退出
					break;
				}
				// 重复循环
			}

		}

		// Reached only after the bound; the connection may be on the same server as
		// lastUsedConnection.
		return currentConnecton;
	}

	public int getFreeCount()
	{
		return freeQueue.size();
	}

	/**
	 * Returns the live list rather than a copy, so changes by the caller affect host selection.
	 */
	public List<HostInfo> getHostList()
	{
		return this.hostList;
	}

	public int getMaxCount()
	{
		return maxConnection;
	}

	public int getMinCount()
	{
		return minConnection;
	}

	/** 返回连接池中每个连接的详细性能 **/
	public ArrayList<String> getPoolStat()
	{
		// 短连接情况下，不监控
		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
		{
			return null;
		}

		ArrayList<String> pooStat = new ArrayList<String>();

		// Non-null here because short mode already returned above.
		ArrayList<String> currentKeys = getCurrentConnectionKeys();

		StatService ss = StatService.getInstance();

		for (String key : currentKeys)
		{
			String curStat = ss.getPerformanceSummary(key, null);

			if (curStat != null)
			{
				pooStat.add(curStat);
			}
		}

		return pooStat;
	}

	/**
	 * @return 依赖jar包, 当前时间, 运行平台ip, 连接的服务器等, 连接池属性及kafka配置.
	 * 
	 */
	public String getRuntimeInformation()
	{
		StringBuilder buffer = new StringBuilder();

		// 版本信息
		try
		{
			// Last path segment of the code source location, normally the jar file name, is
			// reported as the version; any failure is reported as fetch-fail.
			String loc = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
			String jarfiles = loc.substring(loc.lastIndexOf("/") + 1);

			buffer.append(" hsm sdk version: ");
			buffer.append(jarfiles);
		}
		catch (Exception e)
		{
			buffer.append(" hsm sdk version: fetch-fail! ");
		}

		// 当前时间
		buffer.append(Util.getDateTime());
		// hostIP
		buffer.append(" host ");
		buffer.append(HSMConstants.APP_NAME);
		String ip = Util.getIp();
		String mac = Util.getMacAddress();
		buffer.append("  ");
		buffer.append(ip);
		buffer.append(" ");
		buffer.append(mac);
		// hsm information
		buffer.append("  connect request info:  ");
		// Relies on a non-empty host list, which initPool checks before calling this.
		HostInfo host = hostList.get(0);
		if (host == null)
		{
			buffer.append("null");
		}
		else
		{
			String name = host.getHostName() != null ? host.getHostName() : host.getHostIp();
			buffer.append(name);
			buffer.append("  ");
			buffer.append(host.getPort());
		}

		// pool inilization info
		buffer.append("  min: ");
		buffer.append(minConnection);
		buffer.append("  max: ");
		buffer.append(maxConnection);
		buffer.append("  time out: ");
		buffer.append(socktimeout);
		buffer.append("  wait connect: ");
		buffer.append(waittimeout);
		buffer.append("  deamon thread interval: ");
		buffer.append(checkInterval);
		// monitor
		buffer.append("  monitor config: ");
		if (KafkaInfo.getkfkIpPort() == null)
		{
			buffer.append("null");
		}
		else
		{
			buffer.append(KafkaInfo.getkfkIpPort());
		}

		return buffer.toString();
	}

	/** JDK socket setSoTimeout **/
	public int getSockTimeout()
	{

		return socktimeout;
	}

	public int getUsedCount()
	{
		return usedQueue.size();
	}

	public int getWaitTimeout()
	{
		return waittimeout;
	}

	public int getmaxLifeCycleTime()
	{
		return maxLifeCycleTime;
	}

	public synchronized boolean initPool()
	{
		// Already running, so a repeat call leaves the pool untouched and reports success.
		if (isPoolInit())
		{
			logger.info("socket pool already initiliazed, initilization operation abort");
			return true;
		}

		// The host list must be set first; without it nothing else is initialized.
		if (hostList == null || hostList.size() == 0)
		{

			enabled = false;
			logger.error("host list info is null, socket pool initiliaztion failed! please set HostList first, then initilize socket pool");
			return false;
		}

		initKafka();

		if (kafkaRuntime.isKafkaAvailable() && (KafkaInfo.getkfkIpPort() != null))
		{
			logger.info("kafkaRuntime.isKafkaAvailable [{}] kafkaip [{}] " ,  kafkaRuntime.isKafkaAvailable() , KafkaInfo.getkfkIpPort());
		}

		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT)
		{
			// 初始化连接池
			initPoolConn();

			// 初始化连接池守护线程
			initPoolDeamon();

			// Even a single connection counts as success; zero connections fails initialization.
			if (getConnCount() == 0)
			{
				enabled = false;
				return false;
			}
		}
		else
		{
			// 短连接情况
			logger.info("user select short connection, socket pool will not initilize, deamons will not start");

			// verify host IP and port

			HsmConnection connection = createNew();

			// Short mode only verifies that a host accepts a connection, then closes it.
			if (connection == null)
			{

				logger.error("verify host failed!");

				return false;
			}
			else
			{
				release(connection);
			}

		}

		enabled = true;

		// 统计工具
		initSS();

		int intervalInMillSec = getCheckInterval();
		// The properties daemon uses the same interval as the pool monitor.
		HsmProperties.getInstance().initPropertiesDeamon(intervalInMillSec);

		// System info and monitor info

		StatService.getInstance().addMessage("INFO", getRuntimeInformation());

		return true;

	}

	/** 判断加密机是否可用, 连接超时设置为100ms **/
	public boolean isHostAvailable()
	{
		HsmConnection connection = null;
		boolean result = false;
		try
		{

			HostInfo host = getRandHost();

			// Always a plain HsmConnection, whatever connectionClass is set.
			connection = new HsmConnection();

			String hostIP = host.getHostIp();

			if (hostIP == null)
			{

				return false;
			}

			connection.setHostIp(hostIP);
			connection.setPort(host.getPort());
			// connection to HSM to verify host IP and Port
			connection.setConnectTimeout(100);
			connection.connectOnly();
			connection.close();

			result = true;

		}
		catch (Exception e)
		{

		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (IOException e)
				{
				}
			}

		}

		return result;
	}

	/**
	 * 判断连接池，连接是否达到最大的个数．
	 * <br>
	 * */
	public boolean isPoolFull()
	{
		// 连接数总数量最大MaxConnection

		int size = totalConnection.get();

		// Counts free and used connections plus any slot reserved during creation in
		// getConnection.
		return size >= maxConnection ;
	}

	/**
	 * 判断连接池是否已经初始化.
	 * <br>
	 * 初始化完成的判断标注： 连接池的启用标识：enabled, 及守护的线程与连接的个数.
	 * */
	public boolean isPoolInit()
	{
		// All three must hold; for example, a short-mode pool keeps totalConnection at 0, so this
		// stays false there.
		return enabled && checkConnection != null && totalConnection.get() > 0;
	}

	public boolean isServerAvailable()
	{
		boolean available = false;
		// 连接池存在可用加密机连接
		if (totalConnection.get() > 0)
		{
			available = true;
		}
		else
		{
			// 实时获取HSM状态
			long now = System.currentTimeMillis();
			// 判断是否超过15秒
			if (now - past > 15000)
			{
				// The timestamp is moved before probing, so at most one probe runs per 15 seconds
				// and other calls in that window return false.
				past = now;
				boolean status = isHostAvailable();
				if (status)
				{
					available = true;
				}

			}
		}

		return available;
	}

	/** 将当前连接池的使用情况写到日志文件中 **/
	public void loggingPoolStat()
	{
		ArrayList<String> stats = getPoolStat();

		if (stats != null && stats.size() != 0)
		{
			// Starts with 4 KB of capacity.
			StringBuilder buf = new StringBuilder(1024 * 4);

			buf.append("[HSM pool stat]\n");

			for (String str : stats)
			{
				buf.append(str);
				buf.append("\n");
			}

			logger.info(buf.toString());
		}

	}

	/**
	 * initialize the pool with a single host info and default settings.
	 * 
	 * 测试环境适合快速初始化连接池
	 * 
	 * @param host
	 * @return true or false
	 */
	public boolean quickInitPool(HostInfo host)
	{
		if (isPoolInit())
		{
			return true;
		}

		if (host == null)
		{
			enabled = false;
			logger.error("host info is null, socket pool initilization failed~");
			return false;
		}

		if (hostList == null)
			hostList = new ArrayList<HostInfo>();

		// The host is appended, so repeated calls can list the same host more than once.
		hostList.add(host);

		// Type 2 is one of the two values setConnectionType accepts.
		setConnectionType(2);
		setCheckInterval(600000);// 10 minutes
		// setMinCount runs before setMaxCount, so 4 is checked against the existing maximum and is
		// ignored if it is lower than the current minimum.
		setMinCount(4);
		setMaxCount(60);
		setmaxLifeCycleTime(900000);// 15 minutes
		setWaitTimeout(5000);
		setSockTimeout(3000);

		return initPool();

	}

	public void releaseConnection(HsmConnection connection)
	{
		if (connection != null)
		{

			// 释放短链接
			if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT)
			{
				// Short-mode connections are never pooled, only closed.
				release(connection);
				return;
			}

			if (!connection.isConnectNormal())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("->ConnectionPool release abnormal connection 上送的是连接的唯一标识 [{}] " , connection.getKey());
				}
				// A connection whose isConnectNormal is false is removed from the pool and closed
				// instead of being reused.
				releaseErrorConnection(connection);
				return;
			}

			turnToFree(connection);
		}
	}

	/**
	 * the interval check connection
	 * 
	 * @param interval
	 */
	public synchronized void setCheckInterval(int interval)
	{
		// Smaller values are ignored silently, keeping the previous interval.
		if (interval >= HsmPoolConstant.MIN_CHECK_INTERVAL)
			this.checkInterval = interval;
	}

	/**
	 * 长连接，短连接设定, 只接受 1 或 2.
	 * 
	 * @param shortConnectionType
	 */
	public synchronized void setConnectionType(int shortConnectionType)
	{

		// Any other value is ignored and the previous mode stays.
		if (shortConnectionType == 1 || shortConnectionType == 2)
		{
			this.shortConnect = shortConnectionType;
		}
	}

	/**
	 * 
	 * 设置连接异常后是否尝试重新发送报文．
	 * 
	 * @param tryfail
	 * @return 原来的设定值
	 */
	public boolean setFailRetry(boolean tryfail)
	{
		// Returns the old value so a caller can restore it afterwards.
		boolean og = failRetry;
		failRetry = tryfail;
		return og;
	}

	/**
	 * 
	 * 当连接异常后是否尝试重新发送报文，设定重试的次数．
	 * 
	 * @param count
	 */
	public void setFailRetryCount(int count)
	{

		// 只接受 1 到 32 之间的重试次数
		if (count > 0 && count <= 32)
		{

			// Counts outside 1 to 32 are ignored.
			failRetryCount = count;
		}

	}

	/**
	 * 设置hsm主机列表
	 * 
	 * @param hostlist
	 */
	public synchronized void setHostList(List<HostInfo> hostlist)
	{
		// The list is stored as given, not copied; it must be set before initPool.
		this.hostList = hostlist;
	}

	public synchronized void setMaxCount(int maxCount)
	{
		// 加密连接池最大连接数
		if (maxCount <= HsmPoolConstant.MAX_CONNECTION_NUM)
			this.maxConnection = maxCount;
	}

	public synchronized void setMinCount(int minCount)
	{
		// 加密连接池最小连接数
		if (minCount >= this.minConnection && minCount <= this.maxConnection)
			this.minConnection = minCount;
	}

	public synchronized void setSockTimeout(int timeout)
	{
		// Values below 1000 ms are raised to 1000.
		if (timeout < 1000)
		{
			// socket timeout less than 1 second is not reasonable
			this.socktimeout = 1000;
		}
		else
			this.socktimeout = timeout;
	}

	public synchronized void setWaitTimeout(int timeout)
	{
		// No validation: a value of zero or less makes turnToUsed(int) return null without
		// waiting, so a full pool fails at once.
		this.waittimeout = timeout;
	}

	public synchronized void setmaxLifeCycleTime(int times)
	{

		// Values below MIN_LIFECYCLE_TIME are ignored.
		if (times >= HsmPoolConstant.MIN_LIFECYCLE_TIME)
		{
			this.maxLifeCycleTime = times;
		}
	}

	/**
	 * Loaded only when getInstance first touches it, which creates the single pool instance.
	 */
	private static class InstanceHolder
	{
		private final static HsmConnectionPool INSTANCE = new HsmConnectionPool();
	}
}
