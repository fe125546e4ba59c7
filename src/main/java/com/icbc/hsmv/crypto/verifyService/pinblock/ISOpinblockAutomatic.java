/*
 * Pin block holder with added brno, workface, zoneno and workdate fields, created only from inside
 * this package.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

public class ISOpinblockAutomatic extends Pinblock {

	private String brno; // 机构号
	private String workdate; // 交易日期
	private String workface; // 工作面
	private String zoneno; // 终端号--交易区域

	/**
	 * workdate is not set here and stays null until setWorkdate is called; zoneno is its own
	 * field, separate from the inherited tranzoneno, which stays null.
	 */
	ISOpinblockAutomatic(String isoPinblockAutomaic, String pikFrom, String workface, String zoneno, String brno) {
		this.pinblock = isoPinblockAutomaic;
		this.pikFrom = pikFrom;
		this.workface = workface;
		this.zoneno = zoneno;
		this.brno = brno;
	}

	/**
	 * 返回给定ISOpinblock的密码块
	 * 
	 * @param isOpinblock
	 * @return String isOpinblock的密码块
	 */
	public String ISOpinblockAutomaticToISOpinblock(ISOpinblock isOpinblock) {
		return isOpinblock.getPinblock();
	}

	public String getBrno() {
		return brno;
	}

	public String getWorkdate() {
		return workdate;
	}

	public String getWorkface() {
		return workface;
	}

	public String getZoneno() {
		return zoneno;
	}

	public void setBrno(String brno) {
		this.brno = brno;
	}

	public void setWorkdate(String workdate) {
		this.workdate = workdate;
	}

	public void setWorkface(String workface) {
		this.workface = workface;
	}

	public void setZoneno(String zoneno) {
		this.zoneno = zoneno;
	}
}
