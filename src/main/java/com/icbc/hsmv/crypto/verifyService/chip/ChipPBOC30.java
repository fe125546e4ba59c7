/*
 * Issues the same kinds of chip requests as the PBOC 2.0 class, but under the sm4pboc API names:
 * an ARPC, a script MAC and an ARQC check. Each method records its inputs in fields, fills a new
 * ChipSafeBean, returns early on the first refused value, then sends the bean through
 * Communication.travel. The response return code becomes a string result or a boolean. No zone
 * number is put into any of these requests, so the constructor's zoneno stays on the object only.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;

public class ChipPBOC30 extends Chip {
	/**
	 * Inputs of the latest call, assigned before validation, so a failed call still leaves its
	 * values here.
	 */
	private String Atc;
	private String Arqc;
	private String Arc;
	private String Data;

	/**
	 * Parameter order is key form, pan sequence, pan, zone number, matching the other chip
	 * classes.
	 */
	public ChipPBOC30(String keyForm, String panSeq, String pan, String zoneno) {
		this.keyForm = keyForm;
		this.PSN = panSeq;
		this.Zoneno = zoneno;
		this.CardNo = pan;
	}

	/**
	 * generate arpc
	 * 
	 * @param atc
	 * @param arqc
	 * @param arc
	 * @return
	 */
	public String generateArpc(String atc, String arqc, String arc) {
		this.Atc = atc;
		this.Arqc = arqc;
		this.Arc = arc;

		ChipSafeBean bean = new ChipSafeBean();
		// The sm4pboc prefix in the API name selects the operation on the receiving side; the bean
		// type is the same as for pboc.
		bean.setApiName("sm4pboc.ChipSafe.arpc");
		
		// Checks run key form, pan, pan sequence, atc, arqc, arc; the first refusal records 8996
		// with that value and returns null before anything is sent.
		if (!bean.setKeyForm(this.keyForm)) {
			this.SetReturnCodeAbnormal("8996",
					this.keyForm);
			return null;
		}

		if (!bean.setPan(this.CardNo)) {
			this.SetReturnCodeAbnormal("8996",
					this.CardNo);
			return null;
		}

		if (!bean.setPanSeq(this.PSN)) {
			this.SetReturnCodeAbnormal("8996",
					this.PSN);
			return null;
		}
		if (!bean.setAtc(atc)) {
			this.SetReturnCodeAbnormal("8996",
					atc);
			return null;
		}
		if (!bean.setArqc(arqc)) {
			this.SetReturnCodeAbnormal("8996",
					arqc);
			return null;
		}
		if (!bean.setArc(arc)) {
			this.SetReturnCodeAbnormal("8996",
					arc);
			return null;
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG); 

		// A null response is recorded as 8999 with the request dump; a non-null one is judged only
		// by its return code.
		ChipSafeBean outBean = (ChipSafeBean) Communication.travel(bean);

		if (outBean == null) {
			this.SetReturnCodeToBeanNullError("8999",
					bean.mapToString());
			return null;
		}

		String rtnCode = outBean.getReturnCode();
		if (this.isReturnCodeNormal(rtnCode)) {
			return outBean.getRtnResult();
		} else {
			// On an abnormal code both the request and response dumps are kept with the service's
			// code.
			this.SetReturnCodeAbnormal(rtnCode, bean.mapToString(),
					outBean.mapToString());
			return null;
		}
	}

	/**
	 * generate script mac
	 * 
	 * @param atc
	 * @param data
	 * @return
	 */
	public String generateScriptMac(String atc, String data) {
		// Same checks as generateArpc, with data taking the place of arqc and arc.
		this.Atc = atc;
		this.Data = data;
		ChipSafeBean bean = new ChipSafeBean();
		bean.setApiName("sm4pboc.ChipSafe.scriptMac");

		if (!bean.setKeyForm(this.keyForm)) {
			this.SetReturnCodeAbnormal("8996",
					this.keyForm);
			return null;
		}

		if (!bean.setPan(this.CardNo)) {
			this.SetReturnCodeAbnormal("8996",
					this.CardNo);
			return null;
		}

		if (!bean.setPanSeq(this.PSN)) {
			this.SetReturnCodeAbnormal("8996",
					this.PSN);
			return null;
		}
		if (!bean.setAtc(atc)) {
			this.SetReturnCodeAbnormal("8996",
					atc);
			return null;
		}
		if (!bean.setData(data)) {
			this.SetReturnCodeAbnormal("8996",
					data);
			return null;
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		ChipSafeBean outBean = (ChipSafeBean) Communication.travel(bean);

		if (outBean == null) {
			this.SetReturnCodeToBeanNullError("8999",
					bean.mapToString());
			return null;
		}

		String rtnCode = outBean.getReturnCode();
		if (this.isReturnCodeNormal(rtnCode)) {
			// rtnResult is passed back unchanged, so its format is whatever the service returns.
			return outBean.getRtnResult();
		} else {
			this.SetReturnCodeAbnormal(rtnCode, bean.mapToString(),
					outBean.mapToString());
			return null;
		}
	}

	/**
	 * Accessors report stored inputs, not response values.
	 */
	public String getArc() {
		return Arc;
	}

	public String getArqc() {
		return Arqc;
	}

	public String getAtc() {
		return Atc;
	}

	public String getData() {
		return Data;
	}

	public void setArc(String arc) {
		Arc = arc;
	}

	public void setArqc(String arqc) {
		Arqc = arqc;
	}

	public void setAtc(String atc) {
		Atc = atc;
	}

	public void setData(String data) {
		Data = data;
	}

	/**
	 * verify arqc
	 * 
	 * @param arqc
	 * @param atc
	 * @param data
	 * @return
	 */
	public boolean verifyArqc(String arqc, String atc, String data) {
		// Returns true only for a normal return code; a refused input, a null response or any
		// other code gives false with the reason recorded.
		this.Arqc = arqc;
		this.Atc = atc;
		this.Data = data;

		ChipSafeBean bean = new ChipSafeBean();
		bean.setApiName("sm4pboc.ChipSafe.arqc");

		if (!bean.setKeyForm(this.keyForm)) {
			this.SetReturnCodeAbnormal("8996",
					this.keyForm);
			return false;
		}

		if (!bean.setPan(this.CardNo)) {
			this.SetReturnCodeAbnormal("8996",
					this.CardNo);
			return false;
		}

		if (!bean.setPanSeq(this.PSN)) {
			this.SetReturnCodeAbnormal("8996",
					this.PSN);
			return false;
		}
		if (!bean.setAtc(atc)) {
			this.SetReturnCodeAbnormal("8996",
					atc);
			return false;
		}
		if (!bean.setArqc(arqc)) {
			this.SetReturnCodeAbnormal("8996",
					arqc);
			return false;
		}
		// Data is checked last, so a bad atc or arqc is reported before it.
		if (!bean.setData(data)) {
			this.SetReturnCodeAbnormal("8996",
					data);
			return false;
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		ChipSafeBean outBean = (ChipSafeBean) Communication.travel(bean);

		if (outBean == null) {
			this.SetReturnCodeToBeanNullError("8999",
					bean.mapToString());
			return false;
		}

		String rtnCode = outBean.getReturnCode();
		if (this.isReturnCodeNormal(rtnCode)) {
			return true;
		} else {
			this.SetReturnCodeAbnormal(rtnCode, bean.mapToString(),
					outBean.mapToString());
			return false;
		}
	}
}
