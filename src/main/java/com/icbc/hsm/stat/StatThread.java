/*
 * Runs the StatService routine once near the start of each wall-clock minute, until interrupted or
 * disabled.
 */
package com.icbc.hsm.stat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *统计线程
 *
 */
public class StatThread implements Runnable {
	private boolean running = true;
	private Logger logger = LoggerFactory.getLogger(StatThread.class);
	public void run() {
		while (running) {
			try {
				// The ssSSS pattern gives the seconds and milliseconds within the minute as one
				// number. For example, 42.350 s is 42350, so a sleep of 17650 ms ends at the next
				// minute boundary.
				SimpleDateFormat dateFormat = new SimpleDateFormat("ssSSS");
				String ms = dateFormat.format(new Date());
				Thread.sleep(60000 - Integer.parseInt(ms));
				ms = dateFormat.format(new Date());
				// The routine runs only if the thread wakes within the first 3 seconds of the
				// minute. A late wake-up skips that minute and loops.
				if (Integer.parseInt(ms) < 3000) {
					StatService.getInstance().routine();
				} else {
					logger.info("thread sleep will continue at:[{}] ms", ms);
				}
			} catch (InterruptedException iex) {
				// An interrupt, such as the one from destory, ends the loop after queueing a
				// warning message.
				StatService.getInstance().addMessage("WARN", "Stat thread stopped for InterruptedException");
				logger.warn("Stat thread stopped for InterruptedException");
				return;
			}
		}
		logger.warn("Stat thread stopped by user setting running parm to false");
	}
	protected void setDisable() {
		running = false;
	};

	protected void setEnable() {
		running = true;
	}

	
}
