/*
 * ISO pin block holder with a second pikFrom key field, built with no pin block.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

public class CAFMpinblock extends ISOpinblock {
	public String pikFrom2;

	public CAFMpinblock(String pikFrom, String pikFrom2, String tranzoneno, String pan) {
		super(null, pikFrom, tranzoneno, pan);
		this.pikFrom2 = pikFrom2;
		this.pinblock = null;
	}

	public String getpikFrom2() {
		return pikFrom2;
	}

}
