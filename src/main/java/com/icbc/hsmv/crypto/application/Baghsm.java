/*
 * Wraps security-module operations as static calls that return String arrays: PIN offsets,
 * CSC/CVV, PIN block conversion, data encryption, dynamic passcodes and chip cryptograms. Each
 * method fills a request bean, names the operation with setApiName and sends it through
 * Communication.travel, then reads the reply bean of the same type. Slot 0 always holds a code. It
 * is "8996" when a GF format check rejects an argument before sending, "8999" when travel returns
 * null, and otherwise the device's return code. Apart from the reason text of the two e-pay
 * checks, further slots are filled only when AbstractHsmCmd.isReturnCodeNormal accepts that code.
 * The methods share no state, so they can be called in any order.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.AbstractHsmCmd;
import com.icbc.hsmv.crypto.exception.ParmErrorException;
import com.icbc.hsmv.json.api.ChangeCardBean;
import com.icbc.hsmv.json.api.ChipSafeBean;
import com.icbc.hsmv.json.api.DataEcbNoPBean;
import com.icbc.hsmv.json.api.DataPkcs5Bean;
import com.icbc.hsmv.json.api.DataX923Bean;
import com.icbc.hsmv.json.api.DynamicVerifyBean;
import com.icbc.hsmv.json.api.FovaEbankBean;
import com.icbc.hsmv.json.api.IcbcCardOffsetBean;
import com.icbc.hsmv.json.api.IcbcCscBean;
import com.icbc.hsmv.json.api.IcbcCvvBean;
import com.icbc.hsmv.json.api.IcbcEpayPassBean;
import com.icbc.hsmv.json.api.IcbcOffsetBean;
import com.icbc.hsmv.json.api.IcbcPtrIso012Bean;
import com.icbc.hsmv.json.api.IcbcPtrIso0Bean;
import com.icbc.hsmv.json.api.IcbcRanPinblock0Bean;
import com.icbc.hsmv.json.api.IcbcRePinblockBean;
import com.icbc.hsmv.json.api.RandomPassBean;

/**
 * 加密机指令调用类。
 * 返回数组的 [0] 为返回码："8996" 表示参数错误，"8999" 表示通讯失败。
 */
public class Baghsm {

	/**
	 * 密码生成偏移量
	 * 
	 * @param pikForm
	 * @param pvkForm
	 * @param zoneNo
	 * @param zoneNo2
	 * @param cardNo
	 * @param pinBlock
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] -- 密文偏移量			
	 */
	public static String[] IcbcCardOffsetGenerate(String pikForm,
			String pvkForm, String zoneNo, String zoneNo2, String cardNo,
			String pinBlock, String flag) throws ParmErrorException {
		// The array starts as the parameter-error result, so each early return below needs no
		// extra assignment. A reply replaces it with a two-slot array, while a null reply keeps it
		// at one slot and overwrites the code with "8999".
		String[] array = { "8996" };

		IcbcCardOffsetBean message = new IcbcCardOffsetBean();
		message.setApiName("IcbcCardOffset.generate");
		message.setPikform(pikForm);
		message.setPvkform(pvkForm);
		// pikForm and pvkForm are already set when zoneNo is checked with GF.verifyNumber and 5.
		// An early return drops the half-filled bean, and nothing is sent.
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(zoneNo2, 5)) {
			return array;
		}
		message.setZoneno2(zoneNo2);
		
		// cardNo goes into the request with no check in this method.
		message.setCardno(cardNo);
		
		// A pinBlock rejected by GF.verifyHex returns {"8996"}, the same as a bad zone number, so
		// the caller cannot tell which argument failed.
		if (!GF.verifyHex(pinBlock)) {
			return array;
		}
		message.setPinblock(pinBlock);
		
		message.setFlag(flag);

