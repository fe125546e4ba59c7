/*
 * Keeps one process-wide map from string index to cipher parameters; the holder class creates it
 * lazily on the first getInstance call. Reads and inserts go straight to the concurrent map.
 * insert replaces any entry with the same index, get returns null when the index is absent, and
 * the map rejects null indexes or values.
 */
package com.icbc.hsm.software.security;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;

import java.util.concurrent.ConcurrentHashMap;

public class InternalKeyLibrary {
	
	private ConcurrentHashMap<String, CipherParameters> keyMap = new ConcurrentHashMap<>();
	
	private static class InstanceHolder {
        private final static InternalKeyLibrary INSTANCE = new InternalKeyLibrary();
    }
	
	public static final InternalKeyLibrary getInstance() {
        return InstanceHolder.INSTANCE;
    }
	
	public synchronized void clear() {
		keyMap.clear();
	}
	
	public boolean containKey(String index) {
		return keyMap.containsKey(index);
	}
	
	public CipherParameters get(String index) {
		return keyMap.get(index);
	}
	
	public void insert(String index, CipherParameters keydata) {
		keyMap.put(index, keydata);
	}

}
