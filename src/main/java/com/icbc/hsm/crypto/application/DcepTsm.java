/*
 * Derives card keys and uses them for wallet-card cryptograms, ECB and CBC encryption, MACs and
 * segmented key export, with 72-character key handles treated as triple-DES and 56-character ones
 * as SM4. A static local key pair per algorithm (KEK and DEK) is created lazily by getLocalValue
 * and shared by every instance and call. On the SM4 path a fresh 16-byte random key is wrapped and
 * imported through getSM4kek, and SM4 key ciphertext under that random key is re-enciphered in
 * software as DESede. translateDESDcep then moves it under localDEKDES and it is imported under
 * localKEKDES, so both paths end on the same DES session-key steps. Each public method returns a
 * String array whose element 0 is a return code ("9999" for rejected input) and logs timing
 * through StatService.
 */
package com.icbc.hsm.crypto.application;

import static com.icbc.hsm.crypto.commands.AbstractHsmCmd.isReturnCodeNormal;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;

/**
 * DCEP TSM应用接口
 *
 */
public class DcepTsm {

	/**
	 * 本地对称密钥，用于SM->3DES时使用
	 */
	private static String localKEKDES = null;
	/**
	 * 本地对称密钥，用于3DES->SM时使用
	 */
	private static String localKEKSM = null;
	/**
	 * 本地对称密钥，结合localKEKDES使用，用于SM->3DES时使用 
	 */
	private static String localDEKDES = null;
	/**
	 * 本地对称密钥，结合localKEKSM使用，用于3DES->SM时使用
	 */
	private static String localDEKSM = null;

	/**
	 * 
	 * @param key       加解密密钥
	 * @param algorithm 加解密算法， DESede SM4
	 * @param encrypt   是否加密
	 * @param originData        待加解密数据
	 * @return 加解密结果
	 */
	private byte[] cipher(byte[] key, String algorithm, boolean encrypt, byte[] originData) {
		// The engine is picked by a case-insensitive name, and BufferedBlockCipher over a bare
		// engine runs ECB with no padding. A 16-byte key with DESedeEngine is two-key triple DES.
		BlockCipher engine = null;
		if ("DESede".equalsIgnoreCase(algorithm)) {
			engine = new DESedeEngine();
		} else if ("SM4".equalsIgnoreCase(algorithm)) {
			engine = new SM4Engine();
		}

		BufferedBlockCipher bufferedBlockCipher = new BufferedBlockCipher(engine);
		bufferedBlockCipher.init(encrypt, new KeyParameter(key));

		// The output array is sized from the input length. With no padding the input must be a
		// whole number of blocks (8 bytes for DESede, 16 for SM4), so a 16-byte key gives 16 bytes
		// back.
		byte[] retData = new byte[bufferedBlockCipher.getOutputSize(originData.length)];

		try {
			int processLen = bufferedBlockCipher.processBytes(originData, 0, originData.length, retData, 0);
			processLen = processLen + bufferedBlockCipher.doFinal(retData, processLen);
		} catch (Exception x) {
			// 异常时返回已处理的数据
		}
		// Clears any bytes still buffered in the cipher; the method then returns whatever was
		// written into retData.
		bufferedBlockCipher.reset();

		return retData;
	}

	/**
	 * 获取本地密钥
	 * 
	 * @param zmkType DES/SM4
	 * @return String[0]错误码
	 */
	private synchronized static String[] getLocalValue(String zmkType) {
		// The method is static synchronized, so concurrent callers cannot create the shared local
		// keys twice. A zmkType other than SM4 or DES returns a one-element array whose code is
		// null.
		String[] retVal = new String[1];
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmDESAPIs desApis = new HsmDESAPIs();

		if (zmkType.equalsIgnoreCase("SM4")) {
			
			// 如果 本地密钥的值都存在，则不读取 。
			if (localKEKSM!=null && localDEKSM!= null) {
				if (localKEKSM != null && localDEKSM != null) {
					retVal[0] = "0000";
				}
				return retVal;
			}
			String sm4aKey = null;
			// The first random key's value (element 1) becomes sm4aKey and is also the protecting
			// key for the second generation. The second result's element 1 becomes the KEK, and
			// its element 3 is imported under sm4aKey to give the DEK.
			retVal = sm4Apis.generateRandomKey("0010", null, null);
			if (isReturnCodeNormal(retVal[0])) {
				sm4aKey = retVal[1];
				retVal = sm4Apis.generateRandomKey("0010", null, retVal[1]);

				if (isReturnCodeNormal(retVal[0])) {
					// The KEK is stored before the DEK import. If that import fails, only the KEK
					// is set, and the next call regenerates both because the cache check needs the
					// pair.
					localKEKSM = retVal[1];
					retVal = sm4Apis.importKey("0040", retVal[3], sm4aKey, null);
					if (isReturnCodeNormal(retVal[0])) {
						localDEKSM = retVal[1];
					}
				}
			}
		} else if (zmkType.equalsIgnoreCase("DES")) {
			
			// 如果 本地密钥的值都存在，则不读取 。
			if (localKEKDES!=null && localDEKDES!= null) {
				if (localKEKDES != null && localDEKDES != null) {
					retVal[0] = "0000";
				}
				return retVal;
			}
			
			String dekKey = null;
			// This follows the same three-step order as the SM4 branch, using the DES calls with
			// the extra "2" argument.
			retVal = desApis.generateRandomKey("0010", "2", null, null);
			if (isReturnCodeNormal(retVal[0])) {
				dekKey = retVal[1];
				retVal = desApis.generateRandomKey("0010", "2", null, retVal[1]);
				if (isReturnCodeNormal(retVal[0])) {
					localKEKDES = retVal[1];

					retVal = desApis.importKey("0040", retVal[3], dekKey);
					if (isReturnCodeNormal(retVal[0])) {
						localDEKDES = retVal[1];
					}
				}
			}
		}
		// Returns the result of the last device call made, so element 0 is the code of the first
		// failing step or of the final import.
		return retVal;
	}

