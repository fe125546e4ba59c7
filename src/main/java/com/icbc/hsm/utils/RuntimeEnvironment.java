package com.icbc.hsm.utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the running JVM offers the client.
 */
public class RuntimeEnvironment {

	/** True when the BouncyCastle provider class can be loaded. */
	public static final AtomicBoolean BOUNCY_CASTLE_AVAILABLE = new AtomicBoolean(isClassAvailable(
			"com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider"));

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
