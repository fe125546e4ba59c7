/*
 * Computes digests of messages, optionally prefixed with a Z value built from a user ID and a
 * public key. getXY turns hex public keys of several lengths into a 130-character string starting
 * "04", which is the only form getZ accepts. getZ hashes the user ID bit length, the user ID,
 * fixed hex constants and the key coordinates with SM3. The GenerateHash overloads then digest the
 * message with or without that Z in front.
 */
package com.icbc.hsm.extend.alg;

import com.icbc.hsm.utils.encoders.Hex;

import java.io.InputStream;

public class Hash {

	/**
	 * Used by the byte-array overloads only; the InputStream overload always uses SM3.
	 */
	private String hashAlgorithm = null;

	private Hash(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
  }

	public static Hash getInstance(String hashAlgorithm) {
		return new Hash(hashAlgorithm);
	}

	public static String getXY(String publicKey){
		String ret = null;
		if (publicKey == null)
			return ret;
		// Non-hex input, or a hex length other than 128, 130, 152 or 216, leaves ret null. For a
		// 152-character key, "04" plus characters 16..143 is returned.
		if(publicKey.matches("\\p{XDigit}+")){
			if(publicKey.length() == 128){
				ret = "04" + publicKey;
			}else if (publicKey.length() == 130) {
				ret = publicKey;
			} else if (publicKey.length() == 152) {
				String tmp = publicKey.substring(16, 144);
				ret = "04" + tmp;
			} else if (publicKey.length() == 216) {
				String tmp = publicKey.substring(80, 208);
				ret = "04" + tmp;
			} else {
				//do nothing
			}
		}

		return ret;
	}

	public static byte[] getZ(byte[] userId, String publicKey) throws Exception{
		String UserId = null;
		if (userId == null)
			UserId = "31323334353637383132333435363738";
		else
			UserId = Hex.toHexString(userId);

		// A null publicKey throws NullPointerException here.
		if(publicKey.length() == 130 && publicKey.startsWith("04")){
			//do nothing
		}else{
			throw new Exception("public key data error");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(UserId);
		sb.append("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC");
		sb.append("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93");
		sb.append("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7");
		sb.append("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0");
		sb.append(publicKey.substring(2));

		// The prefix is the user ID length in bits as four hex digits: 16 bytes give 32 hex
		// characters, times 4 is 128, written "0080".
		return MessageDigest.digest("SM3",Hex.decode(String.format("%1$04x",UserId.length()*4) + sb.toString()));
	}

	public byte[] GenerateHash(InputStream message,byte[] userId,String publicKey) throws Exception{
		// Z is fed to SM3 before the stream, giving SM3(Z || message).
		return MessageDigest.streamDigest("SM3",message,getZ(userId,publicKey));
	}

	public byte[] GenerateHash(byte[] message) throws Exception{
		return MessageDigest.digest(this.hashAlgorithm, message);
	}

	public byte[] GenerateHash(byte[] message,byte[] userId,String publicKey) throws Exception{

		// Z goes in front of the message, so the digest covers Z followed by the message bytes.
		byte[] z = getZ(userId,publicKey);
		byte[] messageWithZ = new byte[z.length + message.length];
		System.arraycopy(z,0, messageWithZ, 0,z.length);
		System.arraycopy(message,0, messageWithZ, z.length,message.length);

		return MessageDigest.digest(this.hashAlgorithm,messageWithZ);
	}

}