	/**
	 * 基于SM4的本地密钥 得到 sessionkey，这个使用于后续的计算
	 * 
	 * @param dataOfZMK 随机密钥明文
	 * @return String[0]错误码 String[1]sessionkey handle
	 * 
	 */
	private String[] getSM4kek(byte[] dataOfZMK) {
		// Needs getLocalValue("SM4") to have filled localDEKSM and localKEKSM. The random key is
		// enciphered under localDEKSM, and the ciphertext (element 2) is imported under localKEKSM
		// to get a handle to the same random key.
		String[] retVal = new String[2];
		String sessionkeyhandleOfSM4 = null;
		String[] dataOfLMKByZMK = null;
		HsmSM4APIs sm4Apis = new HsmSM4APIs();

		dataOfLMKByZMK = sm4Apis.encipherSM4(localDEKSM, dataOfZMK, "0", "0", null);

		// If the encryption fails, that code is returned and element 1 stays null. Callers read
		// only element 1, so they see a missing handle.
		if(!isReturnCodeNormal(dataOfLMKByZMK[0]))
		{
			retVal[0] = dataOfLMKByZMK[0];
			return retVal;
		}
		// 第二个参数为 第一步中 加密所得的 密钥密文
		dataOfLMKByZMK = sm4Apis.importKey2("0010", dataOfLMKByZMK[2], localKEKSM, "00000000");
		if (isReturnCodeNormal(dataOfLMKByZMK[0])) {
			sessionkeyhandleOfSM4 = dataOfLMKByZMK[1];
			retVal[1] = sessionkeyhandleOfSM4;
		}
		retVal[0] = dataOfLMKByZMK[0];
		return retVal;
	}

	/**
	 * 将随机密钥加密的密钥密文转换成3Des密钥密文
	 * 
	 * @param bySMKekDataOfkhOfSM4 由随机密钥以DESede加密的密钥密文
	 * @param dataOfZMK            导入LMK的随机密钥明文
	 * @return String[0]错误码 String[1]转换后的3DES密钥密文
	 * 
	 */
	private String[] translateDESDcep(byte[] dataOfZMK, byte[] bySMKekDataOfkhOfSM4) {
		String[] retVal = new String[2];
		HsmDESAPIs desApis = new HsmDESAPIs();
		String kh = null;
		String[] dataOfLMK = null;
		// The random key is enciphered under localDEKDES and imported under localKEKDES, so the
		// device holds a handle to the same 16 bytes that cipher() used in software.
		dataOfLMK = desApis.encipherDES(localDEKDES, dataOfZMK, "0", "0", null);

		dataOfLMK = desApis.importKey("0040", dataOfLMK[2], localKEKDES);

		if (isReturnCodeNormal(dataOfLMK[0])) {
			// translateDES re-enciphers the DESede ciphertext from the random-key handle to
			// localDEKDES. Element 2 holds the result, returned as element 1 here.
			dataOfLMK = desApis.translateDES(dataOfLMK[1], localDEKDES, "0", "0", null, null, bySMKekDataOfkhOfSM4);
			if (isReturnCodeNormal(dataOfLMK[0])) {
				kh = dataOfLMK[2];
				retVal[1] = kh;
			}
		}

		// The code reported is that of the last call reached: the import when it failed, otherwise
		// the translation.
		retVal[0] = dataOfLMK[0];
		return retVal;
	}

