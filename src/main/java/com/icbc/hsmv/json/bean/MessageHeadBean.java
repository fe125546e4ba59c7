/*
 * Holds a single message IP string; length() returns that string's length and throws
 * NullPointerException when the IP is null.
 */
package com.icbc.hsmv.json.bean;

public class MessageHeadBean {
	
	private String messageIp;

	public MessageHeadBean(String messageIp) {
		super();
		this.messageIp = messageIp;
	}
	
	public String getMessageIp(){
		return this.messageIp;
	}
	
	public int length(){
		return this.messageIp.length();
	}
	
	public void setMessageIp(String messageIp){
		this.messageIp = messageIp;
	}

}
