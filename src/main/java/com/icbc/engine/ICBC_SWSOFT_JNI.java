/*
 * Declares JNI entry points to a native cryptographic library that, unlike the JNA interface, take
 * plain Java arrays and return each result as a byte array. Keys travel as a String with an
 * explicit keyLen and a password byte array. The native functions are bound by JNI names built
 * from this package, class and method names, so renaming any of them breaks the link.
 */
package com.icbc.engine;

public class ICBC_SWSOFT_JNI {

    public native byte[] WRP_ICBC_sign(byte[] data, int dataLen, byte[] algDesc, byte[] ID, String key, int keyLen, byte[] pwd);
    public native byte[] WRP_ICBC_verify(byte[] data, byte[] signature, int signatureLen, byte[] ID, String key,	int keyLen, byte[] pwd);
	public native byte[] WRP_ICBC_Asymetric_encrypt(byte[] indata, int indatalen, byte[] keyDesc,String key, int keyLen, byte[] pwd);
	public native byte[] WRP_ICBC_Asymetric_decrypt(byte[] indata, int indatalen, byte[] keyDesc,String key, int keyLen, byte[] pwd);
	public native byte[] WRP_ICBC_Symetric_encrypt(byte[] indata, int indatalen, byte[] keyDesc,String key, int keyLen, byte[] pwd);
	public native byte[] WRP_ICBC_Symetric_decrypt(byte[] indata, int indatalen, byte[] keyDesc,String key, int keyLen, byte[] pwd);
	public native byte[] WRP_ICBC_Symetric_Mac_generate(byte[] indata, int indatalen, byte[] keyDesc, String key, int keyLen, byte[] pwd, int macLength);	
	public native byte[] WRP_ICBC_Symetric_Mac_verify(byte[] indata, int indatalen, byte[] macData, byte[] keyDesc,String key, int keyLen, byte[] pwd);
	public native byte[] WRP_ICBC_Symetric_Digest(byte[] data, int dataLen);
}