	/**
	 * 钱包卡交易密文计算
	 *
	 * @param khForZMK      卡片MK密钥 72H DES / 56H SM4
	 * @param diversifydata 分散因子
	 * @param transSN       16hex 数据
	 * @param ramdomSEnc    16hex 数据，前4位参与会话密钥分散
	 * @param transCount    待校验的 16hex 密文
	 * @return String[0]错误码 String[1] 16hex 交易密文
	 * 
	 */
	public String[] cardToHostCipherTsm(String khForZMK, String diversifydata, String transSN, String ramdomSEnc,
			String transCount) {
		// The start time is passed to StatService at the end so the full call, including device
		// round trips, is measured.
		long nStart = System.nanoTime();
		String[] returnValue;
		String[] retVal = null;
		KeyManagement keyManagement = new KeyManagement();
		DataProtecting dataProtecting = new DataProtecting();
		HsmDESAPIs desApis = new HsmDESAPIs();
		SecureRandom rd = new SecureRandom();
		// A new random key is made for each call. It exists only for this call's SM4-to-DES
		// conversion and is never stored.
		byte[] ramdomkey = new byte[16];
		rd.nextBytes(ramdomkey);
		long datalen = 0;
		// dcep项目 规范
		// 1. 获取 本地密钥
		//

		if (khForZMK == null || diversifydata == null || transSN == null || ramdomSEnc == null || transCount == null) {
			// Any null argument is rejected with "9999". datalen stays 0, so the performance
			// record for a rejected call shows zero length.
			returnValue = new String[] { "9999" };

		}

		else {

			String sessionkeyhandle = null;
			String khDESByLMK = null;
			String sessionkeyhandleOfSM4 = null;
			byte[] tdata = null;
			// A 56-character handle takes the SM4 path and needs both local key pairs. Both
			// getLocalValue calls are made, since each returns early when its own pair is already
			// cached.
			if (khForZMK.length() == 56) {

				// 获取本地密钥
				if (localKEKDES == null || localDEKDES == null || localDEKSM == null || localKEKSM == null) {
					getLocalValue("DES");
					getLocalValue("SM4");
				}
				// The handle is null if getSM4kek failed. The SM4 diversification below is then
				// skipped.
				sessionkeyhandleOfSM4 = getSM4kek(ramdomkey)[1];

			}

			retVal = keyManagement.diversifyDESkey(khForZMK, null, diversifydata);
			// For a 72-character DES key, element 1 of the diversification is the DES key handle
			// used directly for session-key derivation.
			if (khForZMK.length() == 72) {
				retVal = keyManagement.diversifyDESkey(khForZMK, null, diversifydata);
				khDESByLMK = retVal[1];
			} else if (khForZMK.length() == 56 && sessionkeyhandleOfSM4 != null) {

				// The SM4 child key is diversified under the random key's handle, so element 3 is
				// ciphertext that cipher() can decrypt with ramdomkey.
				retVal = keyManagement.diversifySM4key(khForZMK, sessionkeyhandleOfSM4, diversifydata);
			}

			// ramdomSEnc and transSN must each be exactly 16 hex digits, or the call returns
			// "9999" before any session key is made.
			if (isReturnCodeNormal(retVal[0])) {
				// 快速检验
				if (ramdomSEnc.matches("(\\p{XDigit}{16})") && transSN.matches("(\\p{XDigit}{16})")) {
					// SM4->HEX->DES
					if (khForZMK.length() == 56) {

						// This converts SM4 to DES in software. The key is SM4-decrypted to its
						// plain bytes with ramdomkey, DESede-encrypted with the same key, then
						// translated under localDEKDES.
						byte[] bytesTemp = Hex.decode(retVal[3]);
						// 解密原始密文
						bytesTemp = cipher(ramdomkey, "SM4", false, bytesTemp);

						// 用随机密钥以DESede加密
						bytesTemp = cipher(ramdomkey, "DESede", true, bytesTemp);
						// DES格式
						String desKeyCipher = translateDESDcep(ramdomkey, bytesTemp)[1];
						// The header is built from khForZMK: chars 8-10, then char 11 minus one,
						// then chars 12-15. For example "ABC" + "3" + "WXYZ" gives "ABC2WXYZ". A
						// non-digit at index 11 throws NumberFormatException.
						StringBuffer buffer = new StringBuffer();
						buffer.append(khForZMK.substring(8, 11)).append(
								Integer.toString(Integer.parseInt(khForZMK.substring(11, 12)) - 1))
								.append(khForZMK.substring(12, 16));

						// 以localKEKDES导入转换后的DES密钥
						retVal = desApis.importKey2("0080", desKeyCipher, localKEKDES, buffer.toString());

						if (isReturnCodeNormal(retVal[0])) {
							khDESByLMK = retVal[1];
						}

					}

					// 获得sessionkey
					retVal = keyManagement.diversifyDESkey2(khDESByLMK, "1", null,
							"0182" + ramdomSEnc.substring(0, 4) + "000000000000000000000000");
					// The session key is derived from "0182" + the first 4 hex chars of ramdomSEnc
					// + 24 zeros, which is 32 hex chars or 16 bytes. For example ramdomSEnc
					// "1A2B…" gives "01821A2B000…0".
					if (isReturnCodeNormal(retVal[0])) {
						// transSN + ramdomSEnc + one padding block is 48 hex chars, which is 24
						// bytes or three DES blocks. That fits CBC with no padding.
						tdata = Hex.decode(transSN + ramdomSEnc + "8000000000000000");
						sessionkeyhandle = retVal[1];
						retVal = desApis.encipherCBCNoPadding(sessionkeyhandle, tdata);
						// The card's cryptogram is checked against the last 16 hex chars, the
						// final block, of the CBC result. The comparison ignores case. A mismatch
						// or a non-hex transCount returns "1234".
						if (!isReturnCodeNormal(retVal[0])) {
							returnValue = new String[] { retVal[0] };

						} else if (transCount.matches("(\\p{XDigit}{16})")
								&& transCount.equalsIgnoreCase(retVal[2].substring(retVal[2].length() - 16))) {

							// The response cryptogram uses the same fields in the reverse order,
							// ramdomSEnc then transSN. Only the last 16 hex chars of its
							// ciphertext are returned.
							tdata = Hex.decode(ramdomSEnc + transSN + "8000000000000000");
							retVal = dataProtecting.encipherCBCNoPadding(sessionkeyhandle, tdata);

							if (isReturnCodeNormal(retVal[0])) {
								returnValue = new String[] { retVal[0],
										retVal[1].substring(retVal[1].length() - 16, retVal[1].length()) };

							} else {
								returnValue = new String[] { retVal[0] };

							}

						} else {
							// 检验传入的 密文不正确
							returnValue = new String[] { "1234" };

						}

					} else {

						returnValue = new String[] { retVal[0] };

					}
				} else {
					returnValue = new String[] { "9999" };
				}
			} else {

				returnValue = new String[] { retVal[0] };

			}
			// The length logged is the sum of the five input lengths, reached only after the null
			// check has passed.
			datalen = khForZMK.length() + diversifydata.length() + transSN.length() + ramdomSEnc.length()
					+ transCount.length();

		}
		// 记录监控
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DcepTsm.cardToHostCipherTsm", datalen, isReturnCodeNormal(returnValue[0]), nStart);
		return returnValue;
	}

