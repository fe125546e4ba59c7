/*
 * Holds five key-management text fields that travel as one semicolon-separated string. The string
 * constructor splits that string, and toString joins the fields back in the same order. Input that
 * does not give exactly five parts, or a field that is null or contains a semicolon, is replaced
 * by a single space.
 */
package com.icbc.hsm.software.parms.icbc;

/**
 * 密钥管理信息
 */
public class KeyManagementInformation {
	private String keyName;			//密钥名称
	private String keyId;			//密钥编号
	private String owner;			//所有人信息
	private String startDate;		//密钥起始日期
	private String expiredDate;		//密钥过期日期
	
	public KeyManagementInformation(String rawinfo) {
		String[] info = rawinfo.split(";");
		// String.split drops trailing empty strings, so for example "a;b;c;d;" gives four parts
		// and takes this branch.
		if(info.length != 5) {
			//格式错误
			keyName = " ";
			keyId = " ";
			owner = " ";
			startDate = " ";
			expiredDate = " ";
		}else {
			keyName = info[0];
			keyId = info[1];
			owner = info[2];
			startDate = info[3];
			expiredDate = info[4];
		}
	}
	
	public KeyManagementInformation(String keyName, String keyId, String owner, String startDate, String expiredDate) {
		// A semicolon would add a field to the toString form, so such values are blanked.
		if(keyName == null || keyName.indexOf(";") != -1) {
			this.keyName = " ";
		}else {
			this.keyName = keyName;
		}
		
		if(keyId == null || keyId.indexOf(";") != -1) {
			this.keyId = " ";
		}else {
			this.keyId = keyId;
		}
		
		if(owner == null || owner.indexOf(";") != -1) {
			this.owner = " ";
		}else {
			this.owner = owner;
		}
		
		if(startDate == null || startDate.indexOf(";") != -1) {
			this.startDate = " ";
		}else {
			this.startDate = startDate;
		}
		
		if(expiredDate == null || expiredDate.indexOf(";") != -1) {
			this.expiredDate = " ";
		}else {
			this.expiredDate = expiredDate;
		}
	}
	
	public String getExpiredDate() {
		return expiredDate;
	}

	@Override
	public String toString() {
		return (keyName+";"+keyId+";"+owner+";"+startDate+";"+expiredDate);
	}
}
