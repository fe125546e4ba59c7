/*
 * Rearranges and encodes ciphertexts laid out as x and y (32 bytes each), a variable-length C2 and
 * a 32-byte C3. encode reads the C1C2C3 order with one leading byte and wraps the parts in a DER
 * sequence. toC1C2C3 and toC1C3C2 swap the C2 and C3 segments of input that has no leading byte.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;

import java.math.BigInteger;

public class C1C2C3ToAns1 {

	// 跳过首字节，按 x、y、C3、C2 顺序编码为 DER 序列
	public static byte[] encode(byte[] data) throws Exception {
		byte[] x = Arrays.copyOfRange(data, 1, 33);
		byte[] y = Arrays.copyOfRange(data, 33, 65);
		// C2 runs from byte 65 up to the final 32 bytes; for a 101-byte input that is bytes 65 to
		// 68, four bytes.
		byte[] C2 = Arrays.copyOfRange(data, 65, data.length - 32);
		byte[] C3 = Arrays.copyOfRange(data, data.length - 32, data.length);
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The sign argument 1 reads x and y as unsigned, so a coordinate whose top bit is set
		// stays positive.
		v.add(new ASN1Integer(new BigInteger(1, x)));
		v.add(new ASN1Integer(new BigInteger(1, y)));
		v.add(new DEROctetString(C3));
		v.add(new DEROctetString(C2));
		DERSequence seq = new DERSequence(v);
		return seq.getEncoded("DER");
	}

	// C1 C3 C2 -> C1 C2 C3
	public static byte[] toC1C2C3(byte[] data) {
		byte[] x = Arrays.copyOfRange(data, 0, 32);
		byte[] y = Arrays.copyOfRange(data, 32, 64);
		byte[] C3 = Arrays.copyOfRange(data, 64, 96);
		byte[] C2 = Arrays.copyOfRange(data, 96, data.length);
		// Output length equals input length: for 100 input bytes C2 is 4 bytes, placed at offset
		// 64 with C3 right after it.
		byte[] out = new byte[C2.length+96];
		System.arraycopy(x, 0, out, 0, x.length);
		System.arraycopy(y, 0, out, 32, y.length);
		System.arraycopy(C2, 0, out, 64, C2.length);
		System.arraycopy(C3, 0, out, C2.length + 64, C3.length);
		return out;
	}

	// C1 C2 C3 -> C1 C3 C2
	public static byte[] toC1C3C2(byte[] data) {	
		byte[] x = Arrays.copyOfRange(data, 0, 32);
		byte[] y = Arrays.copyOfRange(data, 32, 64);
		byte[] C2 = Arrays.copyOfRange(data, 64, data.length - 32);
		byte[] C3 = Arrays.copyOfRange(data, data.length - 32, data.length);
		// Here C2 is the middle part and C3 the final 32 bytes, so C3 moves to offset 64 and C2
		// follows at 96.
		byte[] out = new byte[C2.length+96];
		System.arraycopy(x, 0, out, 0, x.length);
		System.arraycopy(y, 0, out, 32, y.length);
		System.arraycopy(C3, 0, out, 64, C3.length);
		System.arraycopy(C2, 0, out, C3.length + 64, C2.length);
		return out;
	}

}
