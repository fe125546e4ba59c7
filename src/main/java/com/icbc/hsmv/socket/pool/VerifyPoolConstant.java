/*
 * Fixed limits and defaults for the verification connection pool: between 2 and 64 connections, a
 * 60 000 ms check interval that is also the smallest allowed, a 15-minute (900 000 ms) connection
 * lifetime, a retry count of 0, and timeouts of 5000, 2000 and 1000 ms.
 */
package com.icbc.hsmv.socket.pool;

/**
 * All values are boxed Integer constants; the non-short connection type is set from
 * MIN_CONNECTION_NUM, so it equals 2, next to 1 for the short type.
 */
public final class VerifyPoolConstant {

	// 加密机连接池连接最大数量
	public static final Integer MAX_CONNECTION_NUM = 64;

	// 加密机连接池连接最小数量
	public static final Integer MIN_CONNECTION_NUM = 2;

	// 连接池检查间隔 ms
	public static final Integer DEFAULT_CHECK_INTERVAL = 60 * 1000;

	// 连接池检查间隔最小值 ms
	public static final Integer MIN_CHECK_INTERVAL = DEFAULT_CHECK_INTERVAL;

	// 连接最大存活时间
	public static final Integer DEFAULT_MAX_LIFECYCLE_TIME = 15 * 1000 * 60;

	// 连接最大存活时间最小值
	public static final Integer MIN_LIFECYCLE_TIME = 10000;

	// 连接超时时间ms
	public static final Integer DEFAULT_TIME_OUT = 5 * 1000;

	// 连接超时时间ms
	public static final Integer DEFAULT_SOCK_TIME_OUT = 2 * 1000;

	// 连接类型 SHORT
	public static final Integer SOCK_CONN_TYPE_SHORT = 1;

	// 连接类型 NONSHORT
	public static final Integer SOCK_CONN_TYPE_NON_SHORT = MIN_CONNECTION_NUM;

	// 连接池失败重试次数
	public static final Integer CONN_POOL_RETRY_COUNT = 0;

	// 连接创建超时
	public static final Integer DEFAULT_SOCK_BUILD_TIME_OUT = 1 * 1000;

}