	/**
	 * 分散密钥计算方法
	 *
	 * @param khParent      待分散的密钥 72H DES / 56H SM4
	 * @param khForZMK      保护密钥
	 * @param diversifydata 分散因子
	 * @return String[0]错误码 String[1]~String[3]分散结果 String[4]DES分散密钥转换后的SM4密钥
	 * 
	 */
	public String[] diversifyKeyTsm(String khParent, String khForZMK, String diversifydata) {
		// The result array always has five slots: code, three diversification results, and an SM4
		// form of a DES child key in slot 4.
		long nStart = System.nanoTime();
		String retVal[] = new String[5];
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmDESAPIs desApis = new HsmDESAPIs();
		String dcepZmk = null;
		String[] returnValue1 = null;

		// khForZMK may be null. In that case only the diversification runs and the SM4 conversion
		// below is skipped.
		if (khParent == null || diversifydata == null || khParent.length() == 0) {

			returnValue1 = new String[] { "9999" };
		} else {

			// Only 72 (DES) and 56 (SM4) are accepted. Any other length yields "9999" with empty
			// result slots.
			if (khParent.length() == 72) {

				returnValue1 = desApis.diversifyKey(khParent, khForZMK, diversifydata);
			} else if (khParent.length() == 56) {
				returnValue1 = sm4Apis.diversifyKey(khParent, khForZMK, diversifydata);
			} else {
				returnValue1 = new String[] { "9999", null, null, null };
			}
			retVal[1] = returnValue1[1];
			retVal[2] = returnValue1[2];
			retVal[3] = returnValue1[3];
			// Element 3 of the diversification, the child key protected by khForZMK, is the input
			// for the SM4 conversion.
			dcepZmk = returnValue1[3];
		}
		retVal[0] = returnValue1[0];

		// DES分散密钥 另外转换为 SM4 密钥
		if (khForZMK != null && dcepZmk != null && khParent.length() == 72) {
			// This runs only for a DES parent with khForZMK given and a child key returned.
			// dcepZmk is tested first, so a null khParent never reaches length().
			boolean flag = true;
			String sessionkeyhandleofDES = null;
			String sessionkeyhandleofSM4 = null;
			// The loop body runs once. Setting flag to false and continuing exits early when a
			// local key pair cannot be created.
			while (flag) {
				SecureRandom randomDES = new SecureRandom();
				byte[] ramdomkey = new byte[16];
				randomDES.nextBytes(ramdomkey);
				// If either getLocalValue call fails, its code becomes the result, and slot 4 is
				// never filled.
				if (localKEKDES == null || localDEKDES == null || localDEKSM == null || localKEKSM == null) {
					String[] localValue = getLocalValue("DES");
					if (!isReturnCodeNormal(localValue[0])) {
						retVal[0] = localValue[0];
						flag = false;
						continue;
					}

					localValue = getLocalValue("SM4");
					if (!isReturnCodeNormal(localValue[0])) {
						retVal[0] = localValue[0];
						flag = false;
						continue;
					}
				}

				// 硬件导入ramdomkey
				returnValue1 = desApis.importKey("0040",
						desApis.encipherDES(localDEKDES, ramdomkey, "0", "0", null)[2], localKEKDES);
				// The random key, enciphered under localDEKDES and imported under localKEKDES,
				// gives a DES handle for ramdomkey.
				if (isReturnCodeNormal(returnValue1[0])) {
					sessionkeyhandleofDES = returnValue1[1];
					// 导出分散后的密钥
					returnValue1 = desApis.keyExport(desApis.importKey("0040", dcepZmk, khForZMK)[1], localKEKDES);

					if (isReturnCodeNormal(returnValue1[0])) {
						// Here the translation runs from localDEKDES to the random-key handle, the
						// reverse of translateDESDcep. Element 2 is the child key under ramdomkey.
						returnValue1 = desApis.translateDES(localDEKDES, sessionkeyhandleofDES, "0", "0", null,
								null, Hex.decode(returnValue1[1]));
						if (isReturnCodeNormal(returnValue1[0])) {
							// dcepZmk now holds the child key DESede-enciphered with ramdomkey.
							// The next statement decrypts it and re-enciphers it with SM4 under
							// the same random key.
							dcepZmk = returnValue1[2];
							// DES->HEX->SM4
							byte[] tMain = cipher(ramdomkey, "SM4", true,
									cipher(ramdomkey, "DESede", false, Hex.decode(dcepZmk)));

							// The same random key is imported on the SM4 side, so the device can
							// import tMain with it.
							returnValue1 = getSM4kek(ramdomkey);
							sessionkeyhandleofSM4 = isReturnCodeNormal(returnValue1[0]) ? returnValue1[1] : null;

							StringBuffer buffer = new StringBuffer();
							// The header takes chars 8-10 of khParent and char 11 minus one. Chars
							// 12-15 are kept, except that "0010" is replaced by "0040". For
							// example "ABC3" + "0010" gives "ABC20040".
							if (khParent.substring(12, 16).equalsIgnoreCase("0010")) {
								buffer.append(khParent.substring(8, 11))
										.append(Integer.parseInt(khParent.substring(11, 12)) - 1)
										.append("0040");

							} else {
								buffer.append(khParent.substring(8, 11))
										.append(Integer.parseInt(khParent.substring(11, 12)) - 1)
										.append(khParent.substring(12, 16));

							}
							// The key is imported under the SM4 random-key handle. Element 1 of
							// the result is the SM4 key handle returned in slot 4.
							returnValue1 = sm4Apis.importKey("0080", Hex.toHexString(tMain),
									sessionkeyhandleofSM4, buffer.toString());
							if (isReturnCodeNormal(returnValue1[0])) {
								retVal[4] = returnValue1[1];
							} else {
								retVal[0] = returnValue1[0];
							}
						} else {
							retVal[0] = returnValue1[0];
						}
					} else {
						retVal[0] = returnValue1[0];
					}

				} else {
					retVal[0] = returnValue1[0];
				}
				// Ends the single pass whether the conversion worked or not. Failures have already
				// set retVal[0].
				flag = false;
			}
		}

		// On any failure, slots 1-4 are cleared so the caller never gets results from a partly
		// completed conversion.
		if (!isReturnCodeNormal(retVal[0])) {

			retVal[1] = null;
			retVal[2] = null;
			retVal[3] = null;
			retVal[4] = null;

		}
		long datalen = Util.getStrLenth(new String[] { khParent, khForZMK, diversifydata });

		// 记录监控
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DcepTsm.diversifyKeyTsm", datalen, isReturnCodeNormal(retVal[0]), nStart);
		return retVal;
	}

