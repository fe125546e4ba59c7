/*
 * Offers four operations: ARPC generation, script MAC generation, ARQC verification and ARQC2
 * verification. Each one fills a ChipSafe request bean, sends it through Communication.travel, and
 * turns the reply into a result string or a boolean. An operation first stores its arguments in
 * the instance fields. It then fills the bean in a fixed order: key form, zone number, PAN, PAN
 * sequence, then the operation's own values. The first setter that rejects a value ends the call
 * with code 8996. A null reply gives 8999, and a non-normal reply code is recorded with both the
 * request and reply text.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeAmex2Bean;
import com.icbc.hsmv.json.api.ChipSafeBean;

/**
 * CSC 卡芯片服务：产生ARPC、脚本MAC，验证ARQC/ARQC2
 * 
 */
public class ChipCSC extends Chip{
	
	/**
	 * These hold the last inputs passed to the operations. Each method overwrites its own fields
	 * before any validation, so after a failed call the getters still return the rejected values.
	 */
	private String Arqc;
	private String Arc;
	private String Arqc2;
	private String Atc;
	private String Data;
	
	
	/**
	 * keyForm is assigned directly to the inherited public field, while the card fields go through
	 * Chip's setters. Nothing is checked here; the bean setters validate these values again on
	 * every operation.
	 */
	public ChipCSC(String keyForm, String PSN, String CardNo, String Zoneno){
		this.keyForm = keyForm;
		this.setPSN(PSN);
		this.setZoneno(Zoneno);
		this.setCardNo(CardNo);
	}
	
	/**
	 * ARPC生成
	 * 
	 * @param Arqc
	 * @param Arc
	 * @return arpc
	 */
	public String generateArpc(String Arqc, String Arc){
		this.Arqc = Arqc;
		this.Arc = Arc;
		// A new bean is built for each call, so no request data carries over between operations on
		// the same instance.
		ChipSafeBean chipSafeBean = new ChipSafeBean();
		chipSafeBean.setApiName("amex.ChipSafe.arpc");
		
		// Each bean setter returns false when it rejects a value. Checking stops at the first
		// rejection and records 8996 with that value, so only one bad field is reported per call.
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
		if(!chipSafeBean.setArqc(Arqc)){
			this.SetReturnCodeAbnormal("8996", Arqc);
			return null;
		}
		if(!chipSafeBean.setArc(Arc)){
			this.SetReturnCodeAbnormal("8996", Arc);
			return null;
		}
		// The flag is set without a check, after all validated fields, and every CSC operation
		// uses HSMConstants.DOMESTIC_FLAG.
		chipSafeBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		// The reply is cast back to the request's own bean type. A null reply is recorded as 8999
		// with the request text, so the record shows what was sent.
		ChipSafeBean rtnBean = (ChipSafeBean)Communication.travel(chipSafeBean);
		if(rtnBean == null){
			this.SetReturnCodeToBeanNullError("8999", chipSafeBean.mapToString());
			return null;
		}	
		String rc = rtnBean.getReturnCode();
		
		// On a normal code the generated ARPC comes from getRtnResult. Otherwise the code is
		// recorded with the request and reply text and null is returned, so callers must test for
		// null and read the recorded code.
		if(this.isReturnCodeNormal(rc))
			return rtnBean.getRtnResult();
	
		this.SetReturnCodeAbnormal(rc, chipSafeBean.mapToString(), rtnBean.mapToString());
		return null;
	}
	
