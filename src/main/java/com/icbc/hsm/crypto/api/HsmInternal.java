/*
 * Composes or generates keys by sending command objects through the inherited CryptoRequest. The
 * DES and SM4 paths run a chain of requests on one reused command object: a mode "0" start, one
 * mode "1" request per component, then a mode "2" finish. Each step feeds the previous step's
 * getWorkingKey result into the next. The RSA and SM2 paths send a single request, and every
 * method returns its error code at index 0.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_KPI;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.RSA_KTB;
import com.icbc.hsm.crypto.commands.SM2_KTB;
import com.icbc.hsm.crypto.commands.SM4_KPI;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmInternal extends HsmPoolPolicy {

	public String[] composeDESKey(String type_des, String keyNum, String keyName, String[] components) {
		String[] result = new String[3];
		result[0] = "9999";
		// With no components nothing is sent, and result[0] keeps "9999".
		if(null == components || components.length==0) {
			return result;
		}
		else {
			// The zero string is cut to the first component's length, e.g. a 32-character
			// component gives 32 zeros; a first component longer than 48 characters makes
			// substring throw.
			String zmk = ("000000000000000000000000000000000000000000000000").substring(0, components[0].length());
			DES_KPI kpi = new DES_KPI();
			kpi.init(null, type_des, keyNum, keyName, "0", HsmCmdConstant.EMPTYDESKEY, zmk);
			this.CryptoRequest(kpi);
			result[0] = kpi.getErrorCode();
			if(!kpi.isReturnCodeNormal())
				return result;
			String zik = kpi.getWorkingKey();
			
			// Any failing step returns at once with that step's code, so result[1] and result[2]
			// are set only when every request succeeded; three components mean five requests in
			// all.
			for(String ck : components) {
				kpi.init(null, type_des, keyNum, keyName, "1", zik, ck);
				this.CryptoRequest(kpi);
				result[0] = kpi.getErrorCode();
				if(!kpi.isReturnCodeNormal())
					return result;
				zik = kpi.getWorkingKey();
			}
			
			kpi.init(null, type_des, keyNum, keyName, "2", zik, "000000000000000000000000000000000000000000000000".substring(0, components[0].length()));
			this.CryptoRequest(kpi);
			result[0] = kpi.getErrorCode();
			if(kpi.isReturnCodeNormal()) {
				result[1] = kpi.getWorkingKey();
				result[2] = kpi.getKCV();
			}
		}
		
		return result;
	}
	
	public String[] composeRSAKey(String type_rsa, String keyNum, String keyName, String keyLen) {
		String[] result = new String[2];
		result[0] = "9999";
		
		RSA_KTB ktb = new RSA_KTB();
		ktb.init(null, type_rsa, keyNum, keyName, keyLen);
		this.CryptoRequest(ktb);
		result[0] = ktb.getErrorCode();
		if(!ktb.isReturnCodeNormal())
			return result;
		
		// The private key is read only after a normal return code; otherwise index 1 stays null.
		result[1] = ktb.getRSAprivateKey();
		return result;
	}
	
	public String[] composeSM2Key(String type_ecc, String keyNum, String keyName, String keyLen) {
		String[] result = new String[2];
		result[0] = "9999";
		
		SM2_KTB ktb = new SM2_KTB();
		ktb.init(null, type_ecc, keyNum, keyName, keyLen);
		this.CryptoRequest(ktb);
		result[0] = ktb.getErrorCode();
		if(!ktb.isReturnCodeNormal())
			return result;
		
		result[1] = ktb.getSM2privateKey();
		return result;
	}
	
	
	public String[] composeSM4Key(String type_sm4, String keyNum, String[] components) {
		String[] result = new String[3];
		result[0] = "9999";
		if(null == components || components.length==0) {
			return result;
		}
		else {
			SM4_KPI kpi = new SM4_KPI();
			// Unlike the DES path, the zero string here is a fixed 32 characters whatever the
			// component length.
			kpi.init(null, type_sm4, keyNum, "0", HsmCmdConstant.EMPTYSM4KEY, "00000000000000000000000000000000");
			this.CryptoRequest(kpi);
			result[0] = kpi.getErrorCode();
			if(!kpi.isReturnCodeNormal())
				return result;
			String zik = kpi.getWorkingKey();
			
			for(String ck : components) {
				kpi.init(null, type_sm4, keyNum, "1", zik, ck);
				this.CryptoRequest(kpi);
				result[0] = kpi.getErrorCode();
				if(!kpi.isReturnCodeNormal())
					return result;
				zik = kpi.getWorkingKey();
			}
			
			kpi.init(null, type_sm4, keyNum, "2", zik, "00000000000000000000000000000000");
			this.CryptoRequest(kpi);
			result[0] = kpi.getErrorCode();
			if(kpi.isReturnCodeNormal()) {
				result[1] = kpi.getWorkingKey();
				result[2] = kpi.getKCV();
			}
		}
		
		return result;
	}
	
	
	

}
