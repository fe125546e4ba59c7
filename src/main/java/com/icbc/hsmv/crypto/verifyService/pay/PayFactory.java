/*
 * Maps a pay name, ignoring case, to a new Pay subclass instance.
 */
package com.icbc.hsmv.crypto.verifyService.pay;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayFactory extends HSMResult{

	private static Logger logger = LoggerFactory.getLogger(PayFactory.class);
	
	/**
	 * Any name other than ApplePay or SamsungPay is logged and yields null; a null name throws
	 * NullPointerException, because equalsIgnoreCase is called on it.
	 */
	public static Pay getInstance(String algorithm) {
		Pay pay = null;
		if (algorithm.equalsIgnoreCase("ApplePay")) {
			pay = new ApplePay();
		} else if(algorithm.equalsIgnoreCase("SamsungPay")) {
			pay = new SamsungPay();
		}else {
			logger.error("parametre AlgarithmType [{}] is error,please check", algorithm);
		}
		return pay;
	}
}
