/*
 * Generates and verifies values through the DES_CVG and DES_CVV commands, each sent once through
 * the inherited CryptoRequest.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_CVG;
import com.icbc.hsm.crypto.commands.DES_CVV;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmCvv extends HsmPoolPolicy {

	public String[] generateCvv(String panic, String expireDate, String serviceCode, String atc, String un, String key) {
		DES_CVG cvg = new DES_CVG();
		// init takes atc before serviceCode, unlike this method's parameter order.
		cvg.init(null, panic, expireDate, atc, serviceCode,un,key);

		this.CryptoRequest(cvg);
		String[] result = new String[3];
		result[0] = cvg.getErrorCode();
		// Indexes 1 and 2 are filled only on a normal return code and stay null otherwise.
		if(cvg.isReturnCodeNormal()) {
			result[1] = cvg.getCvvlengthr();
			result[2] = cvg.getCvv();
		}
		return result;
	}
	
	public String[] verifyCvv(String panic, String expireDate, String serviceCode, String atc, String un, String cvv, String key) {
		DES_CVV cvv1 = new DES_CVV();
		cvv1.init(null, panic, expireDate, atc, serviceCode,un,cvv,key);
		this.CryptoRequest(cvv1);
		String[] result = new String[1];
		result[0] = cvv1.getErrorCode();
		return result;
	}

}
