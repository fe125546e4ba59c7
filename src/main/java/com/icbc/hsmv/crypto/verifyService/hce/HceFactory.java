/*
 * Picks an Hce subclass by scheme name, ignoring case: PBOC, VISA or MASTER, each built with the
 * same key form, PSN and card number. Any other name is logged and yields null; a null name
 * throws.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HceFactory {

	private static Logger logger = LoggerFactory.getLogger(HceFactory.class);

	public static Hce getInstance(String AlgarithmType, String keyForm, String PSN, String CardNo) {
		Hce hce = null;
		if (AlgarithmType.equalsIgnoreCase("PBOC")) {
			hce = new HcePBOC(keyForm, PSN, CardNo);
		} else if (AlgarithmType.equalsIgnoreCase("VISA")) {
			hce = new HceVISA(keyForm, PSN, CardNo);
		} else if (AlgarithmType.equalsIgnoreCase("MASTER")) {
			hce = new HceMASTER(keyForm, PSN, CardNo);
		} else {
			logger.error("parametre AlgarithmType [{}] is error,please check", AlgarithmType);
		}

		return hce;
	}

}
