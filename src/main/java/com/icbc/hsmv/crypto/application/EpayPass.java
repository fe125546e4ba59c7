/*
 * Wraps the EpayPass.generate and EpayPass.verify host requests as static methods that return
 * plain string arrays instead of keeping result state. Element 0 is always a return code: 8996
 * with a message for blank inputs, 8999 when no reply bean came back, and otherwise the host's
 * code.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.AbstractHsmCmd;
import com.icbc.hsmv.crypto.exception.ParmErrorException;
import com.icbc.hsmv.json.api.EpayPassBean;

/**
 * E支付功能
 */
public class EpayPass {

	/**
	 * 生成密码
	 * 
	 * @param transactionData
	 *            交易数据
	 * @param pan_offset
	 *            PAN和偏移量
	 * @param pikfrom
	 *            PIK密文
	 * 
	 *            output
	 * @return 运算结果
	 */
	public static String[] generate(byte[] transactionData, String pan_offset, String pikfrom)
			throws ParmErrorException {

		// 空指针检查
		if (GF.isBlank(transactionData) || GF.isBlank(pan_offset) || GF.isBlank(pikfrom)) {
			// Blank input returns before any host call; the message shows the two strings but only
			// whether transactionData is blank.
			return new String[] { "8996",
					"transactionData or pan_offset or pikfrom is null |transactionData is null？:" + GF.isBlank(transactionData) + "|pan_offset:"
							+ pan_offset + "|pikfrom:" + pikfrom };
		}

		EpayPassBean inBean = new EpayPassBean();
		// 命令块名称
		inBean.setApiName("EpayPass.generate");

		inBean.setTransactionData(transactionData);
		inBean.setPan_offset(pan_offset);
		inBean.setPikfrom(pikfrom);

		EpayPassBean ret = (EpayPassBean) Communication.travel(inBean);

		if (ret == null) {
			return new String[] { "8999" };
		} else {

			String rtCode = ret.getReturnCode();

			// Four slots are returned even on an abnormal code, with slots 1 to 3 then left null,
			// so callers must check element 0 first; the slot order is pinblock (passed through
			// GF.C2XS), pin, offset.
			String[] rtString = new String[4];

			rtString[0] = rtCode;

			if (AbstractHsmCmd.isReturnCodeNormal(rtCode)) {

				rtString[1] = GF.C2XS(ret.getPinblock());

				rtString[2] = ret.getPin();

				rtString[3] = ret.getOffset();

			}
			return rtString;
		}

	}

	/**
	 * 验证密码
	 * 
	 * @param pikfrom
	 *            PIK密文
	 * @param pan_pinblock
	 *            PAN和个人识别码块
	 * @param pinblock
	 *            个人识别码块
	 * @param offset
	 *            偏移量
	 * 
	 *            output
	 * @return 运算结果
	 */
	public static String[] verify(String pikfrom, String pan_pinblock, byte[] pinblock, String offset)
			throws ParmErrorException {

		// 空指针检查
		if (GF.isBlank(pikfrom) || GF.isBlank(pan_pinblock) || GF.isBlank(pinblock)) {
			// offset is not part of the blank check and is sent as given, possibly null.
			return new String[] { "8996",
					"pikfrom or pan_pinblock or pinblock is null |pikfrom:" + pikfrom + "|pan_pinblock:" + pan_pinblock };
		}

		EpayPassBean inBean = new EpayPassBean();
		// 命令块名称
		inBean.setApiName("EpayPass.verify");

		inBean.setPikfrom(pikfrom);

		inBean.setPan_pinblock(pan_pinblock);

		inBean.setPinblock(pinblock);

		inBean.setOffset(offset);

		EpayPassBean ret = (EpayPassBean) Communication.travel(inBean);

		if (ret == null) {
			return new String[] { "8999" };
		} else {

			String rtCode = ret.getReturnCode();

			// Only the code comes back, so the outcome is reported solely through element 0.
			String[] rtString = new String[1];

			rtString[0] = rtCode;

			return rtString;
		}

	}

}
