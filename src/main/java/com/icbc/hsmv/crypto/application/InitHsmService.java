/*
 * Shortcut that opens the verify connection pool on port 8889 with no Kafka endpoints, and closes
 * it again.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsmv.socket.pool.VerifyConnectionPool;

import java.net.UnknownHostException;

public class InitHsmService 
{
	/**
	 * 建立verify连接池，端口固定为8889
	 * 
	 * @param appName 未使用
	 * @param hostList 作为应用名称传入verify服务
	 * @param configType 作为verify加密机地址传入verify服务
	 */
	public static void init(String appName, String hostList, String configType) 
	{
		try {
			InitVerifyService.init(hostList, configType, 8889, null, null);
		} catch (UnknownHostException e) {
			// An unresolvable name is only printed; all lookups happen before initPool, so the
			// pool is not initialised by this call.
			e.printStackTrace();
		}
	}
	
	/**
	 * 销毁连接池
	 */
	public static void quit()
	{
		// Unlike InitVerifyService.quit, this does not destroy the stat service.
		VerifyConnectionPool.getInstance().destroyPool();
	}
}
