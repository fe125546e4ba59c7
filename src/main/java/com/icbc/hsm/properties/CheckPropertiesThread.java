/*
 * The Runnable for a background thread that calls HsmProperties.checkProperties after each sleep.
 * The first check happens one full interval after the thread starts.
 */
package com.icbc.hsm.properties;

/**
 * Reloads the properties file every timeInterval milliseconds.
 */
public class CheckPropertiesThread implements Runnable {
	private int timeInterval;
	private HsmProperties properties;

	public CheckPropertiesThread(int timeInterval, HsmProperties properties) {
		this.timeInterval = timeInterval;
		this.properties = properties;
	}

	@Override
	public void run() {
		while (true) {
			try {
				// A negative interval makes sleep throw IllegalArgumentException, which is not
				// caught here.
				Thread.sleep(timeInterval);
			} catch (InterruptedException e) {
				// An interrupt is the only way this loop ends.
				return;
			}
			// An unchecked exception thrown here ends the loop, since nothing catches it.
			properties.checkProperties();
		}
	}
}