		// The cast relies on travel returning the same bean type that was sent. A null result is
		// the only outcome that this method maps to "8999".
		message = (IcbcCardOffsetBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			// For example, a reply whose code isReturnCodeNormal rejects gives {code, null}, and a
			// normal reply gives {code, offset}. Callers must test slot 0 before they read slot 1.
			array = new String[2];
			array[0] = returnCode ;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				array[1]=message.getOffset();
			}
		}

		return array;
	}

	/**
	 * 密码偏移量校验
	 * 
	 * @param pikForm
	 * @param pvkForm
	 * @param zoneNo
	 * @param zoneNo2
	 * @param cardNo
	 * @param pinBlock
	 * @param flag
	 * @param offset
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 */
	public static String[] IcbcCardOffsetVerify(String pikForm,
			String pvkForm, String zoneNo, String zoneNo2, String cardNo,
			String pinBlock, String flag, String offset) throws ParmErrorException {
		// This method checks the same fields in the same order as IcbcCardOffsetGenerate. The
		// reply is reduced to its return code, so the array has one slot in every outcome:
		// {"8996"}, {"8999"} or {code}.
		String[] array = { "8996" };

		IcbcCardOffsetBean message = new IcbcCardOffsetBean();
		message.setApiName("IcbcCardOffset.verify");
		message.setPikform(pikForm);
		message.setPvkform(pvkForm);

		if (!GF.verifyNumber(zoneNo,5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(zoneNo2, 5)) {
			return array;
		}
		message.setZoneno2(zoneNo2);
		
		message.setCardno(cardNo);
		
		if (!GF.verifyHex(pinBlock)) {
			return array;
		}
		message.setPinblock(pinBlock);
		
		message.setFlag(flag);
		// offset is passed without a check. Whether it matches the PIN block is decided only by
		// the device's return code.
		message.setOffset(offset);
		
		message = (IcbcCardOffsetBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			// Success or failure of the verify shows only in this code; no further slot is added.
			array[0] = message.getReturnCode();
		}
		
		return array;
	}

	/**
	 * CSC生成
	 * 
	 * @param mode
	 * @param dTime
	 * @param serCode 服务码
	 * @param cardNo
	 * @param zoneNo
	 * @param flag
	 * @param flag2
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] -- csc5
	 * array[2] -- csc4
	 * array[3] -- csc3
	 */
	public static String[] IcbcCscGenerate(String mode, String dTime,
			String serCode, String cardNo, String zoneNo, String flag,
			String flag2) throws ParmErrorException {
		// The array starts empty rather than pre-filled with "8996", so the parameter-error code
		// is written only on the zoneNo failure path below.
		String[] array = new String[1];

		IcbcCscBean message = new IcbcCscBean();
		message.setApiName("IcbcCsc.generate");
		// mode, dTime, serCode and cardNo go into the request without checks; zoneNo is the only
		// argument this method validates.
		message.setMode(mode);
		message.setdTime(dTime);
		message.setSercode(serCode);
		
		message.setCardno(cardNo);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			array[0] = "8996";
			return array;
		}
		
		
		message.setZoneno(zoneNo);
		message.setFlag(flag);
		message.setFlag2(flag2);

		message = (IcbcCscBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			// The slots follow the getters in the order csc5, csc4, csc3. A normal reply gives
			// {code, csc5, csc4, csc3}, and a rejected one gives {code, null, null, null}.
			array = new String[4];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				array[1] = message.getCsc5();
				array[2] = message.getCsc4();
				array[3] = message.getCsc3();
			}
		}
		return array;
	}

	/**
	 * CSC校验
	 * 
	 * @param mode
	 * @param dTime
	 * @param serCode
	 * @param cardNo
	 * @param zoneNo
	 * @param flag
	 * @param flag2
	 * @param csc
	 * @return array[0] -- returnCode
	 */
	public static String[] IcbcCscVerify(String mode, String dTime,
			String serCode, String cardNo, String zoneNo, String flag,
			String flag2, String csc) throws ParmErrorException {
		// The array stays one slot long in all three outcomes. The parameter error is written only
		// when zoneNo fails its check.
		String[] array = new String[1];

		IcbcCscBean message = new IcbcCscBean();
		message.setApiName("IcbcCsc.verify");
		message.setMode(mode);
		message.setdTime(dTime);
		message.setSercode(serCode);
		
		message.setCardno(cardNo);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			array[0] = "8996";
			return array;
		}
		
		message.setZoneno(zoneNo);
		
		message.setFlag(flag);
		message.setFlag2(flag2);
		// csc is sent as given, and the comparison result arrives only as the return code.
		message.setCsc(csc);

		message = (IcbcCscBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			array[0] = message.getReturnCode();
		}
		return array;
	}

	/**
	 * CVV值生成
	 * 
	 * @param cvk
	 * @param serCode
	 * @param dTime
	 * @param cardNo
	 * @param zoneNo
	 * @param flag
	 * @return
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] -- cvv
	 */
	public static String[] IcbcCvvGenerate(String cvk, String serCode,
			String dTime, String cardNo, String zoneNo, String flag) throws ParmErrorException {
		// The array starts empty, like IcbcCscGenerate's, so "8996" is set explicitly on the
		// single validation failure.
		String[] array = new String[1];

		IcbcCvvBean message = new IcbcCvvBean();
		message.setApiName("IcbcCvv.generate");
		// cvk, serCode, dTime and cardNo are copied into the bean without checks.
		message.setCvk(cvk);
		message.setSercode(serCode);
		message.setdTime(dTime);
		
		message.setCardno(cardNo);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			array[0] = "8996";
			return array;
		}
		
		
		message.setZoneno(zoneNo);
		message.setFlag(flag);

		message = (IcbcCvvBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			// The array grows to two slots once a reply exists. The CVV lands in slot 1 only for a
			// normal return code, and otherwise slot 1 stays null.
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				array[1] = message.getCvv();
			}	
		}
		return array;
	}

	/**
	 * CVV值校验
	 * 
	 * @param cvk
	 * @param serCode
	 * @param dTime
	 * @param cardNo
	 * @param zoneNo
	 * @param flag
	 * @param cvv
	 * @return array[0] -- returnCode
	 */
	public static String[] IcbcCvvVerify(String cvk, String serCode,
			String dTime, String cardNo, String zoneNo, String flag, String cvv) throws ParmErrorException {
		// The method mirrors IcbcCvvGenerate's request plus the cvv to compare, and returns only
		// the code.
		String[] array = new String[1];

		IcbcCvvBean message = new IcbcCvvBean();
		message.setApiName("IcbcCvv.verify");
		
		message.setCvk(cvk);
		message.setSercode(serCode);
		message.setdTime(dTime);
		message.setCardno(cardNo);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			array[0] = "8996";
			return array;
		}
		
		
		message.setZoneno(zoneNo);
		message.setFlag(flag);
		// cvv is set after the zoneNo check, so a bad zone number returns before cvv is ever
		// placed on the bean.
		message.setCvv(cvv);

		message = (IcbcCvvBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			array[0] = message.getReturnCode();
		}
		return array;
	}

	/**
	 * 电子商务密码生成
	 * 
	 * @param transactionData
	 * @param panOffset
	 * @param pikFrom
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] -- pinBlock
	 * array[2] -- pin
	 * array[3] -- offset		
	 */
	public static String[] IcbcEpayPassGenerate(byte[] transactionData,
			String panOffset, String pikFrom, String flag) throws ParmErrorException {
		
		// No initial value is given here; each path below assigns its own array literal, and the
		// lengths differ by outcome.
		String[] array;
		
		// GF.isBlank is applied to the byte array and to both strings. Any blank one stops the
		// call before a bean is built, and flag is not part of this test.
		if (GF.isBlank(transactionData) || GF.isBlank(panOffset) || GF.isBlank(pikFrom)) {
			// The reason text echoes panOffset and pikFrom as given, but for transactionData only
			// whether it was blank. The caller therefore gets {"8996", reason} instead of the bare
			// code used by most methods.
			String reason = "transactionData or pan_offset or pikfrom is null |transactionData is null\uff1f:" + GF.isBlank(transactionData) +"|pan_offset:" + panOffset + "|pikfrom:" + pikFrom;
			array = new String[] { "8996", reason };
			return array;
		}
		
		IcbcEpayPassBean message = new IcbcEpayPassBean();
		message.setApiName("IcbcEpayPass.generate");
		
		message.setTransactionData(transactionData);
		message.setPan_offset(panOffset);
		message.setPikfrom(pikFrom);
		
		message.setFlag(flag);

		// A null reply gives the one-slot array {"8999"}, not the four-slot shape that the success
		// path promises.
		message = (IcbcEpayPassBean) Communication.travel(message);
		if (message == null) {
			array = new String[] { "8999" };
		} else {
			String returnCode = message.getReturnCode();
			// Four slots are allocated for pinBlock, pin and offset. For a rejected code, slots 1
			// to 3 stay null.
			array = new String[4];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// Only the PIN block passes through GF.C2XS before it is returned; pin and offset
				// are copied from their getters as they are.
				array[1] = GF.C2XS(message.getPinblock());
				array[2] = message.getPin();
				array[3]= message.getOffset();
			}
		}
		return array;
	}

	/**
	 * 电子商务密码校验
	 * 
	 * @param pikFrom
	 * @param panPinblock
	 * @param pinBlock
	 * @param offset
	 * @param flag
	 * @return array[0] -- returnCode
	 */
	public static String[] IcbcEpayPassVerify(String pikFrom,
			String panPinblock, byte[] pinBlock, String offset, String flag) throws ParmErrorException {
		// This is the same pattern as the generate variant: the array is unassigned and each exit
		// builds its own literal.
		String[] array;
		// The blank test covers pikFrom, panPinblock and the byte-array pinBlock. The reason
		// string includes the two strings but not the bytes.
		if (GF.isBlank(pikFrom) || GF.isBlank(panPinblock) || GF.isBlank(pinBlock)) {
			String reason = "pikfrom or pan_pinblock or pinblock is null |pikfrom:" + pikFrom + "|pan_pinblock:" + panPinblock;
			array = new String[] { "8996", reason };
			return array;
		}
		
		IcbcEpayPassBean message = new IcbcEpayPassBean();
		message.setApiName("IcbcEpayPass.verify");
		message.setPikfrom(pikFrom);
		message.setPan_pinblock(panPinblock);
		
		message.setPinblock(pinBlock);
		// offset and flag are passed on without any check.
		message.setOffset(offset);
		message.setFlag(flag);

		message = (IcbcEpayPassBean) Communication.travel(message);
		if (message == null) {
			array = new String[] { "8999" };
		} else {
			// A fresh one-slot array holds the reply code, so a verify returns no data slots.
			array = new String[] { message.getReturnCode() };
		}
		return array;
	}

	/**
	 * 由PIN密文生成偏移量
	 * 
	 * @param pikForm
	 * @param pvkForm
	 * @param zoneNo
	 * @param zoneNo2
	 * @param cardNo
	 * @param pinBlock
	 * @param flag
	 * @param cardType
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] -- offset		
	 */
	public static String[] IcbcOffsetGenerate(String pikForm,
			String pvkForm, String zoneNo, String zoneNo2, String cardNo,
			String pinBlock, String flag, String cardType) throws ParmErrorException {
		// The checks and their order match IcbcCardOffsetGenerate; this request uses
		// IcbcOffsetBean and adds cardType.
		String[] array = { "8996" };

		IcbcOffsetBean message = new IcbcOffsetBean();
		message.setApiName("IcbcOffset.generate");
		message.setPikform(pikForm);
		message.setPvkform(pvkForm);
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(zoneNo2, 5)) {
			return array;
		}
		message.setZoneno2(zoneNo2);
		
		message.setCardno(cardNo);
		
		if (!GF.verifyHex(pinBlock)) {
			return array;
		}
		message.setPinblock(pinBlock);
		
		message.setFlag(flag);
		
		// cardType is set last and without a check, after every validation has passed.
		message.setCardType(cardType);
		
		message = (IcbcOffsetBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			// For a rejected code the result is {code, null}; only a normal code copies the offset
			// into slot 1.
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				array[1] = message.getOffset();
			}
		}

		return array;
	}

	/**
	 * 偏移量校验
	 * 
	 * @param pikForm
	 * @param pvkForm
	 * @param zoneNo
	 * @param zoneNo2
	 * @param cardNo
	 * @param pinBlock
	 * @param flag
	 * @param offset
	 * @param cardType
	 * @return array[0] -- returnCode
	 */
	public static String[] IcbcOffsetVerify(String pikForm,
			String pvkForm, String zoneNo, String zoneNo2, String cardNo,
			String pinBlock, String flag, String offset, String cardType) throws ParmErrorException {
		// The method checks zoneNo, zoneNo2 and pinBlock in that order, and any failure returns
		// {"8996"} before travel is called.
		String[] array = { "8996" };

		IcbcOffsetBean message = new IcbcOffsetBean();
		message.setApiName("IcbcOffset.verify");
		
		message.setPikform(pikForm);
		message.setPvkform(pvkForm);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(zoneNo2, 5)) {
			return array;
		}
		message.setZoneno2(zoneNo2);
		
		message.setCardno(cardNo);
		
		if (!GF.verifyHex(pinBlock)) {
			return array;
		}
		message.setPinblock(pinBlock);
		
		message.setFlag(flag);
		message.setOffset(offset);
		// offset and cardType are set after all checks, so a validation failure never reaches
		// these setters.
		message.setCardType(cardType);
		
		message = (IcbcOffsetBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			array[0] = message.getReturnCode();
		}
		
		return array;
	}

	/**
	 * pinBlock转加密
	 * 
	 * @param zpk
	 * @param cardNo
	 * @param pinBlock 需要转加密的密码密文
	 * @param zoneNo
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] -- newPinBlock		
	 */
	public static String[] IcbcPtrIso0(String zpk, String cardNo,
			String pinBlock, String zoneNo, String flag) throws ParmErrorException {
		// Here pinBlock is checked before zoneNo, the reverse of the offset methods. Either
		// failure returns the same {"8996"}, so only the set of setters already run differs.
		String[] array = { "8996" };

		IcbcPtrIso0Bean message = new IcbcPtrIso0Bean();
		message.setApiName("IcbcPtrIso0");
		
		// zpk, cardNo and flag go into the request without checks.
		message.setZpk(zpk);
		message.setCardno(cardNo);
		if (!GF.verifyHex(pinBlock)) {
			return array;
		}
		message.setPinblock(pinBlock);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		message.setFlag(flag);

		message = (IcbcPtrIso0Bean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// Slot 1 takes getPinblock2 from the reply, not the pinblock that was sent.
				array[1] = message.getPinblock2();
			}
		}
		return array;
	}

	/**
	 * 根据卡号和偏移量生成新pinblock。
	 * 
	 * @param pikForm
	 * @param pvkForm
	 * @param cardNo
	 * @param zoneNo
	 * @param zoneNo2
	 * @param offset
	 * @param flag
	 * @param cardType
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] value:pinBlock		
	 */
	public static String[] IcbcRePinblock(String pikForm, String pvkForm,
			String cardNo, String zoneNo, String zoneNo2, String offset,
			String flag, String cardType) throws ParmErrorException {
		// No PIN block is supplied here; only the two zone numbers are validated, with
		// GF.verifyNumber and 5.
		String[] array = { "8996" };

		IcbcRePinblockBean message = new IcbcRePinblockBean();
		message.setApiName("IcbcRePinblock");
		
		message.setPikform(pikForm);
		message.setPvkform(pvkForm);
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneNo(zoneNo);
		
		if (!GF.verifyNumber(zoneNo2, 5)) {
			return array;
		}
		message.setZoneNo2(zoneNo2);
		
		// cardNo, flag, offset and cardType are copied without checks after both zone numbers
		// pass.
		message.setCardNo(cardNo);
		message.setFlag(flag);
		message.setOffset(offset);
		message.setCardType(cardType);

		message = (IcbcRePinblockBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The generated block is read with getPinblock on the same bean that carried the
				// request fields.
				array[1] = message.getPinblock();
			}
		}
		return array;
	}

	/**
	 * 大机偏移量校验
	 * 
	 * @param pikForm
	 * @param pvkForm
	 * @param zoneNo
	 * @param zoneNo2
	 * @param cardNo
	 * @param pinBlock
	 * @param flag
	 * @param offset
	 * @param cardType
	 * @return array[0] -- returnCode
	 */
	public static String[] MainframeOffsetVerify(String pikForm,
			String pvkForm, String zoneNo, String zoneNo2, String cardNo,
			String pinBlock, String flag, String offset, String cardType) throws ParmErrorException {
		// The request fills IcbcOffsetBean with the same fields and checks as IcbcOffsetVerify.
		// The API name is the only difference in what is sent.
		String[] array = { "8996" };

		IcbcOffsetBean message = new IcbcOffsetBean();
		message.setApiName("MainframeOffset.verify");
		message.setPikform(pikForm);
		message.setPvkform(pvkForm);
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(zoneNo2, 5)) {
			return array;
		}
		message.setZoneno2(zoneNo2);

		message.setCardno(cardNo);
		
		if (!GF.verifyHex(pinBlock)) {
			return array;
		}
		message.setPinblock(pinBlock);
		message.setFlag(flag);
		message.setOffset(offset);
		message.setCardType(cardType);

		message = (IcbcOffsetBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			array[0] = message.getReturnCode();
		}
		// Only the return code comes back, as {"8996"}, {"8999"} or {code}.
		return array;
	}

	/**
	 * 根据卡号、新卡号、偏移量等，生成新的偏移量。
	 * 
	 * @param pikForm
	 * @param pvkForm
	 * @param cardNo
	 * @param newCardNo
	 * @param zoneNo
	 * @param zoneNo2
	 * @param offset
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] value:offset		
	 */
	public static String[] changeCardButPass(String pikForm, String pvkForm,
			String cardNo, String newCardNo, String zoneNo, String zoneNo2,
			String offset, String flag) throws ParmErrorException {
		// Both card numbers are set before validation starts, and neither is checked.
		String[] array = { "8996" };

		ChangeCardBean message = new ChangeCardBean();
		message.setApiName("ChangeCardButPass");
		
		message.setPikform(pikForm);
		message.setPvkform(pvkForm);
		
		message.setCardno(cardNo);
		message.setNewCardNo(newCardNo);
		// The zone numbers are the only validated arguments; either one failing returns {"8996"}
		// without contacting the device.
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(zoneNo2, 5)) {
			return array;
		}
		message.setZoneno2(zoneNo2);
		
		message.setOffset(offset);
		
		message.setFlag(flag);

		message = (ChangeCardBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The new offset comes from the reply and is filled only for a normal code, giving
				// {code, offset} or {code, null}.
				array[1] = message.getOffset();
			}
		}
		return array;
	}	
	
	/**
	 * 对称算法解密（PKCS5填充）
	 * 
	 * @param in 需要解密的密文
	 * @param dekForm
	 * @param zoneNo
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] value:解密后的明文-Hex		
	 */
	public static String[] decDataPkcs5(String in, String dekForm,
			String zoneNo, String flag) throws ParmErrorException {
		// zoneNo is checked before the ciphertext `in` here. The X9.23 and ECB variants check `in`
		// first, with the same outcome on failure.
		String[] array = { "8996" };

		DataPkcs5Bean message = new DataPkcs5Bean();
		message.setApiName("DataPkcs5Bean.dec");
		
		message.setDekForm(dekForm);
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneNo(zoneNo);

		// `in` must pass GF.verifyHex, so the ciphertext travels as a hex string.
		if (!GF.verifyHex(in)) {
			return array;
		}
		message.setIn(in);
		
		message.setFlag(flag);

		message = (DataPkcs5Bean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The plaintext is returned as the reply's out field, unchanged.
				array[1] = message.getOut();	
			}			
		}
		
		return array;
	}

	/**
	 * 对称算法解密（X9.23填充）
	 * 
	 * @param dekForm
	 * @param zoneNo
	 * @param in 需要解密的密文
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0]--returnCode
	 * array[1] value:解密后的明文		
	 */
	public static String[] decDataX923(String dekForm, String zoneNo, String in,
			String flag) throws ParmErrorException {
		// Argument order differs from decDataPkcs5: dekForm and zoneNo come before `in`. Callers
		// must match each signature exactly, because all three are Strings and a swap would still
		// compile.
		String[] array = { "8996" };

		DataX923Bean message = new DataX923Bean();
		message.setApiName("DataX923Bean.dec");
		message.setDekForm(dekForm);
		// The ciphertext is validated before the zone number, so a bad `in` returns before zoneNo
		// is looked at.
		if (!GF.verifyHex(in)) {
			return array;
		}
		message.setIn(in);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneNo(zoneNo);
		
		message.setFlag(flag);

		message = (DataX923Bean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				array[1] = message.getOut();	
			}		
		}
		
		return array;
	}

	/**
	 * ECB不带填充数据解密。
	 * 
	 * @param dekForm
	 * @param zoneNo
	 * @param in
	 * @param flag
	 * @return 
	 * 
	 * String[] array:
	 * array[0]--returnCode
	 * array[1] value:解密后的明文		
	 */
	public static String[] decipherECB(String dekForm, String zoneNo,
			String in, String flag) throws ParmErrorException {
		String[] array = { "8996" };

		DataEcbNoPBean message = new DataEcbNoPBean();
		// The bean type is shared with encipherECB. Only this API name, versus
		// "EncDataEcbNoP.generate", tells the request to decrypt.
		message.setApiName("DecDataEcbNoP.generate");
		message.setDekForm(dekForm);
		if (!GF.verifyHex(in)) {
			return array;
		}
		message.setIn(in);
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneNo(zoneNo);
		
		message.setFlag(flag);

		message = (DataEcbNoPBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// As in the other data methods, a rejected code leaves slot 1 null rather than an
				// empty string.
				array[1] = message.getOut();	
			}		
		}

		return array;
	}

	/**
	 * 验证动态口令。
	 * 
	 * @param cardNo
	 * @param passCipher
	 * @param passClear
	 * @param type
	 * @param pikFrom
	 * @return 
	 * String[] array:
	 * array[0]--returnCode
	 */
	public static String[] dynamicVCodeVerify(String cardNo, String passCipher,
			String passClear, int type, String pikFrom) throws ParmErrorException {
		// No argument is validated, so this method never returns "8996". The outcomes are {"8999"}
		// or {code}.
		String[] array = new String[1];

		DynamicVerifyBean message = new DynamicVerifyBean();
		message.setApiName("DynamicVerify.verify");
		message.setCardNo(cardNo);
		message.setPassCipher(passCipher);
		message.setPassClear(passClear);
		// type is an int and is copied straight into the bean without a range check.
		message.setType(type);
		message.setPikfrom(pikFrom);

		message = (DynamicVerifyBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			// The empty starting array is replaced by a new one-slot array holding the reply code.
			array = new String[] {message.getReturnCode() };
		}
		return array;
	}

	/**
	 * 生成动态口令。
	 * 
	 * @param type
	 * @param passLen 动态口令长度
	 * @param cardNo
	 * @return array[0]--returnCode
	 * 		   array[1]--passClear	生成的动态口令明文
	 *         array[2]--passCipher 加密后的密文
	 */
	public static String[] dynamicVerifyCode(int type, int passLen, String cardNo) throws ParmErrorException {
		// No validation happens here either; passLen and type are passed as given, including zero
		// or negative values.
		String[] rtnValue = new String[1];

		DynamicVerifyBean message = new DynamicVerifyBean();
		message.setApiName("DynamicVerify.generate");
		message.setType(type);
		message.setPassLen(passLen);
		message.setCardNo(cardNo);

		message = (DynamicVerifyBean) Communication.travel(message);
		if (message == null) {
			rtnValue[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			// Three slots are allocated: a normal reply gives {code, passClear, passCipher}, and
			// otherwise slots 1 and 2 stay null.
			rtnValue = new String[3];
			rtnValue[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				rtnValue[1] = message.getPassClear();
				rtnValue[2] = message.getPassCipher();
			}	
		}
		return rtnValue;
	}

	/**
	 * 对称算法加密（PKCS5填充）
	 * 
	 * @param in 需要加密的明文
	 * @param dekForm
	 * @param zoneNo
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0]--returnCode
	 * array[1] value:加密后的密文		
	 */
	public static String[] encDataPkcs5(String in, String dekForm,
			String zoneNo, String flag) throws ParmErrorException {
		// This is the encrypting counterpart of decDataPkcs5, with the same argument order and
		// checks; only the API name ends in ".enc" instead of ".dec".
		String[] array = { "8996" };

		DataPkcs5Bean message = new DataPkcs5Bean();
		message.setApiName("DataPkcs5Bean.enc");
		
		message.setDekForm(dekForm);
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		
		message.setZoneNo(zoneNo);

		// The plaintext must also pass GF.verifyHex, so data to encrypt is supplied as hex.
		if (!GF.verifyHex(in)) {
			return array;
		}
		message.setIn(in);
		
		message.setFlag(flag);

		message = (DataPkcs5Bean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The ciphertext from the reply's out field fills slot 1 only for a normal code.
				array[1] = message.getOut();
			}		
		}
		return array;
	}

	/**
	 * 对称算法加密（X9.23填充）
	 * 
	 * @param dekForm
	 * @param zoneNo
	 * @param in 需要加密的明文
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0]--returnCode
	 * array[1] value:加密后的密文
	 */
	public static String[] encDataX923(String dekForm, String zoneNo, String in,
			String flag) throws ParmErrorException {
		// The method mirrors decDataX923: `in` is checked before zoneNo, and only the API name
		// differs.
		String[] array = { "8996" };

		DataX923Bean message = new DataX923Bean();
		message.setApiName("DataX923Bean.enc");
		message.setDekForm(dekForm);
		if (!GF.verifyHex(in)) {
			return array;
		}
		message.setIn(in);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneNo(zoneNo);
		
		message.setFlag(flag);

		message = (DataX923Bean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The result is {code, ciphertext} on a normal code and {code, null} on any other
				// code.
				array[1] = message.getOut();
			}			
		}

		return array;
	}

	/**
	 * ECB不带填充数据加密。
	 * 
	 * @param dekForm
	 * @param zoneNo
	 * @param in 加密的明文
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] value:returnCode
	 * array[1] value:加密后的密文		
	 */
	public static String[] encipherECB(String dekForm, String zoneNo,
			String in, String flag) throws ParmErrorException {
		// This is the encrypting counterpart of decipherECB, on the same DataEcbNoPBean. Without
		// padding, any length requirement on `in` is left to the device.
		String[] array = { "8996" };

		DataEcbNoPBean message = new DataEcbNoPBean();
		message.setApiName("EncDataEcbNoP.generate");
		message.setDekForm(dekForm);
		if (!GF.verifyHex(in)) {
			return array;
		}
		message.setIn(in);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneNo(zoneNo);
		message.setFlag(flag);

		message = (DataEcbNoPBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// Slot 1 takes the reply's out field when isReturnCodeNormal accepts the code.
				array[1] = message.getOut();
			}			
		}

		return array;
	}

	/**
	 * 生成网银密码偏移量
	 * 
	 * @param encPin
	 * @param zpkForm
	 * @param pvkForm
	 * @param zoneNo
	 * @param tValue
	 * @param sValue
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0]--returnCode
	 * array[1] value:rtnOffset	偏移量		
	 */
	public static String[] generateFovaEbankPWD(String encPin,
			String zpkForm, String pvkForm, String zoneNo, String tValue,
			String sValue, String flag) throws ParmErrorException {
		// zpkForm and pvkForm are set without checks. The checks then run in order: zoneNo,
		// encPin, tValue, sValue, and the first failure returns {"8996"}.
		String[] array = { "8996" };

		FovaEbankBean message = new FovaEbankBean();
		message.setApiName("FovaEbank.generate");
		message.setZpkForm(zpkForm);
		message.setPvkForm(pvkForm);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		
		message.setZoneNo(zoneNo);
		
		// encPin is checked with GF.verifyBase64, unlike most PIN inputs in this class, which use
		// GF.verifyHex.
		if (!GF.verifyBase64(encPin)) {
			return array;
		}
		message.setEncPin(encPin);
		
		// Both tValue and sValue must pass GF.verifyHex before they are set under the bean's T and
		// S fields.
		if (!GF.verifyHex(tValue)) {
			return array;
		}
		message.setT(tValue);
		
		if (!GF.verifyHex(sValue)) {
			return array;
		}
		message.setS(sValue);
		
		message.setFlag(flag);

		message = (FovaEbankBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The offset is read from getRtnOffset and returned as {code, offset} for a normal
				// code.
				array[1] = message.getRtnOffset();
			}	
		}
		return array;
	}

	/**
	 * ISO0密码转换
	 * 
	 * @param flag1
	 * @param bin
	 * @param cardNo
	 * @param pinBlock
	 * @param zoneNo2
	 * @param flag
	 * @param iso
	 * @return 
	 * String[] array:
	 * array[0]--returnCode
	 * array[1] value:pinBlock	
	 */
	public static String[] icbcPtrIso012(String flag1, String bin,
			String cardNo, String pinBlock, String zoneNo2, String flag,
			String iso) throws ParmErrorException {
		// Only pinBlock and zoneNo2 are validated; flag1, bin, cardNo, flag and iso are copied
		// without checks.
		String[] array = { "8996" };

		IcbcPtrIso012Bean message = new IcbcPtrIso012Bean();
		message.setApiName("IcbcPtrIso012");
		message.setFlag1(flag1);
		message.setBin(bin);
		message.setCardno(cardNo);
		
		if (!GF.verifyHex(pinBlock)) {
			return array;
		}
		message.setPinblock(pinBlock);
		
		// No first zone number is taken; zoneNo2 alone gets the GF.verifyNumber check with 5.
		if (!GF.verifyNumber(zoneNo2, 5)) {
			return array;
		}
		message.setZoneno2(zoneNo2);
		
		message.setFlag(flag);
		message.setIso(iso);

		message = (IcbcPtrIso012Bean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
							// As in IcbcPtrIso0, the result is getPinblock2 from the reply, not
							// the block that was sent.
							array[1] = message.getPinblock2();
			}
		}
		
		return array;
	}

	/**
	 * 随机生成密码，返回其密文。
	 * 
	 * @param flag1      
	 * @param cardNo
	 * @param pinLength
	 * @param zoneNo2
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0]--returnCode
	 * array[1] value:pinBlock		
	 */
	public static String[] icbcRanPinblock0(String flag1, String cardNo,
			int pinLength, String zoneNo2, String flag) throws ParmErrorException {
		// The array starts empty, and "8996" is written only when zoneNo2 fails.
		String[] array = new String[1];

		IcbcRanPinblock0Bean message = new IcbcRanPinblock0Bean();
		message.setApiName("IcbcRanPinblock0");
		
		message.setFlag1(flag1);
		message.setCardno(cardNo);
		// pinLength is an int and is passed through without any range check in this method.
		message.setPinlength(pinLength);
		if (!GF.verifyNumber(zoneNo2, 5)) {
			array[0] = "8996";
			return array;
		}
		message.setZoneno2(zoneNo2);
		message.setFlag(flag);

		message = (IcbcRanPinblock0Bean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
							// Slot 1 holds getPinblock2 from the reply for a normal code;
							// otherwise it is null.
							array[1] = message.getPinblock2();
			}
		}

		return array;
	}

	/**
	 * 用于生成主密钥APRC
	 * 
	 * @param keyForm
	 * @param zoneNo 未使用
	 * @param pan
	 * @param panSeq
	 * @param arqc
	 * @param data
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] value:Arpc		
	 */
	public static String[] masterArpcGen(String keyForm, String zoneNo,
			String pan, String panSeq, String arqc, String data, String flag) throws ParmErrorException {
		// keyForm is set unchecked. The checks are pan with GF.verifyNumber and no length, panSeq
		// with 2, arqc hex with 16 and data hex with 4.
		String[] array = { "8996" };

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("master.ChipSafe.arpc");
		message.setKeyForm(keyForm);
		
		if (!GF.verifyNumber(pan)) {
			return array;
		}
		message.setPan(pan);
		if (!GF.verifyNumber(panSeq, 2)) {
			return array;
		}
		message.setPanSeq(panSeq);
		
		if (!GF.verifyHex(arqc, 16)) {
			return array;
		}
		message.setArqc(arqc);
		// data is bounded with 4 here, while the ARQC verify methods check data with the
		// one-argument verifyHex.
		if (!GF.verifyHex(data, 4)) {
			return array;
		}
		message.setData(data);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The computed cryptogram is read from getRtnResult, the same getter used by every
				// ChipSafe method that returns data.
				array[1] = message.getRtnResult();
			}	
		}
		
		return array;
	}

	/**
	 * 用于验证主密钥ARQC
	 * 
	 * @param keyForm
	 * @param zoneNo
	 * @param pan
	 * @param panSeq
	 * @param atc
	 * @param un
	 * @param arqc
	 * @param data
	 * @param flag
	 * @return array[0] -- returnCode
	 */
	public static String[] masterArqcVerify(String keyForm, String zoneNo,
			String pan, String panSeq, String atc, String un, String arqc,
			String data, String flag) throws ParmErrorException {
		// Seven checks run in order: zoneNo, pan, panSeq, atc, un, arqc and data. The first
		// failure returns {"8996"} and skips travel.
		String[] array = { "8996" };

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("master.ChipSafe.arqc");
		message.setKeyForm(keyForm);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(pan)) {
			return array;
		}
		message.setPan(pan);
		if (!GF.verifyNumber(panSeq, 2)) {
			return array;
		}
		message.setPanSeq(panSeq);
		if (!GF.verifyHex(atc, 4)) {
			return array;
		}
		message.setAtc(atc);
		// un is checked with 8 and atc with 4, while arqc and data below use the one-argument
		// GF.verifyHex.
		if (!GF.verifyHex(un, 8)) {
			return array;
		}
		message.setUn(un);
		if (!GF.verifyHex(arqc)) {
			return array;
		}
		message.setArqc(arqc);
		if (!GF.verifyHex(data)) {
			return array;
		}
		message.setData(data);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			// A verify reports its result only through the return code in slot 0.
			array[0] = message.getReturnCode();
		}
		return array;
	}

	/**
	 * 用于生成nsiccs APRC，参数不做校验
	 * 
	 * @param keyForm
	 * @param zoneNo
	 * @param pan
	 * @param panSeq
	 * @param atc
	 * @param arqc
	 * @param arc
	 * @param flag
	 * @return
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] value:Arpc
	 */
	public static String[] nsiccsArpcGen(String keyForm, String zoneNo,
			String pan, String panSeq, String atc, String arqc, String arc,
			String flag) throws ParmErrorException {
		// Nothing is validated before sending, so "8996" never appears in the result. The array
		// starts empty and receives "8999" or the reply.
		String[] array = new String[1];

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("nsiccs.ChipSafe.arpc");
		message.setKeyForm(keyForm);
		// Every argument is copied straight onto the bean, including zoneNo, which the master and
		// pboc paths check first.
		message.setZoneno(zoneNo);
		message.setPan(pan);
		message.setPanSeq(panSeq);
		message.setAtc(atc);
		message.setArqc(arqc);
		message.setArc(arc);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// For a normal code the ARPC from getRtnResult fills slot 1, giving {code, arpc}.
				array[1] = message.getRtnResult();
			}
		}

		return array;
	}

	/**
	 * 用于验证nsiccs ARQC，参数不做校验
	 * 
	 * @param keyForm
	 * @param zoneNo
	 * @param pan
	 * @param panSeq
	 * @param atc
	 * @param arqc
	 * @param data
	 * @param flag
	 * @return array[0] -- returnCode
	 */
	public static String[] nsiccsArqcVerify(String keyForm, String zoneNo,
			String pan, String panSeq, String atc, String arqc, String data,
			String flag) throws ParmErrorException {
		// As with nsiccsArpcGen, no GF checks run; the outcomes are {"8999"} or {code}.
		String[] array = new String[1];

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("nsiccs.ChipSafe.arqc");
		message.setKeyForm(keyForm);
		message.setZoneno(zoneNo);
		message.setPan(pan);
		message.setPanSeq(panSeq);
		message.setAtc(atc);
		message.setArqc(arqc);
		message.setData(data);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			// A new one-slot array replaces the empty initial one, so a blank return code would
			// still be returned as given.
			array = new String[] { message.getReturnCode() };
		}
		return array;
	}

	/**
	 * 用于生成PBOC密钥APRC
	 * 
	 * @param keyForm
	 * @param zoneNo
	 * @param pan
	 * @param panSeq
	 * @param atc
	 * @param arqc
	 * @param arc
	 * @param flag
	 * @return
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] value:Arpc
	 */
	public static String[] pbocArpcGen(String keyForm, String zoneNo,
			String pan, String panSeq, String atc, String arqc, String arc,
			String flag) throws ParmErrorException {
		// This method checks more fields than the other ARPC methods: zoneNo, pan, panSeq with 2,
		// atc with 4, arqc with 16 and arc with 4, in that order.
		String[] array = { "8996" };

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("pboc.ChipSafe.arpc");
		
		message.setKeyForm(keyForm);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(pan)) {
			return array;
		}
		message.setPan(pan);
		if (!GF.verifyNumber(panSeq,2)) {
			return array;
		}
		message.setPanSeq(panSeq);
		
		if (!GF.verifyHex(atc,4)) {
			return array;
		}
		message.setAtc(atc);
		if (!GF.verifyHex(arqc,16)) {
			return array;
		}
		message.setArqc(arqc);
		// arc is bounded with 4 here, while visaArpcGen checks arc with the one-argument
		// verifyHex.
		if (!GF.verifyHex(arc,4)) {
			return array;
		}
		message.setArc(arc);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The ARPC comes from getRtnResult and is returned only with a normal code.
				array[1] = message.getRtnResult();
			}	
		}
		return array;
	}

	/**
	 * 用于验证PBOC ARQC
	 * 
	 * @param keyForm
	 * @param zoneNo
	 * @param pan
	 * @param panSeq
	 * @param atc
	 * @param arqc
	 * @param data
	 * @param flag
	 * @return array[0] -- returnCode
	 */
	public static String[] pbocArqcVerify(String keyForm, String zoneNo,
			String pan, String panSeq, String atc, String arqc, String data,
			String flag) throws ParmErrorException {
		// The checks match masterArqcVerify except that no un is taken: zoneNo, pan, panSeq, atc
		// with 4, then arqc and data without a length.
		String[] array = { "8996" };

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("pboc.ChipSafe.arqc");
		
		message.setKeyForm(keyForm);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(pan)) {
			return array;
		}
		message.setPan(pan);
		if (!GF.verifyNumber(panSeq, 2)) {
			return array;
		}
		message.setPanSeq(panSeq);
		if (!GF.verifyHex(atc,4)) {
			return array;
		}
		message.setAtc(atc);
		if (!GF.verifyHex(arqc)) {
			return array;
		}
		message.setArqc(arqc);
		if (!GF.verifyHex(data)) {
			return array;
		}
		message.setData(data);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			// Only the return code is reported back to the caller.
			array[0] = message.getReturnCode();
		}
		return array;
	}

	/**
	 * 用于生成PBOC脚本MAC
	 * 
	 * @param keyForm
	 * @param zoneNo
	 * @param pan
	 * @param panSeq
	 * @param atc
	 * @param arqc
	 * @param data
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] value:Mac		
	 */
	public static String[] pbocMacGen(String keyForm, String zoneNo,
			String pan, String panSeq, String atc, String arqc, String data,
			String flag) throws ParmErrorException {
		// pbocArpcGen checks atc with 4, but here atc uses the one-argument GF.verifyHex; arqc
		// keeps its 16 bound.
		String[] array = { "8996" };

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("pboc.ChipSafe.scriptMac");
		
		message.setKeyForm(keyForm);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(pan)) {
			return array;
		}
		message.setPan(pan);
		if (!GF.verifyNumber(panSeq,2)) {
			return array;
		}
		message.setPanSeq(panSeq);
		
		if (!GF.verifyHex(atc)) {
			return array;
		}
		message.setAtc(atc);
		if (!GF.verifyHex(arqc,16)) {
			return array;
		}
		message.setArqc(arqc);
		// data has no length argument, so script data of varying size passes as long as verifyHex
		// accepts it.
		if (!GF.verifyHex(data)) {
			return array;
		}
		message.setData(data);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The MAC comes back through the same getRtnResult getter that the ARPC methods
				// use.
				array[1] = message.getRtnResult();
			}	
		}
		return array;
	}

	/**
	 * 生成随机密码
	 * 
	 * @param pikFrom
	 * @param cardNo
	 * @param zoneNo
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] -- savePass			
	 * array[2] -- printPass	
	 */
	public static String[] randomPassGenerate(String pikFrom, String cardNo,
			String zoneNo, String flag) throws ParmErrorException {
		// The array starts empty. pikFrom, cardNo and flag are set before the only check, which is
		// on zoneNo.
		String[] array = new String[1];

		RandomPassBean message = new RandomPassBean();
		message.setApiName("RandomPass.generate");
		
		message.setPikfrom(pikFrom);
		message.setCardNo(cardNo);
		message.setFlag(flag);
		if (!GF.verifyNumber(zoneNo, 5)) {
			array[0] = "8996";
			return array;
		}
		message.setZoneNo(zoneNo);

		message = (RandomPassBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			// A normal reply gives {code, savePass, printPass}; any other code leaves both
			// password slots null.
			array = new String[3];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				array[1] = message.getSavePass();
				array[2] = message.getPrintPass();
			}		
		}

		return array;
	}

	/**
	 * 网银密码校验
	 * 
	 * @param encPin
	 * @param zpkForm
	 * @param pvkForm
	 * @param zoneNo
	 * @param tValue
	 * @param sValue
	 * @param savePwd	原保存口令密文。
	 * @param flag
	 * @return array[0] -- returnCode
	 */
	public static String[] verifyFovaEbankPWD(String encPin,
			String zpkForm, String pvkForm, String zoneNo, String tValue,
			String sValue, String savePwd, String flag) throws ParmErrorException {
		// The checks run in order: zoneNo, encPin, tValue, sValue and savePwd. The first failure
		// returns {"8996"} before travel.
		String[] array = { "8996" };

		FovaEbankBean message = new FovaEbankBean();
		message.setApiName("FovaEbank.verify");
		
		message.setZpkForm(zpkForm);
		message.setPvkForm(pvkForm);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneNo(zoneNo);
		
		if (!GF.verifyBase64(encPin)) {
			return array;
		}
		message.setEncPin(encPin);
		
		if (!GF.verifyHex(tValue)) {
			return array;
		}
		message.setT(tValue);
		if (!GF.verifyHex(sValue)) {
			return array;
		}
		
		message.setS(sValue);
		// savePwd, the stored ciphertext, is validated with GF.verifyBase64 like encPin, not as
		// hex.
		if (!GF.verifyBase64(savePwd)) {
			return array;
		}
		
		message.setSavePwd(savePwd);
		message.setFlag(flag);

		message = (FovaEbankBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			// The comparison result is conveyed only by the return code.
			array[0] = message.getReturnCode();
		}

		return array;
	}

	/**
	 * 用于生成VISA ARPC
	 * 
	 * @param keyForm
	 * @param zoneNo
	 * @param pan
	 * @param panSeq
	 * @param arqc
	 * @param arc
	 * @param flag
	 * @return 
	 * String[] array:
	 * array[0] -- returnCode
	 * array[1] value:Arpc		
	 */
	public static String[] visaArpcGen(String keyForm, String zoneNo,
			String pan, String panSeq, String arqc, String arc, String flag) throws ParmErrorException {
		// The checks are zoneNo, pan with no length, panSeq with 2, and then arqc and arc with the
		// one-argument GF.verifyHex.
		String[] array = { "8996" };

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("visa.ChipSafe.arpc");
		
		message.setKeyForm(keyForm);
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(pan)) {
			return array;
		}
		message.setPan(pan);
		
		if (!GF.verifyNumber(panSeq, 2)) {
			return array;
		}
		message.setPanSeq(panSeq);
		
		if (!GF.verifyHex(arqc)) {
			return array;
		}
		message.setArqc(arqc);
		
		if (!GF.verifyHex(arc)) {
			return array;
		}
		message.setArc(arc);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			String returnCode = message.getReturnCode();
			array = new String[2];
			array[0] = returnCode;
			if(AbstractHsmCmd.isReturnCodeNormal(returnCode)){
				// The ARPC from getRtnResult is returned in slot 1 when isReturnCodeNormal accepts
				// the code.
				array[1] = message.getRtnResult();
			}	
		}
		return array;
	}

	/**
	 * 用于验证VISA ARQC
	 * 
	 * @param keyForm
	 * @param zoneNo
	 * @param pan
	 * @param panSeq
	 * @param arqc
	 * @param data
	 * @param flag
	 * @return array[0] -- returnCode
	 */
	public static String[] visaArqcVerify(String keyForm, String zoneNo,
			String pan, String panSeq, String arqc, String data, String flag) throws ParmErrorException {
		// The checks are zoneNo, pan, panSeq with 2, then arqc and data with the one-argument
		// GF.verifyHex. Unlike the pboc variant, no atc is taken.
		String[] array = { "8996" };

		ChipSafeBean message = new ChipSafeBean();
		message.setApiName("visa.ChipSafe.arqc");
		
		message.setKeyForm(keyForm);
		
		if (!GF.verifyNumber(zoneNo, 5)) {
			return array;
		}
		message.setZoneno(zoneNo);
		
		if (!GF.verifyNumber(pan)) {
			return array;
		}
		message.setPan(pan);
		if (!GF.verifyNumber(panSeq,2)) {
			return array;
		}
		message.setPanSeq(panSeq);
		
		if (!GF.verifyHex(arqc)) {
			return array;
		}
		message.setArqc(arqc);
		if (!GF.verifyHex(data)) {
			return array;
		}
		message.setData(data);
		message.setFlag(flag);

		message = (ChipSafeBean) Communication.travel(message);
		if (message == null) {
			array[0] = "8999";
		} else {
			// As with the other verifies, the caller learns the outcome only from slot 0.
			array[0] = message.getReturnCode();
		}
		return array;
	}
}
