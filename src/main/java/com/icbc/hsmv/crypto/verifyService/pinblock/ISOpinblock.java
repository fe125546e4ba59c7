/*
 * Pin block holder whose constructors are package-private, so only this package and its subclasses
 * create instances.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

public class ISOpinblock extends Pinblock {
	ISOpinblock() {
	}

	ISOpinblock(String pinblock, String pikFrom, String tranzoneno, String pan) {
		this.pikFrom = pikFrom;
		this.tranzoneno = tranzoneno;
		this.pan = pan;
		this.pinblock = pinblock;
	}

	/**
	 * Reads the argument's pin block, not this instance's.
	 */
	public String ISOpinblockPTR(ISOpinblock isoPinblock) {
		return isoPinblock.getPinblock();
	}
}
