/*
 * Starts and stops the process-wide HSM connection pool. The init overloads all lead into the
 * four-argument version, which records the client IP and application name in HSMConstants, builds
 * a single-host list for the proxy, optionally records a Kafka endpoint, loads default properties
 * and then starts the pool. A pool that is already initialised is left as it is, and shutdown
 * stops statistics and then the pool.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsmv.socket.base.HostInfo;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HSM 连接池的初始化与关闭
 */
public class InitHsmService {
	private static Logger logger = LoggerFactory.getLogger(InitHsmService.class);

	/**
	 * 使用默认端口 8889 初始化 hsm proxy 连接
	 * @param clientIP 客户端IP
	 * @param appName 应用名称
	 * @param ip hsm proxy 地址
	 */
	public static void init(String clientIP, String appName, String ip) {
		// Only the first caller sets these globals; later values are ignored.
		if(HSMConstants.CLIENT_IP == null){
			HSMConstants.CLIENT_IP = clientIP;
		}

		if(HSMConstants.APP_NAME == null){
			HSMConstants.APP_NAME = appName;
		}

		try {
			// Fixed port 8889 with no Kafka endpoint. A name that cannot be resolved is logged
			// here and never thrown to the caller.
			init(appName,ip,8889,null);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			logger.error("提供的ip 错误，请检查 \n" + e.getStackTrace() + "\n" + e.getMessage() );
		}
	}


	public static void init(String  appName, String  hsmProxyIp,int hsmProxyPort, String kfkIPPort ) throws UnknownHostException {
		HsmConnectionPool pool = HsmConnectionPool.getInstance();

		// A second call does nothing but log, so host, port and Kafka settings cannot be changed
		// without shutting down first.
		if(!pool.isPoolInit() ){
			if(HSMConstants.CLIENT_IP == null){
				HSMConstants.CLIENT_IP = InetAddress.getLocalHost().getHostAddress();
			}

			if(HSMConstants.APP_NAME == null){
				HSMConstants.APP_NAME = appName;
			}


			List<HostInfo> infoList = new ArrayList<HostInfo>();
			HostInfo  info = new HostInfo();
			if(isHostName(hsmProxyIp)) {
            	info.setHostName(hsmProxyIp);
			} else {
				info.setHostIp(hsmProxyIp);
			}

			info.setPort(hsmProxyPort);
			infoList.add(info);

			// The literal text "null" and the empty string count as no Kafka endpoint.
			if(kfkIPPort != null && !kfkIPPort.equalsIgnoreCase("null") && !kfkIPPort.equalsIgnoreCase("")) {
				KafkaInfo.setkfkIpPort(kfkIPPort);
			}


			pool.setHostList(infoList);
			pool.setConnectionType(2);
			// Default properties are loaded before initPool so that the pool starts with them in
			// place.
			HsmProperties.getInstance().manageProperties(HsmProperties.default_properityMap);
			boolean init_status = pool.initPool();
			if(!init_status){
				logger.error("HSM connection pool initilization failed!!!!");
			}
		} else {
			logger.error("HSM connection pool had initilization !!!");
		}
	}


	@Deprecated
	public static void init(String  appName, String  hsmProxyIp, int hsmProxyPort, String kafkaIp, int kafkaPort) throws UnknownHostException {
		String kafkaIpPort = null;
		if(kafkaIp != null && kafkaPort > 0) {
			String port = Integer.toString(kafkaPort);
			String[] ips = kafkaIp.split(",");
			for (String ip:ips) {
				// Builds "host:port" pairs joined by commas, e.g. kafkaIp "a, b" and port 9092
				// give "a:9092,b:9092" once the trailing comma is cut.
				kafkaIpPort = (kafkaIpPort == null ? "" : kafkaIpPort) + ip.trim() + ":" + port + ",";
			}
			kafkaIpPort = kafkaIpPort.substring(0, kafkaIpPort.length() - 1);
		}
		init(appName, hsmProxyIp, hsmProxyPort, kafkaIpPort);
	}

	private static boolean isHostName(String addr)throws UnknownHostException  {
		if(addr == null){
			return false;
		}
		// A literal IP resolves to the same text and counts as not a host name. A name that does
		// not resolve throws UnknownHostException.
		return !addr.equalsIgnoreCase(InetAddress.getByName(addr).getHostAddress());
	}

	public static void shutdown(){
		StatService.getInstance().destory();
		HsmConnectionPool.getInstance().destroyPool();
	}
}
