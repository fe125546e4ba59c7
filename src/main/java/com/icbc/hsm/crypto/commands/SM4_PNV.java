/*
 * Builds the request message for the SM4_PNV command from checked fields and reads its reply head.
 * Each setter checks one input and returns false when it refuses it, and it stores a four-digit
 * zero-padded length beside each variable field. getCommandinByte refuses to build until every
 * field is set and the saved password has a usable PVK. It then lays the text fields around the 16
 * raw IV bytes. setResponse reads only the common head.
 */
package com.icbc.hsm.crypto.commands;

public class SM4_PNV extends AbstractHsmCmd {

	private String pik = null;
	private String despvk = null;
	private String sm4pvk = null;
	/**
	 * Raw bytes from setIV, always 16 long; the only binary part of the request, placed between
	 * the two text halves.
	 */
	private byte[] iv = null;
	private String dataLength = null;
	private String data = null;
	private String idLength = null;
	private String id = null;
	/**
	 * Set together with savedPWD by setSavedPWD, so once accepted it is always 0028, 0096 or 0064.
	 */
	private String savedPWDLength = null;
	private String savedPWD = null;
	
	public SM4_PNV() {
		super();
		CMDID = "SM4_PNV";
	}

	@Override
	public byte[] getCommandinByte() {
		// Results of an earlier build or reply are cleared first, so a refused build leaves no old
		// return code behind.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		if (header == null || pik == null || despvk == null || sm4pvk == null || 
				iv == null || dataLength == null || data == null || idLength == null ||
				id == null || savedPWDLength == null) {
			return null;
		}

		// a saved password of a given length needs the matching PVK to be present
		if(savedPWD == null) {
			return null;
		}else if(savedPWD.length() == 96) {
			if(despvk.equalsIgnoreCase(HsmCmdConstant.EMPTYDESKEY)) {
				return null;
			}
		}else if(savedPWD.length() == 64) {
			if(sm4pvk.equalsIgnoreCase(HsmCmdConstant.EMPTYSM4KEY)) {
				return null;
			}
		}

		// Order on the wire is header, command id, PIK, DES PVK, SM4 PVK, the IV bytes, then the
		// length-prefixed fields; for example, data "QUJD" is sent as 0004QUJD.
		String header1 = header + CMDID + pik + despvk + sm4pvk;
		String header2 = dataLength + data + idLength + id + savedPWDLength + savedPWD;

		requestData = new byte[header1.length() + iv.length + header2.length()];

		// A request longer than 8192 bytes is refused with null.
		if (requestData.length > 8192) {
			return null;
		}
		// The character count is used as the byte count, so each text field must hold single-byte
		// characters for the offsets to line up.
		System.arraycopy(header1.getBytes(), 0, requestData, 0, header1.length());
		System.arraycopy(iv, 0, requestData, header1.length(), iv.length);

		System.arraycopy(header2.getBytes(), 0, requestData, header1.length() + iv.length, header2.length());

