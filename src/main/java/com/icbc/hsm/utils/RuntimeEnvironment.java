/*
 * Checks once, at class load, whether the bundled BouncyCastle provider class loads. If it does
 * and no provider named "BC" is registered yet, it registers that provider with the JCA.
 */
package com.icbc.hsm.utils;

import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the running JVM offers the client; registers the BouncyCastle provider when it is there.
 */
public class RuntimeEnvironment {

	/** True when the BouncyCastle provider class can be loaded. */
	public static final AtomicBoolean BOUNCY_CASTLE_AVAILABLE = new AtomicBoolean(isClassAvailable(
			"com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider"));

	static {
		// CmsSignature asks for the provider by its name "BC"
		if (BOUNCY_CASTLE_AVAILABLE.get() && Security.getProvider("BC") == null) {
			// The null check above stops a second registration when something else in the process
			// has already added a "BC" provider.
			Security.addProvider(new com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider());
		}
	}

	private RuntimeEnvironment() {
	}

	private static boolean isClassAvailable(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
