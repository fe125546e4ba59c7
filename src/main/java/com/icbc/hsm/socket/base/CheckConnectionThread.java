/*
 * Runs pool maintenance on a background thread and remembers the connection count between passes,
 * so checkConnChange can compare against the previous pass.
 */
package com.icbc.hsm.socket.base;

import com.icbc.hsm.socket.pool.HsmConnectionPool;

/**
 * Pool maintenance loop of the HSM pool: each pass sleeps timeInterval milliseconds, then runs the
 * checks in this order.
 */
public class CheckConnectionThread implements Runnable {
	private int timeInterval;
	private HsmConnectionPool pool;

	/**
	 * The baseline for checkConnChange: set at construction, then refreshed at the end of every
	 * pass.
	 */
	private int oldConnCount;

	public CheckConnectionThread(int timeInterval, HsmConnectionPool pool) {
		this.timeInterval = timeInterval;
		this.pool = pool;

		// The first pass compares against the count at construction time, not at thread start.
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

			//check all current hosts available,
			pool.checkHostAvailable();

			// The baseline comes from the end of the previous pass, so changes made by the three
			// checks above in this pass are included.
			pool.checkConnChange(oldConnCount);

			// Read after checkConnChange, so the next pass compares against the count as it stands
			// now.
			oldConnCount = pool.getConnCount();
		}
	}
}
