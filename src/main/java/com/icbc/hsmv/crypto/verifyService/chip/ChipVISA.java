/*
 * Sends VISA chip requests: ARPC generation and ARQC verification, each in a plain form and in a
 * cvn18 form selected by the visa.cvn18 API names. Only the cvn18 ARPC builds a
 * ChipSafeVisaCvn18Bean, which also carries atc and csu. Every method records its inputs in
 * fields, fills the bean from the inherited key form, zone number, card number and sequence
 * number, stops on the first refused value, and sends through Communication.travel. The return
 * code then becomes the result, and failures show up as null or false with details in the
 * inherited return-code state.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;
import com.icbc.hsmv.json.api.ChipSafeVisaCvn18Bean;

public class ChipVISA extends Chip {
	private String Arqc;
	private String Data;
	/**
	 * atc and csu are written only by the cvn18 methods and have no accessors here.
	 */
	private String atc;
	private String csu;
	
	private String Arc;

	/**
	 * Parameter order is key form, pan sequence, pan, zone number.
	 */
	public ChipVISA(String keyForm, String panSeq, String pan, String zoneno) {
		this.keyForm = keyForm;
		this.PSN = panSeq;
		this.Zoneno = zoneno;
		this.CardNo = pan;
	}

	/**
	 * generate arpc
	 * 
	 * @param arqc
	 * @param arc
	 * @return
	 */
	public String generateArpc(String arqc, String arc) {
		// The plain VISA ARPC takes no atc; only arqc and arc are added to the card fields.
		this.Arqc = arqc;
		this.Arc = arc;
		ChipSafeBean bean = new ChipSafeBean();
		bean.setApiName("visa.ChipSafe.arpc");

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
	 * Uses the cvn18-specific bean, which takes csu, and casts the response back to that type; arc
	 * is not sent in this variant.
	 */
	public String generateCvn18Arpc(String arqc, String atc, String csu) {
		this.Arqc = arqc;
		this.atc = atc;
		this.csu = csu;
		ChipSafeVisaCvn18Bean bean = new ChipSafeVisaCvn18Bean();
		bean.setApiName("visa.cvn18.ChipSafe.arpc");
		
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

		// Passes the field just assigned from the arqc parameter, so it equals arqc here.
		if (!bean.setArqc(this.Arqc)) {
			this.SetReturnCodeAbnormal("8996",
					this.Arqc);
			return null;
		}
		
		if (!bean.setAtc(atc)) {
			this.SetReturnCodeAbnormal("8996",
					atc);
			return null;
		}
		// csu is checked last; a refusal records 8996 with the csu value and nothing is sent.
		if (!bean.setCsu(csu)) {
			this.SetReturnCodeAbnormal("8996",
					csu);
			return null;
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);

		// The cast assumes travel answers with the same bean type it was given.
		ChipSafeVisaCvn18Bean outBean = (ChipSafeVisaCvn18Bean) Communication.travel(bean);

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

	public String getArc() {
		return Arc;
	}

	public String getArqc() {
		return Arqc;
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

	public void setData(String data) {
		Data = data;
	}

	/**
	 * verify arqc
	 * 
	 * @param arqc
	 * @param data
	 * @return
	 */
	public boolean verifyArqc(String arqc, String data) {
		// The plain ARQC check sends no atc.
		this.Arqc = arqc;
		this.Data = data;
		ChipSafeBean bean = new ChipSafeBean();
		bean.setApiName("visa.ChipSafe.arqc");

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

		if (!bean.setArqc(arqc)) {
			this.SetReturnCodeAbnormal("8996",
					arqc);
			return false;
		}
		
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

	/**
	 * Parameter order is arqc, data, atc, which differs from generateCvn18Arpc's arqc, atc, csu;
	 * callers must match it.
	 */
	public boolean verifyCvn18Arqc(String arqc, String data, String atc) {
		this.Arqc = arqc;
		this.Data = data;
		this.atc = atc;
		// Unlike the cvn18 ARPC, this uses the plain ChipSafeBean, with only the API name marking
		// it as cvn18.
		ChipSafeBean bean = new ChipSafeBean();
		bean.setApiName("visa.cvn18.ChipSafe.arqc");
		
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

		// The fields were set from the parameters at entry, so the reported this.Arqc and
		// this.Data equal the refused values.
		if (!bean.setArqc(arqc)) {
			this.SetReturnCodeAbnormal("8996",
					this.Arqc);
			return false;
		}
		
		if (!bean.setData(data)) {
			this.SetReturnCodeAbnormal("8996",
					this.Data);
			return false;
		}
		
		// atc is checked after data here, so a bad data value is reported first when both are
		// refused.
		if (!bean.setAtc(atc)) {
			this.SetReturnCodeAbnormal("8996",
					atc);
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
		// True rests only on a normal return code; rtnResult is not read.
		if (this.isReturnCodeNormal(rtnCode)) {
			return true;
		} else {
			this.SetReturnCodeAbnormal(rtnCode, bean.mapToString(),
					outBean.mapToString());
			return false;
		}
	}
	
}
