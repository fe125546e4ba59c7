/*
 * Builds a PIN encryption request from a 72-hex-digit key value, a PIN block format, a clear PIN
 * and a PAN, and extracts an 8-byte result from the reply. The request is plain text: the fields
 * follow the header and command id, and the PIN and the optional PAN are each followed by a
 * semicolon. getCommandinByte needs validated fields. getEncryptedPin needs a prior setResponse
 * with a normal return code.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class DES_CPE
  extends AbstractHsmCmd
{
  private String pik = null;
  private String pinFormat;
  private String pin;
  private String pan;
  private byte[] rPIN = null;
  /**
   * Closes both the PIN and the PAN slot in the request, even when no PAN is written.
   */
  private static final char SEPARATOR = ';';
  
  public DES_CPE()
  {
    this.CMDID = "DES_CPE";
  }
  
	public boolean checkParam() {
		return false;
	}
  
  public byte[] getCommandinByte()
  {
    this.requestData = null;
    this.rHeader = null;
    this.rBackMsg = null;
    this.returnCode = null;
    this.rPIN = null;
    
    if ((this.header == null) || (this.pik == null) || (this.pinFormat == null) ||
      (this.pin == null) || (this.pan == null))
    {
      return this.requestData;
    }
    
    StringBuffer reqBuffer = new StringBuffer(128);
    reqBuffer.append(this.header);
    reqBuffer.append(this.CMDID);
    
    reqBuffer.append(this.pik);
    reqBuffer.append(this.pinFormat);
    reqBuffer.append(this.pin);
    reqBuffer.append(SEPARATOR);
    // The PAN is sent only for ISO_0, matched case-insensitively like setPinFormat; for PIN "1234"
    // in any other format the request ends "1234;;".
    if(this.pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0)==0){
        reqBuffer.append(this.pan);
    }
    reqBuffer.append(SEPARATOR);
    
    this.requestData = reqBuffer.toString().getBytes();
    
    return this.requestData;
  }
  
  /**
   * Returns a copy so callers cannot change rPIN; rPIN is null until a normal reply is parsed, and
   * Arrays.copyOf then throws a NullPointerException.
   */
  public byte[] getEncryptedPin()
  {
    return Arrays.copyOf(this.rPIN, this.rPIN.length);
  }
  
  public void init(String head, String pik, String pinblockFormat, String pin, String pan)
  {
    setHead(this.CMDID);
    setPik(pik);
    setPinFormat(pinblockFormat);
    setPin(pin);
    setPan(pan);
  }
  
  public boolean setPan(String pan)
  {
    if (pan == null) {
      return false;
    }
    // The possessive quantifier accepts 12 to 19 decimal digits, so "123456789012" passes and an
    // 11-digit value fails.
    if (!pan.matches("\\p{Digit}{12,19}+")) {
      return false;
    }
    this.pan = pan;
    return true;
  }
  
  public boolean setPik(String pik)
  {
    if (pik == null) {
      return false;
    }
    if ((pik.length() != 72) || (!pik.matches("\\p{XDigit}*"))) {
      return false;
    }
    this.pik = pik;
    return true;
  }
  
  public boolean setPin(String pin)
  {
    if (pin == null) {
      return false;
    }
    if (!pin.matches("\\p{Digit}{4,12}+")) {
      return false;
    }
    this.pin = pin;
    return true;
  }
  
  public boolean setPinFormat(String pinFormat)
  {
    if (pinFormat == null) {
      return false;
    }
    // Case-insensitive match against the four format constants; the value is stored with its
    // original case.
    if ((pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0) && 
      (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0) && 
      (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0) && 
      (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)) {
      return false;
    }
    this.pinFormat = pinFormat;
    return true;
  }
  
  public void setResponse(byte[] responseInByte)
  {
    setResponseData(responseInByte);
    this.returnCode = null;
    this.rPIN = null;
    
    setCommonHead();
    if (!isReturnCodeNormal()) {
      return;
    }
    
    // Takes the 8 bytes at offsets 68 to 75 as raw binary, not decoded to text.
    byte[] rpin = Arrays.copyOfRange(this.responseData, 68, 76);
    this.rPIN = rpin;
  }
  
  public String toString()
  {
    StringBuffer stResult = new StringBuffer();
    stResult.append("DES_CPE [");
    stResult.append("ID=").append(this.CMDID).append(", ");
    stResult.append("pik=").append(this.pik).append(", ");
    stResult.append("pinblockFormat=").append(this.pinFormat).append(", ");
    stResult.append("pin=").append(this.pin).append(", ");
    stResult.append("pan=").append(this.pan).append(", ");
    stResult.append("rHeader=").append(this.rHeader).append(", ");
    stResult.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
    stResult.append("rcode=").append(this.returnCode).append(", ");
    stResult.append("rpin=").append(toHex(this.rPIN)).append("]");
    
    return stResult.toString();
  }
}
