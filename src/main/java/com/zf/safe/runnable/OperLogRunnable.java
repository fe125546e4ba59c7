/*
 * Posts a signed operation-log record to the log endpoint and discards the reply. The face
 * runnables start it on its own thread after a server rejection, fire and forget.
 */
package com.zf.safe.runnable;

import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.MD5Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class OperLogRunnable implements Runnable {

	private String account;
	private String serialNo;
	private String operType;
	private String operContent;

	public OperLogRunnable(String account, String serialNo, String operType, String operContent) {
		this.account = account;
		this.serialNo = serialNo;
		this.operType = operType;
		this.operContent = operContent;
	}

	@Override
	public void run() {
		JSONObject jo = new JSONObject();
		try {
			// The timestamp is taken once, so the operTime field and the signed string hold the
			// same value. Two calls could land on different seconds and break the signature.
			String operTime = getStringDate();
			jo.put("appKey", "YOUR_APP_KEY");
			jo.put("account", account);
			jo.put("serialNo", serialNo);
			jo.put("operType", operType);
			jo.put("operContent", operContent);
			jo.put("operTime", operTime);
			// Every field is part of the signed string, in the same order as the puts above,
			// between the app key and the secret.
			jo.put("sign", MD5Utils.getMD5(
					"YOUR_APP_KEY" + account + serialNo + operType + operContent + operTime + "YOUR_APP_SECRET"));
		} catch (Exception e) {

		}

		// Runs even if building the object threw, in which case it sends whatever fields were set
		// before the exception.
		HttpUtils.postRequest(HttpUtils.URL_OPER_LOG, jo.toString());
	}

	public String getStringDate() {
		Date currentTime = new Date();
		// A new formatter is built on each call, uses the device's default time zone and gives
		// second resolution.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}
}