	/**
	 * 脚本MAC生成
	 * 
	 * @param Atc
	 * @param Data
	 * @return ScriptMac
	 */
	public String generateScriptMac(String Atc, String Data){
		// ATC and data replace the stored fields, while Arqc and Arc keep whatever the last ARPC
		// call or setter left.
		this.Atc = Atc;
		this.Data = Data;
		ChipSafeBean chipSafeBean = new ChipSafeBean();
		chipSafeBean.setApiName("amex.ChipSafe.scriptMac");
		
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
		if(!chipSafeBean.setData(Data)){
			this.SetReturnCodeAbnormal("8996", Data);
			return null;
		}
		chipSafeBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeBean rtnBean = (ChipSafeBean)Communication.travel(chipSafeBean);
		if(rtnBean == null){
			this.SetReturnCodeToBeanNullError("8999", chipSafeBean.mapToString());
			return null;
		}	
		String rc = rtnBean.getReturnCode();
		
		// Success returns the script MAC from getRtnResult, and every failure path returns null.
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


	public String getArqc2() {
		return Arqc2;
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


	public void setArqc2(String arqc2) {
		Arqc2 = arqc2;
	}


	public void setAtc(String atc) {
		Atc = atc;
	}


	public void setData(String data) {
		Data = data;
	}
	
	/**
	 * 验证Arqc应用密文
	 * 
	 * @param Arqc
	 * @param Data
	 * @return true/false
	 */
	public boolean verifyArqc(String Arqc, String Data){
		// Verification repeats the four card-field checks, but sends ARQC with data instead of ARC
		// and reports success only as a boolean.
		this.Arqc = Arqc;
		this.Data = Data;
		ChipSafeBean chipSafeBean = new ChipSafeBean();
		chipSafeBean.setApiName("amex.ChipSafe.arqc");
		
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
		
		// No value is read from the reply: a normal return code alone means the ARQC verified.
		if(this.isReturnCodeNormal(rc))
			return true;
	
		this.SetReturnCodeAbnormal(rc, chipSafeBean.mapToString(), rtnBean.mapToString());
		return false;
	}
	
	/**
	 * 验证Arqc2应用密文
	 * 
	 * @param Arqc2
	 * @param Data
	 * @return true/false
	 */
	public boolean verifyArqc2(String Arqc2, String Data){
		// ARQC2 goes into its own field and is sent in a ChipSafeAmex2Bean, whose setArqc2
		// validates it. The shared fields are still checked in the same order as in the other
		// operations.
		this.Arqc2 = Arqc2;
		this.Data = Data;
		ChipSafeAmex2Bean chipSafeAmex2Bean = new ChipSafeAmex2Bean();
		chipSafeAmex2Bean.setApiName("amex.ChipSafe.arqc2");
		
		if(!chipSafeAmex2Bean.setKeyForm(this.keyForm)){
			this.SetReturnCodeAbnormal("8996", this.keyForm);
			return false;
		}
		if(!chipSafeAmex2Bean.setZoneno(this.getZoneno())){
			this.SetReturnCodeAbnormal("8996", this.getZoneno());
			return false;
		}
		if(!chipSafeAmex2Bean.setPan(this.getCardNo())){
			this.SetReturnCodeAbnormal("8996", this.getCardNo());
			return false;
		}
		if(!chipSafeAmex2Bean.setPanSeq(this.getPSN())){
			this.SetReturnCodeAbnormal("8996", this.getPSN());
			return false;
		}
		if(!chipSafeAmex2Bean.setArqc2(Arqc2)){
			this.SetReturnCodeAbnormal("8996", Arqc2);
			return false;
		}
		if(!chipSafeAmex2Bean.setData(Data)){
			this.SetReturnCodeAbnormal("8996", Data);
			return false;
		}
		chipSafeAmex2Bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeAmex2Bean rtnBean = (ChipSafeAmex2Bean)Communication.travel(chipSafeAmex2Bean);
		if(rtnBean == null){
			this.SetReturnCodeToBeanNullError("8999", chipSafeAmex2Bean.mapToString());
			return false;
		}	
		String rc = rtnBean.getReturnCode();
		
		// As in verifyArqc, only the reply code decides the result. False covers rejected input, a
		// null reply and a non-normal code, and the recorded code tells them apart.
		if(this.isReturnCodeNormal(rc))
			return true;
	
		this.SetReturnCodeAbnormal(rc, chipSafeAmex2Bean.mapToString(), rtnBean.mapToString());
		return false;
	}
}
