/*
 * Requests U-shield key material from the device through EbbUBean: uShieldMkeyGenerate returns one
 * key value and uShieldMkeyInject returns a pair. Both apply the same rule, under which the flag
 * arguments become mandatory when inkey1 is "1". Both validate in parameter order, stop at the
 * first bad value with reason 8996, and record failure status on the inherited HSMResult fields
 * before returning null. paymentPasswaordMkeyGenerate makes no device call.
 */
package com.icbc.hsmv.crypto.verifyService.icbcFeature;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.EbbUBean;

public class UShield extends HSMResult {

	/**
	 * U盾支付码密钥码生成
	 * 
	 * @param paymentPassword
	 *            支付密码
	 * @return 传入的支付密码
	 */
	public String paymentPasswaordMkeyGenerate(String paymentPassword) {

		// Returns the argument unchanged, including null; no request is built.
		return paymentPassword;
	}

	/**
	 * 微盾密钥生成(对称)
	 * 
	 * @param inkey1
	 *            重生成/设置微盾(必填)(1-重新生成)设置微盾未存在原制作密钥，请statusManage.MkStatusSetByUser用户设置默认密钥制作密钥状态
	 * @param accno
	 *            柜员号(必填)
	 * @param flagNew
	 *            标志(变化)(inkey1为1时必填)
	 * @param keyFrom
	 *            U盾密钥保护方式(必填)
	 * @return 微盾加密码
	 */
	public String uShieldMkeyGenerate(String inkey1, String accno, String flagNew, String keyFrom) {

		EbbUBean ubeList = new EbbUBean();
		// Placeholder reply object that is replaced by the result of Communication.travel, which
		// may be null.
		EbbUBean ubeRes = new EbbUBean();

		ubeList.setApiName("EbbU.Generate");


		// 重生成/设置微盾
		if (inkey1 == null) {
			// A null inkey1 must be rejected here, because the flag rule below calls
			// equalsIgnoreCase on it.
			this.SetReturnCodeAbnormal("8996", inkey1);
			return null;
		} else {
			ubeList.setInkey1(inkey1);
		}

		// 柜员号
		if (!GF.verifyNumber(accno)) {
			this.SetReturnCodeAbnormal("8996", accno);
			return null;
		} else {
			ubeList.setAccno(accno);
		}

		// 标志位
		if (inkey1.equalsIgnoreCase("1")) {
			// flagNew is required only when inkey1 is "1"; for any other value it is passed
			// through, null included.
			if (flagNew == null) {
				this.SetReturnCodeAbnormal("8996", flagNew);
				return null;
			} else {
				ubeList.setFlagNew(flagNew);
			}
		} else {
			ubeList.setFlagNew(flagNew);
		}

		// 微盾密钥保护方式
		if (keyFrom == null) {
			this.SetReturnCodeAbnormal("8996", keyFrom);
			return null;
		} else {
			ubeList.setKeyFrom(keyFrom);
		}
		ubeList.setFlag(HSMConstants.DOMESTIC_FLAG);

		ubeRes = (EbbUBean) Communication.travel(ubeList);

		if (ubeRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					ubeList.mapToString());
			return null;
		}
		// A null reply records 8999 with the request dump, and a non-normal code records that code
		// with the request and reply dumps; only a normal code returns the key.
		String returnCode = ubeRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			return ubeRes.getUbkey();
		} else {
			this.SetReturnCodeAbnormal(returnCode, ubeList.mapToString(),
					ubeRes.mapToString());
			return null;
		}
	}

	/**
	 * 微盾密钥制作(非对称)
	 * 
	 * @param inkey1
	 *            重生成/设置微盾(1-重新生成)设置微盾未存在原制作密钥，请statusManage.MkStatusSetByUser用户设置默认密钥制作密钥状态)
	 * @param accno
	 *            柜员号
	 * @param flagNew
	 *            标志(变化)
	 * @param flagComNew
	 *            标志(静态)
	 * @param keyFrom
	 *            U盾密钥保护方式(必填)
	 * @return U盾加密码
	 */
	public String[] uShieldMkeyInject(String inkey1, String accno, String flagNew,
			String flagComNew, String keyFrom) {

		EbbUBean ubeList = new EbbUBean();
		EbbUBean ubeRes = new EbbUBean();

		// Filled on a normal reply as [ubcomkey, ubrekey]; otherwise the call returns null.
		String[] result = new String[2];
		ubeList.setApiName("EbbU.Inject");

		// 重生成/设置微盾
		if (inkey1 == null) {
			this.SetReturnCodeAbnormal("8996", inkey1);
			return null;
		} else {
			ubeList.setInkey1(inkey1);
		}

		// 柜员号
		if (!GF.verifyNumber(accno)) {
			this.SetReturnCodeAbnormal("8996", accno);
			return null;
		} else {
			ubeList.setAccno(accno);
		}

		// 标志位
		if (inkey1.equalsIgnoreCase("1")) {
			if (flagNew == null) {
				this.SetReturnCodeAbnormal("8996", flagNew);
				return null;
			} else {
				ubeList.setFlagNew(flagNew);
			}
		} else {
			ubeList.setFlagNew(flagNew);
		}

		// 标志(静态)
		if (inkey1.equalsIgnoreCase("1")) {
			// flagComNew follows the same rule as flagNew and is required only when inkey1 is "1".
			if (flagComNew == null) {
				this.SetReturnCodeAbnormal("8996", flagComNew);
				return null;
			} else {
				ubeList.setFlagComNew(flagComNew);
			}
		} else {
			ubeList.setFlagComNew(flagComNew);
		}

		// 微盾密钥保护方式
		if (keyFrom == null) {
			this.SetReturnCodeAbnormal("8996", keyFrom);
			return null;
		} else {
			ubeList.setKeyFrom(keyFrom);
		}
		ubeList.setFlag(HSMConstants.DOMESTIC_FLAG);

		ubeRes = (EbbUBean) Communication.travel(ubeList);

		if (ubeRes == null) {
			this.SetReturnCodeToBeanNullError("8999",
					ubeList.mapToString());
			return null;
		}
		String returnCode = ubeRes.getReturnCode();
		if (isReturnCodeNormal(returnCode)) {
			String ubcomkey = ubeRes.getUbcomkey();
			String ubrekey = ubeRes.getUbrekey();
			result[0] = ubcomkey;
			result[1] = ubrekey;
			return result;
		} else {
			this.SetReturnCodeAbnormal(returnCode, ubeList.mapToString(),
					ubeRes.mapToString());
			return null;
		}
	}

}
