/*
 * Maps an algorithm type name, compared case-insensitively, to a new Chip subclass built from the
 * given key form and card fields. PBOC30 always gets a null zone number, and NSICCS takes no
 * arguments. An unmatched name is logged and returns null, so callers must check the result.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChipFactory {
	
	private static Logger logger = LoggerFactory.getLogger(ChipFactory.class);
	
	public static Chip getInstance(String algorithmType, String keyForm, String PSN, String cardNo, String zoneno){
		Chip chip = null;
		
		// algorithmType must not be null, because equalsIgnoreCase is called on it.
		if(algorithmType.equalsIgnoreCase("PBOC20"))
			chip = new ChipPBOC20(keyForm, PSN, cardNo, zoneno);
		else if(algorithmType.equalsIgnoreCase("PBOC30"))
			chip = new ChipPBOC30(keyForm, PSN, cardNo, null);
		else if(algorithmType.equalsIgnoreCase("VISA"))
			chip = new ChipVISA(keyForm, PSN, cardNo, zoneno);
		else if(algorithmType.equalsIgnoreCase("MASTER"))
			chip = new ChipMASTER(keyForm, PSN, cardNo, zoneno);
		else if(algorithmType.equalsIgnoreCase("NSICCS"))
			chip = new ChipNSICCS();
		else if(algorithmType.equalsIgnoreCase("DCI"))
			chip = new ChipDCI(keyForm, PSN, cardNo, zoneno);
		else if(algorithmType.equalsIgnoreCase("CSC"))
			chip = new ChipCSC(keyForm, PSN, cardNo, zoneno);
		else{
			logger.error("parametre AlgarithmType [{}] is error,please check", algorithmType);
		}
		return chip;
	}

}
