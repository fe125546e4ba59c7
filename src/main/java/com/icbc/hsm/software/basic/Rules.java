/*
 * Decides whether a key may be used for a requested operation, returning true, returning false, or
 * throwing for an unknown key type.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;

public class Rules  {
	public static boolean parmCheck(String transformation,
			CipherParameters key, String usage) throws Exception {
		// In the special environment with its symmetric key type, the key's own usage must pair
		// with the requested one: mak with mac, pik with pin, pvk with pvk, hmac with hmac, or dek
		// with cipher. For dek the transformation must also contain the key algorithm, e.g. "SM4"
		// in "SM4/CBC/NoPadding". Other pairs fall through to false. Outside that case, clear or
		// plain key parameters pass and any other type throws.
		if ((IcbcEnvironment.isICBCEnvironment()) && (key instanceof IcbcSymmetricKeyParameter)) {
			IcbcSymmetricKeyParameter sk = (IcbcSymmetricKeyParameter) key;
			String keyAlgName = sk.getAlgorithm();
			String parmUsage = sk.getUsage();
			if (("dek".equalsIgnoreCase(parmUsage))
					&& ("cipher".equalsIgnoreCase(usage))) {
				if (transformation != null) {
					if (transformation.indexOf(keyAlgName) != -1)
						return true;
				}
				return false;
			}
			if (("mak".equalsIgnoreCase(parmUsage))
					&& ("mac".equalsIgnoreCase(usage)))
				return true;
			if (("pik".equalsIgnoreCase(parmUsage))
					&& ("pin".equalsIgnoreCase(usage)))
				return true;
			if (("pvk".equalsIgnoreCase(parmUsage))
					&& ("pvk".equalsIgnoreCase(usage)))
				return true;
			if (("hmac".equalsIgnoreCase(parmUsage))
					&& ("hmac".equalsIgnoreCase(usage)))
				return true;
		} else {
			if (key instanceof ClearKeyParameter) {
				return true;
			}
			if (key instanceof KeyParameter) {
				return true;
			}
			throw new Exception("key type error! " + key.getClass().getName());
		}
		return false;
	}
}
