package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public abstract class AbstractHsmCmd {

	/**
	 * 命令标识
	 */
	protected String	CMDID;
	/**
	 * 密码机命令数据存放缓存
	 */
	protected byte[]	requestData		= null;
	/**
	 * 密码机返回数据存放缓存
	 */
	protected byte[]	responseData	= null;
	/**
	 * 请求头信息
	 */
	protected String	header			= new String("################################");
	/**
	 * 密码机返回头信息
	 */
	protected byte[]	rHeader			= null;
	/**
	 * 密码机返回信息
	 */
	protected byte[]	rBackMsg		= null;
	/**
	 * 返回码
	 */
	protected String	returnCode		= null;
	/**
	 * 错误码
	 */
	protected String	errorCode		= null;
	/**
	 * 错误信息
	 */
	protected String	errorMsg		= null;

	/**
	 * 密钥格式正则表达式判断
	 *
	 * @param keyType
	 *            1:sm4, 2:des, 3:sm2公钥, 4:sm2私钥
	 * @param key
	 *            待检查的密钥
	 */
	public static boolean checkKeyFormat(int keyType, String key) {
		String pattern;
		if (keyType == 1) {
			pattern = HsmCmdConstant.PATTERN_KEY_TYPE_SM4;
		} else if (keyType == 2) {
			pattern = HsmCmdConstant.PATTERN_KEY_TYPE_DES;
		} else if (keyType == 3) {
			pattern = HsmCmdConstant.PATTERN_KEY_TYPE_SM2PUB;
		} else if (keyType == 4) {
			pattern = HsmCmdConstant.PATTERN_KEY_TYPE_SM2PRV;
		} else {
			return false;
		}

		if (key.matches(pattern)) {
			return true;
		}
		return false;
	}

	/**
	 * 检查返回码是否为正常码
	 *
	 * @param returnCode
	 *            返回码
	 */
	public static boolean isReturnCodeNormal(String returnCode) {
		if (returnCode == null) {
			return false;
		}
		if ("0000".equalsIgnoreCase(returnCode)) {
			return true;
		}
		if ("0001".equalsIgnoreCase(returnCode)) {
			return true;
		}
		if ("0002".equalsIgnoreCase(returnCode)) {
			return true;
		}
		if ("0004".equalsIgnoreCase(returnCode)) {
			return true;
		}
		return false;
	}

	/**
	 * 以HEX字符格式显示数组内容
	 *
	 * @param b
	 *            待显示的数组
	 */
	public static String toHex(byte[] b) {
		if (b == null || b.length == 0) {
			return "null";
		} else {
			return Hex.toHexString(b);
		}
	}

	public String getCommandID() {
		return CMDID;
	}

	public int getCommandLength() {
		if (requestData == null) {
			return 0;
		}
		return requestData.length;
	}

	public abstract byte[] getCommandinByte();

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public byte[] getRequestData() {
		return Arrays.copyOfRange(requestData, 0, requestData.length);
	}

	public String getResponseCryptoTime() {
		return Arrays.toString(Arrays.copyOfRange(rBackMsg, 16, 32));
	}

	public byte[] getResponseData() {
		return Arrays.copyOfRange(responseData, 0, responseData.length);
	}

	public String getResponseIP() {
		return Strings.fromByteArray(Arrays.copyOfRange(rBackMsg, 0, 16)).replace('\u0000', ' ');
	}

	public String getReturnCode() {
		return returnCode;
	}

	public boolean isReturnCodeNormal() {
		if (returnCode == null) {
			return false;
		}
		if ("0000".equalsIgnoreCase(returnCode)) {
			return true;
		}
		if ("0001".equalsIgnoreCase(returnCode)) {
			return true;
		}
		if ("0002".equalsIgnoreCase(returnCode)) {
			return true;
		}
		if ("0004".equalsIgnoreCase(returnCode)) {
			return true;
		}
		return false;
	}

	public void resetResponse() {
		responseData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		errorCode = null;
		errorMsg = null;
	}

	protected void setCommonHead() {
		if (responseData.length < 68) {
			errorCode = "9998";
			errorMsg = "receive data length less than 68";
			return;
		}
		rHeader = new byte[32];
		rBackMsg = new byte[32];
		System.arraycopy(responseData, 0, rHeader, 0, 32);
		System.arraycopy(responseData, 32, rBackMsg, 0, 32);
		byte[] tempbyte = new byte[4];
		System.arraycopy(responseData, 64, tempbyte, 0, 4);
		returnCode = Strings.fromByteArray(tempbyte);
		errorCode = returnCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setHead(String head) {
		// '@'符号后补上本机IP,以识别客户机
		if (head == null || head.length() != 32) {
			this.header = (CMDID + "@" + Util.getIp() + this.header).substring(0, 32);
			return;
		}
		this.header = head;
	}

	public abstract void setResponse(byte[] response);

	protected void setResponseData(byte[] data) {
		responseData = Arrays.copyOf(data, data.length);
	}

	@Override
	public abstract String toString();
}
