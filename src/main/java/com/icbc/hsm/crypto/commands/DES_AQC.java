/*
 * Assembles a request carrying a 72-hex-digit key value, a 16-digit card number, an ATC, an ARQC,
 * a 4-hex-digit length field and raw transaction data. On reply it only checks the common header
 * and return code. Setters validate and store their inputs. getCommandinByte writes the text
 * fields followed by the data bytes into one array, and setResponse hands parsing to the inherited
 * header logic. No result value is extracted, so success is read from the return code alone.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class DES_AQC
  extends AbstractHsmCmd
{
  private String inIMKac = null;
  private String cardSn = null;
  private String atc = null;
  private String arqc = null;
  /**
   * Sent exactly as given; nothing ties this 4-hex-digit value to the actual length of data, so
   * keeping the two consistent is up to the caller.
   */
  private String dataLen = null;
  private byte[] data = null;
  public DES_AQC()
  {
    this.CMDID = "DES_AQC";
  }
  
	public boolean checkParam() {
		return false;
	}

  /**
   * Returns null when any field is unset or the total exceeds 8192 bytes. The text part after the
   * header is 7 + 72 + 16 + 4 + 16 + 4 = 119 characters, so a 10-byte header with 200 data bytes
   * gives 329 bytes.
   */
  public byte[] getCommandinByte()
   {
     this.requestData = null;
     this.rHeader = null;
     this.rBackMsg = null;
     this.returnCode = null;
     
     if ((this.header == null) || (this.inIMKac == null) || (this.cardSn == null)
       || (this.atc == null) || (this.arqc == null)
       || (this.dataLen == null) || (this.data == null))
     {
      return this.requestData;
     }
    StringBuffer str1 = new StringBuffer(128);
     StringBuffer str2 = new StringBuffer(128);
     str1.append(this.header);
    str1.append(this.CMDID);
     str1.append(this.inIMKac);
    str1.append(this.cardSn);
     str1.append(this.atc);
     str1.append(this.arqc);
     str1.append(this.dataLen);
     
     int datalenint = this.data.length;
     
    this.requestData = new byte[str1.length() + datalenint + str2.length()];
     if (this.requestData.length > 8192) {
      return null;
    }
     
    System.arraycopy(str1.toString().getBytes(), 0, this.requestData,0, str1.length());
    // The data bytes go in raw after the text fields, with no hex encoding, so the request mixes
    // character fields and a binary payload.
    System.arraycopy(this.data, 0, this.requestData, str1.length(),datalenint);
    System.arraycopy(str2.toString().getBytes(), 0, this.requestData,str1.length() + datalenint, str2.length());
    return this.requestData;
   }
  
  public void init(String header, String incomeAck, String CardSn, String Atc, String ARqc,String datalen, byte[] data) {
	//设置命令类型
	setHead(CMDID);
	//设置工作密钥密文
	setIncomeAck(incomeAck);
	//设置卡号或令牌号
	setCardSn(CardSn);
	//设置Atc
	setAtc(Atc);
	//设置ARQC
	setArqc(ARqc);
	//设置交易数据长度
	setDataLen(datalen);
	//设置卡交易数据
	setData(data);
  }
  
  public boolean setArqc(String Arqc)
  {
    if (Arqc == null) { return false;
    }
    if (!Arqc.matches("\\p{XDigit}{16}")) {
      return false;
    }
    this.arqc = Arqc;
    return true;
  }
  
  public boolean setAtc(String Atc)
  {
    if (Atc == null) {
      return false;
    }
    if (!Atc.matches("\\p{XDigit}{4}")) {
      return false;
    }
    this.atc = Atc;
    return true;
  }
  
  public boolean setCardSn(String CardSn)
  {
    if (CardSn == null) {
      return false;
    }
    if (!CardSn.matches("\\p{Digit}{16}")) {
      return false;
    }
    this.cardSn = CardSn;
    return true;
  }
  
  public boolean setData(byte[] data)
  {
    if (data == null) {
      return false;
    }
    // Stores a copy, so later changes to the caller's array do not alter the request; an empty
    // array is accepted and adds no bytes.
    this.data = Arrays.copyOfRange(data, 0, data.length);
    return true;
  }
  
  public boolean setDataLen(String datalen)
  {
    if (datalen == null) {
      return false;
    }
    if (!datalen.matches("\\p{XDigit}{4}")) {
      return false;
    }
    this.dataLen = datalen;
    return true;
  }
  
  public boolean setIncomeAck(String inIMK)
  {
    if (inIMK == null) {
      return false;
    }
    if (!inIMK.matches("\\p{XDigit}{72}")) {
      return false;
    }
    this.inIMKac = inIMK;
    return true;
  }
  
  public void setResponse(byte[] responseInByte)
  {
    setResponseData(responseInByte);
    this.returnCode = null;
    
    setCommonHead();
    // Only the common header and return code are read; a normal code is the only result this
    // command yields.
    if (!isReturnCodeNormal()) {
      return;
    }
  }
  
  public String toString()
  {
    StringBuffer stResult = new StringBuffer();
    stResult.append("DES_AQC [");
    stResult.append("ID=").append(this.CMDID).append(", ");
    stResult.append("inIMKac=").append(this.inIMKac).append(", ");
    stResult.append("cardSn=").append(this.cardSn).append(", ");
    stResult.append("atc=").append(this.atc).append(", ");
    stResult.append("arqc=").append(this.arqc).append(", ");
    stResult.append("dataLen=").append(this.dataLen).append(", ");
    stResult.append("data=").append(toHex(this.data)).append(", ");
    stResult.append("rHeader=").append(this.rHeader).append(", ");
    stResult.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    stResult.append("rcode=").append(this.returnCode).append(", ");
    stResult.append("]");
    return stResult.toString();
  }
}
