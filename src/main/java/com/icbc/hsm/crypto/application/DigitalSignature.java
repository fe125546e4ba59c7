/*
 * Routes signing and verification requests to hardware-security-module helpers (HsmRSAAPIs,
 * HsmSM2APIs, CmsSignature, PSSSigner, PKCS7SignedData) and reports each call's timing to
 * StatService. Most methods follow the same pattern: take System.nanoTime(), call one helper,
 * record a performance sample with the data length and whether the returned code counts as normal,
 * then hand back the helper's String[] or convert its code to a boolean. The SM2 attached and
 * detached paths work together: signBySM2Attach builds on signBySM2Detach by splicing the message
 * into the returned CMS structure, and verifyBySM2Attach reverses that and calls
 * verifyBySM2Detach. Apart from the CMSSign overloads, which are static synchronized, no state is
 * shared between calls because every method builds fresh helper objects.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1OctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1TaggedObject;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DLSequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DLTaggedObject;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.extend.CmsSignature;
import com.icbc.hsm.extend.PSSSigner;
import com.icbc.hsm.extend.ParsePKCS7;
import com.icbc.hsm.extend.alg.PKCS7SignedData;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 数字签名类
 **/
public class DigitalSignature {
	/**
	 * Both CMSSign overloads are static synchronized, so they lock the DigitalSignature class and
	 * never run at the same time as each other; the other methods take no lock.
	 */
	public static synchronized String[] CMSSign(String index, String userpin, String signalg, String verialg, byte[] data) {
		return new CmsSignature().CMSSign(index,userpin,signalg,verialg,data);
	}

	public static synchronized String[] CMSSign(String index, String userpin, String verialg, byte[] data) {
		return new CmsSignature().CMSSign(index, userpin, verialg, data);
	}

