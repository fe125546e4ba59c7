/*
 * Computes a MAC on the crypto host through the AsmsMac request. It returns a one-element array
 * holding the MAC, or null with the error kept in the inherited result state.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.AsmsMacBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工行个性化功能接口
 * 
 */
public class ICBCFeature extends HSMResult {
	private Logger logger = LoggerFactory.getLogger(ICBCFeature.class);

	/**
	 * 生成MAC
	 * 
	 * @param mak
	 *            MAC密钥
	 * @param srcData
	 *            原始数据，长度不超过4000字节
	 * 
	 *            output
	 * @return MAC
	 */
	public String[] asmsMac(String mak, byte[] srcData) {

		if (mak == null) {
			SetReturnCodeAbnormal("9997", mak);
			return null;
		}

		// The limit is inclusive: 4000 bytes pass and are sent as 8000 hex characters, while 4001
		// are rejected.
		if (srcData == null || srcData.length > 4000) {
			SetReturnCodeAbnormal("9997", "parameter: [srcData] illegal. Null or too long.");
			return null;

		}

		// CMD命令
		AsmsMacBean inBean = new AsmsMacBean();
		inBean.setApiName("AsmsMac");

		String rt = null;

		// 输入参数
		inBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		inBean.setMak(mak);
		inBean.setMacData(Hex.toHexString(srcData));

		AsmsMacBean outBean = (AsmsMacBean) Communication.travel(inBean);

		// 命令执行异常，加密机无响应
		if (outBean == null) {
			SetReturnCodeToBeanNullError("8999", inBean.mapToString());
			return null;
		}

		String rtCode = outBean.getReturnCode();

		if (isReturnCodeNormal(rtCode)) {
			rt = outBean.getAsmsMac();
		} else {
			// Abnormal codes return null here rather than an array.
			SetReturnCodeAbnormal(rtCode, inBean.mapToString(), outBean.mapToString());
			return null;
		}
		return new String[] { rt };

	}
}
