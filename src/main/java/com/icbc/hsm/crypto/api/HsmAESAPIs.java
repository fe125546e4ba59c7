/*
 * Wraps the HSM's AES encipher and decipher commands for byte arrays and files, with
 * CryptoRequest, inherited from HsmPoolPolicy, sending each command. Two private helpers check the
 * parameters, build one AES_ENC or AES_DEC command and send it. The public array and file methods
 * cut input into 4096-byte chunks and call those helpers in order. Every chunk but the last goes
 * with pad mode "0" and block mode "1", and the last one goes with a pad mode and block mode "2".
 * Each call's output vector becomes the next call's IV, so chunks must be sent strictly in
 * sequence.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AES_DEC;
import com.icbc.hsm.crypto.commands.AES_ENC;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * AES encipher and decipher APIs that send the AES_ENC and AES_DEC commands
 * to the HSM, in blocks of 4096 bytes.
 */
public class HsmAESAPIs extends HsmPoolPolicy {
	
	/**
	 * AES raw decipher API with the least mandatory features.<p>
	 * @throws ParmErrorException if a parameter is invalid
	 */
	private AES_DEC decipherAESbasic(String dek, byte[] encryptedData, String chainMode, String padMode, String blockMode, String iV)
    throws ParmErrorException
  {
    // Checks run in a fixed order. Defaults fill an empty pad mode, block mode and IV, then the
    // DEK, chain mode, pad mode, block mode, IV and data are tested, and the first failure throws
    // with a message naming that field.
    if ((padMode == null) || (padMode.length() == 0)) {
      padMode = "2";
    }
    if ((blockMode == null) || (blockMode.length() == 0)) {
      blockMode = "0";
    }
    if ((iV == null) || (iV.length() == 0)) {
      iV = HsmCmdConstant.DEFAULTAESIV;
    }

    // The DEK must be exactly 88 hex digits; a null DEK fails here with a NullPointerException,
    // not a ParmErrorException.
    if (!dek.matches("\\p{XDigit}{88}")) {
      throw new ParmErrorException("Modulus: encipherAES(AES_DEC) Code: 9998  Reason: dek error "+dek);
    }

    if (("0".equalsIgnoreCase(chainMode)) || ("1".equalsIgnoreCase(chainMode))) {
      if (("0".equalsIgnoreCase(padMode)) || ("1".equalsIgnoreCase(padMode)) || ("2".equalsIgnoreCase(padMode))) {
        if (("0".equalsIgnoreCase(blockMode)) || ("1".equalsIgnoreCase(blockMode)) || ("2".equalsIgnoreCase(blockMode))) {
          // The IV, whether given or defaulted, must be exactly 32 hex digits.
          if (iV.matches("\\p{XDigit}{32}")) {
            if ((encryptedData == null) || (encryptedData.length == 0)) {
              throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: encryption data is NULL");
            }
            // Ciphertext must be whole 16-byte blocks: 4096 bytes passes, 4100 is rejected.
            if (encryptedData.length % 16 != 0) {
              throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: encryption data lenth is error");
            }

            AES_DEC rAESCmd = new AES_DEC();
            rAESCmd.init(null, dek, chainMode, padMode, blockMode, iV, encryptedData);

              // The reply is read from the returned command; this method never looks at its return
              // code, so callers must check isReturnCodeNormal before using the output.
              CryptoRequest(rAESCmd);
            return rAESCmd;
          }
          throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: IV error "+iV);
        }
        throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: blkMode error "+blockMode);
      }
      throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: padMode error "+padMode);
    }
    throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: chainMode error "+chainMode);
  }


