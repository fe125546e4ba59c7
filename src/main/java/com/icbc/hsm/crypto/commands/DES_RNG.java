package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * HSM GET A RANDOM NUMBER command.
 * <p>This command support producing up to 1024 bytes per request
 * <br>Usage of this class 
 *  <ul>
 *  <li>Firstly, you may initial 'Length' parameters by method init(String header, String Length)
 *  Or you may use setLength(String Length)
 *  <li>Then use getCommandinByte() to get the command byte[] data
 *  <li>Then send the byte[] data to HSM Crypto-Server and get the response byte[] data
 *  <li>Then use setResponse() to process the response data received from HSM Crypto-Server.
 *  <li>Then use getRandomData() to get the random data string
 *  </ul>
 *  @example
 *  <code>
 *	//DES_RNG
 *	DES_RNG rng=new DES_RNG();
 *	rng.init("0000","02");
 *			
 *	System.out.println(rng);
 *			
 *	// build the TCP/IP request command data
 *	byte[] requestCmd= rng.getCommandinByte();
 *			
 *	// send the command and get the response
 *	byte[] response=HsmCmdClient.getInstance().send(requestCmd);
 *			
 *	// process the response from HSM
 *	rng.setResponse(response);
 *			
 *	System.out.println(rng);
 *  </code>
 *  @see AbstractHsmCmd
 *  @see DES_RPG
 *  @see #init
 *  @see #setLength
 *  @see #getCommandinByte
 *  @see #setResponse
 *  @see #getRandomData
 **/
public class DES_RNG extends AbstractHsmCmd {
	/**
	 * The length is hex text, sent as given and parsed in base 16 when the response is read: "02"
	 * means 2 bytes, "400" means 1024.
	 */
	private String length = null;
	private String rRandomData;
	
	public DES_RNG() {
		this.CMDID = "DES_RNG";
	}
	
	/**
	 * Get the command data as a byte[]
	 * <br>make sure you have invoked  init() or setLength(Length)
	 * @return NULL if parameters are missing, otherwise HSM command data as a byte[]
	 * @see AbstractHsmCmd#getCommandinByte
	 * @see #init
	 * @see #setLength
	 */
	@Override
	public byte[] getCommandinByte() {
		// reset the command data
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		
		rRandomData=null;

		if (header == null || length == null)
			return requestData;

		// create a StringBuffer to keep the request data
		StringBuffer data = new StringBuffer(header);
		// The request is all text: header, CMDID and the hex length, with no binary part.
		data.append(CMDID);
		data.append(length);

		requestData = data.toString().getBytes();
		return requestData;
	}

	/**
	 * Get the random data.
	 * <p>This call should be performed after a call to {@link #setResponse}<br>
	 * <p>If the return code is not normal, it will return NULL.
	 * 
	 * @return the random data as a String
	 * @see #init
	 * @see #getCommandinByte
	 * @see #setResponse(byte[])
	 */
	public String getRandomData() {
		return rRandomData;
	}	
	
	/**
	 * Provides the parameters necessary to perform a 'RNG' command.
	 * 
	 * <br>RNG generates up to 1024 bytes of random data,
	 * 
	 * 
	 * @param header
	 *            unused, the command ID is set as header
	 * @param Length
	 *            size of output in bytes
	 */
	public void init(String header, String Length) {
		// The header argument is ignored; CMDID is passed to setHead instead. The result of
		// setLength is discarded.
		this.setHead(CMDID);
		this.setLength(Length);
	}
	
	/**
	 * set the length
	 * 
	 * @param length the length of the requested data
	 * @return true-ok, false-something is not right
	 * @see #getCommandinByte
	 */
	public boolean setLength(String length) {
		// no length provided
		if (length == null)
			return false;
		if (!length.matches("\\p{XDigit}+")) 
			return false;
		try {
			if (	(Integer.valueOf(length, 16) < 1) | 
					(Integer.valueOf(length, 16) > 1024)	)
				return false;
		} catch (NumberFormatException e) {
			return false;
		}
		// set data
		this.length = length;
		return true;
	}
	
	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);
		returnCode = null;

		// Cleared first so an abnormal return code leaves getRandomData returning null.
		rRandomData=null;
		
		setCommonHead();

		if (!isReturnCodeNormal())
			return;

		// Reads as many bytes as the current length field says, starting at offset 68.
		// System.arraycopy throws if the response is shorter, and changing length between request
		// and response changes how much is read.
		byte[] result=new byte[Integer.valueOf(length, 16)];
		System.arraycopy(responseData, 68, result, 0, Integer.valueOf(length, 16));
		rRandomData=Strings.fromByteArray(result);
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("RNG [");
		s.append("head=");
		s.append(header);
		s.append(", ");
		s.append("ID=");
		s.append(CMDID);
		s.append(", ");
		s.append("Length=");
		s.append(length);
		s.append(", ");
		s.append("rHeader=");
		s.append(toHex(rHeader));
		s.append(", ");
		s.append("rBackMsg=");
		s.append(toHex(rBackMsg));
		s.append(", ");
		s.append("return code=");
		s.append(returnCode);
		s.append(", ");
		s.append("rRandomData=");
		s.append(rRandomData);
		s.append("] ");
		return s.toString();
	}
}
