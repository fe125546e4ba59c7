/*
 * Creates one pool connection on a worker thread so the caller can bound how long it waits.
 */
package com.icbc.hsmv.socket.base;

import com.icbc.hsmv.socket.pool.VerifyConnection;
import com.icbc.hsmv.socket.pool.VerifyConnectionPool;

/**
 * 
 * @Description Create Connection Thread
 */
public class CreateConnectionThread extends Thread {
	private VerifyConnection conn = null;
	private VerifyConnectionPool pool = null;

	/**
	 * Constructor.
	 * 
	 * @param pool
	 */
	public CreateConnectionThread(VerifyConnectionPool pool) {
		this.pool = pool;
	}

	/**
	 * Waits up to timeout ms, then interrupts the worker and returns its connection, or null if
	 * none was made in time. Because the worker sleeps 1 s even after success, a 3000 ms timeout
	 * with a 200 ms create returns after about 1200 ms.
	 */
	public static VerifyConnection createConnection(int timeout,
			VerifyConnectionPool pool) {
		CreateConnectionThread conn = new CreateConnectionThread(pool);
		conn.start();
		long timeoutl = timeout;
		try {
			conn.join(timeoutl);
			conn.interrupt();
		} catch (InterruptedException e) {
		}

		return conn.getConnection();
	}

	public VerifyConnection getConnection() {
		return this.conn;
	}

	/**
	 * Retries createNew() once a second until a connection exists or the thread is interrupted.
	 */
	public void run() {
		try {
			while (!this.isInterrupted() && (conn == null)) {
				VerifyConnection c = pool.createNew();
				conn = c;
				if (c != null) {
					c.setTimeout(pool.getSockTimeout());
				}
				sleep(1000l);
			}
		} catch (InterruptedException e) {
		}
	}
	// end run
}