		return requestData;
	}

	/**
	 * The setters' results are not checked. A refused value leaves its field unchanged, which is
	 * null on a new object, and getCommandinByte then returns null.
	 */
	public void init(String header, String pik, String despvk , String sm4pvk ,byte[] iv ,String data , String id , String savedPWD) {
		setHead(CMDID);
		
		setPik(pik);
		
		setDESPvk(despvk);
		
		setSM4Pvk(sm4pvk);
		
		setIV(iv);
		
		setData(data);
		
		setID(id);
		
		setSavedPWD(savedPWD);
	}

	/**
	 * Null or empty selects the EMPTYDESKEY placeholder and returns true. Otherwise checkKeyFormat
	 * with type 2 decides, and a refused key leaves the old value in place.
	 */
	public boolean setDESPvk(String despvk) {
		boolean rtn = true;
		if (despvk == null || despvk.length() ==0) {
			this.despvk = HsmCmdConstant.EMPTYDESKEY;
			return rtn;
		}

		rtn = checkKeyFormat(2, despvk);

		if (rtn) {
			this.despvk = despvk;
			return rtn;
		} else {
			return false;
		}
	}
	
	/**
	 * Only base64-style text whose length is a multiple of four passes, and empty text fails the
	 * regex. For example, 8 characters give dataLength "0008".
	 */
	public boolean setData(String data) {
		if (data == null || data.length() % 4 != 0 || data.length() % 4 != 0
				|| !data.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
			return false;
		}
		this.dataLength = String.format("%1$04d", data.length());
		this.data = data;
		return true;
	}
	
	public boolean setID(String id) {
		// Null and empty id both give the length field "0000" and an empty id.
		if (id == null || id.length() ==0) {
			this.idLength = "0000";
			this.id = "";
		} else if (!id.matches("[a-zA-Z\\d\\p{Punct}]*")) {
			return false;
		} else {
			this.idLength = String.format("%1$04d", id.length());
			this.id = id;
		}
		return true;
	}
	
	/**
	 * Exactly 16 bytes are required, and the bytes are copied into a new array, so later changes
	 * to the caller's array do not reach the request.
	 */
	public boolean setIV(byte[] IV) {
		if (IV.length != 16) {
			return false;
		}
		this.iv = new byte[16];
		System.arraycopy(IV, 0, iv, 0, IV.length);
		return true;
	}
	
	/**
	 * Unlike the PVK setters, null is refused rather than mapped to a placeholder.
	 */
	public boolean setPik(String pik) {
		boolean rtn = true;
		if (pik == null) {
			return false;
		}
		rtn = checkKeyFormat(1, pik);

		if (rtn) {
			this.pik = pik;
			return rtn;
		} else {
			return false;
		}
	}

	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);
		returnCode = null;
		setCommonHead();
	}

	/**
	 * Works like setDESPvk, but it uses the EMPTYSM4KEY placeholder and checkKeyFormat type 1.
	 */
	public boolean setSM4Pvk(String sm4pvk) {
		boolean rtn = true;
		if (sm4pvk == null || sm4pvk.length() ==0) {
			this.sm4pvk = HsmCmdConstant.EMPTYSM4KEY;
			return rtn;
		}

		rtn = checkKeyFormat(1, sm4pvk);

		if (rtn) {
			this.sm4pvk = sm4pvk;
			return rtn;
		} else {
			return false;
		}
	}

	/**
	 * Only lengths 28, 96 and 64 are accepted. Lengths 28 and 64 must also be base64-style text,
	 * while a 96-character value is stored without a character check.
	 */
	public boolean setSavedPWD(String savedPWD) {
		if (savedPWD == null || savedPWD.length() ==0) {
			return false;
		}
		if(savedPWD.length() == 28) {
			if (savedPWD.length() % 4 != 0 || !savedPWD.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
				return false;
			}
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());
		} else if(savedPWD.length() == 96) {
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());
		} else if(savedPWD.length() == 64) {
			if (savedPWD.length() % 4 != 0 || !savedPWD.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
				return false;
			}
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());
		} else {
			return false;
		}
		this.savedPWD = savedPWD;
		return true;
	}
	
	
	@Override
	public String toString() {
		StringBuffer coutput = new StringBuffer();
		coutput.append("PNV [");
		coutput.append("head=");
		coutput.append(this.header);
		coutput.append(", ");
		coutput.append("ID=");
		coutput.append(this.CMDID);
		coutput.append(", ");
		coutput.append("pik=");
		coutput.append(this.pik);
		coutput.append(", ");
		coutput.append("despvk=");
		coutput.append(despvk);
		coutput.append(", ");
		coutput.append("sm4pvk=");
		coutput.append(sm4pvk);
		coutput.append(", ");
		coutput.append("iv=");
		coutput.append(toHex(iv));
		coutput.append(", ");
		coutput.append("dataLength=");
		coutput.append(dataLength);
		coutput.append(", ");
		coutput.append("data=");
		coutput.append(data);
		coutput.append(", ");
		coutput.append("idLength=");
		coutput.append(idLength);
		coutput.append(", ");
		coutput.append("id=");
		coutput.append(id);
		coutput.append(", ");
		coutput.append("savedPWDLength=");
		coutput.append(savedPWDLength);
		coutput.append(", ");
		coutput.append("savedPWD=");
		coutput.append(savedPWD);
		coutput.append(", ");
		coutput.append("rCode=");
		coutput.append(returnCode);
		coutput.append("] ");

		return coutput.toString();
	}
}
