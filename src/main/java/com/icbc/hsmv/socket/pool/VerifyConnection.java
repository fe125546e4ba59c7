/*
 * Wraps one TCP connection to a verify host and exchanges newline-terminated text messages over
 * it. The pool sets host IP, port and timeouts, then calls connect(), which opens the socket and
 * sends a fixed probe. Only a 0000 reply leaves the connection normal, with a key built from the
 * server IP, creation time and local port. sendAndReceive() then writes a request and reads until
 * a newline, and a send or receive failure marks the state abnormal. The state, key and last-use
 * time are what the pool inspects.
 */
package com.icbc.hsmv.socket.pool;

import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.socket.base.VerifyHostInfo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @Description 认注机连接池Connection
 */
public class VerifyConnection {
	private static Logger logger = LoggerFactory.getLogger(VerifyConnection.class);
	
	/**
	 * connectState holds one of these three codes; comparisons unbox the Integer constants.
	 */
	public static final Integer NORMAL_STATE = 1;

	public static final Integer ABNORMAL_STATE = 0;

	public static final Integer DISCONNECTED_STATE = -1;

	private String id = null;

	/**
	 * Read timeout in ms, applied only when connectOnly() opens the socket, so setTimeout() must
	 * be called before connecting.
	 */
	private int timeout = 3000;

	private int priority;
	
	private String verifyHostIp = "";
	private int verifyPort;
	private int connectState = ABNORMAL_STATE;

	private int localPort;

	private Socket hsmSock = null;

	private DataOutputStream out = null;

	private DataInputStream in = null;
	
	private String ServerInfo = null;
	
	/**
	 * Connect timeout in ms used when the socket is opened.
	 */
	private Integer sockBuildTimeOut = 1000;

	/**
	 * 连接创建时间
	 */
	private Long createTime = new Long(System.currentTimeMillis());
	
	/**
	 * 最后连接使用时间
	 */
	private long lastUsedTime = System.currentTimeMillis();
    
    /**
     * 构造函数
     */
    public VerifyConnection() 
            throws Exception {
        
        // Starts as disconnected, overriding the field default of abnormal, until connectOnly()
        // succeeds.
        connectState = DISCONNECTED_STATE;
        hsmSock = null;
        out = null;
        in = null;
    }

	/**
	 * 获取连接的状态
	 * 
	 * @return int 返回连接的状态
	 */
	private int getConnectState() {
		return connectState;
	}
	
	private String getReturnCode(String retcvString) {
		retcvString.contains(",\"returnCode\":\"8992\",");
		retcvString.contains(",\"returnCode\":\"8993\",");
		retcvString.contains(",\"returnCode\":\"8994\",");
		return null;
	}
	
	/**
	 * 从返回的报文contents里解出返回码rtcode
	 * @param rcvString
	 * @return
	 */
	private static String getRtcode(String rcvString) {
		int start;
		// 14 is the length of the "returnCode":" marker including the opening quote of the value.
		start = rcvString.indexOf("\"returnCode\":\"") + 14;

		String next = "";
		int size = 0;
		// Reads one character at a time up to the closing quote; size then counts the value plus
		// that quote, so the substring drops the quote. For ..."returnCode":"0000",... the result
		// is 0000. The marker must be present with a quoted value; an unquoted null does not fit
		// this pattern.
		while (!next.equalsIgnoreCase("\"")) {
			next = rcvString.substring(start, start + 1);
			start++;
			size++;
		}
		String rtcode = rcvString.substring(start - size,
				start - 1);
		return rtcode;
	}

	private static String getServerIp(String rcvString) {
		int start;
		// 12 is the length of the "serverIp":" marker with the value's opening quote; the scan
		// below works as in getRtcode().
		start = rcvString.indexOf("\"serverIp\":\"") + 12;

		String next = "";
		int size = 0;
		while (!next.equalsIgnoreCase("\"")) {
			next = rcvString.substring(start, start + 1);
			start++;
			size++;
		}
		String rtcode = rcvString.substring(start - size,
				start - 1);
		return rtcode;
	}

