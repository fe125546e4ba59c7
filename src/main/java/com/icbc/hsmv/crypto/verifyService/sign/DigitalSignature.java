/*
 * Checks the caller's data and parameter map, fills a digitalSignature request bean, passes it to
 * Communication.travel and reads the bean it returns. The checks run in a fixed order, and the
 * first one that fails records code 8996 through the inherited HSMResult setters and returns null.
 * The source data is hashed locally with the digest that the algorithm name selects, and only the
 * Base64 form of that digest goes into the request.
 */
package com.icbc.hsmv.crypto.verifyService.sign;

import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.hsm.software.apiLib.Hash;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.DigitalSignatureBean;

import java.util.Map;

public class DigitalSignature extends HSMResult {

	/*
	 * out[0] : signature
	 */
	public String[] signature(byte[] srcData, Map<String, String> para) {

		DigitalSignatureBean bean = new DigitalSignatureBean();
		bean.setApiName("digitalSignature");

		if (srcData == null || srcData.length == 0) {
			SetReturnCodeAbnormal("8996", "srcData is empty or null !");
			return null;
		}

		// All three keys must be present before any of them is read.
		if (!(para.containsKey("signID") && para.containsKey("algorithm") && para.containsKey("keyFrom"))) {
			SetReturnCodeAbnormal("8996", "do not set signID/algorithm/keyFrom !");
			return null;
		}

		String algorithm = para.get("algorithm");
		bean.setAlgorithm(algorithm);
		bean.setKeyFrom(para.get("keyFrom"));

		// Only "0" and "1" are accepted, and a rejected value becomes the error message itself.
		if (!(para.get("signID").equals("0") || para.get("signID").equals("1"))) {
			SetReturnCodeAbnormal("8996", para.get("signID"));
			return null;
		}
		bean.setSignID(para.get("signID"));

		// With signID "1" the caller must also supply signData; with "0" no signData is sent, and
		// the reply's signature is returned instead.
		if (para.get("signID").equals("1")) {
			if (!(para.containsKey("signData"))) {
				SetReturnCodeAbnormal("8996", "signData is empty or null !");
				return null;
			}
			bean.setSignData(para.get("signData"));
		}

		if ((!para.containsKey("signDataType"))
				|| !(para.get("signDataType").equals("base64") || para.get("signDataType").equals("hex"))) {
			SetReturnCodeAbnormal("8996", "do not set signDataType, or signDataType is not base64/hex !");
			return null;
		}
		bean.setSignDataType(para.get("signDataType"));

		byte[] hashSrcData = null;
		String hashName = null;

		// Only the three RSA PKCS1 names map to a digest, and any other algorithm is rejected with
		// its own name as the message.
		if (algorithm.equals("RSA_SHA256_PKCS1")) {
			hashName = "SHA256";
		} else if (algorithm.equals("RSA_SHA384_PKCS1")) {
			hashName = "SHA384";
		} else if (algorithm.equals("RSA_SHA512_PKCS1")) {
			hashName = "SHA512";
		} else {
			SetReturnCodeAbnormal("8996", algorithm);
			return null;
		}
		Hash hash = Hash.getInstance(hashName);
		try {
			hashSrcData = hash.GenerateHash(srcData);
		} catch (Exception e) {
			SetReturnCodeAbnormal("8996", para.get("algorithm") + " or " + Hex.toHexString(srcData));
			return null;
		}

		// The digest is sent, not srcData, so the size is fixed whatever the input: for SHA256 the
		// 32-byte digest becomes a 44-character Base64 string.
		bean.setSrcData(Base64.toBase64String(hashSrcData));

		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		DigitalSignatureBean outBean = (DigitalSignatureBean) Communication.travel(bean);

		// A null reply records 8999 with the request's text and yields null rather than an array.
		if (outBean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return null;
		}

		String[] out = new String[1];

		// out[0] is filled only for a normal return code with signID "0"; otherwise a failure code is
		// recorded and the one-element array comes back with out[0] null.
		String retcode = outBean.getReturnCode();
		if (isReturnCodeNormal(retcode)) {
			if (para.get("signID").equals("0")) {
				out[0] = outBean.getOutSignData();
			}
		} else {
			SetReturnCodeAbnormal(retcode, bean.mapToString(), outBean.mapToString());
		}

		return out;
	}
}
