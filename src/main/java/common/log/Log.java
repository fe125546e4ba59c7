/*
 * Routes three levels to the "common" java.util.logging logger. Under the default configuration
 * fine, and so debug, is not printed.
 */
package common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * common 包的日志输出(java.util.logging)
 */
public class Log {

	private static final Logger logger = Logger.getLogger("common");

	public static void debug(String message) {
		logger.fine(message);
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void error(Throwable e) {
		// The exception's text becomes the message, and the throwable is attached for its stack
		// trace.
		logger.log(Level.SEVERE, String.valueOf(e), e);
	}
}
