/*
 * Offers ARPC generation and ARQC verification through ChipSafe request beans sent by
 * Communication.travel. Both operations store their inputs in fields, then validate key form, zone
 * number, PAN and PAN sequence in that order, then their own values. They stop at the first
 * rejection with code 8996. A null reply gives 8999, and any other non-normal reply code is
 * recorded with the request and reply text.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;

/**
 * DCI (Diners) 卡芯片服务：产生ARPC，验证ARQC
 * 
 */
public class ChipDCI extends Chip{
	
	/**
	 * These hold the latest inputs of generateArpc and verifyArqc. They are written before any
	 * check, so a rejected value still shows through the getters.
	 */
	private String Arqc;
	private String Arc;
	private String Atc;
	private String Data;
	private String un;
	
	public ChipDCI(String keyForm, String PSN, String CardNo, String Zoneno){
		this.keyForm = keyForm;
		this.setPSN(PSN);
		this.setZoneno(Zoneno);
		this.setCardNo(CardNo);
	}
	
	/**
	 * ARPC生成
	 * 
	 * @param Atc
	 * @param Arqc
	 * @param un
	 * @return arpc
	 */
	public String generateArpc(String Atc, String Arqc, String un){
		// Unlike the CSC variant, DCI ARPC generation takes ATC, ARQC and un, and no ARC.
		this.Arqc = Arqc;
		this.Atc = Atc;
		this.un = un;
		ChipSafeBean chipSafeBean = new ChipSafeBean();
		chipSafeBean.setApiName("diners.ChipSafe.arpc");
		
		if(!chipSafeBean.setKeyForm(this.keyForm)){
			this.SetReturnCodeAbnormal("8996", this.keyForm);
			return null;
		}
		if(!chipSafeBean.setZoneno(this.getZoneno())){
			this.SetReturnCodeAbnormal("8996", this.getZoneno());
			return null;
		}
		if(!chipSafeBean.setPan(this.getCardNo())){
			this.SetReturnCodeAbnormal("8996", this.getCardNo());
			return null;
		}
		if(!chipSafeBean.setPanSeq(this.getPSN())){
			this.SetReturnCodeAbnormal("8996", this.getPSN());
			return null;
		}
		if(!chipSafeBean.setAtc(Atc)){
			this.SetReturnCodeAbnormal("8996", Atc);
			return null;
		}
		if(!chipSafeBean.setArqc(Arqc)){
			this.SetReturnCodeAbnormal("8996", Arqc);
			return null;
		}
		// un is checked by GF.verifyHex with length 4 before setUn is called. setUn's result is
		// not tested, so this check is the only gate for un.
		if(!GF.verifyHex(un, 4)){
			this.SetReturnCodeAbnormal("8996", un);
			return null;
		}
		chipSafeBean.setUn(un);
		chipSafeBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeBean rtnBean = (ChipSafeBean)Communication.travel(chipSafeBean);
		if(rtnBean == null){
			this.SetReturnCodeToBeanNullError("8999", chipSafeBean.mapToString());
			return null;
		}	
		String rc = rtnBean.getReturnCode();
		
		// A normal code returns the ARPC from getRtnResult; every other outcome returns null with
		// its code recorded.
		if(this.isReturnCodeNormal(rc))
			return rtnBean.getRtnResult();
	
		this.SetReturnCodeAbnormal(rc, chipSafeBean.mapToString(), rtnBean.mapToString());
		return null;
	}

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

	public String getUn() {
		return un;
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


	public void setUn(String un) {
		this.un = un;
	}
	
	/**
	 * 验证Arqc应用密文
	 * 
	 * @param Arqc
	 * @param Atc
	 * @param Data
	 * @return true / false
	 */
	public boolean verifyArqc(String Arqc, String Atc, String Data){
		// This sends ATC, ARQC and data but no un, and it leaves any un stored by an earlier ARPC
		// call in place.
		this.Arqc = Arqc;
		this.Atc = Atc;
		this.Data = Data;
		ChipSafeBean chipSafeBean = new ChipSafeBean();
		chipSafeBean.setApiName("diners.ChipSafe.arqc");
		
		if(!chipSafeBean.setKeyForm(this.keyForm)){
			this.SetReturnCodeAbnormal("8996", this.keyForm);
			return false;
		}
		if(!chipSafeBean.setZoneno(this.getZoneno())){
			this.SetReturnCodeAbnormal("8996", this.getZoneno());
			return false;
		}
		if(!chipSafeBean.setPan(this.getCardNo())){
			this.SetReturnCodeAbnormal("8996", this.getCardNo());
			return false;
		}
		if(!chipSafeBean.setPanSeq(this.getPSN())){
			this.SetReturnCodeAbnormal("8996", this.getPSN());
			return false;
		}
		if(!chipSafeBean.setAtc(Atc)){
			this.SetReturnCodeAbnormal("8996", Atc);
			return false;
		}
		if(!chipSafeBean.setArqc(Arqc)){
			this.SetReturnCodeAbnormal("8996", Arqc);
			return false;
		}
		if(!chipSafeBean.setData(Data)){
			this.SetReturnCodeAbnormal("8996", Data);
			return false;
		}
		chipSafeBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeBean rtnBean = (ChipSafeBean)Communication.travel(chipSafeBean);
		if(rtnBean == null){
			this.SetReturnCodeToBeanNullError("8999", chipSafeBean.mapToString());
			return false;
		}	
		String rc = rtnBean.getReturnCode();
		
		// Only the reply code matters here; no result value is read from the reply.
		if(this.isReturnCodeNormal(rc))
			return true;
	
		this.SetReturnCodeAbnormal(rc, chipSafeBean.mapToString(), rtnBean.mapToString());
		return false;
	}
}
