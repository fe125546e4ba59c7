/*
 * Extracts the raw public key coordinates from the certificate in a base64 PKCS#7 SignedData. It
 * decodes the base64, reads the ContentInfo sequence, unwraps SignedData and hex-encodes the
 * subject public key bit string of the certificate. It returns "0000" with 128 hex characters, or
 * "9997" with a null second element on any parse failure or when the certificate count is not one.
 * Errors go to the logger inherited from HsmPoolPolicy.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1InputStream;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Set;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.SignedData;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayInputStream;

public class ParsePKCS7 extends HsmPoolPolicy
{
  public String[] parseCertXY_Pkcs7(byte[] detachSigB64)
  {
    String[] ret = new String[2];

    byte[] detachSign = Base64.decode(detachSigB64);

    ByteArrayInputStream bIn = new ByteArrayInputStream(detachSign);
    ASN1InputStream aIn = new ASN1InputStream(bIn);
    SignedData spkd;
    try
    {
      // The outer object must be an ASN.1 sequence holding a ContentInfo whose content is
      // SignedData; otherwise the cast or getInstance throws and the catch returns "9997".
      spkd = SignedData.getInstance(ContentInfo.getInstance((ASN1Sequence) aIn.readObject()).getContent());

      bIn.close();
      aIn.close();
    } catch (Exception e) {
      String errStr = "parse detach signature throw exception : " + detachSigB64.toString() + " " + e;
      logger.error(errStr, e);
      ret[0] = "9997";// 解析签名失败
      return ret;
    }

    ASN1Set certSet = spkd.getCertificates();
    String sm2xy = null;
    // Exactly one certificate is accepted, so the loop body runs once.
    if (certSet.size() == 1) {
      for (int i = 0; i < certSet.size(); i++) {
        X509CertificateStructure obj = X509CertificateStructure.getInstance(certSet.getObjectAt(i));
        SubjectPublicKeyInfo subjectPublicKeyInfo = obj.getSubjectPublicKeyInfo();
        try {
          sm2xy = Hex.toHexString(subjectPublicKeyInfo.getPublicKeyData().getBytes());
        } catch (Exception e) {
          String errStr = "parse detach signature throw exception : " + detachSigB64.toString() + " " + e;
          logger.error(errStr, e);
          ret[0] = "9997";// 解析签名失败
          return ret;
        }

        // An uncompressed point is 0x04 followed by X and Y. 130 hex characters are 65 bytes;
        // dropping "04" leaves 128 characters, which is a 32-byte X and a 32-byte Y.
        if ((sm2xy.length() == 130) && (sm2xy.substring(0, 2).equals("04"))) {
          sm2xy = sm2xy.substring(2, 130);
        }
        // Any other key form or size, such as a compressed point, fails here.
        if (sm2xy.length() != 128) {
          logger.error("parse sm2xy from detach signature fail : [{}] [{}]", detachSigB64.toString(), sm2xy);

          ret[0] = "9997";// 解析签名失败
          return ret;
        }
      }
    }
    else
    {
      // This branch is also reached when the set holds no certificate.
      logger.error("parse detach signature fail, have more than 1 cert : [{}] [{}]", detachSigB64.toString(), null);

      ret[0] = "9997";// 解析签名失败
      return ret;
    }

    ret[0] = "0000";
    ret[1] = sm2xy;
    return ret;
  }
}
