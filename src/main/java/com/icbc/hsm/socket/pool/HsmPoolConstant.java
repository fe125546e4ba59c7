/*
 * Holds shared pool limits, check and lifetime intervals, timeout defaults and the codes that tell
 * short connection mode from persistent mode; HsmPoolPolicy compares its mode against
 * SOCK_CONN_TYPE_SHORT.
 */
package com.icbc.hsm.socket.pool;

/**
 * 存放连接池常量
 */
public final class HsmPoolConstant {
    /**
     * 最小连接数
     */
    public static final Integer MIN_CONNECTION_NUM = 4;
    /**
     * 最大连接数
     */
    public static final Integer MAX_CONNECTION_NUM = 64;
    /**
     * 默认连接检测间隔
     */
    public static final Integer DEFAULT_CHECK_INTERVAL = 60000;
    /**
     * 连接最小检测间隔
     */
    public static final Integer MIN_CHECK_INTERVAL = DEFAULT_CHECK_INTERVAL;
    /**
     * 默认连接创建后的生存时间
     */
    public static final Integer DEFAULT_MAX_LIFECYCLE_TIME = 900000;
    /**
     * Lower bound for a connection's lifetime, paired with DEFAULT_MAX_LIFECYCLE_TIME and in the
     * same units.
     */
    public static final Integer MIN_LIFECYCLE_TIME = 10000;
    /**
     * 每次发送命令，默认超时时间,节点设置没有配置读取时使用这个
     */
    public static final Integer DEFAULT_TIME_OUT = 5000;
    /**
     * 从连接池加连接的默认超时时间
     */
    public static final Integer DEFAULT_SOCK_TIME_OUT = 2000;
    /**
     * 使用短链接的方式
     */
    public static final Integer SOCK_CONN_TYPE_SHORT = Integer.valueOf(1);
    /**
     * 使用长链接方式
     */
    public static final Integer SOCK_CONN_TYPE_NON_SHORT = Integer.valueOf(2);
}
