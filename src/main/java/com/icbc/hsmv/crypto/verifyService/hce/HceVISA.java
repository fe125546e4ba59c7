/*
 * Mirrors the HcePBOC request flow for MAC generation and verification, luk generation and ARQC
 * verification, but with a data flag fixed to "1" and a key index that must be exactly 7
 * characters. Key form, PSN and card number from the constructor are reused by every request, and
 * each operation copies its arguments into this object's fields before building a fresh HceBean.
 * Validation stops at the first rejected value with code 8996. A complete bean carries
 * HSMConstants.DOMESTIC_FLAG and goes through Communication.travel, where a null reply records
 * 8999 and an abnormal reply code is recorded with both bean strings.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.HceBean;

public class HceVISA extends Hce {

	/**
	 * Inputs of the last call; no ATC is kept, and mac only ever holds the MAC given to verifyMac
	 * or setMac.
	 */
	private String arqc;
	private String data;
	private String keyindex; // 密钥索引

	private String mac;
	// 数据标志，固定为1
	private String unflag;

	/**
	 * The inherited values are only checked when a bean setter receives them in an operation.
	 */
	public HceVISA(String keyForm, String PSN, String cardNo) {
		super();
		this.keyForm = keyForm;
		this.PSN = PSN;
		CardNo = cardNo;
	}

	/**
	 * @return 为null表示失败，否则为mac
	 */
	public String generateMac(String keyindex, String data) {
		// The flag is overwritten with "1" here, so a value given earlier through setUnflag never
		// reaches the bean.
		this.keyindex = keyindex;
		this.unflag = "1";
		this.data = data;
		HceBean bean = new HceBean();

		bean.setApiName("Hce.Mac.Gen");

		if (!bean.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal("8996", this.keyForm);
			return null;
		}

		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return null;
		}
		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return null;
		}
		if (keyindex != null) {
			// Only length is checked: any 7-character key index passes, and the GF.verifyHex form
			// that HcePBOC also accepts is rejected unless it is 7 characters long.
			if (!(keyindex.length() == 7)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return null;
			}
			bean.setKeyindex(keyindex);

			// The check runs on the field just set to "1", not on any caller input.
			if (!GF.verifyNumber(unflag, 1)) {
				SetReturnCodeAbnormal("8996", unflag);
				return null;
			}
			bean.setUnflag(unflag);

			if (!bean.setData(data)) {
				SetReturnCodeAbnormal("8996", data);
				return null;
			}
			bean.setFlag(HSMConstants.DOMESTIC_FLAG);
			HceBean reBean = (HceBean) Communication
					.travel(bean);
			if (reBean == null) {
				SetReturnCodeToBeanNullError("8999", bean.mapToString());
				return null;
			}
			String returnCode = reBean.getReturnCode();
			if (isReturnCodeNormal(returnCode)) {
				return reBean.getMac();
			}
			SetReturnCodeAbnormal(returnCode, bean.mapToString(),
					reBean.mapToString());
			return null;
		} else {
			SetReturnCodeAbnormal("8996", keyindex);
			return null;
		}

	}

	/**
	 * 输入密钥长度7，返回密钥
	 * 
	 * @return 为null表示失败，否则为luk
	 */
	public String generateluk(String keyindex) {
		this.keyindex = keyindex;
		this.unflag = "1";
		
		
		HceBean bean = new HceBean();

		// Same checks as generateMac without data; on a normal code the reply's luk is returned.
		bean.setApiName("Hce.Lun.Gen");

		if (!bean.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal("8996", this.keyForm);
			return null;
		}

		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return null;
		}
		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return null;
		}
		if (keyindex != null) {
			if (!(keyindex.length() == 7)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return null;
			}
			bean.setKeyindex(keyindex);

			if (!GF.verifyNumber(unflag, 1)) {
				SetReturnCodeAbnormal("8996", unflag);
				return null;
			}
			bean.setUnflag(unflag);

			bean.setFlag(HSMConstants.DOMESTIC_FLAG);
			HceBean reBean = (HceBean) Communication
					.travel(bean);
			if (reBean == null) {
				SetReturnCodeToBeanNullError("8999", bean.mapToString());
				return null;
			}
			String returnCode = reBean.getReturnCode();
			if (isReturnCodeNormal(returnCode)) {
				return reBean.getLuk();
			}
			SetReturnCodeAbnormal(returnCode, bean.mapToString(),
					reBean.mapToString());
			return null;
		} else {
			SetReturnCodeAbnormal("8996", keyindex);
			return null;
		}

	}

	/**
	 * Setting keyindex, data or unflag does not change what the next operation sends, because each
	 * operation overwrites them from its arguments or the constant.
	 */
	public String getArqc() {
		return arqc;
	}

	public String getData() {
		return data;
	}

	public String getKeyindex() {
		return keyindex;
	}

	public String getMac() {
		return mac;
	}

	public String getUnflag() {
		return unflag;
	}

	public void setArqc(String arqc) {
		this.arqc = arqc;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setKeyindex(String keyindex) {
		this.keyindex = keyindex;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setUnflag(String unflag) {
		this.unflag = unflag;
	}

	/**
	 * 返回true为成功
	 */
	public boolean verifyArqc(String keyindex, String arqc, String data) {

		// Unlike the HcePBOC form this check sends a key form, takes no ATC and sends no flag.
		this.keyindex = keyindex;
		this.arqc = arqc;
		this.data = data;
		HceBean bean = new HceBean();

		bean.setApiName("Hce.VisaMaster.Arqc.Verify");
		
		if (!bean.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal("8996", this.keyForm);
			return false;
		}
		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}
		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return false;
		}
		if (keyindex != null) {
			if (!(keyindex.length() == 7)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return false;
			}
			bean.setKeyindex(keyindex);

			// The ARQC is set before data, so with both invalid only the ARQC is reported.
			if (!bean.setArqc(arqc)) {
				SetReturnCodeAbnormal("8996", arqc);
				return false;
			}

			if (!bean.setData(data)) {
				SetReturnCodeAbnormal("8996", data);
				return false;
			}
			bean.setFlag(HSMConstants.DOMESTIC_FLAG);
			HceBean reBean = (HceBean) Communication
					.travel(bean);
			if (reBean == null) {
				SetReturnCodeToBeanNullError("8999", bean.mapToString());
				return false;
			}
			String returnCode = reBean.getReturnCode();
			// Success is the normal reply code alone; nothing is read from the reply.
			if (isReturnCodeNormal(returnCode)) {
				return true;
			}
			SetReturnCodeAbnormal(returnCode, bean.mapToString(),
					reBean.mapToString());
			return false;
		} else {
			SetReturnCodeAbnormal("8996", keyindex);
			return false;
		}

	}

	public boolean verifyMac(String keyindex, String data, String mac) {

		this.keyindex = keyindex;
		// The flag is forced to "1" and the MAC to check is stored before any validation.
		this.unflag = "1";
		this.data = data;
		this.mac = mac;
		HceBean bean = new HceBean();

		bean.setApiName("Hce.Mac.Verify");
		
		if (!bean.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal("8996", this.keyForm);
			return false;
		}

		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}
		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return false;
		}
		if (keyindex != null) {
			if (!(keyindex.length() == 7)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return false;
			}
			bean.setKeyindex(keyindex);

			if (!GF.verifyNumber(unflag, 1)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return false;
			}
			bean.setUnflag(unflag);

			if (!bean.setData(data)) {
				SetReturnCodeAbnormal("8996", data);
				return false;
			}

			// The MAC is set last, after data, and a rejection reports the MAC value itself.
			if (!bean.setMac(mac)) {
				SetReturnCodeAbnormal("8996", mac);
				return false;
			}

			bean.setFlag(HSMConstants.DOMESTIC_FLAG);
			HceBean reBean = (HceBean) Communication
					.travel(bean);
			if (reBean == null) {
				SetReturnCodeToBeanNullError("8999", bean.mapToString());
				return false;
			}
			String returnCode = reBean.getReturnCode();
			if (isReturnCodeNormal(returnCode)) {
				return true;
			}
			SetReturnCodeAbnormal(returnCode, bean.mapToString(),
					reBean.mapToString());
			return false;
		} else {
			SetReturnCodeAbnormal("8996", keyindex);
			return false;
		}

	}

}
