/*
 * Builds a request bean for one of three calls, checks each input through the bean's setters,
 * sends the bean with Communication.travel and turns the reply into a return value. Each public
 * operation first copies its arguments into the instance fields, so the getters report the inputs
 * of the latest call whether it succeeded or not. Failures never throw. A rejected input, a null
 * reply or an abnormal return code is recorded through the inherited reporting methods, and the
 * method returns null, so callers must test for null and then read the recorded code.
 */
package com.icbc.hsmv.crypto.verifyService.pay;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ApayDecBean;
import com.icbc.hsmv.json.api.ApayPinptrBean;

/**
 * 
 * @category     Apple pay
 *
 */
public class ApplePay extends Pay{
	/**
	 * These fields hold the last arguments passed to any operation; cardno is shared by all three
	 * operations, so it reflects whichever one ran last.
	 */
	private String cardno;
	private String atc;
	private String arqc;
	private String data;
	private String keyForm;
	private String pinblock;	
	/**
	 * Returns a two-element array with the reply's arqcret at index 0 and its dataret at index 1,
	 * or null on any failure.
	 */
	public String[] apayDec(String cardno, String atc, String arqc, String data) {
		this.cardno = cardno;
		this.atc = atc;
		this.arqc = arqc;
		this.data = data;
		String[] arqcandata = new String[2];
		ApayDecBean apayDecBean = new ApayDecBean();
		apayDecBean.setApiName("apay.Dec");
		// Each bean setter returns false when it refuses its value; the check order cardno, atc,
		// arqc, data decides which value is reported with code 8996, and no request is sent.
		if (!apayDecBean.setCardno(cardno)) {
			SetReturnCodeAbnormal("8996", cardno);
			return null;
		}
		if (!apayDecBean.setAtc(atc)) {
			SetReturnCodeAbnormal("8996", atc);
			return null;
		}
		if (!apayDecBean.setArqc(arqc)) {
			SetReturnCodeAbnormal("8996", arqc);
			return null;
		}
		if (!apayDecBean.setData(data)) {
			SetReturnCodeAbnormal("8996", data);
			return null;
		}
		// Every request built in this class carries the domestic flag from HSMConstants, set only
		// after all inputs pass.
		apayDecBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		ApayDecBean apayDecResult = (ApayDecBean) Communication.travel(apayDecBean);
		// A null reply is reported as 8999 with the serialized request, kept apart from a reply
		// that carries an abnormal code.
		if (apayDecResult == null) {
			SetReturnCodeToBeanNullError("8999", apayDecBean.mapToString());
			return null;
		}
		String apayDecReturnCode = apayDecResult.getReturnCode();
		if (isReturnCodeNormal(apayDecReturnCode)) {
			String arcq = apayDecResult.getArqcret();
			String dataret = apayDecResult.getDataret();
			arqcandata[0] = arcq;
			arqcandata[1] = dataret;
			return arqcandata;
		} else {
			// Both request and reply are passed so the recorded error holds the whole exchange.
			SetReturnCodeAbnormal(apayDecReturnCode, apayDecBean.mapToString(), apayDecResult.mapToString());
			return null;
		}
	}
	
	/**
	 * Same flow as apayPinblockTransfer; the two differ only in the API name set on the request.
	 * Returns the reply's pinout, or null once the failure is recorded.
	 */
	public String apayEnvelopeTransfer(String keyForm, String cardno, String pinblock) {
		this.keyForm = keyForm;
		this.cardno = cardno;
		this.pinblock = pinblock;
		ApayPinptrBean apayPinptrBean = new ApayPinptrBean();
		apayPinptrBean.setApiName("Apay.Pin.Domestic.Ptr");
		if (!apayPinptrBean.setKeyForm(keyForm)) {
			SetReturnCodeAbnormal("8996", keyForm);
			return null;
		}
		if (!apayPinptrBean.setCardno(cardno)) {
			SetReturnCodeAbnormal("8996", cardno);
			return null;
		}
		if (!apayPinptrBean.setPinblock(pinblock)) {
			SetReturnCodeAbnormal("8996", pinblock);
			return null;
		}
		apayPinptrBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		ApayPinptrBean apayPinptrResult = (ApayPinptrBean) Communication.travel(apayPinptrBean);
		if (apayPinptrResult == null) {
			SetReturnCodeToBeanNullError("8999", apayPinptrBean.mapToString());
			return null;
		}
		String apayPinPtrReturnCode = apayPinptrResult.getReturnCode();
		if (isReturnCodeNormal(apayPinPtrReturnCode)) {
			String pinblockOut = apayPinptrResult.getPinout();
			return pinblockOut;
		} else {
			SetReturnCodeAbnormal(apayPinPtrReturnCode, apayPinptrBean.mapToString(), apayPinptrResult.mapToString());
			return null;
		}
	}
	
	/**
	 * Returns the reply's pinout, or null once the failure is recorded; the API name is the only
	 * difference from apayEnvelopeTransfer.
	 */
	public String apayPinblockTransfer(String keyForm, String cardno, String pinblock) {
		this.keyForm = keyForm;
		this.cardno = cardno;
		this.pinblock = pinblock;
		ApayPinptrBean apayPinptrBean = new ApayPinptrBean();
		apayPinptrBean.setApiName("Apay.Pin.Ptr");
		if (!apayPinptrBean.setKeyForm(keyForm)) {
			SetReturnCodeAbnormal("8996", keyForm);
			return null;
		}
		if (!apayPinptrBean.setCardno(cardno)) {
			SetReturnCodeAbnormal("8996", cardno);
			return null;
		}
		if (!apayPinptrBean.setPinblock(pinblock)) {
			SetReturnCodeAbnormal("8996", pinblock);
			return null;
		}
		apayPinptrBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		ApayPinptrBean apayPinptrResult = (ApayPinptrBean) Communication.travel(apayPinptrBean);
		if (apayPinptrResult == null) {
			SetReturnCodeToBeanNullError("8999", apayPinptrBean.mapToString());
			return null;
		}
		String apayPinPtrReturnCode = apayPinptrResult.getReturnCode();
		if (isReturnCodeNormal(apayPinPtrReturnCode)) {
			String pinblockOut = apayPinptrResult.getPinout();
			return pinblockOut;
		} else {
			SetReturnCodeAbnormal(apayPinPtrReturnCode, apayPinptrBean.mapToString(), apayPinptrResult.mapToString());
			return null;
		}
	}

	public String getArqc() {
		return arqc;
	}

	public String getAtc() {
		return atc;
	}

	public String getCardno() {
		return cardno;
	}

	public String getData() {
		return data;
	}

	public String getKeyForm() {
		return keyForm;
	}

	public String getPinblock() {
		return pinblock;
	}

	public void setArqc(String arqc) {
		this.arqc = arqc;
	}

	public void setAtc(String atc) {
		this.atc = atc;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setKeyForm(String keyForm) {
		this.keyForm = keyForm;
	}

	public void setPinblock(String pinblock) {
		this.pinblock = pinblock;
	}

	
}
