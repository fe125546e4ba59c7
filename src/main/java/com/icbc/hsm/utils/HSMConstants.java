/*
 * Holds mutable static client settings plus a fixed table from reason code to text. The static
 * block fills the table once, when the class loads. It is an ordinary HashMap, so Map.get returns
 * null for a code that is not listed.
 */
package com.icbc.hsm.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-wide values set once at start (InitHsmService, InitVerifyService) and the reason texts
 * of the codes the clients answer.
 */
public class HSMConstants {

	/** The calling application's name; set once by the start call. */
	public static String APP_NAME = null;

	/** The client's own IP address; set once by the start call. */
	public static String CLIENT_IP = null;

	/** The verify host's configuration type sent with each request; set once by the start call. */
	public static String DOMESTIC_FLAG = null;

	/** Reason code to its text. */
	public static Map<String, String> errCodeTable = new HashMap<String, String>();

	static {
		// The 899x codes include those IBM3624offset reports, such as 8995 for an unsupported
		// pinblock kind, 8996 for a bad field and 8999 for a missing reply.
		errCodeTable.put("8991", "the verify host is busy");
		errCodeTable.put("8992", "the verify host refused the request");
		errCodeTable.put("8993", "the verify host could not parse the request");
		errCodeTable.put("8995", "the algorithm is not supported");
		errCodeTable.put("8996", "a parameter is wrong");
		errCodeTable.put("8999", "communication with the host failed");
		errCodeTable.put("9992", "no connection to the host could be had");
		errCodeTable.put("9997", "the request could not be built from the given input");
	}

	private HSMConstants() {
	}
}