	/**
	 * 从socket中接收数据
	 * 
	 * @return String 返回接收到的数据
	 * @exception Exception
	 *                接收数据异常
	 */
	private String recvString() throws Exception {
		// Reads chunks of up to 65515 bytes and appends each, decoded as UTF-8, until a chunk's
		// last byte is a newline; end of stream throws. A read timeout or other IOException marks
		// the connection abnormal before rethrowing, while the end-of-stream exception leaves the
		// state to the caller.
		int readLen;
		boolean isOver = false;
		StringBuffer bufStr = new StringBuffer();
		try {
			while (!isOver) {
				byte[] buf = new byte[65515];

				readLen = in.read(buf);
				if (readLen > 0) {
					byte[] tmp = new byte[readLen];
					System.arraycopy(buf, 0, tmp, 0, readLen);
					bufStr.append(new String(tmp,"utf8"));
					// 报文以换行符结束
					if (tmp[readLen - 1] == '\n'){
						isOver = true;
						break;
					}
				}
                if (readLen == -1) {
                	String errStr = "receive data from HSM failed,inputStream readLen: "+readLen;
                    throw new Exception(errStr);
                }
			}
			String result = bufStr.toString();
			if(result == null){
				logger.error("no data received");
			}
			return result;
		} catch (java.io.IOException e) {
			setConnectAbnormal();
			throw e;
		}
	}
	
	/**
	 * 发送数据到socket
	 * 
	 * @param sendData
	 *            要发送的数据
	 * @exception Exception
	 *                发送数据异常
	 */
	private void send(String sendData) throws Exception {
		// Takes a hex string and sends its decoded bytes.
		send(Hex.decode(sendData));
	}

	/**
	 * 发送数据到socket
	 * 
	 * @param tmp
	 *            要发送的数据
	 * @exception Exception
	 *                发送数据异常
	 */
	private void send(byte[] tmp) throws Exception {
		try {
			out.write(tmp);
			// The stream is buffered, so the bytes may not leave the socket until this flush.
			out.flush();
		} catch (IOException e) {
			setConnectAbnormal();
			logger.error("send data to HSM failed, IOException occur~");
			throw e;
		}
	}

	/**
	 * 设置连接状态为正常使用
	 */
	private void setConnectNormal() {
		connectState = NORMAL_STATE;
	}
	
	/**
	 * 关闭连接
	 */
	public void close() throws IOException {
		// Does nothing when no socket is open, so a second call changes neither the state nor the
		// fields.
		if (hsmSock != null) {
			hsmSock.close();
			hsmSock = null;
			out = null;
			in = null;
			connectState = DISCONNECTED_STATE;
		}
	}

	/**
	 * 连接hsm
	 */
	public void connect() throws Exception {
		this.connectAndTest();
		
	}
	
	/**
	 * 连接hsm and test hsm service avaliable
	 */
	public void connectAndTest() throws Exception {
		// Fixed hex-encoded probe request sent on each new connection; send(String) decodes it to
		// bytes.
		String src = "7B226170704E616D65223A22462D48534D222C227365727665724970223A6E756C6C2C22736572766572416464223A6E756C6C2C226170694E616D65223A2267657453657276696365222C2272657475726E436F6465223A6E756C6C2C226D6573736167654970223A223132322E372E37372E313230227D0A";
		connectOnly();
		
		send(src);
		
		String retcvString = recvString();
		// On a 0000 reply the key becomes server IP, formatted creation time and local port. Any
		// other code marks the connection abnormal and then closes it, and close() leaves it
		// disconnected. Exceptions from connecting, sending or reading are not caught here.
		if(retcvString != null){
			String rtcode = getRtcode(retcvString);
			if ("0000".equalsIgnoreCase(rtcode)) {
				ServerInfo = getServerIp(retcvString);
				//get connection key for futures
				this.id = ServerInfo+" "+Util.formatTime(createTime)+" "+localPort;
				logger.debug("creat verify connect to serverip [{}],id[{}]", ServerInfo, this.id);
			} else {
				setConnectAbnormal();
				this.close();
			}
		}else{
			setConnectAbnormal();
			this.close();
		}

	}
	
