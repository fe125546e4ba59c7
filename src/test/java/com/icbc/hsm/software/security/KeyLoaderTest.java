/*
 * Registers a clear SM4 key under a name with KeyLoader.setKeyName. It then checks that
 * loadOneKey, given the name's bytes and a null second argument, returns the very same object.
 */
package com.icbc.hsm.software.security;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;

public class KeyLoaderTest {

	@Test
	public void clearKeyStoredUnderNameIsLoaded() throws Exception {
		HsmKeyParameter key = TempKeyBuilder.LoadKey("SM4", false, Hex.decode("0123456789abcdeffedcba9876543210"));
		KeyLoader.setKeyName("sm4_key", key);
		// assertSame checks identity, so a copy or re-parsed key would fail this test.
		assertSame(key, KeyLoader.loadOneKey("sm4_key".getBytes(), null));
	}
}
