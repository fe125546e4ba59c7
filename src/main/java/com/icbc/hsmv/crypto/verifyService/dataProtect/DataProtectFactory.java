/*
 * Creates data-protection objects. The one-argument form maps "3DES" (any case) to
 * DataProtect3DES, and otherwise logs and returns null; algType must be non-null. The
 * five-argument form always builds a DataProtecting and leaves parameter checks to its
 * dataProtecting call.
 */
package com.icbc.hsmv.crypto.verifyService.dataProtect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProtectFactory {

	private static Logger logger = LoggerFactory.getLogger(DataProtectFactory.class);

	public static DataProtect getInstance(String algType) {
		DataProtect dataProtect = null;
		if (algType.equalsIgnoreCase("3DES")) {
			dataProtect = new DataProtect3DES();
		}else {
			logger.error("parametre AlgarithmType [{}] is error,please check", algType);
		}
	

		return dataProtect;
	}
	
	public static DataProtect getInstance(String dekForm, String zoneNo, String algType, String IV ,String type) {
		DataProtect dataProtect = null;
		dataProtect = new DataProtecting(dekForm, zoneNo, algType, IV, type);
		return dataProtect;
	}
}
