/*
 * Builds the parts of a PKCS#10-style certificate request for an SM2 public key, using
 * BouncyCastle's DER encoders. generateCertReqInfo encodes the request info from a raw 64-byte
 * X||Y key and a comma-separated subject. Those bytes are signed, and the 64-byte r||s signature
 * goes with them into generateBase64CertRequest, which joins info, signature algorithm and
 * signature into the final request and Base64-encodes it. Both methods are static and keep no
 * state between calls.
 */
package com.zf.safe.cert;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CertManage {

    public static String userPIN = null;
    static final String strApp = "myapp";  //应用名，根据实际子卡预制的应用名进行修改
    static final String strCon = "mycon";   //容器名，根据实际应用中预制的容器组件名动态修改
    static final String TAG="CertManage";
    private static final int ADMIN_TYPE = 0;
    private static final int USER_TYPE = 1;
    public static final long SECURE_NEVER_ACCOUNT = 0x00000000;//任何人禁止访问
    public static final long SECURE_ADM_ACCOUNT = 0x00000001;//管理员用户可以访问
    public static final long SECURE_USER_ACCOUNT = 0x00000010;//普通用户可以访问
    public static final long SECURE_EVERYONE_ACCOUNT = 0x000000FF;//任何人可以访问

    /**
     * The public-key AlgorithmIdentifier pairs oid_ecc with oid_sm2, and oid_sm2withsm3 names the
     * signature algorithm in the final request.
     */
    private static final ASN1ObjectIdentifier oid_ecc = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
    private static final ASN1ObjectIdentifier oid_sm2 = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    private static final ASN1ObjectIdentifier oid_sm2withsm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    public int generate_KeyPair(byte[] tip) {
        return 0;
    }

    public byte[] CertSign(byte[] tbspacket) {
        return null;
    }

    public int importCert(String sign_cer) {
        return 1;
    }

    public byte[] getPubKey() {
        return null;
    }

    public byte[] exportCert() {
        return null;
    }


    //generate the signature data in DER-format for Cert request
    public static byte[] generateCertReqInfo(byte[] xy, String subj) //xy: raw data with length=64
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );

        try
        {
            // Keys shorter than 64 bytes return null. A null subj is not checked: it throws
            // NullPointerException at split, which the IOException catch does not handle.
            if ( xy == null || xy.length < 64 ) {
                System.out.println("generateCertReqInfo: pub key should be 64 bytes");
                return null;
            }

            //create asn1 generator
            DERSequenceGenerator gen = new DERSequenceGenerator( baos );

            //certificate version number
            ASN1Integer serialNumber = new ASN1Integer(2609874570047389697L);

            //subject X500Name(RFC2253 Format)
            X500NameBuilder builder = new X500NameBuilder();
            // The split does no trimming, so "CN=test,OU=dev,C=CN" gives three RDNs in that order,
            // while "CN=test, OU=dev" drops OU because that part starts with a space. S= maps to
            // ST, and any other key such as O= is ignored.
            String[] sub = subj.split(",");
            for (String var : sub) {
                if (var.startsWith("CN=")) {
                    builder.addRDN(BCStyle.CN, var.substring(3));
                } else if (var.startsWith("OU=")) {
                    builder.addRDN(BCStyle.OU, var.substring(3));
                } else if (var.startsWith("L=")) {
                    builder.addRDN(BCStyle.L, var.substring(2));
                } else if (var.startsWith("S=")) {
                    builder.addRDN(BCStyle.ST, var.substring(2));
                } else if (var.startsWith("C=")) {
                    builder.addRDN(BCStyle.C, var.substring(2));
                }
            }

            //Public Key
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(oid_ecc, oid_sm2);
            // A 64-byte X||Y gets the 0x04 uncompressed-point prefix, giving 65 bytes. A 65-byte
            // input is taken as already prefixed, and a longer input keeps only its first 64 bytes
            // after the prefix.
            if ( xy.length != 65 ) {
                byte[] xy65 = new byte[65];
                xy65[0] = 4;
                System.arraycopy( xy, 0, xy65, 1, 64 );
                xy = xy65;
            }

            //SubjectPublicKeyInfo
            DERBitString xyBitString = new DERBitString(xy);

            // Request info order: the integer, the subject name, the SubjectPublicKeyInfo
            // sequence, then the attributes.
            gen.addObject(serialNumber);
            gen.addObject(builder.build());

            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(algorithmIdentifier);
            vector.add(xyBitString);

            gen.addObject(new DERSequence(vector));

            DERSet a = new DERSet();

            // An implicit [0] tag over an empty SET encodes an empty attributes field.
            DERTaggedObject b = new DERTaggedObject(false,0,a);

            gen.addObject(b);

            // The generator writes the outer SEQUENCE into baos only on close, so the bytes must
            // be read after it.
            gen.close();

            byte[] bytes = baos.toByteArray();
            baos.close();
            return bytes;
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    //generate the base64 encoded Cert request
    public static String generateBase64CertRequest( byte[] certReqInfo, byte[] signature )
    {
        // Any signature that is not exactly 64 bytes returns null before encoding starts.
        if ( certReqInfo == null || signature == null || signature.length != 64 )
            return null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
            DERSequenceGenerator gen = new DERSequenceGenerator( baos );

            // readObject takes only the first ASN.1 object in certReqInfo; bytes that are not
            // valid DER end in the IOException catch and return null.
            ASN1InputStream asn1In = new ASN1InputStream(certReqInfo);
            // 将SM2算法签名算法签名证书请求格式创建为ASN对象
            gen.addObject(asn1In.readObject());
            gen.addObject(new AlgorithmIdentifier(oid_sm2withsm3,DERNull.INSTANCE));

            // r is bytes 0 to 31 and s is bytes 32 to 63. BigInteger(1, …) reads each one as
            // unsigned, so a first byte of 0x80 or more still gives a positive INTEGER, and DER
            // adds a leading 0x00.
            byte[] r = Arrays.copyOfRange(signature, 0, 32);
            byte[] s = Arrays.copyOfRange(signature, 32, 64);

            ASN1Integer asn1R = new ASN1Integer(new BigInteger(1, r));
            ASN1Integer asn1S = new ASN1Integer(new BigInteger(1, s));
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(asn1R);
            v.add(asn1S);
            DERSequence dSign = new DERSequence(v);

            // 将SM2算法签名结果创建为ASN格式
            DERBitString bs = new DERBitString(dSign);
            // The DER encoding of SEQUENCE{r, s} becomes the bit-string contents, with zero
            // padding bits.
            gen.addObject(bs);

            gen.close();

            byte[] bytes = baos.toByteArray();
            baos.close();

            // NO_WRAP puts the whole request on one Base64 line with no newlines.
            String base64 = Base64.encodeToString( bytes, Base64.NO_WRAP );
            return base64;
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return null;
    }
}
