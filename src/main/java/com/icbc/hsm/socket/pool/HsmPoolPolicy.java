/*
 * Sends an HSM command over pooled connections, retrying on communication failures and
 * cross-checking abnormal return codes on other connections. CryptoRequest sets a retry limit from
 * the connection mode and the configured count, then loops. Each pass calls tryHsmRequest, which
 * borrows a connection from the HsmConnectionPool singleton, exchanges the request bytes and
 * records performance statistics. When the first reply carries an error code, a second request
 * goes to a different connection, and if the two replies disagree a third request decides which
 * connection is marked abnormal. Connections borrowed in a pass go back to the pool when that pass
 * ends.
 */
package com.icbc.hsm.socket.pool;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接策略，重试次数和重试规则
 */
public class HsmPoolPolicy {
    public Logger logger = LoggerFactory.getLogger(HsmPoolPolicy.class);
    protected boolean insteadable = false;
    /**
     * 是否在前置命令出错时重试请求
     */
    private boolean failRetry = true;
    /**
     * 重试次数，0为默认值：短链接为3次，长链接为连接数加一
     */
    private int failRetryCount = 0;
    /**
     * 链接方式，1-短链接,2-长链接
     */
    private int shortConnect = HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT;

    public HsmPoolPolicy() {
        this(false);
    }

    public HsmPoolPolicy(boolean insteadable) {
        this.insteadable = insteadable;
    }

