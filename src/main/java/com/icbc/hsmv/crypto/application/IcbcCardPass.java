/*
 * Issues the CardPass.generate and CardPass.verify host requests as static methods, passing every
 * argument through without any checks. Both return a string array whose element 0 is the host
 * code, or 8999 when no reply bean came back. generate adds the offset in element 1, but only for
 * a normal code.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.AbstractHsmCmd;
import com.icbc.hsmv.crypto.exception.ParmErrorException;
import com.icbc.hsmv.json.api.CardPassBean;

/**
 * 工行新卡密码功能
 */
public class IcbcCardPass {

	/**
	 * 生成密码
	 * 
	 * @param pikfrom
	 *            源PIK
	 * @param zoneno
	 *            密钥区编号
	 * @param pan_pinblock
	 *            pan+pinblock
	 * @param pan_offset
	 *            pan+offset
	 * @param pinblock
	 *            PINKEY加密的pinblock
	 * @param flag
	 *            标志
	 * 
	 *            output
	 * @return offset
	 */
	public static String[] generate(String pikfrom, String zoneno, String pan_pinblock, String pan_offset,
			String pinblock, String flag) throws ParmErrorException {
		CardPassBean inBean = new CardPassBean();
		// 命令块名称
		inBean.setApiName("CardPass.generate");
		// 输入参数
		inBean.setPikfrom(pikfrom);
		inBean.setPan_pinblock(pan_pinblock);
		inBean.setPan_offset(pan_offset);
		inBean.setPinblock(pinblock);
		inBean.setZoneNo(zoneno);
		inBean.setFlag(flag);

		CardPassBean ret = (CardPassBean) Communication.travel(inBean);
		// A missing reply gives a one-element array while a reply gives two elements, so the
		// length alone does not signal success.
		if (ret == null) {
			return new String[] { "8999" };
		} else {

			String rtCode = ret.getReturnCode();

			String[] rtString = new String[2];

			rtString[0] = rtCode;

			if (AbstractHsmCmd.isReturnCodeNormal(rtCode)) {

				rtString[1] = ret.getOffset();

			}
			return rtString;
		}

	}

	/**
	 * 验证密码
	 * 
	 * @param pikfrom
	 *            源PIK
	 * @param zoneno
	 *            密钥区编号
	 * @param pan_pinblock
	 *            pan && pinblock
	 * @param pinblock
	 *            PINKEY加密的pinblock
	 * @param offset
	 *            offset值
	 * @param flag
	 *            标志
	 * 
	 *            output
	 * @return return code
	 */
	public static String[] verify(String pikfrom, String zoneno, String pan_pinblock, String pinblock, String offset,
			String flag) throws ParmErrorException {
		CardPassBean inBean = new CardPassBean();
		// 命令块名称
		inBean.setApiName("CardPass.verify");
		// 输入参数
		inBean.setPikfrom(pikfrom);
		inBean.setPan_pinblock(pan_pinblock);
		inBean.setPinblock(pinblock);
		inBean.setOffset(offset);
		inBean.setZoneNo(zoneno);
		inBean.setFlag(flag);

		// verify sends the same fields as generate, except that offset replaces pan_offset.
		CardPassBean ret = (CardPassBean) Communication.travel(inBean);

		if (ret == null) {
			return new String[] { "8999" };
		} else {

			String rtCode = ret.getReturnCode();

			// Only the code comes back; verify carries no other output.
			String[] rtString = new String[1];

			rtString[0] = rtCode;

			return rtString;
		}

	}
}
