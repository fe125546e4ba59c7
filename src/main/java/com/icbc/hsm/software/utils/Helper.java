/*
 * Turns raw key bytes into Bouncy Castle cipher parameters and re-encodes RSA DER keys.
 * toAsymmetricKey picks a parser from a case-insensitive type string: SM2 raw scalars and
 * uncompressed points on sm2p256v1, or PKCS#1 RSA structures. toBCkey unwraps wrapper key objects
 * into the parameters they hold, and unwraps the Icbc wrapper types only when
 * IcbcEnvironment.isICBCEnvironment() is true. toClearRsaKey and toPKCS1 follow the same path: try
 * the bytes as a PKCS#8 private key, else as an X.509 public key, re-encode as PKCS#1, and return
 * null if both fail. toClearRsaKey then wraps that encoding through TempKeyBuilder or
 * ClearKeyParameter, depending on the environment.
 */
package com.icbc.hsm.software.utils;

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
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class Helper {
	
	/**
	 * Only static methods are offered, so instances are blocked.
	 */
	private Helper(){
		
	}
	
	/**
	 * Any keyType outside the four names throws, so a returned value is never null.
	 */
	public static AsymmetricKeyParameter toAsymmetricKey(byte[] keyData,String keyType)throws Exception{
		AsymmetricKeyParameter result = null;
		if("SM2private".equalsIgnoreCase(keyType)){
			// The SM2 domain is rebuilt on every call, with n taken from the curve's order.
			X9ECParameters   x9ECParameters = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = x9ECParameters.getCurve();
			ECPoint g = x9ECParameters.getG();		
			BigInteger n = curve.getOrder();
			ECDomainParameters domainParameters= new ECDomainParameters(curve, g, n);
			// Signum 1 reads the bytes as an unsigned big-endian number, so a leading 0xFF byte
			// gives 255 rather than -1.
			BigInteger d = new BigInteger(1,keyData);
			result = new ECPrivateKeyParameters(d, domainParameters);
		}else if("SM2public".equalsIgnoreCase(keyType)){
			X9ECParameters   x9ECParameters = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = x9ECParameters.getCurve();
			ECPoint g = x9ECParameters.getG();		
			BigInteger n = curve.getOrder();
			ECDomainParameters domainParameters= new ECDomainParameters(curve, g, n);
			String hexPubKey = Hex.toHexString(keyData);
			BigInteger xp,yp;
			// An uncompressed point is "04" followed by X and Y; for 65 bytes (130 hex chars) X is
			// chars 2 to 65 and Y is chars 66 to 129. Input shorter than 33 bytes makes substring
			// throw.
			if(hexPubKey.startsWith("04")){
				String stringx = hexPubKey.substring(2, 66);
				String stringy = hexPubKey.substring(66);
				xp=new BigInteger(stringx, 16);
				yp=new BigInteger(stringy, 16);
				ECPoint Q =curve.createPoint(xp, yp);
				result = new ECPublicKeyParameters(Q, domainParameters);
			}else{
				// Compressed points and any other prefix are refused.
				throw new Exception("key data error!");
			}			
		}else if("RSAprivate".equalsIgnoreCase(keyType)){	
			// keyData must be a DER PKCS#1 RSAPrivateKey; all CRT fields are carried into the
			// parameters.
			RSAPrivateKey rsaPrivateKey = RSAPrivateKey.getInstance(keyData);
			result = new RSAPrivateCrtKeyParameters(rsaPrivateKey.getModulus(),
					rsaPrivateKey.getPublicExponent(),rsaPrivateKey.getPrivateExponent(), 
					rsaPrivateKey.getPrime1(), rsaPrivateKey.getPrime2(), rsaPrivateKey.getExponent1(),
					rsaPrivateKey.getExponent2(),rsaPrivateKey.getCoefficient());
		}else if("RSApublic".equalsIgnoreCase(keyType)){
			RSAPublicKey rsaPublicKey = RSAPublicKey.getInstance(keyData);			
			// The false flag marks this as a public key.
			result = new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());			
		}else{
			throw new Exception("key type not support! "+keyType);		
		}		
		return result;
	}

	/**
	 * Inputs that are none of the wrapper types come back unchanged; outside that environment the
	 * Icbc wrappers come back unchanged too.
	 */
	public static CipherParameters toBCkey(CipherParameters key) throws Exception{
		CipherParameters result = key;
		if(key instanceof ClearKeyParameter){
			result = ((ClearKeyParameter) key).getBCkey();
		}
		if(IcbcEnvironment.isICBCEnvironment()){
			if(key instanceof IcbcSymmetricKeyParameter){
				result = ((IcbcSymmetricKeyParameter) key).getBCkey();
			}
			if(key instanceof IcbcAsymmetricKeyParameter){
				result = ((IcbcAsymmetricKeyParameter) key).getBCkey();
			}
		}
		return result;
	}
	
	/**
	 * Every exception is swallowed; the result is null when the bytes parse neither as PKCS#8
	 * private nor as X.509 public.
	 */
	public static CipherParameters toClearRsaKey(byte[] keyDer){
		CipherParameters key = null;
		try{
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyDer);
			java.security.interfaces.RSAPrivateKey rsaPrivate = 
					(java.security.interfaces.RSAPrivateKey)factory.generatePrivate(spec);
			// A CRT key supplies every PKCS#1 field, so the structure is copied in full.
			if(rsaPrivate instanceof RSAPrivateCrtKey){
				RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)rsaPrivate;
				RSAPrivateKey pri = new RSAPrivateKey(privateKey.getModulus(), privateKey.getPublicExponent(),
						privateKey.getPrivateExponent(), privateKey.getPrimeP(),privateKey.getPrimeQ(),
						privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(), privateKey.getCrtCoefficient());
				if(IcbcEnvironment.isICBCEnvironment()){
					// The true flag marks the loaded key as private.
					key = TempKeyBuilder.LoadKey("RSA",true,pri.getEncoded());
				}else{
					key = ClearKeyParameter.getInstance("RSA",true, pri.getEncoded());
				}
			}else if(rsaPrivate instanceof java.security.interfaces.RSAPrivateKey){
				// A non-CRT key has only a modulus and a private exponent, so the public exponent
				// and CRT fields are filled with zero to build the PKCS#1 structure.
				RSAPrivateKey pri = new RSAPrivateKey(rsaPrivate.getModulus(), new BigInteger("0"),
						rsaPrivate.getPrivateExponent(), new BigInteger("0"),new BigInteger("0"),
						new BigInteger("0"), new BigInteger("0"), new BigInteger("0"));
				if(IcbcEnvironment.isICBCEnvironment()){
					key = TempKeyBuilder.LoadKey("RSA",true,pri.getEncoded());
				}else{
					key = ClearKeyParameter.getInstance("RSA",true, pri.getEncoded());
				}
			}
		}catch(Exception e){}
		// The public-key parse runs only when the private path left key null.
		if(key == null){
			try{
				KeyFactory factory = KeyFactory.getInstance("RSA");
				X509EncodedKeySpec spec = new X509EncodedKeySpec(keyDer);
				java.security.interfaces.RSAPublicKey rsaPublic = 
						(java.security.interfaces.RSAPublicKey)factory.generatePublic(spec);
				// Keeps just the modulus and exponent, re-encoded as a PKCS#1 RSAPublicKey.
				RSAPublicKey pub = new RSAPublicKey(rsaPublic.getModulus(), rsaPublic.getPublicExponent());
				if(IcbcEnvironment.isICBCEnvironment()){
					key = TempKeyBuilder.LoadKey("RSA",false,pub.getEncoded());
				}else{
					key = ClearKeyParameter.getInstance("RSA",false, pub.getEncoded());
				}
			}catch(Exception e){}
		}
		return key;
	}
	
	//PKCS8 RSA私钥转换为PKCS1格式,否则按X509公钥转换为PKCS1 RSAPublicKey
		public static byte[] toPKCS1(byte[] keyDer){
			byte[] rsaKey = null;
			try{
				KeyFactory factory = KeyFactory.getInstance("RSA");
				PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyDer);
				java.security.interfaces.RSAPrivateKey rsaPrivate = 
						(java.security.interfaces.RSAPrivateKey)factory.generatePrivate(spec);
				if(rsaPrivate instanceof RSAPrivateCrtKey){
					RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)rsaPrivate;
					RSAPrivateKey pri = new RSAPrivateKey(privateKey.getModulus(), privateKey.getPublicExponent(),
							privateKey.getPrivateExponent(), privateKey.getPrimeP(),privateKey.getPrimeQ(),
							privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(), privateKey.getCrtCoefficient());
					rsaKey = pri.getEncoded();
				}else if(rsaPrivate instanceof java.security.interfaces.RSAPrivateKey){
					RSAPrivateKey pri = new RSAPrivateKey(rsaPrivate.getModulus(), new BigInteger("0"),
							rsaPrivate.getPrivateExponent(), new BigInteger("0"),new BigInteger("0"),
							new BigInteger("0"), new BigInteger("0"), new BigInteger("0"));
					rsaKey = pri.getEncoded();
				}
			}catch(Exception e){}
			// Falls back to the X.509 public-key form only when the PKCS#8 attempt produced
			// nothing.
			if(rsaKey == null){
				try{
					KeyFactory factory = KeyFactory.getInstance("RSA");
					X509EncodedKeySpec spec = new X509EncodedKeySpec(keyDer);
					java.security.interfaces.RSAPublicKey rsaPublic = 
							(java.security.interfaces.RSAPublicKey)factory.generatePublic(spec);
					RSAPublicKey pub = new RSAPublicKey(rsaPublic.getModulus(), rsaPublic.getPublicExponent());
					rsaKey = pub.getEncoded();
				}catch(Exception e){}
			}
			return rsaKey;
		}
		
}