	/**
	 * 钱包卡数据加密（ECB）
	 *
	 * @param khForZMK      密钥 72H DES / 56H SM4
	 * @param diversifydata 分散因子
	 * @param transCount    会话密钥分散数据
	 * @param dataInput     待加密的hex数据，为空时使用 8000000000000000
	 * @return String[0]错误码 String[1]密文
	 * 
	 */
	public String[] getSEekTsm(String khForZMK, String diversifydata, String transCount, String dataInput) {
		// This follows the same key setup as cardToHostCipherTsm. The 56-character SM4 key is
		// converted to a DES handle before session-key derivation.
		long nStart = System.nanoTime();
		KeyManagement keyManagement = new KeyManagement();
		DataProtecting dataProtecting = new DataProtecting();
		HsmDESAPIs desApis = new HsmDESAPIs();
		SecureRandom rd = new SecureRandom();
		byte[] ramdomkey = new byte[16];
		rd.nextBytes(ramdomkey);
		long datalen = 0;
		// dcep项目 规范
		// 1. 获取 本地密钥
		//
		String[] returnValue1 = null;
		// dataInput may be empty but not null. Empty input is replaced by a single padding block
		// further down.
		if (khForZMK == null || diversifydata == null || transCount == null || dataInput == null
				|| khForZMK.length() == 0) {
			returnValue1 = new String[] { "9999" };
		} else {
			String sessionkeyhandle = null;
			String khDESByLMK = null;
			String sessionkeyhandleOfSM4 = null;
			byte[] tdata = null;
			String[] retVal = null;
			if (khForZMK.length() == 56) {
				// 获取本地密钥 如果 本地密钥的值都存在，则不读取 。
				if (localKEKDES == null || localDEKDES == null || localDEKSM == null || localKEKSM == null) {
					getLocalValue("DES");
					getLocalValue("SM4");
				}
				sessionkeyhandleOfSM4 = getSM4kek(ramdomkey)[1];

			}

			if (khForZMK.length() == 72) {

				retVal = keyManagement.diversifyDESkey(khForZMK, null, diversifydata);
				khDESByLMK = retVal[1];
			} else if (khForZMK.length() == 56 && sessionkeyhandleOfSM4 != null) {

				retVal = keyManagement.diversifySM4key(khForZMK, sessionkeyhandleOfSM4, diversifydata);
			} else {
				// Returns "9999" for lengths other than 72 and 56, or when no SM4 random-key
				// handle could be obtained.
				retVal = new String[] { "9999" };
			}

			if (isReturnCodeNormal(retVal[0])) {
				// SM4->HEX->DES
				if (khForZMK.length() == 56) {

					byte[] bytesTemp = Hex.decode(retVal[3]);
					// 解密原始密文
					bytesTemp = cipher(ramdomkey, "SM4", false, bytesTemp);

					// 用随机密钥以DESede加密
					bytesTemp = cipher(ramdomkey, "DESede", true, bytesTemp);
					// DES格式
					String desKeyCipher = translateDESDcep(ramdomkey, bytesTemp)[1];
					StringBuffer buffer = new StringBuffer();
					buffer.append(khForZMK.substring(8, 11)).append(
							Integer.toString(Integer.parseInt(khForZMK.substring(11, 12)) - 1))
							.append(khForZMK.substring(12, 16));

					// 以localKEKDES导入转换后的DES密钥
					retVal = desApis.importKey2("0080", desKeyCipher, localKEKDES, buffer.toString());

					if (isReturnCodeNormal(retVal[0])) {
						khDESByLMK = retVal[1];

					}

				}

				// 获得sessionkey
				retVal = keyManagement.diversifyDESkey2(khDESByLMK, "1", null,
						"0181" + transCount + "000000000000000000000000");
				// The session key was derived from "0181" + transCount + 24 zeros, with transCount
				// used as given. A 4-hex-digit transCount gives 32 hex chars in total.
				if (isReturnCodeNormal(retVal[0])) {

					sessionkeyhandle = retVal[1];

					if (dataInput.length() == 0) {
						dataInput = "8000000000000000";
					}
					// The input must be whole hex bytes; otherwise the result is "9999".
					if (dataInput.matches("(\\p{XDigit}{2})+")) {
						// Padding is chosen from len = 16 - (hex length mod 16). At 14 chars len
						// is 2 and "80" is added. At 10 chars len is 6 and "80" + "0000" is added.
						// At 16 chars len is 16 and nothing is added. Each case yields a multiple
						// of 16 hex chars.
						int len = 16 - dataInput.length() % 16;

						// 填充 80 00..
						String padlen = "80";
						if (len < 16 && len > 2) {

							padlen = "80" + Hex.toHexString(new byte[len / 2 - 1]);

						} else if (len != 2) {

							padlen = "";

						}
						tdata = Hex.decode(dataInput + padlen);
						// ECB without padding needs whole 8-byte blocks, which the padding step
						// provides. Element 2 of the result is the ciphertext returned to the
						// caller.
						retVal = desApis.encipherECBNoPadding(sessionkeyhandle, tdata);
						if (isReturnCodeNormal(retVal[0])) {
							returnValue1 = new String[] { retVal[0], retVal[2] };
						} else {
							returnValue1 = new String[] { retVal[0] };
						}

					} else {
						returnValue1 = new String[] { "9999" };

					}

				} else {
					returnValue1 = new String[] { retVal[0] };

				}
			} else {
				returnValue1 = new String[] { retVal[0] };

			}
			datalen = khForZMK.length() + diversifydata.length() + transCount.length() + dataInput.length();
		}

		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DcepTsm.getSEekTsm", datalen, isReturnCodeNormal(returnValue1[0]), nStart);
		return returnValue1;
	}

