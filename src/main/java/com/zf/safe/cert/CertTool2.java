/*
 * Builds the parts of a certificate request for an SM2 key with the same logic as CertManage.
 * generateCertReqInfo encodes the request info from a raw public key and a comma-separated
 * subject. generateBase64CertRequest and generateCertRequest wrap that info with the sm2withsm3
 * identifier and a 64-byte r||s signature; the first returns Base64 text and the second returns
 * raw DER bytes, and that last step is their only difference. Unlike CertManage, r and s go to
 * ASN1Integer as raw byte arrays rather than through an unsigned BigInteger.
 */
package com.zf.safe.cert;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class CertTool2 {
    // ISO standard ASN object id of ecc
    private static final ASN1ObjectIdentifier oid_ecc = new ASN1ObjectIdentifier("1.2.840.10045.2.1");

    // OID of GM algo
    private static final ASN1ObjectIdentifier oid_sm2 = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    // ISO standard oid of sm2 DSA algo
    private static final ASN1ObjectIdentifier oid_sm2withsm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

    private static final ASN1ObjectIdentifier oid_country = new ASN1ObjectIdentifier("2.5.4.6");
    private static final ASN1ObjectIdentifier oid_org = new ASN1ObjectIdentifier("2.5.4.10");
    private static final ASN1ObjectIdentifier oid_orgUnit = new ASN1ObjectIdentifier("2.5.4.11");
    private static final ASN1ObjectIdentifier oid_name = new ASN1ObjectIdentifier("2.5.4.3");


    //generate the signature data in DER-format for Cert request
    public static byte[] generateCertReqInfo(byte[] xy, String subj) //xy: raw data with length=64
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );

        try
        {
            // Keys shorter than 64 bytes return null. A null subj throws NullPointerException at
            // split, which the IOException catch does not handle.
            if ( xy == null || xy.length < 64 ) {
                System.out.println("generateCertReqInfo: pub key should be 64 bytes");
                return null;
            }

            // 创建ASN1编码器
            DERSequenceGenerator gen = new DERSequenceGenerator( baos );

            // 证书请求格式版本号
            ASN1Integer serialNumber = new ASN1Integer(2609874570047389697L);

            // subject DN(RFC2253格式)
            X500NameBuilder builder = new X500NameBuilder();
            // Parts are not trimmed: "CN=test,C=CN" gives two RDNs, but in "CN=test, C=CN" the
            // second part starts with a space and is skipped. Only CN, OU, L, S (stored as ST) and
            // C are recognized.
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

            // 公钥
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(oid_ecc, oid_sm2); // 公钥算法 1.2.840.10045.2.1

            // Turns 64 raw bytes into 65 by putting the 0x04 uncompressed-point marker first. A
            // 65-byte input is used as given, and longer input keeps only its first 64 bytes.
            if ( xy.length != 65 ) {
                byte[] xy65 = new byte[65];
                xy65[0] = 4;
                System.arraycopy( xy, 0, xy65, 1, 64 );
                xy = xy65;
            }

            DERBitString xyBitString = new DERBitString(xy);  // 公钥值

            // 将证书请求格式创建为ASN对象
            gen.addObject(serialNumber);
            gen.addObject(builder.build());

            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(algorithmIdentifier);
            vector.add(xyBitString);

            gen.addObject(new DERSequence(vector));

            DERSet a = new DERSet();

            // false makes the [0] tag implicit, so it replaces the SET tag and the field encodes
            // as the two bytes A0 00.
            DERTaggedObject b = new DERTaggedObject(false,0,a);

            // 添加Attributes字段，固定为一个空的SET对象字节码
            gen.addObject(b);

            // 结束编码
            gen.close();

            // Read only after close, because close is when the generator writes the outer
            // SEQUENCE.
            byte[] bytes = baos.toByteArray();
            baos.close();
            return bytes;
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }

        return null;
    }

    //generate the base64 encoded Cert request
    public static String generateBase64CertRequest( byte[] certReqInfo, byte[] signature )
    {
        // A null argument or a signature of any length other than 64 returns null.
        if ( certReqInfo == null || signature == null || signature.length != 64 )
            return null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
            DERSequenceGenerator gen = new DERSequenceGenerator( baos );

            // Only the first DER object in certReqInfo is copied in; malformed input ends in the
            // catch and returns null.
            ASN1InputStream asn1In = new ASN1InputStream(certReqInfo);
            // 将SM2算法签名算法签名证书请求格式创建为ASN对象
            gen.addObject(asn1In.readObject());
            gen.addObject(new AlgorithmIdentifier(oid_sm2withsm3,DERNull.INSTANCE));

            // The two 32-byte halves become the INTEGER contents exactly as given, with no
            // unsigned conversion.
            byte[] r = Arrays.copyOfRange(signature, 0, 32);
            byte[] s = Arrays.copyOfRange(signature, 32, 64);

            ASN1Integer asn1R = new ASN1Integer(r);
            ASN1Integer asn1S = new ASN1Integer(s);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(asn1R);
            v.add(asn1S);
            DERSequence dSign = new DERSequence(v);

            // 将SM2算法签名结果创建为ASN格式
            DERBitString bs = new DERBitString(dSign);
            gen.addObject(bs);

            // 结束编码
            gen.close();

            byte[] bytes = baos.toByteArray();
            baos.close();

            // NO_WRAP keeps the encoded request on a single line.
            String base64 = Base64.encodeToString( bytes, Base64.NO_WRAP );
            return base64;
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    //generate the der encoded Cert request
    public static byte[] generateCertRequest( byte[] certReqInfo, byte[] signature )
    {
        // Uses the same checks and encoding as generateBase64CertRequest, but returns the DER
        // bytes without Base64.
        if ( certReqInfo == null || signature == null || signature.length != 64 )
            return null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
            DERSequenceGenerator gen = new DERSequenceGenerator( baos );

            ASN1InputStream asn1In = new ASN1InputStream(certReqInfo);
            // 将SM2算法签名算法签名证书请求格式创建为ASN对象
            gen.addObject(asn1In.readObject());
            gen.addObject(new AlgorithmIdentifier(oid_sm2withsm3,DERNull.INSTANCE));

            byte[] r = Arrays.copyOfRange(signature, 0, 32);
            byte[] s = Arrays.copyOfRange(signature, 32, 64);

            ASN1Integer asn1R = new ASN1Integer(r);
            ASN1Integer asn1S = new ASN1Integer(s);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(asn1R);
            v.add(asn1S);
            DERSequence dSign = new DERSequence(v);

            // 将SM2算法签名结果创建为ASN格式
            DERBitString bs = new DERBitString(dSign);
            gen.addObject(bs);

            // 结束编码
            gen.close();

            // Taken only after close has written the outer SEQUENCE into baos.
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
}
