/*
 * Runs four HCE operations against the remote service for the card fixed at construction: MAC
 * generation, luk generation, ARQC verification and MAC verification. Each method builds a fresh
 * HceBean, validates the shared key form, card number and PSN, then its own inputs, and sends the
 * bean once through Communication.travel. Generators return a string or null, verifiers return
 * true or false, and the cause is recorded through HSMResult. The methods that use unflag set it
 * to "1" first; the other fields only record the latest call's inputs.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.HceBean;

public class HceMASTER extends Hce {
	private String keyindex;
	private String data;
	private String unflag;
	private String mac;
	private String arqc;

	/**
	 * Only stores the three shared values; nothing is validated until an operation runs.
	 */
	public HceMASTER(String keyForm, String PSN, String CardNo) {
		this.keyForm = keyForm;
		this.PSN = PSN;
		this.CardNo = CardNo;
	}

	public String generateMac(String keyindex, String data) {

		this.keyindex = keyindex;
		this.unflag = "1";
		this.data = data;

		// This local shadows the mac field, so generateMac leaves the field unchanged.
		String mac = null;
		HceBean bean = new HceBean();
		bean.setApiName("Hce.Mac.Gen");

		if (!bean.setKeyForm(keyForm)) {
			this.SetReturnCodeAbnormal("8996", keyForm);
			return null;
		}
		if (!bean.setPan(CardNo)) {
			this.SetReturnCodeAbnormal("8996", CardNo);
			return null;
		}
		if (!bean.setPanSeq(PSN)) {
			this.SetReturnCodeAbnormal("8996", PSN);
			return null;
		}
		// keyindex must be exactly 7 characters. Null or any other length, such as "123456", gives
		// 8996 before any request is sent.
		if (keyindex == null || (keyindex.length() != 7)) {
			this.SetReturnCodeAbnormal("8996", keyindex);
			return null;
		} else {
			bean.setKeyindex(keyindex);
			// unflag was just set to "1", so this GF.verifyNumber check with length 1 runs on that
			// constant.
			if ((!GF.verifyNumber(unflag, 1))) {
				this.SetReturnCodeAbnormal("8996", unflag);
				return null;
			} else {
				bean.setUnflag(unflag);
				if (!bean.setData(data)) {
					this.SetReturnCodeAbnormal("8996", data);
					return null;
				}
			}
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		// A null reply is recorded as 8999 with the request text.
		HceBean ReBean = (HceBean) Communication.travel(bean);
		if (ReBean == null) {
			this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return null;
		}
		String returnCode = ReBean.getReturnCode();

		// Only a normal code returns the MAC. An abnormal code records request and reply text and
		// returns null.
		if (isReturnCodeNormal(returnCode)) {
			mac = ReBean.getMac();
		} else {
			this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), ReBean.mapToString());
			return null;
		}
		return mac;

	}

	/**
	 * Runs the same checks as generateMac without the data field, and reads the result from the
	 * reply's luk value.
	 */
	public String generateluk(String keyindex) {

		this.keyindex = keyindex;
		this.unflag = "1";

		String luk = null;
		HceBean bean = new HceBean();
		bean.setApiName("Hce.Lun.Gen");

		if (!bean.setKeyForm(keyForm)) {
			this.SetReturnCodeAbnormal("8996", keyForm);
			return null;
		}
		if (!bean.setPan(CardNo)) {
			this.SetReturnCodeAbnormal("8996", CardNo);
			return null;
		}
		if (!bean.setPanSeq(PSN)) {
			this.SetReturnCodeAbnormal("8996", PSN);
			return null;
		}
		if (keyindex == null || (keyindex.length() != 7)) {
			this.SetReturnCodeAbnormal("8996", keyindex);
			return null;
		} else {
			bean.setKeyindex(keyindex);
			if ((!GF.verifyNumber(unflag, 1))) {
				this.SetReturnCodeAbnormal("8996", unflag);
				return null;
			} else {
				bean.setUnflag(unflag);
			}
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		HceBean ReBean = (HceBean) Communication.travel(bean);
		if (ReBean == null) {
			this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return null;
		}
		String returnCode = ReBean.getReturnCode();

		if (isReturnCodeNormal(returnCode)) {
			luk = ReBean.getLuk();
		} else {
			this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), ReBean.mapToString());
			return null;
		}
		return luk;

	}

	/**
	 * Unlike the other three, this request carries no unflag. arqc and data are validated by their
	 * bean setters after the key index.
	 */
	public boolean verifyArqc(String keyindex, String arqc, String data) {
		this.keyindex = keyindex;
		this.arqc = arqc;
		this.data = data;

		HceBean bean = new HceBean();
		bean.setApiName("Hce.VisaMaster.Arqc.Verify");

		if (!bean.setKeyForm(keyForm)) {
			this.SetReturnCodeAbnormal("8996", keyForm);
			return false;
		}
		if (!bean.setPan(CardNo)) {
			this.SetReturnCodeAbnormal("8996", CardNo);
			return false;
		}
		if (!bean.setPanSeq(PSN)) {
			this.SetReturnCodeAbnormal("8996", PSN);
			return false;
		}
		if (keyindex == null || (keyindex.length() != 7)) {
			this.SetReturnCodeAbnormal("8996", keyindex);
			return false;
		} else {
			bean.setKeyindex(keyindex);
			if ((!bean.setArqc(arqc))) {
				this.SetReturnCodeAbnormal("8996", arqc);
				return false;
			} else {
				if (!bean.setData(data)) {
					this.SetReturnCodeAbnormal("8996", data);
					return false;
				}
			}
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		HceBean ReBean = (HceBean) Communication.travel(bean);
		if (ReBean == null) {
			this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return false;
		}
		String returnCode = ReBean.getReturnCode();

		// Returns true only for a normal code. False covers bad input, no reply and an abnormal
		// code alike, so callers read the HSMResult state to tell them apart.
		if (isReturnCodeNormal(returnCode)) {
			return true;
		} else {
			this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), ReBean.mapToString());
			return false;
		}
	}

	/**
	 * Checks key index, then data, then mac; the first failure returns false and records 8996.
	 */
	public boolean verifyMac(String keyindex, String data, String mac) {

		this.keyindex = keyindex;
		this.unflag = "1";
		this.data = data;
		this.mac = mac;

		HceBean bean = new HceBean();
		bean.setApiName("Hce.Mac.Verify");

		if (!bean.setKeyForm(keyForm)) {
			this.SetReturnCodeAbnormal("8996", keyForm);
			return false;
		}
		if (!bean.setPan(CardNo)) {
			this.SetReturnCodeAbnormal("8996", CardNo);
			return false;
		}
		if (!bean.setPanSeq(PSN)) {
			this.SetReturnCodeAbnormal("8996", PSN);
			return false;
		}
		if (keyindex == null || (keyindex.length() != 7)) {
			this.SetReturnCodeAbnormal("8996", keyindex);
			return false;
		} else {
			bean.setKeyindex(keyindex);
			if ((!GF.verifyNumber(unflag, 1))) {
				this.SetReturnCodeAbnormal("8996", keyindex);
				return false;
			} else {
				bean.setUnflag(unflag);
				if (!bean.setData(data)) {
					this.SetReturnCodeAbnormal("8996", data);
					return false;
				}
				if (!bean.setMac(mac)) {
					this.SetReturnCodeAbnormal("8996", mac);
					return false;
				}
			}
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		HceBean ReBean = (HceBean) Communication.travel(bean);
		if (ReBean == null) {
			this.SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return false;
		}
		String returnCode = ReBean.getReturnCode();

		if (isReturnCodeNormal(returnCode)) {
			return true;
		} else {
			this.SetReturnCodeAbnormal(returnCode, bean.mapToString(), ReBean.mapToString());
			return false;
		}
	}

	/**
	 * The getters return the inputs of the most recent call, even one that failed validation.
	 * getMac reflects only verifyMac or setMac.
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

}