	/**
	 * 钱包卡数据加密（CBC）
	 *
	 * @param khForZMK      密钥 72H DES / 56H SM4
	 * @param diversifydata 分散因子
	 * @param transSN       会话密钥分散数据
	 * @param dataInput     待加密的hex数据
	 * @return String[0]错误码 String[1]密文
	 * 
	 */
	public String[] getSEncDataTsm(String khForZMK, String diversifydata, String transSN, String dataInput) {
		// The steps match getSEekTsm except for the session-key derivation data, the padding rule
		// and the use of CBC.
		long nStart = System.nanoTime();
		KeyManagement keyManagement = new KeyManagement();
		DataProtecting dataProtecting = new DataProtecting();
		HsmDESAPIs desApis = new HsmDESAPIs();
		SecureRandom rd = new SecureRandom();
		byte[] ramdomkey = new byte[16];
		rd.nextBytes(ramdomkey);
		String[] returnValue1 = null;
		long datalen = 0;
		if (khForZMK == null || diversifydata == null || transSN == null || dataInput == null
				|| khForZMK.length() == 0) {
			returnValue1 = new String[] { "9999" };
		} else {
			String sessionkeyhandle = null;
			String khDESByLMK = null;
			String sessionkeyhandleOfSM4 = null;
			String[] retVal = null;
			if (khForZMK.length() == 56) {
				// 获取本地密钥
				if (localKEKDES == null || localDEKDES == null || localDEKSM == null || localKEKSM == null) {
					getLocalValue("DES");
					getLocalValue("SM4");
				}
				sessionkeyhandleOfSM4 = getSM4kek(ramdomkey)[1];
			}

			if (khForZMK.length() == 72) {
				retVal = keyManagement.diversifyDESkey(khForZMK, null, diversifydata);
				khDESByLMK = retVal[1];
			} else if (khForZMK.length() == 56 && sessionkeyhandleOfSM4 != null) {
				retVal = keyManagement.diversifySM4key(khForZMK, sessionkeyhandleOfSM4, diversifydata);
			} else {
				retVal = new String[] { "9999" };
			}

			if (isReturnCodeNormal(retVal[0])) {
				// SM4->HEX->DES
				if (khForZMK.length() == 56) {
					byte[] bytesTemp = Hex.decode(retVal[3]);
					// 解密原始密文
					bytesTemp = cipher(ramdomkey, "SM4", false, bytesTemp);
					// 用随机密钥以DESede加密
					bytesTemp = cipher(ramdomkey, "DESede", true, bytesTemp);
					// DES格式
					String desKeyCipher = translateDESDcep(ramdomkey, bytesTemp)[1];
					StringBuffer buffer = new StringBuffer();
					buffer.append(khForZMK.substring(8, 11)).append(
							Integer.toString(Integer.parseInt(khForZMK.substring(11, 12)) - 1))
							.append(khForZMK.substring(12, 16));

					// 以localKEKDES导入转换后的DES密钥
					retVal = desApis.importKey2("0080", desKeyCipher, localKEKDES, buffer.toString());
					if (isReturnCodeNormal(retVal[0])) {
						khDESByLMK = retVal[1];
					}
				}

				// 获得sessionkey
				retVal = keyManagement.diversifyDESkey2(khDESByLMK, "1", null,
						"0182" + transSN + "000000000000000000000000");
				if (isReturnCodeNormal(retVal[0])) {
					sessionkeyhandle = retVal[1];
					// 填充 80 00..
					String paddedData = dataInput + "80";
					if (paddedData.matches("(\\p{XDigit}{2})+")) {
						// With the "80" already added, zeros fill to a multiple of 16 hex chars.
						// For 16 hex chars of data, paddedData is 18 long, len is 14, and 7 zero
						// bytes are added for 32 hex chars. For 14 hex chars, paddedData is 16
						// long and nothing more is added. Odd-length input fails the hex check and
						// returns "9999".
						int len = 16 - paddedData.length() % 16;
						byte[] tdata = Hex.decode(
								paddedData + (len < 16 && len >= 2 ? Hex.toHexString(new byte[len / 2]) : ""));
						// The CBC ciphertext in element 2 is returned whole, not just its last
						// block.
						retVal = desApis.encipherCBCNoPadding(sessionkeyhandle, tdata);
						if (isReturnCodeNormal(retVal[0])) {
							returnValue1 = new String[] { retVal[0], retVal[2] };
						} else {
							returnValue1 = new String[] { retVal[0] };
						}
					} else {
						returnValue1 = new String[] { "9999" };
					}
				} else {
					returnValue1 = new String[] { retVal[0] };
				}
			} else {
				returnValue1 = new String[] { retVal[0] };
			}
			datalen = khForZMK.length() + diversifydata.length() + transSN.length() + dataInput.length();
		}

		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DcepTsm.getSEncDataTsm", datalen, isReturnCodeNormal(returnValue1[0]), nStart);
		return returnValue1;
	}

	/**
	 * 钱包卡MAC计算
	 *
	 * @param khForZMK      密钥 72H DES / 56H SM4
	 * @param diversifydata 分散因子
	 * @param transCount    会话密钥分散数据
	 * @param dataInput     mac的数据，接在packIndex之后
	 * @param packIndex     mac数据的前缀部分
	 * @return String[0]错误码 String[1]MAC
	 * 
	 */
	public String[] getSMacTsm(String khForZMK, String diversifydata, String transCount, String dataInput,
			String packIndex) {
		// Uses the same key setup as getSEekTsm. The session-key derivation data here is "0101" +
		// transCount + 24 zeros.
		long nStart = System.nanoTime();
		KeyManagement keyManagement = new KeyManagement();
		DataProtecting dataProtecting = new DataProtecting();
		HsmDESAPIs desApis = new HsmDESAPIs();
		SecureRandom rd = new SecureRandom();
		byte[] ramdomkey = new byte[16];
		rd.nextBytes(ramdomkey);
		long datalen = 0;
		// dcep项目 规范

		// 1. 获取 本地密钥
		//
		String[] returnValue1 = null;

		if (khForZMK == null || diversifydata == null || transCount == null || dataInput == null || packIndex == null
				|| khForZMK.length() == 0) {
			returnValue1 = new String[] { "9999" };

		}

		else {

			String sessionkeyhandle = null;
			String khDESByLMK = null;
			String sessionkeyhandleOfSM4 = null;
			String[] retVal = null;
			if (khForZMK.length() == 56) {
				// 获取本地密钥

				if (localKEKDES == null || localDEKDES == null || localDEKSM == null || localKEKSM == null) {
					getLocalValue("DES");
					getLocalValue("SM4");
				}
				sessionkeyhandleOfSM4 = getSM4kek(ramdomkey)[1];

			}

			if (khForZMK.length() == 72) {
				retVal = keyManagement.diversifyDESkey(khForZMK, null, diversifydata);
				khDESByLMK = retVal[1];
			} else if (khForZMK.length() == 56 && sessionkeyhandleOfSM4 != null) {

				retVal = keyManagement.diversifySM4key(khForZMK, sessionkeyhandleOfSM4, diversifydata);

			} else {
				retVal = new String[] { "9999" };
			}

			if (isReturnCodeNormal(retVal[0])) {
				// SM4->HEX->DES
				if (khForZMK.length() == 56) {

					byte[] bytesTemp = Hex.decode(retVal[3]);
					// 解密原始密文
					bytesTemp = cipher(ramdomkey, "SM4", false, bytesTemp);

					// 用随机密钥以DESede加密
					bytesTemp = cipher(ramdomkey, "DESede", true, bytesTemp);
					// DES格式
					String desKeyCipher = translateDESDcep(ramdomkey, bytesTemp)[1];
					StringBuffer buffer = new StringBuffer();
					buffer.append(khForZMK.substring(8, 11)).append(
							Integer.toString(Integer.parseInt(khForZMK.substring(11, 12)) - 1))
							.append(khForZMK.substring(12, 16));

					// 以localKEKDES导入转换后的DES密钥
					retVal = desApis.importKey2("0080", desKeyCipher, localKEKDES, buffer.toString());

					if (isReturnCodeNormal(retVal[0])) {
						khDESByLMK = retVal[1];

					}

				}
				// 获得sessionkey
				retVal = keyManagement.diversifyDESkey2(khDESByLMK, "1", null,
						"0101" + transCount + "000000000000000000000000");
				if (isReturnCodeNormal(retVal[0])) {

					sessionkeyhandle = retVal[1];
					// The MAC covers packIndex followed by dataInput. The pair together must form
					// whole hex bytes, so either part alone may have odd length.
					String macData = packIndex + dataInput;

					if (macData.matches("(\\p{XDigit}{2})+")) {

						// The padding and format of the MAC are left to generateDESMac. Element 1
						// of its result is returned.
						retVal = desApis.generateDESMac(sessionkeyhandle, Hex.decode(macData), "1", null);
						if (isReturnCodeNormal(retVal[0])) {
							returnValue1 = new String[] { retVal[0], retVal[1] };
						} else {
							returnValue1 = new String[] { retVal[0] };
						}

					} else {
						returnValue1 = new String[] { "9999" };

					}
				} else {
					returnValue1 = new String[] { retVal[0] };

				}
			} else {

				returnValue1 = new String[] { retVal[0] };

			}
			datalen = khForZMK.length() + diversifydata.length() + transCount.length() + dataInput.length()
					+ packIndex.length();
		}

		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DcepTsm.getSMacTsm", datalen, isReturnCodeNormal(returnValue1[0]), nStart);
		return returnValue1;
	}

