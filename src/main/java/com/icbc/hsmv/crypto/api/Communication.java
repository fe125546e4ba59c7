/*
 * Sends an application request bean to the verify crypto host and turns the reply back into a bean
 * of the same class. The static travel serializes the bean and hands the text to a fresh
 * Communication instance. That instance's travel calls the inherited CryptoRequest and stores the
 * return code and response text. The static method then parses the reply, records a performance
 * entry, and returns null on any failure.
 */
package com.icbc.hsmv.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsmv.json.bean.TranMessageBean;
import com.icbc.hsmv.socket.pool.VerifyPoolPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application层调用此函数，并将应用报文发送到加密机，加密机返回响应报文。
 */
public class Communication extends VerifyPoolPolicy {
	public static Logger logger = LoggerFactory.getLogger(Communication.class);

	private String request = null; // 请求数据
	private String response = null; // 响应数据

	private String rtCode = null; // 返回代码
	/**
	 * Holds the raw CryptoRequest result by position: element 0 is the return code and element 1
	 * is the response text.
	 */
	private String[] retStrings = null;
	private String reqErrorMsg = "The request's response fail, the request message is "; // 加密机请求异常信息前缀

	/**
	 * 根据参数生成请求字符串，发往加密机进行处理，并将收到的响应放入JsonMsg对象中，并返回
	 * 
	 * @param reMessage
	 *            加密机请求的json Bean
	 * @return 加密机对应请求的json响应Bean
	 */
	public static TranMessageBean travel(TranMessageBean reMessage) {
		long curTime = System.nanoTime();
		TranMessageBean retMessage = null;
		String rmsg = reMessage.mapToString();
		if (logger.isDebugEnabled())
			logger.debug("send to verify host data: \n [{}]", rmsg);
		// A new instance per call keeps request, response and rtCode private to this one exchange.
		Communication comm = new Communication();
		comm.setRequest(rmsg);
		String apiStr = reMessage.getApiName();

		String respMsg = null;
		String apiStrFlag = null;
		try {
			comm.travel(apiStr);
			String errorCode = comm.getRtCode();
			respMsg = comm.getResponse();
			if (logger.isDebugEnabled())
				logger.debug("receive data from verify host ,error code [{}]: \n [{}]", errorCode, respMsg);

			// Code 9992 yields a bean carrying only returnCode 9992, so callers see that code
			// instead of a null bean.
			if ("9992".equals(errorCode)) {
				apiStrFlag = "9992";
				respMsg = "{\"returnCode\":\"9992\"}";
				retMessage = (TranMessageBean) reMessage.getClass().newInstance();
				retMessage.stringToMap(respMsg);
				respMsg = "{\"returnCode\":\"9992\"}";
			} else if (respMsg != null && !respMsg.equalsIgnoreCase("null\n")) {
				retMessage = (TranMessageBean) reMessage.getClass().newInstance();
				retMessage.stringToMap(respMsg);
			} else {
				apiStrFlag = "8999";
			}

			int len = rmsg.length();
			// Recorded only when no exception occurred, with the request length, whether the code
			// is normal, and the start time taken before sending.
			StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), apiStr, len,
					AbstractHsmCmd.isReturnCodeNormal(errorCode), curTime);
		} catch (Exception e) {
			// Any failure is logged and swallowed, and null is returned; this includes the rethrow
			// from the instance travel and a failed newInstance.
			logger.error("travel to verify exception, send data [{}], receive data [{}],exception [{}]",
					new Object[] { rmsg, respMsg, e });
		}

		return retMessage;
	}

	/**
	 * Get the request String
	 * 
	 * @return String of request
	 */
	public String getRequest() {
		return this.request;
	}

	/**
	 * Get the response String
	 * 
	 * @return String of response
	 */
	public String getResponse() {
		return this.response;
	}

	/**
	 * Get the return_code of the response
	 * 
	 * @return String of return_code
	 */
	public String getRtCode() {
		return this.rtCode;
	}

	/**
	 * 设置加密机请求异常信息前缀
	 * 
	 * @param reqErrorMsg
	 *            加密机请求异常信息前缀
	 */
	public void setReqErrorMsg(String reqErrorMsg) {
		this.reqErrorMsg = reqErrorMsg;
	}

	/**
	 * Set message which would be travel to hsm
	 * 
	 * @param ss
	 *            Request to be Set
	 */
	public void setRequest(String ss) {
		this.request = ss;
	}

	/**
	 * 将此消息发往加密机，返回时，returnCode放入此对象的rtCode中，response放入此对象的response中
	 * 
	 * @param apiName
	 *            应用层API名称
	 */
	public void travel(String apiName) throws Exception {

		// 查询指定交易时，如果轮巡完成且已达到限制次数，不再向加密机发送消息，直接返回。
		if (apiName.equals("GetQRNum.Get")) {
			// Only this API name changes the pool policy before sending; every other name is sent
			// with it untouched.
			setFailRetryFalse();
		}
		try {
			retStrings = CryptoRequest(this.request);

			// Reads the code and reply by position, so CryptoRequest must return at least two
			// elements.
			rtCode = retStrings[0];
			response = retStrings[1];

		} catch (Exception No) {
			logger.error("The request's response fail, the request message is [{}],exception [{}]", request, No);
			throw No;
		}

	}

}
