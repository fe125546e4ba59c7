/*
 * Wraps chip-card operations as single command round trips: each method creates a command object,
 * fills it through init, hands it to the inherited CryptoRequest, then reads the reply from that
 * same object. Paired methods take identical parameters and differ only in using a DES_ or SM4_
 * command class. Each returns a String array with the command's error code at index 0 and, for the
 * generating methods, the output at index 1.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_APC;
import com.icbc.hsm.crypto.commands.DES_AQC;
import com.icbc.hsm.crypto.commands.DES_MAC;
import com.icbc.hsm.crypto.commands.SM4_APC;
import com.icbc.hsm.crypto.commands.SM4_AQC;
import com.icbc.hsm.crypto.commands.SM4_MAC;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmChipAPIs extends HsmPoolPolicy {

	/**
	 * Renders the byte count as at least four uppercase hex digits for the length field, e.g. 10
	 * bytes gives "000A" and 300 gives "012C"; null data gives an empty string, and counts above
	 * 0xFFFF take more than four digits.
	 */
	private String getDataLen(byte[] data) {
		String datalen = "";
		if (null != data) {	
			datalen = String.format("%04X", data.length);
		}	
		return datalen;
	}
	
	public String[] arpcGen(String panic, String atc, String arqc, String arpcMode, String arc) {
		String[] result = new String[2];
		result[0] = "9999";
		DES_APC apc = new DES_APC();
		apc.init(null, panic, atc, arqc, arpcMode, arc);
		this.CryptoRequest(apc);
		result[0] = apc.getErrorCode();
		// The output is read only on a normal return code; otherwise result[1] stays null.
		if(apc.isReturnCodeNormal())
			result[1] = apc.getArpc();
		return result;
	}
	
	public String[] arqcVerify(String panic, String key, String atc, String randumNumber, byte[] data) {
		String[] result = new String[1];
		result[0] = "9999";
		DES_AQC aqc = new DES_AQC();
		aqc.init(null, panic, key, atc, randumNumber, getDataLen(data), data);
		this.CryptoRequest(aqc);
		result[0] = aqc.getErrorCode();
		return result;
	}
	
	public String[] pboc30ArpcGen(String panic, String atc, String arqc, String arpcMode, String arc) {
		String[] result = new String[2];
		result[0] = "9999";
		SM4_APC apc = new SM4_APC();
		apc.init(null, panic, atc, arqc, arpcMode, arc);
		this.CryptoRequest(apc);
		result[0] = apc.getErrorCode();
		if(apc.isReturnCodeNormal())
			result[1] = apc.getArpc();
		return result;
	}
	
	public String[] pboc30ArqcVerify(String panic, String key, String atc, String randumNumber, byte[] data) {
		String[] result = new String[1];
		result[0] = "9999";
		SM4_AQC aqc = new SM4_AQC();
		aqc.init(null, panic, key, atc, randumNumber, getDataLen(data), data);
		this.CryptoRequest(aqc);
		result[0] = aqc.getErrorCode();
		return result;
	}
	
	public String[] pboc30ScriptMacGen(String panic, String key, String atc, byte[] data) {
		String[] result = new String[2];
		result[0] = "9999";
		SM4_MAC mac = new SM4_MAC();
		mac.init(null, panic, key, atc, getDataLen(data), data);
		this.CryptoRequest(mac);
		result[0] = mac.getErrorCode();
		if(mac.isReturnCodeNormal())
			result[1] = mac.getMac();
		return result;
	}
	
	public String[] scriptMacGen(String panic, String key, String atc, byte[] data) {
		String[] result = new String[2];
		result[0] = "9999";
		DES_MAC mac = new DES_MAC();
		mac.init(null, panic, key, atc, getDataLen(data), data);
		this.CryptoRequest(mac);
		result[0] = mac.getErrorCode();
		if(mac.isReturnCodeNormal())
			result[1] = mac.getMac();
		return result;
	}
	
	

}
