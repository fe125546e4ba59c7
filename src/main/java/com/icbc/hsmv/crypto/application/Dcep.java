/*
 * Converts a PIN block from the standard to the current digital-currency format or back, or from
 * an envelope to the current format. It validates the inputs and sends one IosPinlock.To.NSPinlock
 * request to the crypto host. The inputs are first copied into fields, then checked in a fixed
 * order. The first failing check records 8996 with the offending value through the inherited
 * SetReturnCodeAbnormal and returns null. A normal reply yields the converted block; any other
 * outcome leaves the error in the inherited result state and returns null.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.IosPToNSPinlockBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dcep extends HSMResult {

	// 参数值
	private String inPinblockISO;
	private String inPikISO;
	private String inCardNoISO;

	private String inPinblockNS;
	private String inPikNS;
	private String inCardNoNS;

	private String inType;

	private Logger logger = LoggerFactory.getLogger(Dcep.class);

	public String getCardNoISO() {
		return inCardNoISO;
	}

	public String getCardNoNS() {
		return inCardNoNS;
	}

	public String getPikISO() {
		return inPikISO;
	}

	public String getPikNS() {
		return inPikNS;
	}

	public String getPinblockISO() {
		return inPinblockISO;
	}

	public String getPinblockNS() {
		return inPinblockNS;
	}

	public String getType() {
		return inType;
	}

	/**
	 * 标准与现行生息密码加密PIN块之间的转换
	 * <p>
	 * type:1-标准转现行，2-现行转标准，3-信封格式转现行
	 *
	 * @param pinblock_ISO  生息密码加密的PIN块
	 * @param pik_ISO       标准数币PIK
	 * @param cardNo_ISO    标准数币账户卡号
	 * @param pinblock_NS   现行生息密码加密的PIN块
	 * @param pik_NS        现行数币PIK
	 * @param cardNo_NS     现行数币账户卡号
	 * @param type          密码格式转换类型
	 * @return 转换后的PIN块
	 */
	public String iosPToNSPinlock(String pinblock_ISO, String pik_ISO, String cardNo_ISO, String pinblock_NS,
			String pik_NS, String cardNo_NS, String type) {

		setPinblockISO(pinblock_ISO);
		setPikISO(pik_ISO);
		setCardNoISO(cardNo_ISO);

		setPinblockNS(pinblock_NS);
		setPikNS(pik_NS);
		setCardNoNS(cardNo_NS);

		setType(type);

		// CMD命令
		IosPToNSPinlockBean inBean = new IosPToNSPinlockBean();
		inBean.setApiName("IosPinlock.To.NSPinlock");

		String rt = null;

		// The type is checked first, since every later branch chooses its checks by this value.
		if (!GF.verifyNumber(inType, 1)) {
			SetReturnCodeAbnormal("8996", inType);
			return null;
		}
		// Types 1 and 2 need the standard PIK to pass GF.verifyHex with 56 and a standard card
		// number of 12 to 19 digits; an 11-digit number is rejected and a 19-digit one passes.
		if (type.equals("1") || type.equals("2")) {
			if (!GF.verifyHex(inPikISO, 56)) {
				SetReturnCodeAbnormal("8996", inPikISO);
				return null;
			}
			if (GF.verifyNumber(inCardNoISO)) {
				if (inCardNoISO.length() < 12 || inCardNoISO.length() > 19) {
					SetReturnCodeAbnormal("8996", inCardNoISO);
					return null;
				}
			} else {
				SetReturnCodeAbnormal("8996", inCardNoISO);
				return null;
			}
		} else if (type.equals("3")) {
			// Type 3 checks only the envelope; the standard PIK and card number are not checked.
			if (!PinblockEnvelope.checkEnvelope(inPinblockISO)) {
				SetReturnCodeAbnormal("8996", inPinblockISO);
				return null;
			}
		}

		// The current-format PIK and card number are checked for every type, with the same
		// 12-to-19-digit rule.
		if (!GF.verifyHex(inPikNS, 56)) {
			SetReturnCodeAbnormal("8996", inPikNS);
			return null;
		}
		if (GF.verifyNumber(inCardNoNS)) {
			if (inCardNoNS.length() < 12 || inCardNoNS.length() > 19) {
				SetReturnCodeAbnormal("8996", inCardNoNS);
				return null;
			}
		} else {
			SetReturnCodeAbnormal("8996", inCardNoNS);
			return null;
		}
		// Type 1 checks the standard block with a length argument of 32, and type 2 checks the
		// current block without one; type 3 relies on the envelope check above.
		if (type.equals("1")) {
			if (!GF.verifyHex(inPinblockISO, 32)) {
				SetReturnCodeAbnormal("8996", inPinblockISO);
				return null;
			}
		} else if (type.equals("2")) {
			if (!GF.verifyHex(inPinblockNS)) {
				SetReturnCodeAbnormal("8996", inPinblockNS);
				return null;
			}
		}
		// 输入参数
		inBean.setPinblockISO(inPinblockISO);
		inBean.setPikISO(inPikISO);
		inBean.setCardNoISO(inCardNoISO);

		inBean.setPinblockNS(inPinblockNS);
		inBean.setPikNS(inPikNS);
		inBean.setCardNoNS(inCardNoNS);

		inBean.setType(inType);

		IosPToNSPinlockBean outBean = (IosPToNSPinlockBean) Communication.travel(inBean);

		// 命令执行异常，加密机无响应
		if (outBean == null) {
			// A null bean means no usable reply, so the request text is stored with code 8999.
			SetReturnCodeToBeanNullError("8999", inBean.mapToString());
			return null;
		}

		String rtCode = outBean.getReturnCode();

		if (isReturnCodeNormal(rtCode)) {
			// Types 1 and 3 return the current-format block and type 2 the standard one; any other
			// type that passed validation returns null even on a normal code.
			if (type.equals("1") || type.equals("3")) {
				rt = outBean.getPinblockNS();
			} else if (type.equals("2")) {
				rt = outBean.getPinblockISO();
			}
		} else {
			SetReturnCodeAbnormal(rtCode, inBean.mapToString(), outBean.mapToString());
		}
		return rt;

	}

	public void setCardNoISO(String inCardNoISO) {
		this.inCardNoISO = inCardNoISO;
	}

	public void setCardNoNS(String inCardNoNS) {
		this.inCardNoNS = inCardNoNS;
	}

	public void setPikISO(String inPikISO) {
		this.inPikISO = inPikISO;
	}

	public void setPikNS(String inPikNS) {
		this.inPikNS = inPikNS;
	}

	public void setPinblockISO(String inPinblockISO) {
		this.inPinblockISO = inPinblockISO;
	}

	public void setPinblockNS(String inPinblockNS) {
		this.inPinblockNS = inPinblockNS;
	}

	public void setType(String inType) {
		this.inType = inType;
	}
}
