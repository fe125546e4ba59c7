/*
 * Wraps one TCP socket to an HSM. connectOnly opens the socket and its data streams;
 * connectAndTest also sends a fixed hello frame and, on a success return code, builds the
 * connection key from the reported server info, creation time and local port. Requests go through
 * sendAndReceive, which adds a two-byte length to the payload and reads back a length-prefixed
 * reply. The connectState field moves between disconnected, normal and abnormal: opening sets it
 * normal, a send or receive failure sets it abnormal, and close sets it disconnected. Host, port
 * and timeouts must be set before connecting.
 */
package com.icbc.hsm.socket.pool;

import com.icbc.hsmv.socket.base.HostInfo;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.Strings;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HSM 连接信息 ,主要是包括IP、port、连接创建时间、生存周期，与socket关联
 */
public class HsmConnection {

  /**
   * Boxed state codes; the connectState field stores their int values and compares against them
   * through intValue().
   */
  public static final Integer DISCONNECTED_STATE = Integer.valueOf(-1);
  public static final Integer ABNORMAL_STATE = Integer.valueOf(0);
  public static final Integer NORMAL_STATE = Integer.valueOf(1);
  /**
   * 连接状态，-1代表未连接，1代表连接正常，0代表连接异常
   */
  private int connectState;
  private Socket hsmSock;
  private DataOutputStream out;
  private DataInputStream in;
  private int connectTimeout;
  private long createTime;
  private long lastUsedTime;
  private int readTimeout;
  private String hostIp;
  private int port;
  private int localPort;
  private int priority;
  /**
   * Connection key returned by getKey. It stays null until a connect call sets it, first to the
   * host IP and then, after a successful hello, to the fuller server description.
   */
  private String id = null;
  private Logger logger = LoggerFactory.getLogger(HsmConnection.class);
  private String ServerInfo = null;

  public HsmConnection() {
    // Defaults that apply until a setter runs: a 3000 read timeout and a 1000 connect timeout,
    // both passed to the socket as milliseconds.
    this.readTimeout = 3000;
    this.connectTimeout = 1000;
    this.createTime = System.currentTimeMillis();
    this.lastUsedTime = System.currentTimeMillis();
    this.hostIp = "";

    this.connectState = DISCONNECTED_STATE.intValue();
    this.hsmSock = null;
    this.out = null;
    this.in = null;
    this.ServerInfo = null;
  }

  private int getConnectState() {
    return this.connectState;
  }

  private byte[] recvBytes() throws Exception {
    try {
      // The reply framing mirrors sendAndReceive: a two-byte big-endian length, then exactly that
      // many bytes. readFully blocks until all of them arrive, or until the socket read timeout
      // raises an IOException.
      int datalength = this.in.readShort();
      byte[] datain = new byte[datalength];
      this.in.readFully(datain);
      return datain;
    } catch (IOException e) {
      // Marked abnormal before rethrowing, so isConnectNormal reports false for this connection
      // after the failure.
      setConnectAbnormal();
      String errMsg = "receive data from HSM failed, IOException occur~ server:" + this.id;
      this.logger.error(errMsg, e);
      StatService.getInstance().addMessage("ERROR", errMsg);
      throw e;
    }
  }

  private String recvString() throws Exception {
    byte[] BytesReceived = null;
    try {
      BytesReceived = recvBytes();
    } catch (IOException e) {
      setConnectAbnormal();
      String msg = e.getMessage();
      this.logger.error(msg);
      throw e;
    }

    if (BytesReceived != null) {
      // The reply comes back as hex text, so connectAndTest can slice it by character offsets at
      // two characters per byte.
      return Hex.toHexString(BytesReceived);
    }
    return null;
  }

  private void send(String strData) throws Exception {
    send(Hex.decode(strData));
  }

  private void send(byte[] byteData) throws Exception {
    try {
      this.out.write(byteData);
      // The output stream is buffered, so without flush the request could stay in the buffer and
      // never reach the HSM.
      this.out.flush();
    } catch (IOException e) {
      setConnectAbnormal();

      String errMsg = "send data to HSM failed, IOException occur~ server:" + this.id;
      this.logger.error(errMsg, e);

      StatService.getInstance().addMessage("ERROR", errMsg);
      throw e;
    }
  }

  private void setConnectNormal() {
    this.connectState = NORMAL_STATE.intValue();
  }

  public void close() throws IOException {
    // Does nothing when no socket is open. Otherwise it drops the streams and returns the state to
    // disconnected.
    if (this.hsmSock != null) {
      this.hsmSock.close();
      this.hsmSock = null;
      this.out = null;
      this.in = null;
      this.connectState = DISCONNECTED_STATE.intValue();
    }
  }

  public void connect() throws Exception {
    connectAndTest();
  }