	//RSA签名
	////////////////////////////////////////////////////////////////////////////////
	//带参标识1
	////////////////////////////////////////////////////////////////////////////////
	public static String[] signBySHA1WithRSA(String index, byte[] message) {
		// The fixed-hash RSA signers differ only in the flag string passed to RSAsign ("1" to "4")
		// and the method name logged; message must be non-null because its length is read for the
		// statistics after signing.
		long startTime = System.nanoTime();
		String[] result = new HsmRSAAPIs().RSAsign(index, "1", message);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySHA1WithRSA", message.length, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识2
	////////////////////////////////////////////////////////////////////////////////
	public static String[] signBySHA256WithRSA(String index, byte[] message) {
		long startTime = System.nanoTime();
		String[] result = new HsmRSAAPIs().RSAsign(index, "2", message);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySHA256WithRSA", message.length, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识3
	////////////////////////////////////////////////////////////////////////////////
	public static String[] signBySHA384WithRSA(String index, byte[] message) {
		long startTime = System.nanoTime();
		String[] result = new HsmRSAAPIs().RSAsign(index, "3", message);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySHA384WithRSA", message.length, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识4
	////////////////////////////////////////////////////////////////////////////////
	public static String[] signBySHA512WithRSA(String index, byte[] message) {
		long startTime = System.nanoTime();
		String[] result = new HsmRSAAPIs().RSAsign(index, "4", message);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySHA512WithRSA", message.length, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识0
	//primitive指定先计算摘要所用的杂凑算法。
	////////////////////////////////////////////////////////////////////////////////
	public static String[] signBySHAwithRSA(String index, byte[] message, String primitive) {
		long startTime = System.nanoTime();
		// Pre-sized to three slots so the early-failure paths have somewhere to store a code; a
		// successful RSAsign replaces the whole array with its own result.
		String[] result = new String[3];
		HsmRSAAPIs rsa = new HsmRSAAPIs();
		long dataBlockLength = 0;
		// A null message gets code "9999" without touching the HSM, and the logged data length
		// stays 0.
		if(message == null) {
			result[0] = "9999";
		} else {
			// The digest is computed first with the caller-chosen primitive, and then the raw
			// digest rather than the message is signed with flag "0".
			String[] digest = rsa.SHAx(primitive, message);
			if("0000".equalsIgnoreCase(digest[0])) {
				// The digest comes back as hex in digest[1]; it is decoded and copied into a fresh
				// array of equal length before it is passed on.
				byte[] temp1 = Hex.decode(digest[1]);
				byte[] temp2 = new byte[temp1.length];
				System.arraycopy(temp1, 0, temp2, 0, temp1.length);
				dataBlockLength = message.length;
				result = new HsmRSAAPIs().RSAsign(index, "0", temp2);
			} else {
				// When hashing fails, its error code is returned as is, and result[1] and
				// result[2] remain null.
				result[0] = digest[0];
			}
		}
		// dataBlockLength is non-zero only when hashing succeeded, so failed or null inputs log a
		// length of 0.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySHAwithRSA", dataBlockLength, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result;
	}



	public boolean CMSVerify(byte[] cms_cert,byte[] SourceFile){
		return new CmsSignature().verify(cms_cert,SourceFile);
	}

	/**
	 * @param   String          keyindex            密钥索引号
	 *          Certificate     cert[]              证书
	 *          CRL             crl[]               吊销列表
	 *          String          hashalg             算法
	 *          byte[]          plainText           待签名数据
	 */
	public String[] rsaPkcs7Sign(String keyindex, Certificate[] cert, CRL[] crl, String hashalg , byte[] plainText) throws Exception{
		// Slot 0 holds "0000" and slot 1 holds the hex of the PKCS#7 encoding on success.
		String[] toran = new String[2];
		try {
			// PKCS7SignedData receives the key index, certificate chain, CRLs and hash algorithm;
			// getEncoded then signs plainText and returns the DER bytes.
			PKCS7SignedData sd = new PKCS7SignedData(keyindex, cert, crl, hashalg);
			byte[] ander=sd.getEncoded(plainText);
			toran[0] = "0000";
			toran[1] = Hex.toHexString(ander);
		} catch (Exception e) {
			// Every Exception is caught here, and its toString() is copied into slot 0 only when
			// that string is exactly four digits; a message such as "java.lang.Exception: x"
			// leaves both slots as they are.
			if ((e.toString().length()==4)&&(e.toString().matches("\\p{Digit}{4}"))){
				toran[0]=e.toString();
			}
		}
		return toran;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识1
	////////////////////////////////////////////////////////////////////////////////
	public boolean signBySM2(String index, String plainText, String path1) {
		long startTime = System.nanoTime();
		boolean result = new HsmSM2APIs().sm2Sign(index, plainText, path1);
		// The delegate returns only a boolean, so a data length of 0 is logged for every call of
		// this overload.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySM2", 0, result, startTime);
		return result;
	}

	public String[] signBySM2(String index, byte[] plainText, byte[] zid) {
		long startTime = System.nanoTime();
		String[] result;
		// A null or empty zid falls back to a fixed ID decoded from a hex constant; any other zid
		// is copied so the helper never receives the caller's array.
		if (zid == null || zid.length == 0) {
			byte[] zidTest = Hex.decode("31323334353637383132333435363738");
			result = new HsmSM2APIs().sm2Sign(index, "1", zidTest, plainText);
		} else {
			byte[] zid2 = Arrays.copyOf(zid,zid.length);
			result = new HsmSM2APIs().sm2Sign(index, "1", zid2, plainText);
		}
		// plainText.length is read after signing, so plainText must not be null.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySM2", plainText.length, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result;
	}

	public String[] signBySM2Attach(String index, byte[] msg, byte[] signCert) {
		long startTime = System.nanoTime();
		// Signs detached first; only when that code counts as normal is the Base64 CMS in tmp[1]
		// rebuilt with the message embedded.
		String[] tmp = signBySM2Detach(index, msg, signCert);
		if(AbstractHsmCmd.isReturnCodeNormal(tmp[0])){
			byte[]signAttached=Base64.decode(tmp[1]);
			try{
				ASN1EncodableVector cmsVector=new ASN1EncodableVector();
				// Expects a ContentInfo SEQUENCE whose element 0 is the contentType and element 1
				// is the [0]-tagged SignedData.
				ASN1Sequence contentInfo=(ASN1Sequence)ASN1Primitive.fromByteArray(signAttached);
				cmsVector.add(contentInfo.getObjectAt(0));//contentType

				ASN1EncodableVector signedDataVector=new ASN1EncodableVector();
				// Unwraps the explicit [0] tag to reach the SignedData SEQUENCE, then copies
				// version and digestAlgorithms unchanged.
				ASN1Sequence signedVector=(ASN1Sequence)((ASN1TaggedObject)contentInfo.getObjectAt(1).toASN1Primitive()).getExplicitBaseObject();
				signedDataVector.add(signedVector.getObjectAt(0));//version
				signedDataVector.add(signedVector.getObjectAt(1));//digestAlgorithms

				ASN1EncodableVector encapVector=new ASN1EncodableVector();
				// Element 2 is encapContentInfo; only its content-type OID is kept, and the
				// detached form carries no eContent.
				ASN1Sequence encapSequence=(ASN1Sequence)signedVector.getObjectAt(2).toASN1Primitive();//encapContentInfo
				encapVector.add((ASN1Primitive)encapSequence.getObjectAt(0));//OID
				// Adds eContent as [0] EXPLICIT OCTET STRING holding msg, which turns the detached
				// structure into an attached one.
				encapVector.add(new DLTaggedObject(true, 0,new DEROctetString(msg)));//把原文放入封装内容

				signedDataVector.add(new DLSequence(encapVector));

				// Indexes 3 and 4 are copied unchanged as certificates and signerInfos, so the
				// detached output must have exactly this element order for the rebuild to line up.
				signedDataVector.add(signedVector.getObjectAt(3));//certificates
				signedDataVector.add(signedVector.getObjectAt(4));//signInfo
				DLSequence signedSequence=new DLSequence(signedDataVector);

				// The rebuilt SignedData is wrapped back in an explicit [0] tag after the original
				// contentType, restoring the ContentInfo shape.
				cmsVector.add(new DLTaggedObject(true, 0,signedSequence));//SignedData

				DLSequence theFinal=new DLSequence(cmsVector);

				// The attached structure is re-encoded and Base64'd into tmp[1], replacing the
				// detached signature.
				tmp[1]=Base64.toBase64String(theFinal.getEncoded());
			}catch(Exception e){
				// A parse or cast failure sets "9999" and leaves tmp[1] holding the detached
				// signature as returned.
				tmp[0]="9999";
			}
		}
		// msg may be null at this point, so its length is guarded before logging.
		long dataBlockLength = 0;
		if(msg != null) {
			dataBlockLength = msg.length;
		}
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySM2Attach", dataBlockLength, AbstractHsmCmd.isReturnCodeNormal(tmp[0]), startTime);
		return tmp;
	}

	public String[] signBySM2Detach(String index, byte[] msg, byte[] signCert) {
		long startTime = System.nanoTime();
		String[] result;
		// The SM2 public point for the key index feeds the ID-based SM3 digest, so the digest
		// depends on the signing key as well as the message.
		String xyValue = KeyManagement.getSM2XYfromPrv(index);
		//按照规范，使用GM/T 0009-2012中的ID
		String[] digest = new DataIntegrity().sm3_withid(msg,xyValue);
		// When digest[0] is not normal, the digest result array itself becomes the return value
		// and no statistics are logged.
		if (AbstractHsmCmd.isReturnCodeNormal(digest[0])) {
			byte[] digest_byte = Hex.decode(digest[1]);
			HsmSM2APIs sm2APIs = new HsmSM2APIs();
			// signCert is read as text; a PEM certificate is reduced to its Base64 body before
			// sending, and other input is sent unchanged.
			String certStr = new String(signCert);

			if (certStr.indexOf("-")!=-1){
				// Splitting on "-" breaks PEM into parts; for "-----BEGIN
				// CERTIFICATE-----\nMIIB..\n-----END CERTIFICATE-----" the trimmed parts are
				// "BEGIN CERTIFICATE", "MIIB.." and "END CERTIFICATE", and empty pieces from the
				// dash runs.
				String[] certStrs = certStr.split("-");
				for (String cert:certStrs){
					String trim = cert.trim();
					// Skips empty parts and the BEGIN/END marker lines; the last remaining part
					// wins, so with several bodies only the final one is kept.
					if (trim.length() > 0 && (!(trim.startsWith("BEGIN") && trim.endsWith("CERTIFICATE")) && !(trim.startsWith("END") && trim.endsWith("CERTIFICATE")))) {
						certStr = trim;
					}
				}
			}
			// The HSM gets the precomputed digest rather than the message, together with the
			// certificate bytes, and returns a code plus the Base64 CMS used by signBySM2Attach.
			result = sm2APIs.sm2DetachSign(index, digest_byte, certStr.getBytes());


			// Logging sits inside the success branch and reads msg.length.
			StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySM2Detach", msg.length, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		} else {
			result = digest;
		}

		return result;
	}


	////////////////////////////////////////////////////////////////////////////////
	//带参标识0
	//签名原文数据可以为空消息，
	//如果msg=null，则视为空消息否则视为非空消息。
	////////////////////////////////////////////////////////////////////////////////
	public String[] signBySM2WithoutSm3(String index, byte[] msg) {
		long startTime = System.nanoTime();
		// Flag "0" with a null ID asks the HSM to sign msg as given; null msg is passed through
		// and stands for an empty message.
		String[] result = new HsmSM2APIs().sm2Sign(index, "0", null, msg);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.signBySM2WithoutSm3", msg != null ? msg.length : 0, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return result;
	}


	public String[] sign_RSA_PSS(RSAKeyParameters rpp, byte[] toBeSigned, String digestN) throws Exception{
		// Delegates with the caller's RSA key parameters and digest name; exceptions from
		// PSSSigner propagate to the caller.
		return  new PSSSigner().sign_RSA_PSS(rpp,toBeSigned,digestN);
	}


	////////////////////////////////////////////////////////////////////////////////
	//带参标识1
	////////////////////////////////////////////////////////////////////////////////
	public boolean verifyBySHA1WithRSA(String index, byte[] toBeSigned, byte[] signature) {
		long startTime = System.nanoTime();
		// The fixed-hash RSA verifiers pass flags "1" to "4" and return true only when the verify
		// code counts as normal; toBeSigned must be non-null because its length is logged.
		String[] test = new HsmRSAAPIs().RSAverify(index, "1", toBeSigned, signature);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySHA1WithRSA", toBeSigned.length, AbstractHsmCmd.isReturnCodeNormal(test[0]), startTime);
		if (AbstractHsmCmd.isReturnCodeNormal(test[0]))
			return true;
		else
			return false;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识2
	////////////////////////////////////////////////////////////////////////////////
	public boolean verifyBySHA256WithRSA(String index, byte[] toBeSigned, byte[] signature) {
		long startTime = System.nanoTime();
		String[] test = new HsmRSAAPIs().RSAverify(index, "2", toBeSigned, signature);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySHA256WithRSA", toBeSigned.length, AbstractHsmCmd.isReturnCodeNormal(test[0]), startTime);
		if (AbstractHsmCmd.isReturnCodeNormal(test[0]))
			return true;
		else
			return false;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识3
	////////////////////////////////////////////////////////////////////////////////
	public boolean verifyBySHA384WithRSA(String index, byte[] toBeSigned, byte[] signature) {
		long startTime = System.nanoTime();
		String[] test = new HsmRSAAPIs().RSAverify(index, "3", toBeSigned, signature);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySHA384WithRSA", toBeSigned.length, AbstractHsmCmd.isReturnCodeNormal(test[0]), startTime);
		if (AbstractHsmCmd.isReturnCodeNormal(test[0]))
			return true;
		else
			return false;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识4
	////////////////////////////////////////////////////////////////////////////////
	public boolean verifyBySHA512WithRSA(String index, byte[] toBeSigned, byte[] signature) {
		long startTime = System.nanoTime();
		String[] test = new HsmRSAAPIs().RSAverify(index, "4", toBeSigned, signature);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySHA512WithRSA", toBeSigned.length, AbstractHsmCmd.isReturnCodeNormal(test[0]), startTime);
		if (AbstractHsmCmd.isReturnCodeNormal(test[0]))
			return true;
		else
			return false;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识0
	//primitive指定先计算摘要所用的杂凑算法。
	////////////////////////////////////////////////////////////////////////////////
	public boolean verifyBySHAWithRSA(String index, byte[] toBeSigned, String primitive, byte[] signature) {
		long startTime = System.nanoTime();
		// A single slot suffices for the early-failure codes; a successful RSAverify replaces the
		// array.
		String[] result = new String[1];
		HsmRSAAPIs rsa = new HsmRSAAPIs();
		long dataBlockLength = 0;
		// Null input yields "9999" and therefore false, without contacting the HSM.
		if(toBeSigned == null) {
			result[0] = "9999";
		} else {
			// Mirrors signBySHAwithRSA: hash with the given primitive, then verify the raw digest
			// against signature with flag "0".
			String[] digest = rsa.SHAx(primitive, toBeSigned);
			if("0000".equalsIgnoreCase(digest[0])) {
				byte[] temp1 = Hex.decode(digest[1]);
				byte[] temp2 = new byte[temp1.length];
				System.arraycopy(temp1, 0, temp2, 0, temp1.length);
				dataBlockLength = toBeSigned.length;
				result = new HsmRSAAPIs().RSAverify(index, "0", temp2, signature);
			} else {
				result[0] = digest[0];
			}
		}
		// Samples from this method are recorded under the name
		// "DigitalSignature.verifyBySHA512WithRSA".
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySHA512WithRSA", dataBlockLength, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		if (AbstractHsmCmd.isReturnCodeNormal(result[0]))
			return true;
		else
			return false;
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识1
	////////////////////////////////////////////////////////////////////////////////
	public boolean verifyBySM2(String index, byte[] toBeSigned, byte[] zid, byte[] signature) {
		long startTime = System.nanoTime();
		String[] result = null;
		// Same ID rule as the SM2 signer: null or empty zid uses the fixed hex-decoded ID,
		// otherwise a copy of zid is sent.
		if (zid == null || zid.length == 0) {
			byte[] zidTest = Hex.decode("31323334353637383132333435363738");
			result = new HsmSM2APIs().sm2Verify(index, "1", zidTest, toBeSigned, signature);
		} else {
			byte[] zid2 = Arrays.copyOf(zid,zid.length);
			result = new HsmSM2APIs().sm2Verify(index, "1", zid2, toBeSigned, signature);
		}
		// toBeSigned.length is read here, so toBeSigned must not be null.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySM2", toBeSigned.length, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		if(AbstractHsmCmd.isReturnCodeNormal(result[0])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a map with returnCode ("0000" verified, "1502" verification failed, "9997" parsing
	 * or encoding threw), errorMessage and signDataHexString.
	 */
	public HashMap<String, String> verifyBySM2Attach(byte[] signature) {
		long startTime = System.nanoTime();
		HashMap<String, String> result = new HashMap<String, String>();
		byte[] sourceData = null;
		boolean success_status = false;
		try{
			ASN1EncodableVector detachedVector=new ASN1EncodableVector();//detached签名
			// Parses the attached ContentInfo with the same element layout that signBySM2Attach
			// produces.
			ASN1Sequence contentInfo=(ASN1Sequence)ASN1Primitive.fromByteArray(signature);
			detachedVector.add(contentInfo.getObjectAt(0));//contentType
			ASN1EncodableVector signedDataVector=new ASN1EncodableVector();
			ASN1Sequence signedVector=(ASN1Sequence)((ASN1TaggedObject)contentInfo.getObjectAt(1).toASN1Primitive()).getExplicitBaseObject();
			signedDataVector.add(signedVector.getObjectAt(0));//version
			signedDataVector.add(signedVector.getObjectAt(1));//digestAlgorithms

			ASN1Primitive temp = signedVector.getObjectAt(2).toASN1Primitive();//encapContentInfo

			// Keeps the encapContentInfo OID and pulls the embedded original data out of the [0]
			// EXPLICIT OCTET STRING.
			ASN1Primitive oid = (ASN1Primitive)((ASN1Sequence)temp).getObjectAt(0);
			sourceData = ((ASN1OctetString) ((ASN1TaggedObject) ((ASN1Sequence) temp).getObjectAt(1).toASN1Primitive()).getExplicitBaseObject()).getOctets();

			ASN1EncodableVector encapContentVector=new ASN1EncodableVector();
			// Rebuilds encapContentInfo with only the OID, which yields the detached form that
			// verifyBySM2Detach expects.
			encapContentVector.add(oid);//OID
			signedDataVector.add(new DLSequence(encapContentVector));
			signedDataVector.add(signedVector.getObjectAt(3));//certificates
			signedDataVector.add(signedVector.getObjectAt(4));//signInfo
			DLSequence signedSequence=new DLSequence(signedDataVector);
			detachedVector.add(new DLTaggedObject(true, 0,signedSequence));//SignedData
			DLSequence theFinal = new DLSequence(detachedVector);
			// The detached structure is Base64-encoded and its UTF-8 bytes are passed on, matching
			// the Base64 text form that signBySM2Detach returns.
			String detachedSign = Base64.toBase64String(theFinal.getEncoded());
			success_status=verifyBySM2Detach(sourceData,detachedSign.getBytes("UTF-8"));
			// A false result from verifyBySM2Detach covers every failure inside it, including
			// certificate parsing and digest errors, under the single code "1502".
			if (!success_status) {
				result.put("returnCode", "1502");
				result.put("errorMessage", "parameter is error");
			} else {
				result.put("returnCode", "0000");
				result.put("errorMessage", "verifyBySM2Detach success");
			}
		} catch (Exception e) {
			// Any exception, from casts to a missing element, lands here; sourceData keeps its
			// value if extraction had already succeeded.
			result.put("returnCode", "9997");
			result.put("errorMessage", "SM2Attach Sequence is error, Exception: "+e);
		}

		// signDataHexString is filled whenever the original data was extracted, even if
		// verification later failed.
		if(sourceData == null) {
			result.put("signDataHexString", null);
		} else {
			result.put("signDataHexString", Hex.toHexString(sourceData));
		}
		long dataBlockLength = 0;
		if(sourceData != null) {
			dataBlockLength = sourceData.length;
		}
		// The logged length is that of the extracted original data, or 0 when extraction did not
		// happen.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySM2Attach", dataBlockLength, success_status, startTime);

		return result;
	}



	public boolean verifyBySM2Cert(byte[] signCert, byte[] oriData, byte[] zid, byte[] signature) {
		KeyManagement kmgt = new KeyManagement();
		// parsePublicKeyFromCert2 is expected to return a code and, in slot 1, a value that is
		// passed to verifyBySM2 as its index argument.
		String[] result = kmgt.parsePublicKeyFromCert2(signCert);
		if(AbstractHsmCmd.isReturnCodeNormal(result[0])) {
			// The zid rules of verifyBySM2 apply, so a null zid uses the fixed default ID.
			return verifyBySM2(result[1], oriData, zid, signature);
		} else {
			return false;
		}
	}

	public boolean verifyBySM2Detach(byte[] oriData, byte[] signature) {
		long startTime = System.nanoTime();
		// The signer's public point is read from the certificate inside the PKCS#7 signature, so
		// no key index is needed.
		String[] result = new ParsePKCS7().parseCertXY_Pkcs7(signature);
		if(AbstractHsmCmd.isReturnCodeNormal(result[0])) {
			String xy = result[1];
			//按照规范，使用GM/T 0009-2012中的ID
			result = new DataIntegrity().sm3_withid(oriData, xy);
			// The SM3 digest with the GM/T 0009 ID is computed over oriData and that point,
			// matching how signBySM2Detach built the signed digest.
			byte[] temp1 = null;
			if(AbstractHsmCmd.isReturnCodeNormal(result[0])) {
				temp1 = Hex.decode(result[1]);
				// The HSM checks the digest against the full PKCS#7 signature bytes.
				result = new HsmSM2APIs().sm2DetachVerify(temp1, signature);
				// Statistics are logged only when parsing and digesting both succeeded; oriData
				// must be non-null for its length.
				StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySM2Detach", oriData.length, AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
				if (AbstractHsmCmd.isReturnCodeNormal(result[0])){
					return true;
				} else {
					return false;
				}
			} else {
				// A digest failure returns false with no statistics sample.
				return false;
			}
		} else {
			// A certificate-parsing failure also returns false without logging.
			return false;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//带参标识0
	//toBeSigned可以空消息，toBeSigned的值决定消息是空还是非空，
	//如果toBeSigned=null，则视为空消息，否则视为非空消息
	////////////////////////////////////////////////////////////////////////////////
	public boolean verifyBySM2WithoutSm3(String index, byte[] toBeSigned, byte[] signature) {
		long startTime = System.nanoTime();
		// Flag "0" with a null ID verifies toBeSigned as given; null toBeSigned stands for an
		// empty message and is logged as length 0.
		String[] test = new HsmSM2APIs().sm2Verify(index, "0", null, toBeSigned, signature);
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "DigitalSignature.verifyBySM2WithoutSm3", toBeSigned != null ? toBeSigned.length : 0, AbstractHsmCmd.isReturnCodeNormal(test[0]), startTime);
		if (AbstractHsmCmd.isReturnCodeNormal(test[0]))
			return true;
		else
			return false;
	}

	public boolean verify_RSA_PSS(RSAKeyParameters rpp, byte[] toBeSigned, byte[] signature, String hashAlg) {
		// Delegates PSS verification to PSSSigner with the caller's key parameters and hash name;
		// no statistics are recorded for it.
		return  new PSSSigner().verify_RSA_PSS(rpp,toBeSigned,signature,hashAlg);
	}

}
