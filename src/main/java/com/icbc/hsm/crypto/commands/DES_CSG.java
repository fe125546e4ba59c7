/*
 * Builds a request from a 72-hex-digit key value, a mode, a 4-digit date, a 3-digit service code
 * and a PAN, and splits the reply into three values of 5, 4 and 3 characters. Setters validate and
 * store inputs, and setPan also derives the PAN length field. getCommandinByte concatenates the
 * fields after the header and command id. On a normal return code, setResponse fills csc5, csc4
 * and csc3 from consecutive reply bytes. The getters return null until such a response is parsed.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_CSG
  extends AbstractHsmCmd
{
  private String csck = null;
  private String mode = null;
  private String dtime = null;
  private String sercode = null;
  /**
   * Set only by setPan and always four characters, because the PAN is 12 to 19 digits long.
   */
  private String panlength = null;
  private String pan = null;
  private String csc5 = null;
  private String csc4 = null;
  private String csc3 = null;
  
  public DES_CSG()
  {
    this.CMDID = "DES_CSG";
  }
  
  /**
	 * 检查基本数据合法性
	 */
	public boolean checkParam() {
		// Checks the same fields that getCommandinByte requires, so true means a build yields a
		// request unless it exceeds 8192 bytes.
		if( ( this.header == null) || ( this.csck == null) || ( this.mode == null) 
		    || ( this.dtime == null) || ( this.sercode == null) 
		    || ( this.panlength == null) || ( this.pan == null))
			return false;
		return true;
	}
  
  public byte[] getCommandinByte()
  {
    // Starts as an empty array rather than null, so missing fields yield a zero-length request;
    // only the size limit returns null.
    this.requestData = new byte[0];
    this.rHeader = null;
    this.rBackMsg = null;
    this.returnCode = null;
    
    if ((this.header == null) || (this.csck == null) || (this.mode == null) || 
      (this.dtime == null) || (this.sercode == null) || (this.panlength == null) || 
      (this.pan == null)) {
      return this.requestData;
    }
    String reqData = this.header + this.CMDID + this.csck + this.mode + this.dtime + this.sercode + 
      this.panlength + this.pan;
    
    this.requestData = new byte[reqData.length()];
    if (this.requestData.length > 8192) {
      return null;
    }
    System.arraycopy(reqData.getBytes(), 0, this.requestData, 0, reqData.length());
    return this.requestData;
  }
  
  public String getCsc3()
  {
    return this.csc3;
  }
  
  public String getCsc4()
  {
    return this.csc4;
  }
  
  public String getCsc5()
  {
    return this.csc5;
  }
  
  public void init(String head, String csck, String mode, String dtime, String sercode, String pan)
  {
    setHead(this.CMDID);
    setCsck(csck);
    setMode(mode);
    setDtime(dtime);
    setSercode(sercode);
    setPan(pan);
  }
  
  public boolean setCsck(String csck)
  {
    if (csck == null) {
      return false;
    }
    if ((csck.length() != 72) || (!csck.matches("\\p{XDigit}*"))) {
      return false;
    }
    this.csck = csck;
    return true;
  }
  
  public boolean setDtime(String dtime)
  {
    if (dtime == null) {
      return false;
    }
    if ((dtime.length() != 4) || (!dtime.matches("\\p{Digit}*"))) {
      return false;
    }
    this.dtime = dtime;
    return true;
  }
  
  public boolean setMode(String mode)
  {
    if (mode == null) {
      return false;
    }
    // Only "1" or "2" are accepted; for digits the case-insensitive comparison behaves as plain
    // equality.
    if ((mode.compareToIgnoreCase("1") != 0) && (mode.compareToIgnoreCase("2") != 0)) {
      return false;
    }
    this.mode = mode;
    return true;
  }
  
  public boolean setPan(String pan)
  {
    if (pan == null) {
      return false;
    }
    if (!pan.matches("\\p{Digit}{12,19}+")) {
      return false;
    }
    this.pan = pan;
    // Prefixes "00" to the digit count: a 16-digit PAN gives "0016" and a 12-digit one gives
    // "0012".
    this.panlength = ("00" + String.valueOf(pan.length()));
    return true;
  }
  
  public void setResponse(byte[] responseInByte)
  {
    setResponseData(responseInByte);
    this.returnCode = null;
    this.csc5 = null;
    this.csc4 = null;
    this.csc3 = null;
    
    setCommonHead();
    if (!isReturnCodeNormal()) {
      return;
    }
    // The three values sit back to back from offset 68, in bytes 68 to 72, 73 to 76 and 77 to 79,
    // so the reply must hold at least 80 bytes.
    byte[] CSC5bytes = new byte[5];
    System.arraycopy(this.responseData, 68, CSC5bytes, 0, 5);
    this.csc5 = Strings.fromByteArray(CSC5bytes);
    
    byte[] CSC4bytes = new byte[4];
    System.arraycopy(this.responseData, 68 + 5, CSC4bytes, 0, 4);
    this.csc4 = Strings.fromByteArray(CSC4bytes);
    
    byte[] CSC3bytes = new byte[3];
    System.arraycopy(this.responseData, 68 + 9, CSC3bytes, 0, 3);
    this.csc3 = Strings.fromByteArray(CSC3bytes);
  }
  
  public boolean setSercode(String sercode)
  {
    if (sercode == null) {
      return false;
    }
    if ((sercode.length() != 3) || (!sercode.matches("\\p{Digit}*"))) {
      return false;
    }
    this.sercode = sercode;
    return true;
  }
  
  /**
   * Lists the request fields, the header bytes as hex and the three extracted values.
   */
  public String toString()
  {
    StringBuffer str = new StringBuffer();
    str.append("CVG [");
    str.append("head=").append(this.header).append(", ");
    str.append("ID=").append(this.CMDID).append(", ");
    str.append("csck=").append(this.csck).append(", ");
    str.append("dtime=").append(this.dtime).append(", ");
    str.append("sercode=").append(this.sercode).append(", ");
    str.append("panlength=").append(this.panlength).append(", ");
    str.append("pan=").append(this.pan).append(", ");
    str.append("rHeader=").append(toHex(this.rHeader)).append(", ");
    str.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    str.append("return code=").append(this.returnCode).append(", ");
    str.append("csc5=").append(this.csc5).append(", ");
    str.append("csc4=").append(this.csc4).append(", ");
    str.append("csc3=").append(this.csc3).append("] ");
    return str.toString();
  }
}
