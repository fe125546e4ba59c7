/*
 * Chip subtype that ChipFactory builds with its no-argument constructor for NSICCS.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

public class ChipNSICCS extends Chip {

	public static void main(String[] args) {

	}

}
