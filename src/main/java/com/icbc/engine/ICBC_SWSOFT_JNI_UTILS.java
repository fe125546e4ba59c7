/*
 * Wraps each native ICBC_SWSOFT_JNI operation (signing, verification, asymmetric and symmetric
 * encryption and decryption, MAC generation and verification, digest) and unpacks the byte array
 * it returns into a result object of type SIG, CIP, MAC or DIG. Each wrapper reads a 4-byte status
 * first and parses further only when it is 0. The reply layout is: status at offset 0, description
 * length at 4, and the algorithm description in a 128-byte field starting at 8. Operations that
 * produce output then carry a 4-byte length at 136 and the payload from 140. The verify wrappers
 * stop after the description.
 */
package com.icbc.engine;

import com.sansec.engine.util.Util;

import java.util.Arrays;

public class ICBC_SWSOFT_JNI_UTILS {
	/**
	 * The single native binding held by each instance; every wrapper below forwards its arguments
	 * to the method of the same name on it and parses the byte array it returns.
	 */
	ICBC_SWSOFT_JNI icbc_swsoft_jni = new ICBC_SWSOFT_JNI();

	/**
	 * Builds a little-endian int: b[0] is the lowest byte and b[3] the highest, so {0x2C,0x01,0,0}
	 * gives 0x012C = 300. Each byte is masked with 0xff so that negative bytes do not sign-extend,
	 * and b needs at least four elements.
	 */
	public static int byteToInt(byte[] b) {
		return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
	}

