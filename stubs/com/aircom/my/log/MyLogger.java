package com.aircom.my.log;

import common.log.Log;

/**
 * Stand-in for the com.aircom.my.log logging library (not in any registry): the calls of
 * common.db hand on to common.log.Log.
 */
public class MyLogger {

	public static void debug(String message) {
		Log.debug(message);
	}

	public static void info(String message) {
		Log.info(message);
	}

	public static void error(Throwable e) {
		Log.error(e);
	}
}
