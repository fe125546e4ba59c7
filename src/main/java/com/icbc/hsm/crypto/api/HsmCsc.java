/*
 * Generates and verifies values through the DES_CSG and DES_CSV commands, each sent once through
 * the inherited CryptoRequest, with the error code returned at index 0.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_CSG;
import com.icbc.hsm.crypto.commands.DES_CSV;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmCsc extends HsmPoolPolicy {

	public String[] generateCsc(String panic, String expireDate, String serviceCode, String atc, String un) {
		DES_CSG csg = new DES_CSG();
		csg.init(null, panic, expireDate, atc, serviceCode,un);
		// When checkParam rejects the inputs, no request is sent and a one-element array holding
		// "9997" comes back, so callers must check the length before reading indexes 1 to 3.
		if (!csg.checkParam()) {
			String[] result = {"9997"};
			return result;
		}
		this.CryptoRequest(csg);
		String[] result = new String[4];
		result[0] = csg.getErrorCode();
		if(csg.isReturnCodeNormal()) {
			result[1] = csg.getCsc5();
			result[2] = csg.getCsc4();
			result[3] = csg.getCsc3();
		}
		return result;
	}
	
	public String[] verifyCsc(String panic, String expireDate, String serviceCode, String atc, String un, String csc, String kcv) {
		DES_CSV csv = new DES_CSV();
		csv.init(null, panic, expireDate, atc, serviceCode,un,csc,kcv);
		this.CryptoRequest(csv);
		String[] result = new String[2];
		result[0] = csv.getErrorCode();
		return result;
	}
}
