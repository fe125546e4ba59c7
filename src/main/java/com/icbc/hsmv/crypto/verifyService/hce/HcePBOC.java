/*
 * Turns card-level operations into HceBean requests: MAC generation and verification, luk
 * generation and ARQC verification. The constructor stores key form, PSN and card number in
 * inherited fields that every request reuses, and each operation first copies its own arguments
 * into this object's fields. A fresh bean is then filled field by field, stopping at the first
 * value the bean or a GF check rejects and recording code 8996. A complete bean is tagged with
 * HSMConstants.DOMESTIC_FLAG and sent through Communication.travel; a null reply records 8999, and
 * a reply code that isReturnCodeNormal rejects is recorded with both bean strings.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.HceBean;

public class HcePBOC extends Hce {
	
	/**
	 * Inputs of the most recent call; no operation reads these fields back when building a bean,
	 * since each uses its parameters.
	 */
	private String arqc;
	private  String atc;
	private  String data;
	private  String keyindex;//密钥索引
	private String mac;

	//数据标志，一位或两位数字
	private  String unflag;

	/**
	 * The inherited values are not checked here, so a bad one only shows up as 8996 when an
	 * operation hands it to the bean.
	 */
	public HcePBOC(String keyForm, String PSN, String cardNo) {
		super();
		this.keyForm = keyForm;
		this.PSN = PSN;
		CardNo = cardNo;
	}
	/**
	 * @return 为null表示失败，否则为mac
	 */
	public String generateMac(String keyindex, String unflag, String data) {
		// Arguments are stored before any validation, so after a failed call the getters still
		// return the rejected inputs.
		this.keyindex=keyindex;
		this.unflag=unflag;
		this.data=data;
		HceBean bean = new HceBean();

		bean.setApiName("Hce.Mac.Gen");

		// Each bean setter returns false to reject its value; the first rejection ends the call
		// with null, so later fields are never checked.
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
		// A null key index skips every remaining check and falls to the else branch, which records
		// 8996 with a null value.
		if (keyindex != null) {
			// Two key index forms pass: one GF.verifyHex accepts with 16, or any string of exactly
			// 7 characters, so "ABC1234" passes on length alone.
			if (!(GF.verifyHex(keyindex, 16) || keyindex.length() == 7)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return null;
			}
			bean.setKeyindex(keyindex);
			
			// The flag is rejected only when GF.verifyNumber refuses it with both 1 and 2.
			if(!GF.verifyNumber(unflag, 1) && !GF.verifyNumber(unflag, 2)){
				SetReturnCodeAbnormal("8996", unflag);
				return null;
			}
			bean.setUnflag(unflag);
			
			if (!bean.setData(data)) {
				SetReturnCodeAbnormal("8996", data);
				return null;
			}
			bean.setFlag(HSMConstants.DOMESTIC_FLAG);
			// A null reply is recorded with only the request string, since there is no reply to
			// log.
			HceBean reBean = (HceBean) Communication.travel(bean);
			if (reBean == null) {
				SetReturnCodeToBeanNullError("8999", bean.mapToString());
				return null;
			}
			String returnCode = reBean.getReturnCode();
			// On a normal code the MAC is read from the reply; otherwise the reply's own code is
			// recorded with request and reply strings.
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
	/**返回密钥
	 * @return 为null表示失败，否则为luk
	 */
	public String generateluk(String keyindex, String unflag) {
		this.keyindex=keyindex;
		this.unflag=unflag;
		
		HceBean bean = new HceBean();

		// Same checks as generateMac except that no data is set, and the luk rather than a MAC is
		// read from the reply.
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
			if (!(GF.verifyHex(keyindex, 16) || keyindex.length() == 7)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return null;
			}
			bean.setKeyindex(keyindex);
			
			if(!GF.verifyNumber(unflag, 1) && !GF.verifyNumber(unflag, 2)){
				SetReturnCodeAbnormal("8996", unflag);
				return null;
			}
			bean.setUnflag(unflag);
			
			bean.setFlag(HSMConstants.DOMESTIC_FLAG);
			HceBean reBean = (HceBean) Communication.travel(bean);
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
	 * The mac field holds the MAC passed to verifyMac or setMac, never one returned by
	 * generateMac.
	 */
	public String getArqc() {
		return arqc;
	}

	public String getAtc() {
		return atc;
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

	public void setAtc(String atc) {
		this.atc = atc;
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
	public boolean verifyArqc(String keyindex,String atc, String arqc,String data) {

		// This operation sends no key form and is the only one that carries an ATC alongside the
		// ARQC and data.
		this.keyindex=keyindex;
		this.atc=atc;
		this.arqc=arqc;
		this.data=data;
		HceBean bean = new HceBean();

		bean.setApiName("Hce.Pboc.Arqc.Verify");

		if (!bean.setPan(this.CardNo)) {
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}
		if (!bean.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal("8996", this.PSN);
			return false;
		}
	
	    // Only the GF.verifyHex form with 16 is accepted here; a 7-character key index passes only
	    // if it also meets that check.
	    if(!GF.verifyHex(keyindex, 16)){
	    	SetReturnCodeAbnormal("8996", keyindex);
			return false;
	    }
		bean.setKeyindex(keyindex);
		
	    if(!bean.setAtc(atc)){
	    	SetReturnCodeAbnormal("8996", atc);
			return false;
	    }
	    
	    if(!bean.setArqc(arqc)){
	    	SetReturnCodeAbnormal("8996", arqc);
			return false;
	    }
		if (!bean.setData(data)) {
			SetReturnCodeAbnormal("8996", data);
			return false;
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean reBean = (HceBean) Communication.travel(bean);
		if (reBean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return false;
		}
		String returnCode = reBean.getReturnCode();
		// A normal reply code alone means success; nothing is read back from the reply.
		if (isReturnCodeNormal(returnCode)) {
			return true;
		}
		SetReturnCodeAbnormal(returnCode, bean.mapToString(),
				reBean.mapToString());
		return false;

	
	}
	public boolean verifyMac(String keyindex, String unflag, String data, String mac) {

		this.keyindex=keyindex;
		this.unflag=unflag;
		this.data=data;
		this.mac=mac;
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
			if (!(GF.verifyHex(keyindex, 16) || keyindex.length() == 7)) {
				SetReturnCodeAbnormal("8996", keyindex);
				return false;
			}
			bean.setKeyindex(keyindex);
			
			if(!GF.verifyNumber(unflag, 1) && !GF.verifyNumber(unflag, 2)){
				SetReturnCodeAbnormal("8996", unflag);
				return false;
			}
			bean.setUnflag(unflag);
			
			
			if (!bean.setData(data)) {
				SetReturnCodeAbnormal("8996", data);
				return false;
			}

			// The MAC is set after data, so with both invalid only the data value is reported.
			if (!bean.setMac(mac)) {
				SetReturnCodeAbnormal("8996", mac);
				return false;
			}

			bean.setFlag(HSMConstants.DOMESTIC_FLAG);
			HceBean reBean = (HceBean) Communication.travel(bean);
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