    /**
     * Runs one round trip and returns the connection it used, which the caller must release. notIn
     * asks the pool for a connection other than the given one, and null allows any. On failure
     * this method marks the connection abnormal, releases it itself, and wraps the cause in a new
     * Exception.
     */
    private HsmConnection tryHsmRequest(AbstractHsmCmd cmd, HsmConnection notIn)
            throws Exception {
        // Called first so each attempt starts from a reset response, because the same command
        // object is reused across attempts.
        cmd.resetResponse();
        byte[] requestByte = cmd.getCommandinByte();
        long beginTime = System.nanoTime();

        HsmConnection conn = null;
        HsmConnectionPool pool = HsmConnectionPool.getInstance();

        try {
            conn = pool.getDistinctConnection(notIn);
            String connKey = conn.getKey();
            cmd.setResponse(conn.sendAndReceive(requestByte));
        } catch (Exception e) {
            if (conn != null) {
                conn.setConnectAbnormal();
                pool.releaseConnection(conn);
                logger.info(
                        "sendAndReceive exception,so releaseConnection abnormal connection,ServerInfo:[{}] ,lastUsedTime:[{}] ,getKey:",
                        conn.getServerInfo(), conn.getLastUsedTime(), conn.getKey());
            }
            throw new Exception(e);
        }
        // Statistics are recorded per server and per command ID. Both are timed from beginTime,
        // taken before the pool was asked for a connection.
        StatService.getInstance().insertPerformance(StatService.TYPE_CONNECTION.intValue(), conn.getServerInfo(), cmd.getCommandLength(), AbstractHsmCmd.isReturnCodeNormal(cmd.getReturnCode()), beginTime);
        StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM.intValue(), cmd.getCommandID(), cmd.getCommandLength(), AbstractHsmCmd.isReturnCodeNormal(cmd.getReturnCode()), beginTime);
        return conn;
    }

    public void CryptoRequest(AbstractHsmCmd cmd) {
        byte[] input = cmd.getCommandinByte();
        // A missing or empty request is rejected with code 9997 before any connection is borrowed.
        if ((input == null) || (input.length == 0)) {
            cmd.setErrorCode("9997");
            cmd.setErrorMsg(cmd.getCommandID() + " get command input String fail! " + cmd.toString());
            return;
        }
        // Example of the limit: in persistent mode, with failRetryCount 0 and 4 pooled
        // connections, the limit is 5. Short mode defaults to 3, and a nonzero failRetryCount
        // overrides both.
        int maxRetryCount = 0;
        if (this.shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT.intValue()) {
            if (this.failRetryCount == 0)
                maxRetryCount = 3;
            else
                maxRetryCount = this.failRetryCount;
        } else {
            if (this.failRetryCount == 0) {
                maxRetryCount = HsmConnectionPool.getInstance().getConnCount() + 1;
            } else
                maxRetryCount = this.failRetryCount;
        }
        // Only an exception sets isContinue, so a return-code error never restarts the loop. With
        // a limit of 5 and every pass throwing, retryTimes is 0 through 5 on passes one to six, so
        // at most six passes run.
        boolean isContinue = false;
        int retryTimes = 0;
        // 只有通讯异常时才重新发送，返回码异常时在其他连接上交叉验证
        do {
            boolean isRetry = false;
            if (isContinue) {
                retryTimes++;
                isRetry = true;
            }
            isContinue = false;
            HsmConnection conn = null;
            HsmConnection tmpConn = null;
            HsmConnection tmpConn2 = null;
            String retryConnInfo = null;
            try {
                conn = tryHsmRequest(cmd, null);
                String first_returnCode = cmd.getReturnCode();
                retryConnInfo = conn.getKey();
                // Cross-check: the second request must go to a connection other than the first
                // one.
                if (!cmd.isReturnCodeNormal() && (this.failRetry)) {
                    tmpConn = tryHsmRequest(cmd, conn);
                    String second_returnCode = cmd.getReturnCode();
                    retryConnInfo = conn.getKey();
                    retryTimes++;
                    isRetry = true;
                    // The second connection succeeded, so the first one is blamed and marked
                    // abnormal; cmd now holds the good reply.
                    if ((second_returnCode != null) && (cmd.isReturnCodeNormal())) {
                        this.logger.info("hsm server error detected: [{}]  ", conn.getKey());
                        this.logger.info("hsm server retry sucess: [{}]  ", tmpConn.getKey());
                        StatService.getInstance().addMessage(
                                "ERROR",
                                "server1: " + conn.getKey() + " returncode: " + first_returnCode + "  error for data: " + cmd.toString());
                        conn.setConnectAbnormal();
                    } else if ((second_returnCode != null) && (second_returnCode.equalsIgnoreCase(first_returnCode)) && (!cmd.isReturnCodeNormal())) {
                        this.logger.info("hsm server [{}] and [{}] returncode is same ", new Object[]{conn.getKey(), tmpConn.getKey(), cmd.toString()});
                    } else {
                        // The two replies disagree, so a third request on any pooled connection
                        // decides. A normal reply, or one matching the first code, blames the
                        // second connection. One matching the second code blames the first, and
                        // three different results are only logged.
                        tmpConn2 = tryHsmRequest(cmd, null);
                        String third_returnCode = cmd.getReturnCode();
                        retryConnInfo = conn.getKey();
                        if ((third_returnCode != null) && (cmd.isReturnCodeNormal())) {
                            this.logger.info("hsm server error detected: [{}] ", tmpConn.getKey());
                            this.logger.info("hsm server retry sucess: [{}] ", tmpConn2.getKey());
                            StatService.getInstance().addMessage(
                                    "ERROR",
                                    "server: " + conn.getKey() + " returncode: " + first_returnCode + " server2: " + tmpConn.getKey() + " returncode: " + second_returnCode + "  error for data: " + cmd.toString());
                            tmpConn.setConnectAbnormal();
                        } else if ((third_returnCode != null) && (third_returnCode.equalsIgnoreCase(first_returnCode)) && (!cmd.isReturnCodeNormal())) {
                            this.logger.info("hsm server error detected: [{}] \n fail data: [{}] ", tmpConn.getKey(), cmd.toString());

                            StatService.getInstance().addMessage(
                                    "ERROR",
                                    "server1: " + tmpConn.getKey() + " returncode: " + second_returnCode + "  error for data: " + cmd.toString());
                            tmpConn.setConnectAbnormal();
                        } else if ((third_returnCode != null) && (third_returnCode.equalsIgnoreCase(second_returnCode)) && (!cmd.isReturnCodeNormal())) {
                            this.logger.info("hsm server error detected: [{}] \n fail data: [{}] ", conn.getKey(), cmd.toString());

                            StatService.getInstance().addMessage(
                                    "ERROR",
                                    "server1: " + conn.getKey() + " returncode: " + first_returnCode + "  error for data: " + cmd.toString());
                            conn.setConnectAbnormal();
                        } else {
                            this.logger.info("hsm server error detected: [{}] [{}] \n fail data: [{}] ", conn.getKey(), tmpConn.getKey(), cmd.toString());

                            StatService.getInstance().addMessage(
                                    "ERROR",
                                    "server1: " + conn.getKey() + " returncode: " + first_returnCode + " server2: " + tmpConn.getKey() + " returncode: " + second_returnCode + " server3: " + tmpConn2.getKey() + " returncode: " + third_returnCode + " difference for data: " + cmd.toString());
                        }

                        // Cross-check requests also count toward the retry limit, so they reduce
                        // the number of retries left for a later exception.
                        retryTimes++;
                    }
                }
                if (isRetry) {
                    this.logger.info("retry message [{}] times of [{}], conn [{}],data [{}]", new Object[]{Integer.valueOf(retryTimes), Integer.valueOf(maxRetryCount), retryConnInfo, cmd.toString()});
                }
            } catch (Exception e) {
                this.logger.info("failed socket [{}], connInfo [{}], error info [{}]", new Object[]{cmd.toString(), retryConnInfo, e.getMessage()});
                // Code 9990 records a communication failure on the command, and the loop tries
                // again while retries remain.
                cmd.setErrorCode("9990");
                cmd.setErrorMsg(cmd.getCommandID());
                StatService.getInstance().addMessage(
                        "ERROR",
                        "connInfo: " + retryConnInfo + " failed socket: " + cmd.toString() + " Exception: " + e.getMessage());
                isContinue = true;
            }
            finally {
                // Released in finally, so each connection goes back to the pool whether the pass
                // succeeded, hit an error code or threw, including connections marked abnormal.
                if (conn != null) {
                    HsmConnectionPool.getInstance().releaseConnection(conn);
                }
                if (tmpConn != null) {
                    HsmConnectionPool.getInstance().releaseConnection(tmpConn);
                }
                if (tmpConn2 != null) {
                    HsmConnectionPool.getInstance().releaseConnection(tmpConn2);
                }
            }
        }
        while ((isContinue) && (retryTimes < maxRetryCount));
    }
}
