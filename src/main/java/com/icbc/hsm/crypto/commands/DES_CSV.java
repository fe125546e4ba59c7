/*
 * Builds a request from a 72-hex-digit key value, a mode, a 4-digit date, a 3-digit service code,
 * a PAN, and a 3-, 4- or 5-character value with its length. The reply yields no fields; the
 * outcome is read from the return code set by the inherited header parsing. Every setter must
 * succeed before getCommandinByte produces a non-empty request.
 */
package com.icbc.hsm.crypto.commands;

public class DES_CSV
  extends AbstractHsmCmd
{
  private String csck = null;
  private String mode = null;
  private String dtime = null;
  private String sercode = null;
  private String panlength = null;
  private String pan = null;
  /**
   * A single character "3", "4" or "5", written just before csc.
   */
  private String csclength = null;
  private String csc = null;
  
  public DES_CSV()
  {
    this.CMDID = "DES_CSV";
  }
  
  public byte[] getCommandinByte()
  {
    this.requestData = new byte[0];
    this.rHeader = null;
    this.rBackMsg = null;
    this.returnCode = null;
    
    if ((this.header == null) || (this.csck == null) || (this.mode == null) || 
      (this.dtime == null) || (this.sercode == null) || (this.panlength == null) || 
      (this.pan == null) || (this.csclength == null) || (this.csc == null)) {
      // Any unset field yields an empty array rather than null; null is returned only past 8192
      // bytes.
      return this.requestData;
    }
    // For a 16-digit PAN and a 4-character value, the body after the header and command id is 72 +
    // 1 + 4 + 3 + 4 + 16 + 1 + 4 = 105 characters.
    String reqData = 
      this.header + this.CMDID + this.csck + this.mode + this.dtime + this.sercode + this.panlength + 
      this.pan + this.csclength + this.csc;
    
    this.requestData = new byte[reqData.length()];
    if (this.requestData.length > 8192) {
      return null;
    }
    System.arraycopy(reqData.getBytes(), 0, this.requestData, 0, reqData.length());
    return this.requestData;
  }
  
  public void init(String head, String csck, String mode, String dtime, String sercode, String pan, String csclength, String csc)
  {
    setHead(this.CMDID);
    setCsck(csck);
    setMode(mode);
    setDtime(dtime);
    setSercode(sercode);
    setPan(pan);
    setCsc(csclength, csc);
  }
  
  public boolean setCsc(String csclength, String csc)
  {
    if (csc == null) {
      return false;
    }
    int datalen = csc.length();
    // Integer.parseInt runs only when csclength is "3", "4" or "5", because || stops at the first
    // true test; so "4" with "1234" is stored, while "4" with "123" returns false.
    if (((csclength.compareToIgnoreCase("3") != 0) && (csclength.compareToIgnoreCase("4") != 0) && (csclength.compareToIgnoreCase("5") != 0)) || 
      (datalen != Integer.parseInt(csclength))) {
      return false;
    }
    this.csclength = csclength;
    this.csc = csc;
    return true;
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
    // The same "00"-prefixed count as in the request's length field, e.g. "0019" for 19 digits.
    this.panlength = ("00" + String.valueOf(pan.length()));
    return true;
  }
  
  /**
   * Only the common header and return code are parsed; no value follows them.
   */
  public void setResponse(byte[] responseInByte)
  {
    setResponseData(responseInByte);
    this.returnCode = null;
    
    setCommonHead();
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
   * Lists the request fields, including the length and value pair, with the header bytes as hex.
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
    str.append("csclength=").append(this.csclength).append(", ");
    str.append("csc=").append(this.csc).append(", ");
    str.append("rHeader=").append(toHex(this.rHeader)).append(", ");
    str.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    str.append("return code=").append(this.returnCode).append(", ");
    return str.toString();
  }
}
