/*
 * Keeps seven fields of one message in the inherited map as strings. Two of them, the pinblock and
 * the transaction data, are exposed as byte arrays. Those two setters store the bytes as Base64
 * text and their getters decode that text on each call, so the map holds only strings while
 * callers see raw bytes. The constructor and clean() both seed all seven keys with null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class EpayPassBean extends TranMessageBean {

	public static final String GENERATE = "EpayPass.generate";
	public static final String VERIFY = "EpayPass.verify";

	public EpayPassBean() {

		map.put("transactionData", null);
		map.put("pan_offset", null);
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pin", null);
		map.put("offset", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("transactionData", null);
		map.put("pan_offset", null);
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pin", null);
		map.put("offset", null);
	}

	public String getOffset() {
		return map.get("offset");
	}

	public String getPan_offset() {
		return map.get("pan_offset");
	}

	public String getPan_pinblock() {
		return map.get("pan_pinblock");
	}

	public String getPikfrom() {
		return map.get("pikfrom");
	}

	public String getPin() {
		return map.get("pin");
	}

	/**
	 * Decodes the stored text on each call; a stored "AQI=" gives the two bytes 0x01 and 0x02.
	 */
	public byte[] getPinblock() {
		return Base64.decode(map.get("pinblock"));
	}

	/**
	 * Same Base64 round trip as the pinblock, applied to the transactionData key.
	 */
	public byte[] getTransactionData() {
		return Base64.decode(map.get("transactionData"));
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	public void setPan_offset(String pan_offset) {
		map.put("pan_offset", pan_offset);
	}

	public void setPan_pinblock(String pan_pinblock) {
		map.put("pan_pinblock", pan_pinblock);
	}

	public void setPikfrom(String pikfrom) {
		map.put("pikfrom", pikfrom);
	}

	public void setPin(String pin) {
		map.put("pin", pin);
	}

	/**
	 * Encodes before storing, so setPinblock(new byte[]{1, 2}) puts "AQI=" under the pinblock key.
	 */
	public void setPinblock(byte[] pinblock) {
		map.put("pinblock", Base64.toBase64String(pinblock));
	}

	public void setTransactionData(byte[] transactionData) {
		map.put("transactionData", Base64.toBase64String(transactionData));
	}

}
