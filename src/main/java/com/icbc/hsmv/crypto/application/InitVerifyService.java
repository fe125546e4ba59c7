/*
 * Sets up the process-wide verify connection pool once. It fills unset global constants, builds a
 * single-host list, optionally records Kafka endpoints, loads default properties and initialises
 * the pool. A later call after the pool is initialised only logs an error, so its arguments are
 * ignored. quit tears down the stat service first and then the pool.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.socket.base.VerifyHostInfo;
import com.icbc.hsmv.socket.pool.VerifyConnectionPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitVerifyService 
{

	private static Logger logger = LoggerFactory.getLogger(InitVerifyService.class);

	/**
	 * 建立verify连接池
	 * 
	 * @param appName 应用名称
	 * @param verifyIp verify加密机地址
	 * @param verifyPort verify加密机端口
	 * @param kafkaIp kafka地址列表ip,ip,ip
	 * @param kafkaPort kafka端口
	 * @param configType 配置类型
	 */
	public static void init(String appName, String verifyIp, int verifyPort, String kafkaIp, int kafkaPort, String configType) throws UnknownHostException 
	{
		String kafkaIpPort = null;
		// Kafka is configured only when there is both a list and a positive port; for example
		// "hostA, hostB" with 9092 becomes "hostA:9092,hostB:9092" after trimming and dropping the
		// trailing comma.
		if(kafkaIp != null && kafkaPort > 0)
		{
			String port = Integer.toString(kafkaPort);
			String[] ips = kafkaIp.split(",");
			for(int i = 0, len= ips.length; i< len; i++)
			{
				kafkaIpPort = (kafkaIpPort == null ? "" : kafkaIpPort) + ips[i].trim() + ":" + port + ",";
			}
			//去掉最后的","
			kafkaIpPort = kafkaIpPort.substring(0, kafkaIpPort.length()-1);
		}
		init(appName, verifyIp, verifyPort, kafkaIpPort, configType);
	}
		
	/**
	 * 建立verify连接池
	 * 
	 * @param appName 应用名称
	 * @param verifyIp verify加密机地址
	 * @param verifyPort verify加密机端口
	 * @param kafkaIpPort kafka地址ip:port,ip:port
	 * @param configType 配置类型
	 */
	public static void init(String appName, String verifyIp, int verifyPort, String kafkaIpPort, String configType) throws UnknownHostException 
	{
		VerifyConnectionPool connectionPool = VerifyConnectionPool.getInstance();
		
		if(!connectionPool.isPoolInit())
		{
			// Each global is set only while still null, so values already present win over the
			// arguments.
			if(HSMConstants.CLIENT_IP == null)
			{
				HSMConstants.CLIENT_IP = InetAddress.getLocalHost().getHostAddress();
			}
			
			if(HSMConstants.APP_NAME == null)
			{
				HSMConstants.APP_NAME = appName;
			}
			
			if(HSMConstants.DOMESTIC_FLAG == null)
			{
				HSMConstants.DOMESTIC_FLAG = configType;
			}
			
			List<VerifyHostInfo> hostList = new ArrayList<VerifyHostInfo>();
			VerifyHostInfo verifyHost = new VerifyHostInfo();
			// isIP is true when resolution changes the text, which happens for host names, so
			// names go to setVerifyHostName and numeric addresses to setVerifyHostIp.
			if(isIP(verifyIp))
			{
				verifyHost.setVerifyHostName(verifyIp);
			}else
			{
				verifyHost.setVerifyHostIp(verifyIp);
			}
			
			verifyHost.setVerifyPort(verifyPort);
			hostList.add(verifyHost);
			
			// The literal "null" in any case and the empty string both count as absent.
			if (kafkaIpPort != null && !kafkaIpPort.equalsIgnoreCase("null") && !kafkaIpPort.equalsIgnoreCase("")) 
			{
				KafkaInfo.setkfkIpPort(kafkaIpPort);
			}

			connectionPool.setHostList(hostList);
			connectionPool.setConnectionType(2);
			HsmProperties.getInstance().manageProperties(HsmProperties.default_properityMap);
			
			// A failed initPool is only logged and not thrown, so the caller gets no failure
			// signal from this method.
			if (!connectionPool.initPool()) 
			{
				logger.error("Verify connection pool initilization failed!!!!");
			}
		}else
		{
			logger.error("verify connection pool had initilization !!!");
		}
	}
		
	// 地址解析结果与原值不同时，说明传入的是主机名
	private static boolean isIP(String address) throws UnknownHostException
	{
		if(address == null)
		{
			return false;
		}
		// Resolves through the system resolver, which can block on DNS and throws
		// UnknownHostException for a name it cannot resolve.
		String name = InetAddress.getByName(address).getHostAddress();
		return !address.equalsIgnoreCase(name);
	}
	
	/**
	 * 销毁连接池
	 */
	public static void quit()
	{
		StatService.getInstance().destory();
		VerifyConnectionPool.getInstance().destroyPool();
	}
}