	/**
	 * 分段导出密钥
	 *
	 * @param khParent
	 *            母密钥 72H DES / 56H SM4
	 * @param diversifyValue1
	 *            ZMK 分散因子
	 * @param diversifyValue2
	 *            PIK 分散因子
	 * @param diversifyValue3
	 *            MAK 分散因子，同时用于分散 khParent
	 * @param packIndex
	 *            会话密钥分散数据
	 * @param strTsmData
	 *            待分散的密钥 72H DES / 56H SM4
	 * @return String[0]错误码，String[1]ZMK,String[2]ZMK校验值,String[3]PIK,String[4]PIK校验值,String[5]MAK,String[6]MAK校验值
	 **/
	public String[] importKeyTsm(String khParent, String diversifyValue1, String diversifyValue2,
			String diversifyValue3, String packIndex, String strTsmData) {
		// Diversifies three keys (ZMK, PIK, MAK) from strTsmData and returns each under a
		// transport key. That transport key is derived from khParent diversified by
		// diversifyValue3 and packIndex.
		long nStart = System.nanoTime();
		KeyManagement keyManagement = new KeyManagement();
		DataProtecting dataProtecting = new DataProtecting();
		HsmDESAPIs desApis = new HsmDESAPIs();
		SecureRandom rd = new SecureRandom();
		byte[] ramdomkey = new byte[16];
		rd.nextBytes(ramdomkey);
		long datalen = 0;
		// dcep项目 规范
		// 1. 获取 本地密钥
		//
		String retVal[] = null;
		String[] returnValue1 = null;

		// Every argument must be non-null, and khParent and strTsmData must be non-empty.
		if (khParent == null || strTsmData == null || diversifyValue1 == null || diversifyValue2 == null
				|| diversifyValue3 == null || packIndex == null || khParent.length() == 0
				|| strTsmData.length() == 0) {
			returnValue1 = new String[] { "9999" };

		}

		else {
			String sessionkeyhandle = null;
			String sessionkeyhandleOfSM4 = null;
			// The SM4 random-key handle is needed if either the parent or the source key is SM4.
			// It is shared by both conversions.
			if (khParent.length() == 56 || strTsmData.length() == 56) {
				// 获取本地密钥
				if (localKEKDES == null || localDEKDES == null || localDEKSM == null || localKEKSM == null) {
					getLocalValue("DES");
					getLocalValue("SM4");

				}

				sessionkeyhandleOfSM4 = getSM4kek(ramdomkey)[1];

			}

			if (khParent.length() == 72) {
				retVal = keyManagement.diversifyDESkey(khParent, null, diversifyValue3);
				// For a DES parent, element 1 of the diversification is the DES handle used to
				// derive the transport key.
				sessionkeyhandle = retVal[1];
			} else if (khParent.length() == 56 && sessionkeyhandleOfSM4 != null) {

				retVal = keyManagement.diversifySM4key(khParent, sessionkeyhandleOfSM4, diversifyValue3);
			} else {
				retVal = new String[] { "9999" };
			}

			if (isReturnCodeNormal(retVal[0])) {

				StringBuffer buffer = new StringBuffer();

				// The transport-key derivation data is "0181" + packIndex + 24 zeros. It is built
				// before the parent conversion reuses the buffer variable.
				buffer.append("0181").append(packIndex)
						.append("000000000000000000000000");
				String diversifyData = buffer.toString();

				// SM4->HEX->DES
				if (khParent.length() == 56) {

					byte[] bytesTemp = Hex.decode(retVal[3]);
					// 解密原始密文
					bytesTemp = cipher(ramdomkey, "SM4", false, bytesTemp);

					// 用随机密钥以DESede加密
					bytesTemp = cipher(ramdomkey, "DESede", true, bytesTemp);
					// DES格式
					String desKeyCipher = translateDESDcep(ramdomkey, bytesTemp)[1];

					buffer = new StringBuffer();
					buffer.append(khParent.substring(8, 11))
							.append(Integer.toString(Integer.parseInt(khParent.substring(11, 12)) - 1))
							.append(khParent.substring(12, 16));

					// 以localKEKDES导入转换后的DES密钥
					retVal = desApis.importKey2("0080", desKeyCipher, localKEKDES, buffer.toString());

					if (isReturnCodeNormal(retVal[0])) {
						sessionkeyhandle = retVal[1];

					}

				}
				// transKey protects the DES outputs. It is derived from either a DES parent or an
				// SM4 parent converted as in the card methods.
				retVal = keyManagement.diversifyDESkey2(sessionkeyhandle, "1", null, diversifyData);

				if (isReturnCodeNormal(retVal[0])) {
					String transKey = retVal[1];
					String resultCode = "0000";
					String[] zmkValue = null;
					String[] pikValue = null;
					String[] makValue = null;
					byte[] zmkKcv = null;
					byte[] pikKcv = null;
					byte[] makKcv = null;

					// For a DES source, the keys are derived in the order MAK, ZMK, PIK, each
					// under transKey, stopping at the first failure. Each result's element 3 is
					// the key and element 2 its check value.
					if (strTsmData.length() == 72) {
						makValue = keyManagement.diversifyDESkey(strTsmData, transKey, diversifyValue3);
						if (!isReturnCodeNormal(makValue[0])) {
							resultCode = makValue[0];
						} else {
							zmkValue = keyManagement.diversifyDESkey(strTsmData, transKey, diversifyValue1);
							if (!isReturnCodeNormal(zmkValue[0])) {
								resultCode = zmkValue[0];
							} else {
								pikValue = keyManagement.diversifyDESkey(strTsmData, transKey, diversifyValue2);
								if (!isReturnCodeNormal(pikValue[0])) {
									resultCode = pikValue[0];
								}
							}
						}
					}

					if (strTsmData.length() == 56) {
						// For an SM4 source, each child key comes back under the random key.
						// Element 3 can then be decrypted in software, in the same MAK, ZMK, PIK
						// order.
						makValue = keyManagement.diversifySM4key(strTsmData, sessionkeyhandleOfSM4, diversifyValue3);
						if (!isReturnCodeNormal(makValue[0])) {
							resultCode = makValue[0];
						} else {
							zmkValue = keyManagement.diversifySM4key(strTsmData, sessionkeyhandleOfSM4,
									diversifyValue1);
							if (!isReturnCodeNormal(zmkValue[0])) {
								resultCode = zmkValue[0];
							} else {
								pikValue = keyManagement.diversifySM4key(strTsmData, sessionkeyhandleOfSM4,
										diversifyValue2);
								if (isReturnCodeNormal(pikValue[0])) {
									// SM4->HEX->DES
									byte[] zmkPlain = cipher(ramdomkey, "SM4", false, Hex.decode(zmkValue[3]));
									byte[] pikPlain = cipher(ramdomkey, "SM4", false, Hex.decode(pikValue[3]));
									byte[] makPlain = cipher(ramdomkey, "SM4", false, Hex.decode(makValue[3]));
									// 校验值：密钥加密全零数据
									zmkKcv = cipher(zmkPlain, "DESede", true,
											Hex.decode("00000000000000000000000000000000"));
									pikKcv = cipher(pikPlain, "DESede", true,
											Hex.decode("00000000000000000000000000000000"));
									makKcv = cipher(makPlain, "DESede", true,
											Hex.decode("00000000000000000000000000000000"));
									// Each plain key is DESede-enciphered with ramdomkey and
									// translated under localDEKDES, so the device can then move it
									// under transKey.
									byte[] zmkByRandom = cipher(ramdomkey, "DESede", true, zmkPlain);
									byte[] pikByRandom = cipher(ramdomkey, "DESede", true, pikPlain);
									byte[] makByRandom = cipher(ramdomkey, "DESede", true, makPlain);
									String[] zmkDes = translateDESDcep(ramdomkey, zmkByRandom);
									String[] pikDes = translateDESDcep(ramdomkey, pikByRandom);
									String[] makDes = translateDESDcep(ramdomkey, makByRandom);
									// Only the first failing code among the three translations is
									// kept. Later failures do not overwrite it.
									for (String[] des : new String[][] { zmkDes, pikDes, makDes }) {
										if (isReturnCodeNormal(resultCode) && !isReturnCodeNormal(des[0])) {
											resultCode = des[0];
										}
									}
									if (isReturnCodeNormal(resultCode)) {
										// Each key is re-enciphered from localDEKDES to transKey.
										// Element 2 of each result becomes the returned key
										// ciphertext.
										zmkValue = desApis.translateDES(localDEKDES, transKey, "0", "0", null, null,
												Hex.decode(zmkDes[1]));
										pikValue = desApis.translateDES(localDEKDES, transKey, "0", "0", null, null,
												Hex.decode(pikDes[1]));
										makValue = desApis.translateDES(localDEKDES, transKey, "0", "0", null, null,
												Hex.decode(makDes[1]));
										for (String[] value : new String[][] { zmkValue, pikValue, makValue }) {
											if (isReturnCodeNormal(resultCode) && !isReturnCodeNormal(value[0])) {
												resultCode = value[0];
											}
										}
									}
								} else {
									resultCode = pikValue[0];
								}
							}
						}
					}

					// A strTsmData length other than 72 or 56 skips both derivations and keeps
					// "0000". The result then has seven slots with only the code set.
					if (isReturnCodeNormal(resultCode)) {
						returnValue1 = new String[7];
						returnValue1[0] = resultCode;
						// DES results take the key from element 3 and the check value from the
						// first 6 hex chars of element 2.
						if (strTsmData.length() == 72) {
							returnValue1[1] = zmkValue[3];
							returnValue1[2] = zmkValue[2].substring(0, 6);
							returnValue1[3] = pikValue[3];
							returnValue1[4] = pikValue[2].substring(0, 6);
							returnValue1[5] = makValue[3];
							returnValue1[6] = makValue[2].substring(0, 6);
						}
						if (strTsmData.length() == 56) {
							// SM4 results take element 2 of the translateDES output and the
							// software check values computed above.
							returnValue1[1] = zmkValue[2];
							returnValue1[2] = Hex.toHexString(zmkKcv).substring(0, 6);
							returnValue1[3] = pikValue[2];
							returnValue1[4] = Hex.toHexString(pikKcv).substring(0, 6);
							returnValue1[5] = makValue[2];
							returnValue1[6] = Hex.toHexString(makKcv).substring(0, 6);
						}
					} else {
						returnValue1 = new String[] { resultCode };
					}
				} else {

					returnValue1 = new String[] { retVal[0] };

				}
			} else {
				returnValue1 = new String[] { retVal[0] };

			}
			// Sums all six input lengths for the performance record. This is only reached once
			// null inputs have been rejected.
			datalen = khParent.length() + diversifyValue1.length() + diversifyValue2.length() + diversifyValue3.length()
					+ packIndex.length() + strTsmData.length();
		}

		// 记录监控
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DcepTsm.importKeyTsm", datalen, isReturnCodeNormal(returnValue1[0]), nStart);
		return returnValue1;

	}


}
