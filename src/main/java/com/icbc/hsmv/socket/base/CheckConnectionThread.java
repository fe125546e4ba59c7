package com.icbc.hsmv.socket.base;

import com.icbc.hsmv.socket.pool.VerifyConnectionPool;

/**
 * Pool maintenance loop: each pass sleeps timeInterval milliseconds, then runs the checks in this
 * order.
 */
public class CheckConnectionThread implements Runnable {
	private int timeInterval;
	private VerifyConnectionPool pool;
	
	private int oldConnCount;
	
	public CheckConnectionThread(int timeInterval, VerifyConnectionPool pool) {
		this.timeInterval = timeInterval;
		this.pool = pool;
		
		oldConnCount = pool.getConnCount(); 
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(timeInterval);
			} catch (InterruptedException e) {
				// An interrupt is the only way this loop ends.
				return;
			}
			
			//check free connection time, direct kill free connection which time out.
			pool.checkFreeTime();
			
			//check current connection number with expected, and maintain connection number.
			pool.checkMinConn();
			
			//check all current servers available, 
			pool.checkServerAvailable();
			
			// Compared with the count from the end of the previous pass, or from construction on
			// the first pass.
			pool.checkConnChange(oldConnCount);

			oldConnCount = pool.getConnCount();		
		}
	}
}
