/*
 * Checked exception for a bad parameter, with an optional message for the caller.
 */
package com.icbc.hsm.software.exception;

 /**
  * @ClassName ParmErrorException
  * @Description 参数错误
  */
public class ParmErrorException extends Exception {
	private static final long serialVersionUID = -1702750288948609431L;

	public ParmErrorException() {
	}

	public ParmErrorException(String message) {
		super(message);
	}
}
