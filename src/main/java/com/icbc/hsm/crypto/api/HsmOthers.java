/*
 * Queries module status through the HSM_QCU and HSM_VER commands, which take no inputs beyond
 * init(null).
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.HSM_QCU;
import com.icbc.hsm.crypto.commands.HSM_VER;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmOthers extends HsmPoolPolicy {

	public String[] queryUsage() {
		String[] result = new String[2];
		result[0] = "9999";
		HSM_QCU qcu = new HSM_QCU();
		qcu.init(null);
		this.CryptoRequest(qcu);
		// These methods read getReturnCode rather than the getErrorCode used by the other
		// wrappers, and index 1 is set only on a normal return.
		result[0] = qcu.getReturnCode();
		if(qcu.isReturnCodeNormal())
			result[1] = qcu.getUsage();
		return result;
	}
	
	public String[] queryVersion() {
		String[] result = new String[2];
		result[0] = "9999";
		HSM_VER ver = new HSM_VER();
		ver.init(null);
		this.CryptoRequest(ver);
		result[0] = ver.getReturnCode();
		if(ver.isReturnCodeNormal())
			result[1] = ver.getVersion();
		return result;
	}
	
}
