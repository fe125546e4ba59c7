/*
 * Keeps seven string fields of one request in the inherited map, and each getter and setter reads
 * or writes one key unchanged. The constructor and clean put the same keys with null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbankpTransferBean extends TranMessageBean {
	/**
	 * Name string only; this class never applies it itself.
	 */
	public static final String TRANSFER = "EbankpTransfer.transfer";

	public EbankpTransferBean() {
		super();
		// Putting null up front means each key exists before any setter runs. clean repeats this
		// list after the base reset.
		map.put("brno", null);
		map.put("workdate", null);
		map.put("workface", null);
		map.put("cardno", null);
		map.put("flag", null);
		map.put("pinBlock", null);
		map.put("redecpass", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("brno", null);
		map.put("workdate", null);
		map.put("workface", null);
		map.put("cardno", null);
		map.put("flag", null);
		map.put("pinBlock", null);
		map.put("redecpass", null);
	}

	public String getBrno() {
		return map.get("brno");
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public String getFlag() {
		return map.get("flag");
	}

	public String getPinBlock() {
		return map.get("pinBlock");
	}

	public String getWorkdate() {
		return map.get("workdate");
	}

	public String getWorkface() {
		return map.get("workface");
	}

	/**
	 * Reads the redecpass key that setRedecpass writes.
	 */
	public String getredecpass() {
		return map.get("redecpass");
	}

	public void setBrno(String brno) {
		map.put("brno", brno);
	}

	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public void setPinBlock(String pinBlock) {
		map.put("pinBlock", pinBlock);
	}

	public void setRedecpass(String redecpass) {
		map.put("redecpass", redecpass);
	}

	public void setWorkdate(String workdate) {
		map.put("workdate", workdate);
	}

	public void setWorkface(String workface) {
		map.put("workface", workface);
	}

}
