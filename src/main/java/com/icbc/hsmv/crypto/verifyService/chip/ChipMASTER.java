/*
 * Provides ARPC generation plus ARQC and CVC3 verification by filling ChipSafe request beans and
 * sending them through Communication.travel. Every operation first copies its arguments into
 * fields. It then checks key form, zone number, PAN and PAN sequence in that order, followed by
 * its own values, and ends at the first rejection with code 8996. A null reply records 8999 with
 * the request text, and a non-normal reply code is recorded with the request and reply text.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;
import com.icbc.hsmv.json.api.ChipSafeMasterCvc3Bean;

/**
 * MASTER 卡芯片服务：产生ARPC，验证ARQC、CVC3
 * 
 */
public class ChipMASTER extends Chip{

	/**
	 * These hold the latest operation inputs, written before validation so the getters also show
	 * rejected values. Un is written by both verify methods, and cvc3 only by verifyCvc3.
	 */
	private String Arqc;
	private String Arc;
	private String Data;
	private String Atc;
	private String Un;
	private String cvc3;
	
	public ChipMASTER(String keyForm, String PSN, String CardNo, String Zoneno){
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
		
		// ARPC generation checks the four card fields first, then ARQC and ARC.
		ChipSafeBean chipSafeBean = new ChipSafeBean();
		chipSafeBean.setApiName("master.ChipSafe.arpc");
		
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
		chipSafeBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeBean rtnBean = (ChipSafeBean)Communication.travel(chipSafeBean);
		if(rtnBean == null){
			this.SetReturnCodeToBeanNullError("8999", chipSafeBean.mapToString());
			return null;
		}	
		String rc = rtnBean.getReturnCode();
		
		// Success returns the ARPC string; every failure returns null with its code recorded.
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


	public String getData() {
		return Data;
	}


	public String getAtc() {
		return Atc;
	}


	public String getUn() {
		return Un;
	}


	public String getCvc3() {
		return cvc3;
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


	public void setAtc(String atc) {
		Atc = atc;
	}


	public void setUn(String un) {
		Un = un;
	}


	public void setCvc3(String cvc3) {
		this.cvc3 = cvc3;
	}

	/**
	 * 验证Arqc应用密文
	 * 
	 * @param Arqc
	 * @param Atc
	 * @param Data
	 * @param un
	 * @return true/false
	 */
	public boolean verifyArqc(String Arqc, String Atc, String Data, String un){
		// All four inputs replace the stored fields at once, including Un, which verifyCvc3 also
		// writes.
		this.Arqc = Arqc;
		this.Atc = Atc;
		this.Data = Data;
		this.Un = un;
		
		ChipSafeBean chipSafeBean = new ChipSafeBean();
		chipSafeBean.setApiName("master.ChipSafe.arqc");
		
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
		// un is checked with GF.verifyHex at length 8, then set without testing setUn's result.
		// Because this check comes after ATC and ARQC but before data, a bad un is reported even
		// when data is also bad.
		if(!GF.verifyHex(un, 8)){
			this.SetReturnCodeAbnormal("8996", un);
			return false;
		}
		chipSafeBean.setUn(un);
		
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
		
		// Success depends only on a normal reply code; no value is read back.
		if(this.isReturnCodeNormal(rc))
			return true;
	
		this.SetReturnCodeAbnormal(rc, chipSafeBean.mapToString(), rtnBean.mapToString());
		return false;
	}
	
	/**
	 * 验证Cvc3应用密文
	 * 
	 * @param Atc
	 * @param Data
	 * @param un
	 * @param cvc3
	 * @return true/false
	 */
	public boolean verifyCvc3(String Atc, String Data, String un, String cvc3){
		this.Atc = Atc;
		this.Data = Data;
		this.Un = un;
		this.cvc3 = cvc3;
		// CVC3 uses its own ChipSafeMasterCvc3Bean and sends no ARQC, but the same four card
		// fields are checked first.
		ChipSafeMasterCvc3Bean chipSafeMasterCvc3Bean = new ChipSafeMasterCvc3Bean();
		chipSafeMasterCvc3Bean.setApiName("master.ChipSafe.cvc3");
		
		if(!chipSafeMasterCvc3Bean.setKeyForm(this.keyForm)){
			this.SetReturnCodeAbnormal("8996", this.keyForm);
			return false;
		}
		if(!chipSafeMasterCvc3Bean.setZoneno(this.getZoneno())){
			this.SetReturnCodeAbnormal("8996", this.getZoneno());
			return false;
		}
		if(!chipSafeMasterCvc3Bean.setPan(this.getCardNo())){
			this.SetReturnCodeAbnormal("8996", this.getCardNo());
			return false;
		}
		if(!chipSafeMasterCvc3Bean.setPanSeq(this.getPSN())){
			this.SetReturnCodeAbnormal("8996", this.getPSN());
			return false;
		}
		if(!chipSafeMasterCvc3Bean.setAtc(Atc)){
			this.SetReturnCodeAbnormal("8996", Atc);
			return false;
		}
		if(!GF.verifyHex(un, 8)){
			this.SetReturnCodeAbnormal("8996", un);
			return false;
		}
		chipSafeMasterCvc3Bean.setUn(un);
		
		if(!chipSafeMasterCvc3Bean.setData(Data)){
			this.SetReturnCodeAbnormal("8996", Data);
			return false;
		}
		// cvc3 passes if GF.verifyHex accepts it at length 3 or at length 4; 8996 is recorded only
		// when both fail. This is the last check, so any earlier bad input is reported instead.
		if(!GF.verifyHex(cvc3, 3) && !GF.verifyHex(cvc3, 4)){
			this.SetReturnCodeAbnormal("8996", cvc3);
			return false;
		}
		chipSafeMasterCvc3Bean.setCvc3(cvc3);
		chipSafeMasterCvc3Bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeMasterCvc3Bean rtnBean = (ChipSafeMasterCvc3Bean)Communication.travel(chipSafeMasterCvc3Bean);
		if(rtnBean == null){
			this.SetReturnCodeToBeanNullError("8999", chipSafeMasterCvc3Bean.mapToString());
			return false;
		}	
		String rc = rtnBean.getReturnCode();
		
		// False covers rejected input, a null reply and a non-normal reply code, and each is
		// recorded through a different call.
		if(this.isReturnCodeNormal(rc))
			return true;
	
		this.SetReturnCodeAbnormal(rc, chipSafeMasterCvc3Bean.mapToString(), rtnBean.mapToString());
		return false;
	}
}