	/**
	 * 最低限度的加密API<p>
	 * @throws ParmErrorException if a parameter is invalid
	 */
	private AES_ENC encipherAESbasic(String dek, byte[] originalData, String chainMode, String padMode, String blockMode, String iV)
    throws ParmErrorException
  {
    // Same defaults and check order as decipherAESbasic, except that the data length is not
    // checked, since a padding pad mode lets the data be any non-empty length.
    if ((padMode == null) || (padMode.length() == 0)) {
      padMode = "2";
    }
    if ((blockMode == null) || (blockMode.length() == 0)) {
      blockMode = "0";
    }
    if ((iV == null) || (iV.length() == 0)) {
      iV = HsmCmdConstant.DEFAULTAESIV;
    }

    if (!dek.matches("\\p{XDigit}{88}")) {
      throw new ParmErrorException("Modulus: encipherAES(AES_ENC) Code: 9998  Reason: dek error "+dek);
    }

    if (("0".equalsIgnoreCase(chainMode)) || ("1".equalsIgnoreCase(chainMode)))
    {
      if (("0".equalsIgnoreCase(padMode)) || ("1".equalsIgnoreCase(padMode)) || ("2".equalsIgnoreCase(padMode))) {
        if (("0".equalsIgnoreCase(blockMode)) || ("1".equalsIgnoreCase(blockMode)) || ("2".equalsIgnoreCase(blockMode))) {
          if (iV.matches("\\p{XDigit}{32}")) {
            if ((originalData == null) || (originalData.length == 0)) {
              throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: encryption data is NULL");
            }

            AES_ENC rAESCmd = new AES_ENC();
            rAESCmd.init(null, dek, chainMode, padMode, blockMode, iV, originalData);

              // A non-normal HSM return code is not turned into an exception; it stays in the
              // returned command.
              CryptoRequest(rAESCmd);
            return rAESCmd;
          }
          throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: IV error "+iV);
        }
        throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: blkMode error "+blockMode);
      }
      throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: padMode error "+padMode);
    }
    throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: chainMode error "+chainMode);
  }

