/*
 * Base for data-protection services: result state comes from HSMResult, and dataProtecting returns
 * null unless a subclass overrides it.
 */
package com.icbc.hsmv.crypto.verifyService.dataProtect;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProtect extends HSMResult {
	public Logger logger = LoggerFactory.getLogger(DataProtect.class);
	public String[] dataProtecting(byte[] inData, String flag) {
		return null;
	}

}
