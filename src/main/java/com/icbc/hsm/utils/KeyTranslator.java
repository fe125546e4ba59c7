/*
 * Converts asymmetric keys between raw byte layouts, Bouncy Castle lightweight parameter objects
 * and standard encodings. toAsymmetricKey parses SM2 raw values (a private scalar or an
 * uncompressed 04||X||Y point on sm2p256v1) and PKCS#1 RSA structures into parameter objects. The
 * convert helpers wrap EC parameters in Bouncy Castle JCA keys to get PKCS#8 or X.509 DER, and
 * toPem chains the two, then wraps the DER in PEM text. toClearRsaKey and toPKCS1 go the other way
 * for RSA, reading PKCS#8 or X.509 DER through the JDK KeyFactory.
 */
package com.icbc.hsm.utils;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import com.icbc.bcprov.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.bcprov.org.bouncycastle.jce.spec.ECParameterSpec;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObject;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemReader;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public class KeyTranslator {
   
    private KeyTranslator() {
        super();
    }
    
    /**
     * Copies curve, generator, order and cofactor into a JCA parameter spec, wraps the scalar in a
     * BCECPrivateKey and returns its getEncoded() bytes, a PKCS#8 PrivateKeyInfo. publicKey may be
     * null; when given, the point is carried into the private key object as well.
     */
    public static byte[] convertECPrivateKeyToPKCS8(ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
        ECDomainParameters ecDomainParameters = privateKey.getParameters();
        ECParameterSpec ecParameterSpec = new ECParameterSpec(ecDomainParameters.getCurve(), 
                ecDomainParameters.getG(), ecDomainParameters.getN(), ecDomainParameters.getH());
        
        BCECPublicKey ecPublicKey = null;
        if( publicKey != null ){
            ecPublicKey = new BCECPublicKey("EC", publicKey, ecParameterSpec, BouncyCastleProvider.CONFIGURATION);
        }
        
        BCECPrivateKey ecPrivateKey = new BCECPrivateKey("EC", privateKey, ecPublicKey, ecParameterSpec, BouncyCastleProvider.CONFIGURATION);
        return ecPrivateKey.getEncoded();
    }
    
    /**
     * Same spec building as above, but the point is wrapped in a BCECPublicKey, whose encoding is
     * an X.509 SubjectPublicKeyInfo.
     */
    public static byte[] convertECPublicKeyToX509(ECPublicKeyParameters publicKey) {
        ECDomainParameters ecDomainParameters = publicKey.getParameters();
        ECParameterSpec ecParameterSpec = new ECParameterSpec(ecDomainParameters.getCurve(), 
                ecDomainParameters.getG(), ecDomainParameters.getN(), ecDomainParameters.getH());
        
        BCECPublicKey ecPublicKey = new BCECPublicKey("EC", publicKey, ecParameterSpec, BouncyCastleProvider.CONFIGURATION);
        return ecPublicKey.getEncoded();
    }
    
    private static String convertEncodedDataToPEM(String headType, byte[] encoded) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The writer must be closed, here in finally, before the buffer is read, because closing
        // flushes the PEM text into it; the text passes through the platform default charset both
        // ways.
        PemWriter pemWriter = new PemWriter(new OutputStreamWriter(buffer));
        try{
            PemObject pemObject = new PemObject(headType, encoded);
            pemWriter.writeObject(pemObject);
        }
        finally{
            pemWriter.close();
        }
        return new String(buffer.toByteArray());
    }
    
    /**
     * Returns the decoded body of the first PEM block in the text, dropping its header type.
     */
    private static byte[] convertPEMToEncodedData(String pem) throws IOException {
        ByteArrayInputStream buffer = new ByteArrayInputStream(pem.getBytes());
        PemReader pemReader = new PemReader(new InputStreamReader(buffer));
        try{
            PemObject pemObject = pemReader.readPemObject();
            return pemObject.getContent();
        }
        finally{
            pemReader.close();
        }
    }

    public static AsymmetricKeyParameter toAsymmetricKey(byte[] rawKeyData, String keyType) throws Exception {
        // keyType is matched ignoring case; any value other than the four shown ends in the
        // exception at the bottom.
        if("SM2private".equalsIgnoreCase(keyType)){
            X9ECParameters x9ECParameters = GMNamedCurves.getByName("sm2p256v1");
            ECCurve ecCurve = x9ECParameters.getCurve();
            ECPoint G = x9ECParameters.getG();
            // The domain is built from the curve's own order, and no cofactor is passed here.
            ECDomainParameters ecDomainParameters = new ECDomainParameters(ecCurve, G, ecCurve.getOrder());
            
            // Signum 1 reads the bytes as an unsigned big-endian number, so a leading 0x80 byte
            // gives 128 rather than a negative value.
            BigInteger d = new BigInteger(1, rawKeyData);
            return new ECPrivateKeyParameters(d, ecDomainParameters);
        }
        else if("SM2public".equalsIgnoreCase(keyType)){
            X9ECParameters x9ECParameters = GMNamedCurves.getByName("sm2p256v1");
            ECCurve ecCurve = x9ECParameters.getCurve();
            ECPoint G = x9ECParameters.getG();
            ECDomainParameters ecDomainParameters = new ECDomainParameters(ecCurve, G, ecCurve.getOrder());
            
            String keyData = Hex.toHexString(rawKeyData);
            // The point must be uncompressed, 04 followed by X and Y; for 65 input bytes the hex
            // string has 130 characters, giving X from characters 2 to 65 and Y from 66 to 129, 64
            // hex digits each. Input shorter than 33 bytes makes substring throw.
            if(!keyData.startsWith("04")){
                throw new Exception("key data error!");
            }
            String strx = keyData.substring(2, 66);
            String stry = keyData.substring(66);
            ECPoint q = ecCurve.createPoint(new BigInteger(strx, 16), new BigInteger(stry, 16));
            
            return new ECPublicKeyParameters(q, ecDomainParameters);
        }
        else if("RSAprivate".equalsIgnoreCase(keyType)){
            // Expects the DER of a PKCS#1 RSAPrivateKey sequence and keeps every CRT field in the
            // result.
            RSAPrivateKey rsaPrivateKey = RSAPrivateKey.getInstance(rawKeyData);
            return new RSAPrivateCrtKeyParameters(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent(),
                    rsaPrivateKey.getPrivateExponent(), rsaPrivateKey.getPrime1(), rsaPrivateKey.getPrime2(),
                    rsaPrivateKey.getExponent1(), rsaPrivateKey.getExponent2(), rsaPrivateKey.getCoefficient());
        }
        else if("RSApublic".equalsIgnoreCase(keyType)){
            // Expects the DER of a PKCS#1 RSAPublicKey with only modulus and public exponent;
            // false marks the key as public.
            RSAPublicKey rsaPublicKey = RSAPublicKey.getInstance(rawKeyData);
            return new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
        }
        else{
            throw new Exception("key type not support! "+keyType);
        }
    }
    
    /**
     * Tries PKCS#8 private-key DER first, then X.509 public-key DER; parse errors are swallowed,
     * so input that fits neither returns null instead of throwing.
     */
    public static com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters toClearRsaKey(byte[] rawKeyData) {
        com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters key = null;
        
        //按私钥来解析尝试
        try {
            java.security.interfaces.RSAPrivateKey rsaPrivateKey = (java.security.interfaces.RSAPrivateKey) KeyFactory.getInstance(AlgorithmConstants.RSA).generatePrivate(new PKCS8EncodedKeySpec(rawKeyData));
            // A CRT key keeps all its factors; a plain private key becomes RSAKeyParameters
            // flagged private with just modulus and private exponent.
            if(rsaPrivateKey instanceof RSAPrivateCrtKey){
                RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) rsaPrivateKey;
                key = new RSAPrivateCrtKeyParameters(rsaPrivateCrtKey.getModulus(), rsaPrivateCrtKey.getPublicExponent(),
                        rsaPrivateCrtKey.getPrivateExponent(), rsaPrivateCrtKey.getPrimeP(), rsaPrivateCrtKey.getPrimeQ(),
                        rsaPrivateCrtKey.getPrimeExponentP(), rsaPrivateCrtKey.getPrimeExponentQ(), rsaPrivateCrtKey.getCrtCoefficient());
            }
            else if(rsaPrivateKey instanceof java.security.interfaces.RSAPrivateKey){
                key = new RSAKeyParameters(true, rsaPrivateKey.getModulus(), rsaPrivateKey.getPrivateExponent());
            }
        }
        catch (Exception e) {
        }
        if(key!=null){
            return key;
        }
        
        //按公钥来解析尝试
        try {
            java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance(AlgorithmConstants.RSA).generatePublic(new X509EncodedKeySpec(rawKeyData));
            key = new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
        }
        catch (Exception e) {
        }
        
        return key;
    }
    
    /**
     * Same try order as toClearRsaKey, but re-encodes the parsed key as PKCS#1 DER; returns null
     * when neither parse succeeds.
     */
    public static byte[] toPKCS1(byte[] rawKeyData) {
        byte[] key = null;
        
        //按私钥来解析尝试
        try {
            java.security.interfaces.RSAPrivateKey rsaPrivateKey = (java.security.interfaces.RSAPrivateKey) KeyFactory.getInstance(AlgorithmConstants.RSA).generatePrivate(new PKCS8EncodedKeySpec(rawKeyData));
            if(rsaPrivateKey instanceof RSAPrivateCrtKey){
                RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) rsaPrivateKey;
                RSAPrivateKey pkcs1 = new RSAPrivateKey(rsaPrivateCrtKey.getModulus(), rsaPrivateCrtKey.getPublicExponent(),
                        rsaPrivateCrtKey.getPrivateExponent(), rsaPrivateCrtKey.getPrimeP(), rsaPrivateCrtKey.getPrimeQ(),
                        rsaPrivateCrtKey.getPrimeExponentP(), rsaPrivateCrtKey.getPrimeExponentQ(), rsaPrivateCrtKey.getCrtCoefficient());
                key = pkcs1.getEncoded();
            }
            else if(rsaPrivateKey instanceof java.security.interfaces.RSAPrivateKey){
                // A private key without CRT values still has to fill the eight-field PKCS#1
                // sequence, so public exponent, primes, exponents and coefficient are written as
                // 0.
                RSAPrivateKey pkcs1 = new RSAPrivateKey(rsaPrivateKey.getModulus(), new BigInteger("0"), rsaPrivateKey.getPrivateExponent(),
                        new BigInteger("0"), new BigInteger("0"), new BigInteger("0"), new BigInteger("0"), new BigInteger("0"));
                key = pkcs1.getEncoded();
            }
        }
        catch (Exception e) {
        }
        if(key!=null){
            return key;
        }
        
        //按公钥来解析尝试
        try {
            java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance(AlgorithmConstants.RSA).generatePublic(new X509EncodedKeySpec(rawKeyData));
            RSAPublicKey pkcs1 = new RSAPublicKey(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
            key = pkcs1.getEncoded();
        }
        catch (Exception e) {
        }
        
        return key;
    }
    
    /**
     * Picks the input by keyType: SM2private reads the public point from publicKey and the scalar
     * from rawKeyData, while the other three types read only publicKey and leave rawKeyData
     * unused.
     */
    public static String toPem(byte[] publicKey, String keyType, byte[] rawKeyData) throws Exception {
        if ("SM2private".equalsIgnoreCase(keyType)) {
            ECPublicKeyParameters ecPublicKeyParameters = (ECPublicKeyParameters) KeyTranslator.toAsymmetricKey(publicKey,"SM2public");
            ECPrivateKeyParameters ecPrivateKeyParameters = (ECPrivateKeyParameters) KeyTranslator.toAsymmetricKey(rawKeyData,keyType);
            return convertEncodedDataToPEM("PRIVATE KEY",convertECPrivateKeyToPKCS8(ecPrivateKeyParameters, ecPublicKeyParameters));
        }else if ("SM2public".equalsIgnoreCase(keyType)) {
            ECPublicKeyParameters ecPublicKeyParameters = (ECPublicKeyParameters) KeyTranslator.toAsymmetricKey(publicKey, keyType);
            return convertEncodedDataToPEM("PUBLIC KEY", convertECPublicKeyToX509(ecPublicKeyParameters));
        }
        
        else if ("RSAprivate".equalsIgnoreCase(keyType)) {
            RSAPrivateCrtKeyParameters rsaPrivateCrtKeyParameters = (RSAPrivateCrtKeyParameters) KeyTranslator.toAsymmetricKey(publicKey,keyType);
            // The spec keeps only modulus and private exponent, so the PKCS#8 output has no CRT
            // factors even though the parsed PKCS#1 key had them; the cast is valid because
            // toAsymmetricKey returns that CRT type for RSAprivate.
            RSAPrivateKeySpec spec=new RSAPrivateKeySpec(rsaPrivateCrtKeyParameters.getModulus(),rsaPrivateCrtKeyParameters.getExponent());
            java.security.interfaces.RSAPrivateKey privateKey=(java.security.interfaces.RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
            
            return convertEncodedDataToPEM("PRIVATE KEY",privateKey.getEncoded());
        }else if ("RSApublic".equalsIgnoreCase(keyType)) {
            RSAKeyParameters rsaKeyParameters = (RSAKeyParameters) KeyTranslator.toAsymmetricKey(publicKey, keyType);
            // Turns PKCS#1 public-key DER into an X.509 SubjectPublicKeyInfo through the JDK key
            // factory before the PEM wrapping.
            RSAPublicKeySpec spec=new RSAPublicKeySpec(rsaKeyParameters.getModulus(),rsaKeyParameters.getExponent());
            java.security.interfaces.RSAPublicKey rsaPublicKey=(java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
            return convertEncodedDataToPEM("PUBLIC KEY", rsaPublicKey.getEncoded());
        }else {
            throw new Exception("key type not support! " + keyType);
        }
    }
}
