/*
 * Forwards pool setup, tuning and status calls to the VerifyConnectionPool singleton, adding a few
 * checks of its own, and is itself a lazily created singleton. Host lists arrive as HostInfo and
 * are converted to VerifyHostInfo before being passed on; max count and socket timeout are
 * filtered or clamped first. The synchronized methods lock this facade only, so they serialize
 * callers that go through it but not direct calls on VerifyConnectionPool.
 */
package com.icbc.hsmv.socket.pool;

import com.icbc.hsmv.socket.base.HostInfo;
import com.icbc.hsmv.socket.base.VerifyHostInfo;

import java.util.ArrayList;
import java.util.List;

public class HsmConnectionPool {

	/**
	 * Private, so getInstance() is the only way to obtain the instance.
	 */
	private HsmConnectionPool(){
	}

	public static final HsmConnectionPool getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * The holder class is initialized on the first getInstance() call, and JVM class
	 * initialization makes that creation happen once even under concurrent calls.
	 */
	private static class InstanceHolder{
		private static final HsmConnectionPool INSTANCE = new HsmConnectionPool();
	}
	
	synchronized public void checkFreeTime(){
		VerifyConnectionPool.getInstance().checkFreeTime();
	}
	
	public void checkMinConn(){
		VerifyConnectionPool.getInstance().checkMinConn();
	}
	
	public VerifyConnection createNew(){
		return VerifyConnectionPool.getInstance().createNew();
	}
	
	public void destroyPool(){
		VerifyConnectionPool.getInstance().destroyPool();
	}
	
	/**
	 * Protected, so only this package and subclasses can take a connection through the facade.
	 */
	protected VerifyConnection fetchConnection(){
		return VerifyConnectionPool.getInstance().fetchConnection();
	}
	
	public int getCheckInterval(){
		return VerifyConnectionPool.getInstance().getCheckInterval();
	}
	
	public int getConnCount(){
		return VerifyConnectionPool.getInstance().getConnCount();
	}
	
	public int getConnectionType(){
		return VerifyConnectionPool.getInstance().getConnectionType();
	}
	
	public ArrayList<String> getCurrentConnectionKeys(){
		return VerifyConnectionPool.getInstance().getCurrentConnectionKeys();
	}
	
	public int getFreeCount(){
		return VerifyConnectionPool.getInstance().getFreeCount();
	}
	
	public List<VerifyHostInfo> getHostList(){
		return VerifyConnectionPool.getInstance().getHostList();
	}
	
	public int getMaxCount(){
		return VerifyConnectionPool.getInstance().getMaxCount();
	}
	
	public int getMinCount(){
		return VerifyConnectionPool.getInstance().getMinCount();
	}
	
	public int getSockTimeout(){
		return VerifyConnectionPool.getInstance().getSockTimeout();
	}
	
	public int getUsedCount(){
		return VerifyConnectionPool.getInstance().getUsedCount();
	}
	
	public int getWaitTimeout(){
		return VerifyConnectionPool.getInstance().getWaitTimeout();
	}
	
	public int getmaxLifeCycleTime(){
		return VerifyConnectionPool.getInstance().getmaxLifeCycleTime();
	}
	
	synchronized public boolean initPool(){
		return VerifyConnectionPool.getInstance().initPool();
	}
	
	public boolean isPoolFull(){
		return VerifyConnectionPool.getInstance().isPoolFull();
	}
	
	public boolean isPoolInit(){
		return VerifyConnectionPool.getInstance().isPoolInit();
	}
	
	public boolean quickInitPool(VerifyHostInfo hostInfo){
		return VerifyConnectionPool.getInstance().quickInitPool(hostInfo);
	}
	
	synchronized public void setCheckInterval(int checkInterval){
		VerifyConnectionPool.getInstance().setCheckInterval(checkInterval);
	}

	synchronized public void setConnectionType(int connectionType){
		VerifyConnectionPool.getInstance().setConnectionType(connectionType);
	}
	
	public boolean setFailRetry(boolean failRetry){
		return VerifyConnectionPool.getInstance().setFailRetry(failRetry);
	}
	
	public void setFailRetryCount(int failRetryCount){
		VerifyConnectionPool.getInstance().setFailRetryCount(failRetryCount);
	}
	
	
	
	/**
	 * Copies each HostInfo into a new VerifyHostInfo, then replaces the pool's host list with the
	 * result. Priority is not copied, so each entry keeps the default of 1.
	 */
	synchronized public void setHostList(List<HostInfo> hostList){
		List<VerifyHostInfo> verifyHostList = new ArrayList<VerifyHostInfo>();
		int nCount = hostList.size();
		for (int i = 0; i < nCount; i++) {
			HostInfo host = hostList.get(i);
			VerifyHostInfo hostInfo = new VerifyHostInfo();
			// getHostIp() may do a DNS lookup; the later setVerifyHostName() only acts when the
			// source has a name and then replaces that IP with the name, so the copy keeps
			// whichever form the source held.
			hostInfo.setVerifyHostIp(host.getHostIp());
			hostInfo.setVerifyPort(host.getPort());
			hostInfo.setVerifyHostName(host.getHostName());
			verifyHostList.add(hostInfo);			
		}
		VerifyConnectionPool.getInstance().setHostList(verifyHostList);
	}
	
	/**
	 * Values above MAX_CONNECTION_NUM are dropped without notice, and the old maximum stays.
	 */
	synchronized public void setMaxCount(int maxCount){
		if(maxCount <= VerifyPoolConstant.MAX_CONNECTION_NUM)
			VerifyConnectionPool.getInstance().setMaxCount(maxCount);
	}
	
	synchronized public void setMinCount(int minCount){
		VerifyConnectionPool.getInstance().setMinCount(minCount);
	}
	
	public void setRetryCnt(int retryCnt){
		VerifyConnectionPool.getInstance().setRetryCnt(retryCnt);
	}
	
	/**
	 * Clamps to at least 1000 ms: 500 becomes 1000, while 5000 stays 5000.
	 */
	synchronized public void setSockTimeout(int sockTimeout){
		if(sockTimeout < 1000){
			VerifyConnectionPool.getInstance().setSockTimeout(1000);
		}else {
			VerifyConnectionPool.getInstance().setSockTimeout(sockTimeout);
		}
	}
	
	synchronized public void setWaitTimeout(int waitTimeout){
		VerifyConnectionPool.getInstance().setWaitTimeout(waitTimeout);
	}
	
	synchronized public void setmaxLifeCycleTime(int maxLifeCycleTime){
		VerifyConnectionPool.getInstance().setmaxLifeCycleTime(maxLifeCycleTime);
	}
}