  public void connectAndTest() throws Exception {
    connectOnly();

    // Fixed hello request, written as-is because send(String) only hex-decodes and adds no length
    // prefix.
    String helloString = "0027545454545454545454545454545454545454545454545454545454545454545448534D5F564552";
    send(helloString);
    String receive = recvString();

    if (receive != null) {
      // Offsets are counted in hex characters. Characters 64–128 are reply bytes 32–63, decoded as
      // the server info text, and characters 128–136 are bytes 64–67, the return code.
      String info = Strings.fromByteArray(Hex.decode(receive.substring(64, 128)));
      String retCode = receive.substring(128, 136);
      if ("30303030".equalsIgnoreCase(retCode)) {
        // NUL padding becomes spaces and only the first 16 characters are kept. If the return code
        // differs, ServerInfo and id keep the host IP that connectOnly set.
        this.ServerInfo = info.replace('\000', ' ').substring(0, 16);
        this.id = (this.ServerInfo + " " + Util.formatTime(this.createTime) + " " + this.localPort);
      }
    } else {
      setConnectAbnormal();

      close();
    }
  }

  public void connectOnly() throws UnknownHostException, IOException {
    this.hsmSock = new Socket();
    InetSocketAddress inetAddress = new InetSocketAddress(this.hostIp, this.port);
    // Connects within the connect timeout. The 16384-byte buffers, the read timeout and the
    // one-second linger set below then apply to all later traffic on this socket.
    this.hsmSock.connect(inetAddress, this.connectTimeout);
    this.localPort = this.hsmSock.getLocalPort();
    this.hsmSock.setSendBufferSize(16384);
    this.hsmSock.setReceiveBufferSize(16384);
    this.hsmSock.setSoTimeout(this.readTimeout);
    this.hsmSock.setReuseAddress(true);
    this.hsmSock.setSoLinger(true, 1);

    this.out = new DataOutputStream(new BufferedOutputStream(this.hsmSock.getOutputStream()));
    this.in = new DataInputStream(this.hsmSock.getInputStream());

    // The state turns normal as soon as the socket opens, before any hello exchange.
    setConnectNormal();

    this.ServerInfo = this.hostIp;
    this.id = this.ServerInfo;
  }

  @Override
  protected void finalize() throws IOException {
    close();
  }

  protected int getConnectTimeout() {
    return this.connectTimeout;
  }

  public long getCreateTime() {
    return this.createTime;
  }

  public DataInputStream getDataInputStream() {
    return this.in;
  }

  public DataOutputStream getDataOutputStream() {
    return this.out;
  }

  protected HostInfo getHostInfo() {
    HostInfo hi = new HostInfo();
    hi.setHostIp(this.hostIp);
    hi.setPort(this.port);
    hi.setPriority(this.priority);
    return hi;
  }

  protected String getHostIp() {
    return this.hostIp;
  }

  public String getKey() {
    return this.id;
  }

  public long getLastUsedTime() {
    return this.lastUsedTime;
  }

  protected int getPort() {
    return this.port;
  }

  public String getServerInfo() {
    return this.ServerInfo;
  }

  protected int getTimeout() {
    return this.readTimeout;
  }

  public boolean isConnectNormal() {
    return this.connectState == NORMAL_STATE.intValue();
  }

  /**
   * Returns the number of bytes readable without blocking, or -1 if the stream throws an
   * IOException.
   */
  public int recvStreamAvailable() {
    int a = -1;
    try {
      a = this.in.available();
    }
    catch (IOException e) {
    }
    return a;
  }

  public byte[] sendAndReceive(byte[] sdByte) throws Exception {
    int srcByteLength = sdByte.length;
    // Two-byte big-endian length prefix: a 300-byte request gives 0x01 0x2C. Only the low 16 bits
    // of the length are written.
    byte[] dstByteLength = { (byte) (srcByteLength >>> 8 & 0xFF),
      (byte) (srcByteLength >>> 0 & 0xFF) };

    byte[] strSend = new byte[srcByteLength + 2];
    System.arraycopy(dstByteLength, 0, strSend, 0, 2);
    System.arraycopy(sdByte, 0, strSend, 2, srcByteLength);

    byte[] abtRecv = null;
    try {
      long testTime2_1 = 0L;
      long testTime2_2 = 0L;

      testTime2_1 = System.nanoTime();
      send(strSend);

      abtRecv = recvBytes();

      testTime2_2 = System.nanoTime();
      // Only a completed round trip updates lastUsedTime.
      this.lastUsedTime = System.currentTimeMillis();
    }
    catch (Exception e) {
      // Any failure, not only an IOException, marks the connection abnormal before the exception
      // propagates.
      setConnectAbnormal();
      throw e;
    }
    return abtRecv;
  }

  public void setConnectAbnormal() {
    this.connectState = ABNORMAL_STATE.intValue();
  }

  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  public void setHostIp(String hostIp) {
    this.hostIp = hostIp;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setTimeout(int timeout) {
    this.readTimeout = timeout;
  }

  @Override
  public String toString() {
    return "HsmConnection[" + this.id + "],STATE:" + getConnectState();
  }
}
