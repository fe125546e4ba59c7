/*
 * Abstract base for the card-scheme chip services. It extends HSMResult so each subclass can
 * record return codes, and it holds the key form and card fields that ChipCSC, ChipDCI and
 * ChipMASTER put into each request bean.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Chip extends HSMResult{

	public String keyForm;
	public Logger logger = LoggerFactory.getLogger(Chip.class);
	
	public String CardNo;
	public String PSN;
	public String Zoneno;
	
	
	public String getCardNo() {
		return CardNo;
	}
	public String getPSN() {
		return PSN;
	}
	public String getZoneno() {
		return Zoneno;
	}
	public void setCardNo(String cardNo) {
		CardNo = cardNo;
	}
	public void setPSN(String PSN) {
		this.PSN = PSN;
	}
	public void setZoneno(String zoneno) {
		Zoneno = zoneno;
	}
}
