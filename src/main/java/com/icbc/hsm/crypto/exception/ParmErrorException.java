/*
 * Checked exception that carries only an optional message and adds no state of its own.
 */
package com.icbc.hsm.crypto.exception;

public class ParmErrorException extends Exception {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -1702750288948609431L;

	public ParmErrorException() {
		super();
	}

	public ParmErrorException(String message) {
		super(message);
	}
}
