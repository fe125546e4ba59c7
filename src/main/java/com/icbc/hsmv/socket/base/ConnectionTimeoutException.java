/*
 * Checked exception for connection timeouts, carrying an optional message text.
 */
package com.icbc.hsmv.socket.base;

public class ConnectionTimeoutException extends Exception {
	private static final long serialVersionUID = -1702750288948609437L;

	public ConnectionTimeoutException() {
        super();
    }

    public ConnectionTimeoutException(String Message){
        super(Message);
    }
}
