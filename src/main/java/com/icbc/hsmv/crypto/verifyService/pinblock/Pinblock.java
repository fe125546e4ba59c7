/*
 * Common state for pin block types: card number, zone number, key origin, format and the block
 * itself. All of it is public, so subclasses and callers set it directly. getCardType derives a
 * card type from pan and stores it in cardType.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

import com.icbc.hsm.utils.encoders.GF;

/**
 * Public super class of all kinds of pinlock types.
 *
 */
public abstract class Pinblock {

	/**
	 * 客户端卡号。
	 */
	public String pan;
	
	/**
	 * 交易区域号。
	 */
	public String tranzoneno;
	
	/**
	 * PIKFrom加密的密钥起源密钥
	 */
	public String pikFrom;

	/**
	 * Every subclass starts with format 0 until setFormat changes it.
	 */
	public String format = "0";
	
	public String pinblock;

	public String cardType;

	/** 分类逻辑：0为11到19位数字，2为通过GF.verifyNumber(pan, 25)校验*/
	public String getCardType() {
		// A null or empty pan returns null and leaves cardType untouched.
		if (pan == null || "".equals(pan)) {
			return null;
		}
		// The regex must match the whole pan, so a 16-digit pan gives 0 without consulting GF. If
		// neither test passes, cardType keeps its previous value, which is null on a new object.
		if (pan.matches("\\p{Digit}{11,19}+")) {
			cardType = "0";
		} else if(GF.verifyNumber(pan, 25)) {
			cardType = "2";
		}
		return cardType;
	}

	public String getFormat() {
		return format;
	}

	public String getPinblock() {
		return pinblock;
	}

	public String getpan() {
		return pan;
	}

	public String getpikFrom() {
		return pikFrom;
	}
	
	public String gettranzoneno() {
		return tranzoneno;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}

	public void setPinblock(String pinblock) {
		this.pinblock = pinblock;
	}

	public void setpan(String pan) {
		this.pan = pan;
	}

	public void setpikFrom(String pikFrom) {
		this.pikFrom = pikFrom;
	}

	public void settranzoneno(String tranzoneno) {
		this.tranzoneno = tranzoneno;
	}
}
