/*
 * A checked exception with a message-only and a cause-only constructor.
 */
package common.exception;

/**
 * common 包各工具类抛出的异常
 */
public class MyException extends Exception {

	public MyException(String message) {
		super(message);
	}

	public MyException(Throwable cause) {
		super(cause);
	}
}
