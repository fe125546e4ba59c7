/*
 * Abstract base for HCE card operations, holding the key form, PAN sequence number and card number
 * that subclasses put into requests.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Hce extends HSMResult {
	public Logger logger = LoggerFactory.getLogger(Hce.class);
	public String keyForm;
	public String PSN;
	public String CardNo;

	public String getCardNo() {
		return CardNo;
	}

	public String getPSN() {
		return PSN;
	}

	public void setCardNo(String cardNo) {
		CardNo = cardNo;
	}

	public void setPSN(String pSN) {
		PSN = pSN;
	}

}
