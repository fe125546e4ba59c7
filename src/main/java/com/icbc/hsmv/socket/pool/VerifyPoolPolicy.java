/*
 * Sends one request string to the encryption machines and settles its return code by comparing
 * answers from up to three pooled connections. CryptoRequest loops over attempts; each request
 * goes through tryHsmRequest, which borrows a connection from the VerifyConnectionPool singleton,
 * sends, extracts returnCode, records performance and checks that the serverAdd value comes back
 * unchanged. tryHsmRequest hands its result back through the commonRtnCode and commonRtnComm
 * fields, which CryptoRequest reads right after each call, so calls on one instance must not
 * overlap.
 */
package com.icbc.hsmv.socket.pool;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.socket.pool.HsmPoolConstant;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.encoders.GF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyPoolPolicy {

    public static Logger logger = LoggerFactory.getLogger(VerifyPoolPolicy.class);
    /**
     * These three settings are copied from the pool singleton when the object is built, so the
     * pool must be configured first; later pool changes do not reach an existing instance.
     */
    private boolean failRetry = VerifyConnectionPool.getInstance().isFailRetry();
    private int failRetryCount = VerifyConnectionPool.getInstance().getFailRetryCount();
    private int shortConnect = VerifyConnectionPool.getInstance().getConnectionType();
    /**
     * Result of the latest tryHsmRequest call: the parsed code, or "8999" when no response came
     * back.
     */
    private String commonRtnCode = null;
    private String commonRtnComm = null;

    /**
     * Returns the text between `"returnCode":"` and the next quote; any failure to find a closing
     * quote ends in StringIndexOutOfBoundsException, which tryHsmRequest catches.
     */
    private static String getRtcode(String outputdata) {
        final String tmpStr = "\"returnCode\":\"";
        String tmpSub = "";
        int index = outputdata.indexOf(tmpStr);
        index += tmpStr.length();
        int i = 0;
        // Reads one character per step; when the quote is read, index has already moved past it
        // and i counts the characters read including the quote.
        while (!tmpSub.equalsIgnoreCase("\"")) {
            tmpSub = outputdata.substring(index++, index);
            i++;
        }
        // For a response containing "returnCode":"0000", i ends at 5, so start is index − 5 (the
        // first '0') and end is index − 1 (the quote), giving "0000".
        int start = index - i;
        int end = index - 1;
        return outputdata.substring(start, end);
    }

    /**
     * Passes echrChannel to getDistinctConnection; CryptoRequest supplies the first connection
     * when it asks for a second answer and null otherwise. On success the connection is returned
     * still borrowed and the caller must release it.
     */
    private VerifyConnection tryHsmRequest(String data, VerifyConnection echrChannel) throws Exception {
        // Cleared first so that a call which throws leaves no code from an earlier call behind.
        commonRtnCode = null;
        commonRtnComm = null;
        long currentTime = System.nanoTime();
        VerifyConnection conn = VerifyConnectionPool.getInstance().getDistinctConnection(echrChannel);
        String rns = null;
        try {
            rns = conn.sendAndReceive(data);
        } catch (Exception e) {
            conn.setConnectAbnormal();
            VerifyConnectionPool.getInstance().releaseConnection(conn);
            logger.info("sendAndReceive exception,so releaseConnection abnormal connection,ServerInfo:[{}] ,lastUsedTime:[{}] ,getKey:", conn.getServerInfo(), conn.getLastUsedTime(), conn.getKey());
            throw e;
        }
        if (rns == null) {
            commonRtnCode = "8999";
        } else {
            try {
                commonRtnCode = getRtcode(rns);
            } catch (RuntimeException e) {
                // A response without a readable returnCode releases the connection without marking
                // it abnormal.
                VerifyConnectionPool.getInstance().releaseConnection(conn);
                throw e;
            }
            commonRtnComm = rns;
        }
        // The start time from nanoTime and the normal/abnormal flag of the code go into the
        // connection statistics.
        StatService.getInstance().insertPerformance(StatService.TYPE_CONNECTION, conn.getServerInfo(), data.length(), AbstractHsmCmd.isReturnCodeNormal(commonRtnCode), currentTime);
        //加密机返回值校验
        String oldServerAdd = GF.keyToValue(data, "serverAdd");
        String newServerAdd = GF.keyToValue(rns, "serverAdd");
        // The echo check is skipped when there was no response, when the code is 8991, 8992 or
        // 8993, or when the request carries no serverAdd; a mismatch marks the connection
        // abnormal, releases it and throws.
        if (rns != null && !commonRtnCode.equals("8992") && !commonRtnCode.equals("8991") && !commonRtnCode.equals("8993") && oldServerAdd != null
                && !oldServerAdd.equals(newServerAdd)) {
            logger.error("socket send receive data not match! send data:[{}] ; receive data:[{}] ", data, rns);
            StatService.getInstance().addMessage("ERROR", "send and reseive data serveradd not match!! send data:" + data + " , receive data:" + rns);
            conn.setConnectAbnormal();
            VerifyConnectionPool.getInstance().releaseConnection(conn);
            throw new Exception("socket send receive data not match!");
        }
        return conn;
    }

    /**
     * Returns {returnCode, returnComm}: {"9997", null} for empty input, {"9992", null} when the
     * last attempt threw, otherwise the settled code and the latest response text.
     */
    public String[] CryptoRequest(String data) {
        String returnCode = null;
        String returnComm = null;
        String errorConn = null;
        String returnCode1 = null;
        String returnCode3 = null;
        if (data == null || data.length() == 0) {
            return new String[]{"9997", null};
        }
        // failRetryCount is the pool's (setFailRetryCount/setRetryCnt); 0 gives 3 for short
        // connections, otherwise pool size + 1 (4 connections give 5).
        int channelcount = 0;
        if (this.shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
            channelcount = this.failRetryCount;
            if (channelcount == 0) {
                channelcount = 3;
            }
        } else {
            channelcount = this.failRetryCount;
        }
        if (channelcount == 0) {
            channelcount = VerifyConnectionPool.getInstance().getConnCount() + 1;
        }
        boolean success = false;
        boolean lastRetry = false;
        // count tracks retries against channelcount, total tracks passes; every pass after the
        // first adds one retry.
        int count = 0;
        int total = 0;
        // Each branch that gets through without an exception sets success, so the loop repeats
        // only after an exception; with channelcount 3 and every first request throwing, it makes
        // 4 passes before count reaches 3.
        do {
            lastRetry = false;
            errorConn = null;
            VerifyConnection distinctConn1 = null;
            VerifyConnection distinctConn2 = null;
            VerifyConnection distinctConn3 = null;
            if (total != 0) {
                count++;
                lastRetry = true;
            }
            try {
                distinctConn1 = tryHsmRequest(data, null);
                returnCode = commonRtnCode;
                returnComm = commonRtnComm;
                errorConn = distinctConn1.getKey();
                // The first answer is taken as is when it is normal or when retrying is switched
                // off.
                if (AbstractHsmCmd.isReturnCodeNormal(commonRtnCode) || !failRetry) {
                    success = true;
                } else {
                    distinctConn2 = tryHsmRequest(data, distinctConn1);
                    returnCode1 = commonRtnCode;
                    returnComm = commonRtnComm;
                    errorConn = distinctConn1.getKey();
                    count++;
                    lastRetry = true;
                    // A normal second answer wins and the first connection is marked abnormal.
                    if (returnCode1 != null && AbstractHsmCmd.isReturnCodeNormal(commonRtnCode)) {
                        logger.info("hsm server error detected: [{}]  ", distinctConn1.getKey());
                        logger.info("hsm server retry sucess: [{}]  ", distinctConn2.getKey());
                        StatService.getInstance().addMessage("ERROR", "server1: " + distinctConn1.getKey() + " returncode: " + returnCode + "  error for data: " + data);
                        distinctConn1.setConnectAbnormal();
                        returnCode = returnCode1;
                        success = true;
                    } else if (returnCode1 != null && returnCode1.equalsIgnoreCase(returnCode) && !AbstractHsmCmd.isReturnCodeNormal(commonRtnCode)) {
                        //两台机器返回相同的非正常状态，则直接使用
                        logger.info("hsm server [{}] and [{}] returncode is same\uff0csend data[{}]", distinctConn1.getKey(), distinctConn2.getKey(), data);
                        returnCode = returnCode1;
                        success = true;
                    } else {
                        // 前两次结果不一致，由第三台机器判定
                        distinctConn3 = tryHsmRequest(data, null);
                        returnCode3 = commonRtnCode;
                        returnComm = commonRtnComm;
                        errorConn = distinctConn1.getKey();
                        // A normal third answer wins and only the second connection is marked
                        // abnormal.
                        if (returnCode3 != null && AbstractHsmCmd.isReturnCodeNormal(commonRtnCode)) {
                            logger.info("hsm server error detected: [{}] ", distinctConn2.getKey());
                            logger.info("hsm server retry sucess: [{}] ", distinctConn3.getKey());
                            StatService.getInstance().addMessage("ERROR", "server: " + distinctConn1.getKey() + " returncode: " + returnCode + " server2: " + distinctConn2.getKey() + " returncode: " + returnCode1 + "  error for data: " + data);
                            distinctConn2.setConnectAbnormal();
                            returnCode = returnCode3;
                            success = true;
                            count++;
                        } else if (returnCode3 != null && returnCode3.equalsIgnoreCase(returnCode) && !AbstractHsmCmd.isReturnCodeNormal(commonRtnCode)) {
                            logger.info("hsm server error detected: [{}] \n fail data: [{}] ", distinctConn2.getKey(), data);
                            StatService.getInstance().addMessage("ERROR", "server1: " + distinctConn2.getKey() + " returncode: " + returnCode1 + "  error for data: " + data);
                            distinctConn2.setConnectAbnormal();
                            returnCode = returnCode3;
                            success = true;
                            count++;
                        } else if (returnCode3 != null && returnCode3.equalsIgnoreCase(returnCode1) && !AbstractHsmCmd.isReturnCodeNormal(commonRtnCode)) {
                            logger.info("hsm server error detected: [{}] \n fail data: [{}] ", distinctConn1.getKey(), data);
                            StatService.getInstance().addMessage("ERROR", "server1: " + distinctConn1.getKey() + " returncode: " + returnCode + "  error for data: " + data);
                            distinctConn1.setConnectAbnormal();
                            returnCode = returnCode3;
                            success = true;
                            count++;
                        } else {
                            logger.info("hsm server error detected: [{}] [{}] \n fail data: [{}] ", distinctConn1.getKey(), distinctConn2.getKey(), data);
                            StatService.getInstance().addMessage("ERROR", "server1: " + distinctConn1.getKey() + " returncode: " + returnCode + " server2: " + distinctConn2.getKey() + " returncode: " + returnCode1 + " server3: " + distinctConn3.getKey() + " returncode: " + returnCode3 + " difference for data: " + data);
                            // All three codes differ: the third is used and no connection is
                            // marked.
                            returnCode = returnCode3;
                            success = true;
                            count++;
                        }
                    }
                }
            } catch (Exception e) {
                // errorConn only ever holds the first connection's key, and stays null when the
                // first request itself threw.
                logger.info("failed socket [{}], connInfo [{}], error info [{}]", data, errorConn, e.getMessage());
                returnCode = "9992";
                success = false;
                StatService.getInstance().addMessage("ERROR", "connInfo: " + errorConn + " failed socket: " + data + " Exception: " + e.getMessage());
                returnComm = null;
            } finally {
                // Only connections that tryHsmRequest returned are released here; those it failed
                // on were released inside it and never assigned.
                if (distinctConn1 != null) {
                    VerifyConnectionPool.getInstance().releaseConnection(distinctConn1);
                }
                if (distinctConn2 != null) {
                    VerifyConnectionPool.getInstance().releaseConnection(distinctConn2);
                }
                if (distinctConn3 != null) {
                    VerifyConnectionPool.getInstance().releaseConnection(distinctConn3);
                }
            }
            if (lastRetry) {
                logger.info("retry message [{}] times of [{}], conn [{}],data [{}]", count, channelcount, errorConn, data);
            }
            total++;
        } while ((!success) && (count < channelcount) && failRetry);
        return new String[]{returnCode, returnComm};
    }

    /**
     * Turns off the second and third requests and the repeat loop for this instance only.
     */
    public void setFailRetryFalse() {
        failRetry = false;
    }
}