	/**
	 * 只管连接上，不管是否可以正常send and receiver
	 * @throws IOException
	 */
	public void connectOnly() throws IOException{
		// verifyHostIp, verifyPort and both timeouts must be set before this call because they are
		// read now.
		this.hsmSock = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(verifyHostIp, verifyPort);
		hsmSock.connect(socketAddress, sockBuildTimeOut);
		this.localPort = hsmSock.getLocalPort();
		this.hsmSock.setSendBufferSize(65515);
		this.hsmSock.setReceiveBufferSize(65515);
		this.hsmSock.setSoTimeout(this.timeout);
		this.hsmSock.setReuseAddress(true);
		// With linger on, close() waits up to 1 second for unsent data.
		this.hsmSock.setSoLinger(true, 1);
		this.out = new DataOutputStream(new BufferedOutputStream(hsmSock.getOutputStream()));
		this.in = new DataInputStream(hsmSock.getInputStream());
		this.setConnectNormal();
		// Server info and key start as the host IP; connectAndTest() replaces them after a
		// successful probe.
		this.ServerInfo = this.verifyHostIp;
		this.id = this.verifyHostIp;
		
	}
	
	@Override
	protected void finalize() throws IOException {
		close();
	}
	
	
	protected int getBuildTimeOut() {		
		return sockBuildTimeOut;
	}
	
	/**
	 * @return Returns the createTime.
	 */
	public long getCreateTime() {
		return createTime;
	}
	
	/**
	 * 获取连接的键值
	 * 
	 * @return 返回连接的键值
	 */
	public String getKey() {
		return id;
	}
	
	/**
	 * @return Returns the lastUsedTime.
	 */
	public long getLastUsedTime() {
		return lastUsedTime;
	}
	
	/**
	 * @return the server info
	 */
	public String getServerInfo() {
		return ServerInfo;
	}
	
	/**
	 * 获取连接的超时时间
	 * 
	 * @return int 返回超时时间
	 */
	protected int getTimeout() {
		return timeout;
	}
	
	
	/**
	 * Builds a new VerifyHostInfo from this connection's IP, port and priority on each call.
	 */
	protected  VerifyHostInfo getVerifyHostInfo() {
		VerifyHostInfo hostInfo = new VerifyHostInfo();
		hostInfo.setVerifyHostIp(verifyHostIp);
		hostInfo.setVerifyPort(verifyPort);
		hostInfo.setPriority(priority);
		return hostInfo;
		
	}

	protected String getverifyHostIp() {
		return verifyHostIp;
	}

	protected int getverifyPort() {
		return verifyPort;
	}
	
	
	/**
	 * @return the connectState
	 */
	public boolean isConnectNormal() {
		return connectState == NORMAL_STATE;
	}
	
	
	

	/**
	 * 发送数据到socket
	 * 
	 * @param sendData
	 *            要发送的数据
	 * @exception Exception
	 *                发送数据异常
	 */
	public String sendAndReceive(String sendData) throws Exception {
		// Appends the newline that terminates a request, then sends the text as UTF-8 bytes.
		return sendAndReceive((sendData+"\n").getBytes("utf8"));
	}

	/**
	 * 发送数据到socket
	 * 
	 * @param data
	 *            要发送的数据
	 * @exception Exception
	 *                发送数据异常
	 */
	public String sendAndReceive(byte[] data) throws Exception {
		// Copies the caller's array before sending. lastUsedTime moves only after a full reply;
		// any exception, including a read timeout, marks the connection abnormal and is rethrown.
		int len = data.length;
		byte[] sendData = new byte[len];
		System.arraycopy(data, 0, sendData, 0, len);
		try {
			this.send(sendData);
			String result = this.recvString();
			lastUsedTime =  System.currentTimeMillis();
			return result;
		} catch (Exception e) {
			this.setConnectAbnormal();
			throw e;
		}	
	}

	public void setBuildTimeOut(int buildTimeOut) {
		sockBuildTimeOut = buildTimeOut;
	}
	
	/**
	 * 设置连接状态为异常
	 */
	public void setConnectAbnormal() {
		connectState = ABNORMAL_STATE;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setverifyHostIp(String verifyHostIp) {
		this.verifyHostIp = verifyHostIp;
	}
	
	public void setverifyPort(int verifyPort){
		this.verifyPort = verifyPort;		
	}
	
	
	/**
	 * 把连接的信息转换成字符串
	 * 
	 * @return String 返回连接的信息
	 */
	public String toString() {
		// The key is null until connectOnly() runs, and the state prints as 1, 0 or -1.
		return "HsmConnection[" + id + "],STATE:" + this.getConnectState();
	}

}
