/*
 * Builds chip-card cryptogram requests under the pboc API names and sends them through
 * Communication.travel: ARPC generation, two script MAC variants and ARQC verification. Each
 * operation copies its inputs into fields, fills a fresh ChipSafeBean from the inherited key form,
 * zone number, card number and sequence number plus its own values, and stops at the first setter
 * that refuses a value. It then marks the request with the domestic flag and maps the response
 * return code onto a result. Failures reach the caller only as null or false; the details go to
 * the inherited return-code state.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;

public class ChipPBOC20 extends Chip {
	/**
	 * Hold the inputs of the most recent operation; they are assigned before any validation, so
	 * they keep the new values even when that call fails.
	 */
	private String Atc;
	private String Arqc;
	private String Arc;
	private String Data;

	/**
	 * Argument order is key form, pan sequence, pan, zone number; the sequence comes before the
	 * card number, so swapping the two strings still compiles but sends them in each other's
	 * place.
	 */
	public ChipPBOC20(String keyForm, String panSeq, String pan, String zoneno) {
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
	public String GenerateArpc(String atc, String arqc, String arc) {
		this.Atc = atc;
		this.Arqc = arqc;
		this.Arc = arc;

		// A new bean per call, so no request field carries over from an earlier operation on the
		// same object.
		ChipSafeBean bean = new ChipSafeBean();
		// The API name alone tells the receiving side which operation to run; the field setters
		// below are the same across methods.
		bean.setApiName("pboc.ChipSafe.arpc");

		// Each setter's boolean decides whether to go on; the first refusal records code 8996 with
		// the refused value and returns before anything is sent. For example, if atc is accepted
		// but arqc is refused, only arqc is reported, no request is made, and Atc, Arqc and Arc
		// already hold the new values.
		if (!bean.setKeyForm(this.keyForm)) {
			this.SetReturnCodeAbnormal("8996",
					this.keyForm);
			return null;
		}

		if (!bean.setZoneno(this.Zoneno)) {
			this.SetReturnCodeAbnormal("8996",
					this.Zoneno);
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
		// Every request built in this class carries the domestic flag.
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		ChipSafeBean outBean = (ChipSafeBean) Communication.travel(bean);

		// A null response is recorded as 8999 together with the request dump, and the method
		// returns null, so callers cannot tell this case from a refused input without reading the
		// recorded return code.
		if (outBean == null) {
			this.SetReturnCodeToBeanNullError("8999",
					bean.mapToString());
			return null;
		}

		String rtnCode = outBean.getReturnCode();
		if (this.isReturnCodeNormal(rtnCode)) {
			return outBean.getRtnResult();
		} else {
			// Both the request and the response dumps are recorded alongside the service's own
			// return code.
			this.SetReturnCodeAbnormal(rtnCode, bean.mapToString(),
					outBean.mapToString());
			return null;
		}
	}

	/**
	 * generate script mac2
	 * 
	 * @param atc
	 * @param data
	 * @return
	 */
	public String GenerateMac2(String atc, String data) {
		// Same flow as GenerateArpc, but the request carries data instead of arqc and arc.
		this.Atc = atc;
		this.Data = data;
		ChipSafeBean bean = new ChipSafeBean();
		bean.setApiName("pboc.ChipSafe.scriptMac2");

		if (!bean.setKeyForm(this.keyForm)) {
			this.SetReturnCodeAbnormal("8996",
					this.keyForm);
			return null;
		}

		if (!bean.setZoneno(this.Zoneno)) {
			this.SetReturnCodeAbnormal("8996",
					this.Zoneno);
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
			this.SetReturnCodeAbnormal("8996", data);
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
			return outBean.getRtnResult();
		} else {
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
	public String GenerateScriptMac(String atc, String data) {
		this.Atc = atc;
		this.Data = data;
		ChipSafeBean bean = new ChipSafeBean();
		// Fills exactly the same fields as GenerateMac2; the two requests differ only in the API
		// name.
		bean.setApiName("pboc.ChipSafe.scriptMac");

		if (!bean.setKeyForm(this.keyForm)) {
			this.SetReturnCodeAbnormal("8996",
					this.keyForm);
			return null;
		}

		if (!bean.setZoneno(this.Zoneno)) {
			this.SetReturnCodeAbnormal("8996",
					this.Zoneno);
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
			this.SetReturnCodeAbnormal("8996", data);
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
			return outBean.getRtnResult();
		} else {
			this.SetReturnCodeAbnormal(rtnCode, bean.mapToString(),
					outBean.mapToString());
			return null;
		}
	}

	/**
	 * verify arqc
	 * 
	 * @param arqc
	 * @param atc
	 * @param data
	 * @return
	 */
	public boolean VerifyArqc(String arqc, String atc, String data) {
		// Succeeds only when the service answers with a normal return code; any rtnResult in the
		// response is ignored.
		this.Arqc = arqc;
		this.Atc = atc;
		this.Data = data;

		ChipSafeBean bean = new ChipSafeBean();
		bean.setApiName("pboc.ChipSafe.arqc");

		if (!bean.setKeyForm(this.keyForm)) {
			this.SetReturnCodeAbnormal("8996",
					this.keyForm);
			return false;
		}

		if (!bean.setZoneno(this.Zoneno)) {
			this.SetReturnCodeAbnormal("8996",
					this.Zoneno);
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
		if (!bean.setData(data)) {
			this.SetReturnCodeAbnormal("8996", data);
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
			// True rests solely on the return code check, so a normal code alone means the ARQC
			// was accepted.
			return true;
		} else {
			this.SetReturnCodeAbnormal(rtnCode, bean.mapToString(),
					outBean.mapToString());
			return false;
		}
	}

	/**
	 * These accessors expose the values stored by the last operation, or those set directly, not
	 * anything from the response.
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
	 * 未实现
	 * 
	 * @param atc
	 * @param data
	 * @return
	 */
	public String EncryptData(String atc, String data) {
		this.Atc = atc;
		this.Data = data;
		return null;
	}
}
