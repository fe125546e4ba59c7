/*
 * Converts two-integer signatures between the raw form, where r and s are 32-byte halves, and a
 * DER SEQUENCE of two INTEGERs. reformatASN1 goes from raw to DER, and its string form takes
 * base64 and returns hex. reformatRS goes from DER back to raw, and its string form takes hex and
 * returns a status array.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;

public class RSToAns1 {
  public static String reformatASN1(String signature) throws Exception {
    return Hex.toHexString(reformatASN1(Base64.decode(signature)));
  }


  public static byte[] reformatASN1(byte[] signature) throws Exception {
    // Only the first 64 bytes are used; any extra bytes are ignored.
    if(signature.length < 64){
      throw new Exception("signature is not 64 byte: "+ signature);
    }
    // This system property is process-wide and is set back to "false" on both the success path and
    // the IOException path.
    System.setProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer", "true");
    byte[] r;
    byte[] s;
    try {
      r = Arrays.copyOfRange(signature, 0, 32);
      s = Arrays.copyOfRange(signature, 32, 64);
      ASN1EncodableVector v = new ASN1EncodableVector();
      // BigInteger(1, ...) reads each half as unsigned, so a half starting with 0x80 stays
      // positive, and DER adds a leading 0x00, giving a 33-byte INTEGER.
      v.add(new ASN1Integer(new BigInteger(1, r)));
      v.add(new ASN1Integer(new BigInteger(1, s)));
      DERSequence reformatSignature = new DERSequence(v);
      byte[] encoded = reformatSignature.getEncoded("DER");
      System.setProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer", "false");
      return encoded;
    } catch (IOException e) {
      e.printStackTrace();
    }
    System.setProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer", "false");
    return null;
  }

  public static byte[] reformatRS(byte[] signature) throws Exception {

    ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(signature);
    String stringR = null;
    String stringS = null;
    if (seq.size() == 2) {
      // toByteArray uses two's complement, so a value with its top bit set gives 33 bytes starting
      // with 0x00. A value with a leading zero byte gives 31 bytes and is rejected.
      byte[] R = ((ASN1Integer) seq.getObjectAt(0)).getValue().toByteArray();
      if (R.length < 32) {
        throw new Exception("signature r is less than 32 byte: " + R);
      }
      byte[] S = ((ASN1Integer) seq.getObjectAt(1)).getValue().toByteArray();
      if (S.length < 32) {
        throw new Exception("signature s is less than 32 byte: " + S);
      }

      stringR = Hex.toHexString(R);
      // 66 hex characters are 33 bytes; dropping the sign byte leaves 64 characters, so r and s
      // join into 128 hex characters, which is 64 bytes.
      if ((stringR.length() == 66) && (stringR.substring(0, 2).equalsIgnoreCase("00"))) {
        stringR = stringR.substring(2, stringR.length());
      }

      stringS = Hex.toHexString(S);
      if ((stringS.length() == 66) && (stringS.substring(0, 2).equalsIgnoreCase("00"))){
        stringS = stringS.substring(2, stringS.length());
      }

      stringS = stringR + stringS;
    }

    return Hex.decode(stringS);
  }

  /**
   * Any decode or parse exception becomes status "9997" with a null second element; on success the
   * second element is the 64-byte raw signature in hex.
   */
  public static String[] reformatRS(String str_sign) {
    byte[] sign = Hex.decode(str_sign);
    String[] ret = new String[2];

    if(sign == null){
      ret[0] = "9997";
      return  ret;
    }

    try {
      sign = reformatRS(sign);
    } catch (Exception e) {
      ret[0] = "9997";// 处理签名失败
      return ret;
    }

    ret[0] = "0000";
    ret[1] = Hex.toHexString(sign);
    return ret;
  }
}
