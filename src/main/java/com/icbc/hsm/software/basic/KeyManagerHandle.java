/*
 * Generates a fresh session key for key agreement, optionally encrypts it for the peer, and turns
 * a peer's encrypted key back into a key parameter. exchangeKey builds either an SM2 key pair or a
 * symmetric key. When isMutual is "1" it encrypts the material under the caller's SM2 or SM4 key.
 * It returns a map with the encrypted form, the wrapping key object and the raw key bytes.
 * importKey decodes a hex ciphertext and runs it through the same cipher calls with the direction
 * flag false, so both sides must agree on algorithm, mode string and IV.
 */
package com.icbc.hsm.software.basic;

import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;

import java.util.HashMap;

public class KeyManagerHandle {
	
	/**
	 * 密钥交换
	 * transform操作使用：密钥协商两侧均使用本方法
	 * @param parameter 密钥参数,含公钥算法参数和密钥payload密文数据
	 * @param keyAlg  对称密钥协商使用的密钥算法
	 * @param keyLength 对称密钥协商密钥长度
	 * @param mode 对称密钥协商密钥运算模式和填充方式
	 * @param iv 对称密钥协商使用的初始向量ＩＶ
	 * @param isMutual "0"不通知对方，"1"通知对方
	 * @throws Exception 
	 */
	public HashMap<String,Object> exchangeKey(HsmKeyParameter parameter,int keyLength,String keyAlg,String mode,byte[] iv,String isMutual) throws Exception{
		
		HashMap<String,Object> map=new HashMap<String,Object>();
		byte plainKey[]=null;
		boolean isPair=false;
		String alg=parameter.getAlgorithm();
		// For any isMutual other than "1" the key is only generated locally and nothing is
		// encrypted for the peer.
		if(isMutual.equals("1"))
		{
			byte[] dstData=null;
			if("SM2".equalsIgnoreCase(alg))
			{
				byte[] srcData=null;
				if(keyAlg.equals("SM2"))
				{
					isPair=true;
					String keys[]=KeyHandle.genSM2PlainKey();
					// The first string gets the 04 uncompressed-point prefix and is what gets
					// encrypted for the peer. The second string becomes the locally kept key, and
					// isPair marks the result as an SM2 pair.
					keys[0]="04"+keys[0];
					srcData=Hex.decode(keys[0]);
					plainKey=Hex.decode(keys[1]);
				}
				else
				{
					srcData=KeyHandle.genSymmetricPlainKey(keyAlg, keyLength);
					plainKey=srcData;
				}
				dstData=AsymmetricCipher.encipher(alg, true, parameter, srcData, isMutual);
			}
			else if("SM4".equalsIgnoreCase(alg))
			{
				plainKey=KeyHandle.genSymmetricPlainKey(keyAlg, keyLength);
				// mode must be two parts joined by '&', passed in that order as the next two
				// blockCipher arguments. A value without '&' makes modeAndPadding[1] throw
				// ArrayIndexOutOfBoundsException.
				String[] modeAndPadding=mode.split("&");
				dstData=SymmetricCipher.blockCipher(alg, modeAndPadding[0], modeAndPadding[1], true, parameter, iv, plainKey, isMutual);
			}
			else
			{
				throw new ParmErrorException("KeyManagerHandle.exchangeKey fail ! Algorithm is: "+parameter.getAlgorithm());
			}
			
			map.put("encryptedKey", dstData);
		}
		else
		{
			if(keyAlg.equals("SM2"))
			{
				isPair=true;
				plainKey=Hex.decode(KeyHandle.genSM2PlainKey()[1]);
			}
			else
			{
				plainKey=KeyHandle.genSymmetricPlainKey(keyAlg, keyLength);
			}
		}
		// The map always has "keyParm" and "key", but "encryptedKey" only on the isMutual "1"
		// path. The environment check picks TempKeyBuilder.LoadKey or
		// ClearKeyParameter.getInstance to wrap the same plainKey bytes.
		map.put("keyParm",IcbcEnvironment.isICBCEnvironment()?TempKeyBuilder.LoadKey(keyAlg, isPair, plainKey):ClearKeyParameter.getInstance(keyAlg, isPair, plainKey));
		map.put("key", plainKey);

		return map;
	}
	
	/**
	 * 密钥导入
	 * @param parameter	密钥参数，含对称密钥算法参数
	 * @param lmkCiphertext 要导入的密文类型密钥
	 * @param exchangedKeyAlg	协商密钥算法
	 * @param paddingAndMode 填充模式和运算模式，注意密钥导入和密钥交换使用的填充模式必须一致
	 * @param iv 密钥导入和密钥交换使用的初始向量必须一致
	 * @param isMutual "0"不通知对方，"1"通知对方
	 * @throws Exception
	 */
	public HsmKeyParameter importKey(HsmKeyParameter parameter,String lmkCiphertext,String exchangedKeyAlg,String paddingAndMode,byte[] iv,String isMutual) throws Exception{
		
		HsmKeyParameter keyParm=null;
		byte[]lmkCiphertextBytes=Hex.decode(lmkCiphertext);
		byte[] dstData=null;
		String alg=parameter.getAlgorithm();
		if(isMutual.equals("1"))
		{
				if("SM2".equalsIgnoreCase(alg))
				{
					byte[] srcData=lmkCiphertextBytes;
					// This is the same call as in exchangeKey, but with the direction flag false
					// and applied to the decoded hex ciphertext.
					dstData=AsymmetricCipher.encipher(alg, false, parameter, srcData, isMutual);
				}
				else if("SM4".equalsIgnoreCase(parameter.getAlgorithm()))
				{
					String[] modeAndPadding=paddingAndMode.split("&");
					dstData=SymmetricCipher.blockCipher(alg, modeAndPadding[0], modeAndPadding[1], false, parameter, iv, lmkCiphertextBytes, isMutual);
				}
				else
				{
					throw new ParmErrorException("KeyManagerHandle.importKey fail ! Algorithm is: "+parameter.getAlgorithm());
				}
		}
		// The imported key is always wrapped as a single key (isPair false) under exchangedKeyAlg.
		keyParm=IcbcEnvironment.isICBCEnvironment()?TempKeyBuilder.LoadKey(exchangedKeyAlg, false, dstData):ClearKeyParameter.getInstance(exchangedKeyAlg, false, dstData);
		return keyParm;
	}
}