	/**
	 * Signs the input through the native call and returns the status, the algorithm description
	 * and the signature; the signature fields are filled only when the status is 0.
	 */
	public ICBC_SWSOFT_JNI_SIG WRP_ICBC_sign(byte[] in, int inl, byte[] signdata, byte[] signcert, String signkey_pwd,
			int eng_index, byte[] deviceSN) {
		ICBC_SWSOFT_JNI_SIG ICBC_SWSOFT_JNI_SIG_st = new ICBC_SWSOFT_JNI_SIG();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_sign(in, inl, signdata, signcert, signkey_pwd, eng_index, deviceSN);
		// The first four bytes of the reply are the status code, decoded by Util.byteToInt from a
		// copy of that prefix; Arrays.copyOf pads with zero bytes if rv is shorter than four.
		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));
		ICBC_SWSOFT_JNI_SIG_st.setRv(iret);
		if(iret == 0) {
			// Parsing starts right after the status word, and curpos tracks the read offset into
			// rv.
			int curpos = 4;
			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_SIG_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			// The array size comes from Utils.byteToInt, which reads the four bytes little-endian,
			// so bytes {7,0,0,0} allocate a 7-byte description. A negative result makes the
			// allocation throw, and a length that runs past the end of rv makes arraycopy throw.
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			// new String without a charset decodes with the platform default charset.
			ICBC_SWSOFT_JNI_SIG_st.setAlgDes(new String(signalg_desc));
			// the algorithm description occupies a fixed 128-byte field
			curpos += 128;
			// With curpos at 4 + 4 + 128 = 136, the signature length comes next; the signature
			// bytes start at offset 140 and run for that length.
			byte[] plain_len = new byte[4];
			System.arraycopy(rv, curpos, plain_len, 0, 4);
			ICBC_SWSOFT_JNI_SIG_st.setSignatureLen(Util.byteToInt(plain_len));
			curpos += 4;
			int plain_len1 = Utils.byteToInt(plain_len);
			byte[] plain = new byte[plain_len1];
			System.arraycopy(rv, curpos, plain, 0, plain_len1);
			ICBC_SWSOFT_JNI_SIG_st.setSignature(plain);
		}

		// On a non-zero status the object carries only rv.
		return ICBC_SWSOFT_JNI_SIG_st;

	}

	/**
	 * Runs the native verify and parses only the status, the description length and the
	 * description; nothing is read beyond offset 8 plus the description length, so no payload is
	 * returned.
	 */
	public ICBC_SWSOFT_JNI_SIG WRP_ICBC_verify(byte[] in, byte[] sign, int inl, byte[] verify, String cfgfile,
			int eng_index, byte[] pin) {
		ICBC_SWSOFT_JNI_SIG ICBC_SWSOFT_JNI_SIG_st = new ICBC_SWSOFT_JNI_SIG();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_verify(in, sign, inl, verify, cfgfile, eng_index, pin);

		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));
		ICBC_SWSOFT_JNI_SIG_st.setRv(iret);

		if (iret == 0) {
			int curpos = 4;
			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_SIG_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			ICBC_SWSOFT_JNI_SIG_st.setAlgDes(new String(signalg_desc));
		}
		return ICBC_SWSOFT_JNI_SIG_st;
	}

	/**
	 * Uses the same layout as signing: after the 128-byte description field at offset 8, the
	 * ciphertext length sits at 136 and the ciphertext at 140, stored as CipherLength and
	 * CipherText.
	 */
	public ICBC_SWSOFT_JNI_CIP WRP_ICBC_Asymetric_encrypt(byte[] in, int inl, byte[] cipher, String cfgfile,
			int eng_index, byte[] ciphertext) {
		ICBC_SWSOFT_JNI_CIP ICBC_SWSOFT_JNI_CIP_st = new ICBC_SWSOFT_JNI_CIP();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_Asymetric_encrypt(in, inl, cipher, cfgfile, eng_index, ciphertext);
		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));
		ICBC_SWSOFT_JNI_CIP_st.setRv(iret);
		if (iret == 0) {
			int curpos = 4;
			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_CIP_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			ICBC_SWSOFT_JNI_CIP_st.setAlgDes(new String(signalg_desc));

			// Skips the whole fixed description field, whatever description length was read above.
			curpos += 128;
			byte[] CipherLength = new byte[4];
			System.arraycopy(rv, curpos, CipherLength, 0, 4);
			ICBC_SWSOFT_JNI_CIP_st.setCipherLength(Util.byteToInt(CipherLength));
			curpos += 4;
			int CipherLength1 = Utils.byteToInt(CipherLength);
			byte[] CipherText = new byte[CipherLength1];
			System.arraycopy(rv, curpos, CipherText, 0, CipherLength1);
			ICBC_SWSOFT_JNI_CIP_st.setCipherText(CipherText);
		}
		return ICBC_SWSOFT_JNI_CIP_st;
	}

	/**
	 * Decrypts through the native call; the payload at offset 140 is the plaintext, stored with
	 * its length through the plaintext setters rather than the cipher ones.
	 */
	public ICBC_SWSOFT_JNI_CIP WRP_ICBC_Asymetric_decrypt(byte[] in, int inl, byte[] cipher, String cfgfile,
			int eng_index, byte[] ciphertext) {
		ICBC_SWSOFT_JNI_CIP ICBC_SWSOFT_JNI_CIP_st = new ICBC_SWSOFT_JNI_CIP();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_Asymetric_decrypt(in, inl, cipher, cfgfile, eng_index, ciphertext);
		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));
		ICBC_SWSOFT_JNI_CIP_st.setRv(iret);
		if (iret == 0) {
			int curpos = 4;

			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_CIP_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			ICBC_SWSOFT_JNI_CIP_st.setAlgDes(new String(signalg_desc));
			curpos += 128;
			byte[] plaintext_len = new byte[4];
			System.arraycopy(rv, curpos, plaintext_len, 0, 4);
			ICBC_SWSOFT_JNI_CIP_st.setPlaintextLength(Util.byteToInt(plaintext_len));
			curpos += 4;
			int plaintext_len1 = Utils.byteToInt(plaintext_len);
			byte[] plaintext_data = new byte[plaintext_len1];
			System.arraycopy(rv, curpos, plaintext_data, 0, plaintext_len1);
			ICBC_SWSOFT_JNI_CIP_st.setPlaintextData(plaintext_data);
		}
		return ICBC_SWSOFT_JNI_CIP_st;

	}

	/**
	 * Symmetric encryption parses the reply exactly as the asymmetric encrypt wrapper does,
	 * filling CipherLength and CipherText.
	 */
	public ICBC_SWSOFT_JNI_CIP WRP_ICBC_Symetric_encrypt(byte[] in, int inl, byte[] cipher, String cfgfile,
			int eng_index, byte[] ciphertext) {
		ICBC_SWSOFT_JNI_CIP ICBC_SWSOFT_JNI_CIP_st = new ICBC_SWSOFT_JNI_CIP();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_Symetric_encrypt(in, inl, cipher, cfgfile, eng_index, ciphertext);
		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));
		ICBC_SWSOFT_JNI_CIP_st.setRv(iret);
		if (iret == 0) {
			int curpos = 4;
			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_CIP_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			ICBC_SWSOFT_JNI_CIP_st.setAlgDes(new String(signalg_desc));

			curpos += 128;
			byte[] CipherLength = new byte[4];
			System.arraycopy(rv, curpos, CipherLength, 0, 4);
			ICBC_SWSOFT_JNI_CIP_st.setCipherLength(Util.byteToInt(CipherLength));
			curpos += 4;
			int CipherLength1 = Utils.byteToInt(CipherLength);
			byte[] CipherText = new byte[CipherLength1];
			System.arraycopy(rv, curpos, CipherText, 0, CipherLength1);
			ICBC_SWSOFT_JNI_CIP_st.setCipherText(CipherText);
		}
		return ICBC_SWSOFT_JNI_CIP_st;

	}

	/**
	 * Symmetric decryption mirrors the asymmetric decrypt wrapper, filling PlaintextLength and
	 * PlaintextData from offset 136 onward.
	 */
	public ICBC_SWSOFT_JNI_CIP WRP_ICBC_Symetric_decrypt(byte[] in, int inl, byte[] cipher, String cfgfile,
			int eng_index, byte[] ciphertext) {
		ICBC_SWSOFT_JNI_CIP ICBC_SWSOFT_JNI_CIP_st = new ICBC_SWSOFT_JNI_CIP();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_Symetric_decrypt(in, inl, cipher, cfgfile, eng_index, ciphertext);
		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));
		ICBC_SWSOFT_JNI_CIP_st.setRv(iret);
		if (iret == 0) {
			int curpos = 4;

			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_CIP_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			ICBC_SWSOFT_JNI_CIP_st.setAlgDes(new String(signalg_desc));
			curpos += 128;
			byte[] plaintext_len = new byte[4];
			System.arraycopy(rv, curpos, plaintext_len, 0, 4);
			ICBC_SWSOFT_JNI_CIP_st.setPlaintextLength(Util.byteToInt(plaintext_len));
			curpos += 4;
			int plaintext_len1 = Utils.byteToInt(plaintext_len);
			byte[] plaintext_data = new byte[plaintext_len1];
			System.arraycopy(rv, curpos, plaintext_data, 0, plaintext_len1);
			ICBC_SWSOFT_JNI_CIP_st.setPlaintextData(plaintext_data);
		}
		return ICBC_SWSOFT_JNI_CIP_st;

	}

	/**
	 * MAC generation reads the MAC length at offset 136 and the MAC bytes from 140; keylen is only
	 * passed through to the native call.
	 */
	public ICBC_SWSOFT_JNI_MAC WRP_ICBC_Symetric_Mac_generate(byte[] rData, int inl, byte[] pszKeyData,
			String cfgfile, int eng_index, byte[] macbuffer, int keylen) {
		ICBC_SWSOFT_JNI_MAC ICBC_SWSOFT_JNI_MAC_st = new ICBC_SWSOFT_JNI_MAC();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_Symetric_Mac_generate(rData, inl, pszKeyData, cfgfile, eng_index, macbuffer,
				keylen);
		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));
		ICBC_SWSOFT_JNI_MAC_st.setRv(iret);
		if (iret == 0) {
			int curpos = 4;
			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_MAC_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			ICBC_SWSOFT_JNI_MAC_st.setAlgDes(new String(signalg_desc));
			curpos += 128;
			byte[] MacLength = new byte[4];
			System.arraycopy(rv, curpos, MacLength, 0, 4);
			ICBC_SWSOFT_JNI_MAC_st.setMacLength(Util.byteToInt(MacLength));
			curpos += 4;
			int MacLength1 = Utils.byteToInt(MacLength);
			byte[] MacData = new byte[MacLength1];
			System.arraycopy(rv, curpos, MacData, 0, MacLength1);
			ICBC_SWSOFT_JNI_MAC_st.setMacData(MacData);
		}
		return ICBC_SWSOFT_JNI_MAC_st;

	}

	/**
	 * MAC verification, like signature verification, yields only the status and the algorithm
	 * description.
	 */
	public ICBC_SWSOFT_JNI_MAC WRP_ICBC_Symetric_Mac_verify(byte[] rData, int inl, byte[] pszKeyData, byte[] mac,
			String cfgfile, int eng_index, byte[] szPIN) {
		ICBC_SWSOFT_JNI_MAC ICBC_SWSOFT_JNI_MAC_st = new ICBC_SWSOFT_JNI_MAC();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_Symetric_Mac_verify(rData, inl, pszKeyData, mac, cfgfile, eng_index, szPIN);
		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));
		ICBC_SWSOFT_JNI_MAC_st.setRv(iret);
		if (iret == 0) {
			int curpos = 4;
			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_MAC_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			ICBC_SWSOFT_JNI_MAC_st.setAlgDes(new String(signalg_desc));
		}
		return ICBC_SWSOFT_JNI_MAC_st;
	}

	/**
	 * Digest takes only the data and its length; the digest length is read from offset 136 and the
	 * digest bytes from 140, then stored through setmdLength and setmdData.
	 */
	public ICBC_SWSOFT_JNI_DIG WRP_ICBC_Symetric_Digest(byte[] rData, int inl) {
		ICBC_SWSOFT_JNI_DIG ICBC_SWSOFT_JNI_DIG_st = new ICBC_SWSOFT_JNI_DIG();
		byte[] rv = icbc_swsoft_jni.WRP_ICBC_Symetric_Digest(rData, inl);
		int iret = Util.byteToInt(Arrays.copyOf(rv, 4));

		ICBC_SWSOFT_JNI_DIG_st.setRv(iret);
		if (iret == 0) {
			int curpos = 4;
			byte[] signalg_desc_len = new byte[4];
			System.arraycopy(rv, curpos, signalg_desc_len, 0, 4);
			ICBC_SWSOFT_JNI_DIG_st.setAlgDesLen(Util.byteToInt(signalg_desc_len));
			curpos += 4;
			int signalg_desc_len1 = Utils.byteToInt(signalg_desc_len);
			byte[] signalg_desc = new byte[signalg_desc_len1];
			System.arraycopy(rv, curpos, signalg_desc, 0, signalg_desc_len1);
			ICBC_SWSOFT_JNI_DIG_st.setAlgDes(new String(signalg_desc));
			curpos += 128;
			byte[] mdLength = new byte[4];
			System.arraycopy(rv, curpos, mdLength, 0, 4);
			ICBC_SWSOFT_JNI_DIG_st.setmdLength(Util.byteToInt(mdLength));
			curpos += 4;
			int plaintext_len1 = Utils.byteToInt(mdLength);
			byte[] mdData = new byte[plaintext_len1];
			System.arraycopy(rv, curpos, mdData, 0, plaintext_len1);
			ICBC_SWSOFT_JNI_DIG_st.setmdData(mdData);
		}
		return ICBC_SWSOFT_JNI_DIG_st;
	}

}