	/** 自己实现的AES  通用方法<p>
   * 
   * @param dek Encrypted DEK of string hex format.
   * @param data Data to be processed
   * @param op "0" to encipher, "1" to decipher
   * @param chainMode ECB or CBC
   * @param iV null or empty for the default IV
   * @param padMode null or empty for "2"
   * @param blockMode null or empty for "0"
   * @return A String[] with the following indications:<p>
   * result[0] ---- errorCode<p>
   * result[1] ---- output length<p>
   * result[2] ---- output data in hex format<p>
   * result[3] ---- output vector
   */
	@Deprecated
  public String[] dataEncryption(String dek, byte[] data, String op, String chainMode, String iV, String padMode, String blockMode)
  {
    // Unlike the basic helpers, this path checks nothing beyond the chain mode, so a malformed
    // key, IV or data reaches the HSM and comes back as its error code.
    if ((padMode == null) || (padMode.length() == 0)) {
      padMode = "2";
    }
    if ((blockMode == null) || (blockMode.length() == 0)) {
      blockMode = "0";
    }
    if ((iV == null) || (iV.length() == 0)) {
      iV = HsmCmdConstant.DEFAULTAESIV;
    }
    String[] result = new String[4];

    result[0] = "9999";

    // chainMode is compared with the ECB and CBC constants, not with "0" or "1". Any other value
    // returns the preset "9999" with no output, and a null chainMode throws NullPointerException.
    if ((!chainMode.equalsIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB)) && (!chainMode.equalsIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC)))
    {
      return result;
    }

    // An op other than "0" or "1" matches neither branch and also returns only "9999".
    if ("0".equalsIgnoreCase(op))
    {
      AES_ENC rAESCmd = new AES_ENC(); // encryption

      rAESCmd.init(null, dek, chainMode, padMode, blockMode, iV, data);
      CryptoRequest(rAESCmd);

      // result[0] takes the command's error code whether or not it succeeded; the other slots stay
      // null on failure.
      result[0] = rAESCmd.getErrorCode();
      if (rAESCmd.isReturnCodeNormal())
      {
        // Encryption output is read with getReturnedData, while decryption below uses getrOutData.
        // result[3] is the output vector a caller passes as the next IV.
        result[2] = Hex.toHexString(rAESCmd.getReturnedData());
        result[1] = rAESCmd.getOutLen().toString();
        result[3] = rAESCmd.getOV();
      }
    }

    if ("1".equalsIgnoreCase(op))
    {
      AES_DEC rAESCmd = new AES_DEC(); // decryption

      rAESCmd.init(null, dek, chainMode, padMode, blockMode, iV, data);
      CryptoRequest(rAESCmd);

      result[0] = rAESCmd.getErrorCode();
      if (rAESCmd.isReturnCodeNormal())
      {
        result[2] = Hex.toHexString(rAESCmd.getrOutData());
        result[1] = rAESCmd.getOutLen().toString();
        result[3] = rAESCmd.getOV();
      }
    }
    return result;
  }

	/** Decipher method with a selectable padding mode for your data source.<p>
   * The data is sent to the HSM in blocks of 4096 bytes; only the last block
   * is deciphered with the given pad mode.
   * 
   * @param dek encrypted DEK string in hex format.
   * @param encryptedData data to be deciphered, a multiple size of 16
   * @return result[0] return code, result[1] input length, result[2]
   * deciphered data in hex format.
   */
  public String[] decipherAES(String dek, byte[] encryptedData, String chainMode, String padMode, String iV) {
    String[] result = new String[3];
    result[0] = "9999";
    
    // some check before decrypt the data
    if(encryptedData.length % 16 != 0){
    	logger.error("decipherAES: data length error! data length must be mulitple size of 16!" +
    			" 上送的是需要解密的数据srcData的长度 [{}] ",encryptedData.length);
    	result[0] = "9991";
    	return result;
    }
    

    byte[] temparr = null;
    byte[] raw = null;
    int i = 0;
    int dataOutLen = 0;
    AES_DEC rAESCmd = null;

    if ((padMode == null) || (padMode.length() == 0)) {
      padMode = "2";
    }
    if ((iV == null) || (iV.length() == 0)) {
      iV = HsmCmdConstant.DEFAULTAESIV;
    }
    
    temparr = new byte[4096];
    // raw is sized to the whole input, so each chunk's output lands at its input offset;
    // dataOutLen counts how many of those bytes were actually returned.
    raw = new byte[encryptedData.length];
    
    // Each pass sends bytes [i-4096, i). The loop stops at the first multiple of 4096 not below
    // the length, so it never sends the final chunk. With exactly 8192 bytes, only the first 4096
    // go through here.
    for (i = 4096; i < encryptedData.length; i += 4096) {
    	System.arraycopy(encryptedData, i - 4096, temparr, 0, 4096);
    	try {
    		// Non-final chunks use pad "0" and block mode "1", fixed here rather than taken from
    		// the caller.
    		rAESCmd = decipherAESbasic(dek, temparr, chainMode, "0", "1", iV);
    	} catch (ParmErrorException e) {
    		String excpMsg = e.getMessage();
    		logger.error(excpMsg);
    		// rAESCmd still holds the previous chunk's command, if there is one, so that chunk's
    		// code is reported; on the first chunk result[0] stays "9999".
    		if (rAESCmd != null) {
    			result[0] = rAESCmd.getReturnCode();
    		}
    		return result;
    	}
    	
    	result[0] = rAESCmd.getReturnCode();
    	if (!rAESCmd.isReturnCodeNormal()) {
    		String hsmTraceInfo = rAESCmd.toString();
    		logger.info(hsmTraceInfo);
    		result[0] = rAESCmd.getReturnCode();
    		return result;
    	}
    	
    	byte[] outData = rAESCmd.getrOutData();
    	dataOutLen += outData.length;
    	// 4096 * (i / 4096 - 1) equals i - 4096, the chunk's input offset.
    	System.arraycopy(outData, 0, raw, 4096 * (i / 4096 - 1), outData.length);
    	// The output vector is carried forward as the IV, so the next chunk continues the chain
    	// from this one.
    	iV = rAESCmd.getOV();
    }

    // the remaining data as the last block
    if (i >= encryptedData.length) {
      temparr = new byte[4096 + encryptedData.length - i];
      System.arraycopy(encryptedData, i - 4096, temparr, 0, 4096 + encryptedData.length - i); 
      try {
      		// Only the tail uses the caller's pad mode, together with block mode "2".
      		rAESCmd = decipherAESbasic(dek, temparr, chainMode, padMode, "2", iV);
      } catch (ParmErrorException e) {
      		String excpMsg = e.getMessage();
      		logger.error(excpMsg);
      		if (rAESCmd != null) {
      			result[0] = rAESCmd.getReturnCode();
      		}
      		return result;
      }
          
      result[0] = rAESCmd.getReturnCode();
      if (!rAESCmd.isReturnCodeNormal()) {
      		String hsmTraceInfo = rAESCmd.toString();
      		logger.info(hsmTraceInfo);
      		result[0] = rAESCmd.getReturnCode();
      		return result;
      }
      temparr = rAESCmd.getrOutData();
      dataOutLen += temparr.length;
      System.arraycopy(temparr, 0, raw, 4096 * (i / 4096 - 1), temparr.length);
    }

    result[1] = Integer.toString(encryptedData.length);
    // Only the first dataOutLen bytes are hex-encoded, so a tail output shorter than its input
    // shortens the result, while result[1] still reports the input length.
    result[2] = Hex.toHexString(raw, 0, dataOutLen);

    return result;
  }

  /**
   * CBC ("1") with pad mode "2" and the default IV; the NoPadding and ECB variants change only the
   * chain and pad codes.
   */
  public String[] decipherCBC(String dek, byte[] encryptedData)
  {
    return decipherAES(dek, encryptedData, "1", "2", null);
  }

  public String[] decipherCBCNoPadding(String dek, byte[] encryptedData)
  {
    return decipherAES(dek, encryptedData, "1", "0", null);
  }

  /**
   * ECB ("0") still passes the default IV, because decipherAESbasic requires a 32-hex-digit IV in
   * every chain mode.
   */
  public String[] decipherECB(String dek, byte[] encryptedData)
  {
    return decipherAES(dek, encryptedData, "0", "2", null);
  }

  public String[] decipherECBNoPadding(String dek, byte[] encryptedData)
  {
    return decipherAES(dek, encryptedData, "0", "0", null);
  }

  public boolean decipherFile(String dek, String sourcePath, String destinationPath, String chainMode, String iV)
  {
    byte[] temparr = null;
    byte[] raw = null;
    int i = 1;
    int j = 1;
    AES_DEC rAESCmd = null;
     
    // Only the IV gets a default; pad modes are fixed per chunk below, so the caller cannot choose
    // one.
    if ((iV == null) || (iV.length() == 0)) {
      iV = HsmCmdConstant.DEFAULTAESIV;
    }

    if (!Util4file.checkFileReadAccess(sourcePath)) {
    	logger.error("encipherFile souce file error! 上送的是sourcePath源文件 [{}] ",
    			sourcePath);
    	return false;
    }
    // Write access is checked only for an existing destination. A missing one is created when
    // FileOutputStream opens it, and an existing one is truncated.
    if (Util4file.checkFileExists(destinationPath)) {
    	if (!Util4file.checkFileWriteAccess(destinationPath)) {
    		logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ",
        			destinationPath);
        	return false;
    	}
    }
    File rawFile = new File(sourcePath);
    File desFile = new File(destinationPath);
    BufferedInputStream bufinput = null;
    BufferedOutputStream bufoutput = null;
    // dataToPro is the source size and is used only in progress logs.
    long dataToPro = rawFile.length();
    try {
    	bufinput = new BufferedInputStream(new FileInputStream(rawFile),
          131072);
    	bufoutput =  new BufferedOutputStream(new FileOutputStream(desFile),
          131072);
    } catch (Exception e1) {
    	logger.error("open file exception!",e1);
    	return false;
    }
    
    temparr = new byte[4096];
    try {
    	do {
    		i = bufinput.read(temparr, 0, 4096);
    		// An empty source file reads -1 at once, so the method returns false after the
    		// destination has already been created empty.
    		if(i == -1)
    		{
    			//读到文件末尾了
    			bufinput.close();
    			bufoutput.close();
    			return false;
    		}
    		
    		// A chunk counts as non-final only when it filled all 4096 bytes and available()
    		// reports more; every other chunk takes the last-block path.
    		if(i == 4096 && bufinput.available() > 0)
    		{
    			//not the last block
    			try {
    				// Non-final chunks use pad "0", block mode "1" and the IV carried over from
    				// the previous chunk.
    				rAESCmd = decipherAESbasic(dek, temparr, chainMode, "0", "1", iV);
    			} catch (ParmErrorException e) {
    				String exceptionMsg = e.getMessage();
    				logger.error(exceptionMsg);
    				try {
						bufinput.close();
						bufoutput.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return false;
    			}

    			// Output is written only on a normal return. The check after the branch then ends
    			// the method, leaving earlier chunks already written to the destination.
    			if (rAESCmd.isReturnCodeNormal()) {
    				bufoutput.write(rAESCmd.getrOutData());
    				
    				iV = rAESCmd.getOV();
    			}

    		}
    		else
    		{
    			//last block
    			raw = new byte[i];
    			// The last chunk is copied into an exact-length array so that decipherAESbasic's
    			// 16-byte check sees its true size.
    			System.arraycopy(temparr, 0, raw, 0, i);

    			try {
    				/**pad mode is PKCS7*/
    				rAESCmd = decipherAESbasic(dek, raw, chainMode, "2", "2", iV);
    			} catch (ParmErrorException e) {
    				String exceptionMsg = e.getMessage();
    				logger.error(exceptionMsg);
    				try {
						bufinput.close();
						bufoutput.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return false;
    			}
    			
    			if (rAESCmd.isReturnCodeNormal()) {

    				bufoutput.write(rAESCmd.getrOutData());
    				
    				iV = rAESCmd.getOV();
    			}
    			
    		}
    		//decrypts end
    		
    		if (!rAESCmd.isReturnCodeNormal()) {
    			// i here is the byte count of the failed chunk, not its index.
    			logger.error("[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ",
    					new Object[]{Util.getDateTime(), i, rAESCmd.getErrorCode(), rAESCmd.toString()});
    			
    			try {
					bufinput.close();
					bufoutput.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return false;

    		}
    		// Logs once every 500 chunks, which is about 500 × 4096 = 2,048,000 bytes.
    		if(j % 500 == 0) {
    			logger.info("[{}] process data(byte): [{}] of total: [{}] ",
    					new Object[]{Util.getDateTime(), j * 4096, dataToPro});
    		}
    		j++;
    		//read data for next round
    	} while (bufinput.available() > 0);
    	return true;
    		
    } catch (Exception er) {
    	er.printStackTrace();
    	return false;
    } finally{
    	try {
			bufinput.close();
			bufoutput.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }
  }



  /** Encipher API that sends the data to the HSM in blocks of 4096 bytes.<p>
   * 
   * @param key encrypted DEK string in hex format.
   * @param originalData Byte []
   * @param chainMode 0: ECB, 1: CBC
   * @param padMode 0: no padding, 2: PKCS#7 (blksize 16)
   * @param iV	null or empty for the default IV
   * @return result[2] will be filled up with output string in hex format if 
   * used successfully.
   */
  public String[] encipherAES(String key, byte[] originalData, String chainMode, String padMode, String iV) {
    // Slots: return code, computed output length, hex output.
    String[] result = new String[3];
    result[0] = "9999";

    
    if ((padMode == null) || (padMode.length() == 0)) {
      padMode = "2";
    }
    if ((iV == null) || (iV.length() == 0)) {
      iV = HsmCmdConstant.DEFAULTAESIV;
    }

    byte[] temparr = null;
    byte[] raw = null;
    int i = 0;
    int outLength = 0;
    AES_ENC rAESCmd = null;
    
    // some check before encrypt some data
    if("0".equalsIgnoreCase(padMode))
    {
       	if(originalData.length % 16 !=0){
	   		logger.error("encipherAES parm error : padmode not match with data length, data length should be multiple size of 16");
	   		return result;
       	}
       	outLength = originalData.length;
	}
	else if ("2".equalsIgnoreCase(padMode))
	{
	    // PKCS#7
	    outLength = (originalData.length / 16 + 1) * 16;
	}
	else
	{
		//the unusual padding mode 
    	logger.error("encipherAES parm error : padmode not support! 上送的是补位模式padMode [{}] ", padMode);
    	return result;
	}
    
    raw = new byte[4096];
    // temparr holds the whole ciphertext; each chunk's output is copied to its input offset, and
    // the entire array is hex-encoded at the end.
    temparr = new byte[outLength];

    // Same chunk walk as decipherAES: full 4096-byte chunks before the tail, sent with pad "0" and
    // block mode "1", with the IV chained through getOV().
    for (i = 4096; i < originalData.length; i += 4096) {
      System.arraycopy(originalData, i - 4096, raw, 0, 4096);
      try {
        rAESCmd = encipherAESbasic(key, raw, chainMode, "0", "1", iV);
      } catch (ParmErrorException e) {
        String excpMsg = e.getMessage();
        logger.error(excpMsg);
        // As in decipherAES, this is the previous chunk's command, so the first chunk leaves
        // "9999".
        if (rAESCmd != null) {
          result[0] = rAESCmd.getReturnCode();
        }
        return result;
      }

      result[0] = rAESCmd.getReturnCode();
      if (!rAESCmd.isReturnCodeNormal()) {
        String hsmTraceInfo = rAESCmd.toString();
        logger.info(hsmTraceInfo);
        result[0] = rAESCmd.getReturnCode();
        return result;
      }
      byte[] returnedData = rAESCmd.getReturnedData();
      System.arraycopy(returnedData, 0, temparr, 4096 * (i / 4096 - 1), returnedData.length);
      iV = rAESCmd.getOV();
    }

    // the remaining data as the last block
    if (i >= originalData.length) {
      // The tail is 4096 + length - i bytes. For 5000 bytes the loop runs once and i ends at 8192,
      // so the last 904 bytes go from offset 4096. Pad "2" must bring them to 912 to fill
      // outLength, which is 5008.
      raw = new byte[4096 + originalData.length - i];
      System.arraycopy(originalData, i - 4096, raw, 0, 4096 + originalData.length - i);
      try {
        rAESCmd = encipherAESbasic(key, raw, chainMode, padMode, "2", iV);
      } catch (ParmErrorException e) {
        String excpMsg = e.getMessage();
        logger.error(excpMsg);
        if (rAESCmd != null) {
          result[0] = rAESCmd.getReturnCode();
        }
        return result;
      }

      result[0] = rAESCmd.getReturnCode();
      if (!rAESCmd.isReturnCodeNormal()) {
        String hsmTraceInfo = rAESCmd.toString();
        logger.info(hsmTraceInfo);
        result[0] = rAESCmd.getReturnCode();
        return result;
      }
      raw = rAESCmd.getReturnedData();
      System.arraycopy(raw, 0, temparr, 4096 * (i / 4096 - 1), raw.length);
    }

    // result[1] is the length computed above, not the byte count the HSM returned.
    result[1] = Integer.toString(outLength);
    result[2] = Hex.toHexString(temparr);

    return result;
  }

  /**
   * CBC with pad "2" and the default IV. The NoPadding variants need input in whole 16-byte
   * blocks, or else encipherAES returns "9999".
   */
  public String[] encipherCBC(String key, byte[] originalData)
  {
    return encipherAES(key, originalData, "1", "2", null);
  }

  public String[] encipherCBCNoPadding(String key, byte[] originalData)
  {
    return encipherAES(key, originalData, "1", "0", null);
  }

  public String[] encipherECB(String key, byte[] originalData)
  {
    return encipherAES(key, originalData, "0", "2", null);
  }

  public String[] encipherECBNoPadding(String key, byte[] originalData)
  {
    return encipherAES(key, originalData, "0", "0", null);
  }

  /**
   * This api will layout the padding, cipher by chainMode, and intialized by iV
   * .encipherFile will create or overwrite a file named by destinationPath.
   */
  public boolean encipherFile(String dek, String sourcePath, String destinationPath, String chainMode, String iV)
  {
    byte[] temparr = null;
    byte[] raw = null;
    int i = 1;
    int j = 1;
    AES_ENC rAESCmd = null;
    
    // Same flow as decipherFile, using AES_ENC: only the IV gets a default, non-final chunks use
    // pad "0" and block "1", and the last chunk always uses pad "2" and block "2".
    if ((iV == null) || (iV.length() == 0)) {
      iV = HsmCmdConstant.DEFAULTAESIV;
    }

    if (!Util4file.checkFileReadAccess(sourcePath)) {
    	logger.error("encipherFile souce file error! 上送的是源文件sourcePath [{}] ",
    			sourcePath);
    	return false;
    }
    if (Util4file.checkFileExists(destinationPath)) {
    	if (!Util4file.checkFileWriteAccess(destinationPath)) {
    		logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ",
        			destinationPath);
        	return false;
    	}
    }
    File rawFile = new File(sourcePath);
    File desFile = new File(destinationPath);
    BufferedInputStream bufinput = null;
    BufferedOutputStream bufoutput = null;
    long dataToPro = rawFile.length();
    try {
    	bufinput = new BufferedInputStream(new FileInputStream(rawFile),
          131072);
    	bufoutput =  new BufferedOutputStream(new FileOutputStream(desFile),
          131072);
    } catch (Exception e1) {
    	logger.error("open file exception!",e1);
    	return false;
    }
    
    temparr = new byte[4096];
    try {
    	do {
    		i = bufinput.read(temparr, 0, 4096);
    		// An empty source returns false, leaving an empty destination file.
    		if(i == -1)
    		{
    			//读到文件末尾了
    			bufinput.close();
    			bufoutput.close();
    			return false;
    		}
    		
    		// A source of exactly 4096 bytes has its only chunk sent down the last-block path,
    		// because available() is then 0.
    		if(i == 4096 && bufinput.available() > 0)
    		{
    			//not the last block
    			try {
    				rAESCmd = encipherAESbasic(dek, temparr, chainMode, "0", "1", iV);
    			} catch (ParmErrorException e) {
    				String exceptionMsg = e.getMessage();
    				logger.error(exceptionMsg);
    				try {
						bufinput.close();
						bufoutput.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return false;
    			}

    			if (rAESCmd.isReturnCodeNormal()) {
    				// Encryption output is read with getReturnedData, and the output vector
    				// becomes the next IV.
    				bufoutput.write(rAESCmd.getReturnedData());
    				
    				iV = rAESCmd.getOV();
    			}

    		}
    		else
    		{
    			//last block
    			raw = new byte[i];
    			System.arraycopy(temparr, 0, raw, 0, i);

    			try {
    				// Pad "2" is forced on the last chunk whatever the caller wants, so the file
    				// path cannot produce unpadded ciphertext.
    				rAESCmd = encipherAESbasic(dek, raw, chainMode, "2", "2", iV);
    			} catch (ParmErrorException e) {
    				String exceptionMsg = e.getMessage();
    				logger.error(exceptionMsg);
    				try {
						bufinput.close();
						bufoutput.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return false;
    			}
    			
    			if (rAESCmd.isReturnCodeNormal()) {

    				bufoutput.write(rAESCmd.getReturnedData());
    				
    				iV = rAESCmd.getOV();
    			}
    			
    		}
    		//encrypt end
    		
    		if (!rAESCmd.isReturnCodeNormal()) {
    			logger.error("[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ",
    					new Object[]{Util.getDateTime(), i, rAESCmd.getErrorCode(), rAESCmd.toString()});
    			
    			try {
					bufinput.close();
					bufoutput.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return false;

    		}
    		// Progress is logged every 500 chunks, reporting j * 4096 bytes against the source
    		// size.
    		if(j % 500 == 0) {
    			logger.info("[{}] process data(byte): [{}] of total: [{}] ",
    					new Object[]{Util.getDateTime(), j * 4096, dataToPro});
    		}
    		j++;
    		//read data for next round
    	} while (bufinput.available() > 0);
    	return true;
    		
    } catch (Exception er) {
    	er.printStackTrace();
    	return false;
    } finally{
    	try {
			bufinput.close();
			bufoutput.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }
  }

  /**
   * Enciphers or deciphers rawFile into desFile through dataEncryption,
   * 4096 bytes at a time.
   */
  @Deprecated
  public boolean fileEncryption(String dek, File rawFile, File desFile, String op, String chainMode)
  {
    BufferedInputStream bufinput = null;
    BufferedOutputStream bufoutput = null;
    byte[] temparr = null;
    byte[] raw = null;
    String[] result = null;
    int i = 1;
    int j = 1;
    // The IV starts at the default and is replaced by each call's result[3] when that is present.
    String iV = HsmCmdConstant.DEFAULTAESIV;
    try {
      // The streams open inside the try, so a failed open is caught below and returns false; the
      // finally block checks for null before closing.
      bufinput = new BufferedInputStream(new FileInputStream(rawFile), 524288);
      bufoutput = new BufferedOutputStream(new FileOutputStream(desFile), 524288);
      temparr = new byte[4096];

      do {
        i = bufinput.read(temparr, 0, 4096);
        // The branch depends only on available(). While more data is buffered, the whole temparr
        // goes with pad "0" and block "1"; otherwise the i bytes just read are copied out and sent
        // with pad "2" and block "2".
        if (bufinput.available() > 0)
        {
          result = dataEncryption(dek, temparr, op, chainMode, iV, "0", "1");
        }
        else {
          raw = new byte[i];
          System.arraycopy(temparr, 0, raw, 0, i);
          if (logger.isDebugEnabled()) {
            logger.debug("第 [{}] 次处理输入 [{}] ", Integer.valueOf(i), Hex.toHexString(raw));
          }
          result = dataEncryption(dek, raw, op, chainMode, iV, "2", "2");
        }

        // Any code other than "0000", or missing output, stops the method with false; chunks
        // already written stay in desFile.
        if (!"0000".equalsIgnoreCase(result[0])) {
          bufinput.close();
          bufoutput.close();
          return false;
        }
        if (result[2] == null) {
          bufinput.close();
          bufoutput.close();
          return false;
        }
        if (logger.isDebugEnabled()) {
          logger.debug("第 [{}] 次处理得到的数据 [{}] ", Integer.valueOf(i), result[2]);
        }
        // dataEncryption returns hex, so it is decoded back to bytes before writing.
        bufoutput.write(Hex.decode(result[2]));
        if (result[3] != null) {
          iV = result[3];
        }

        // Progress is logged every 500 chunks with the count and j * 4096 bytes.
        if (j % 500 == 0) {
          logger.info("[{}] 完成 [{}] 次处理，处理数据量(字节)：[{}] ", new Object[]{Util.getDateTime(), Integer.valueOf(j), Integer.valueOf(j * 4096)});
        }
        j++;
      } while (bufinput.available() > 0);

      return true;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    } finally {
        try {
            if (bufinput != null) {
                bufinput.close();
            }
            if (bufoutput != null) {
                bufoutput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
  }

}
