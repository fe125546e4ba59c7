/*
 * Sends a signed query for the account and the event data to the face-need endpoint, and turns the
 * answer into a Handler message without a Bundle. Every path ends in exactly one message whose
 * what is either successCode or failedCode. Receivers therefore learn only which of the two codes
 * arrived, never the server's reply.
 */
package com.zf.safe.runnable;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.MD5Utils;

import org.json.JSONObject;

/**
 * 查询是否需要人脸识别
 *
 */
public class QueryNeedFaceRunnable implements Runnable{
	
	private Handler handler;
	private Activity activity;
	private String account;
	private String eventData;
	private int successCode;
	private int failedCode;

	
	public QueryNeedFaceRunnable(Activity activity, Handler handler, String accountNumber, String eventData,
			int successCode,int failedCode) {
		this.activity = activity;
		this.handler = handler;
		this.account = accountNumber;
		this.eventData = eventData;
		this.successCode = successCode;
		this.failedCode = failedCode;
	}
	
	@Override
	public void run() {
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("appKey", "YOUR_APP_KEY");
			jo.put("account", account);
			jo.put("eventData", eventData);
			// The signature covers only the account, so eventData is not included in it.
			jo.put("sign", MD5Utils.getMD5("YOUR_APP_KEY" + account + "YOUR_APP_SECRET"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String needFaceResponse = HttpUtils.postRequest(HttpUtils.URL_FACE_NEED, jo.toString());
		// An empty reply sends successCode directly and skips parsing.
		if(TextUtils.isEmpty(needFaceResponse)){
			Message msg = new Message();
			msg.what = successCode;
			handler.sendMessage(msg);
		}else{
		// errorCode starts as null, so a parse failure falls through to the else branch. Calling
		// equals on the literal keeps a null errorCode from throwing.
		String errorCode = null;
		try {
			net.sf.json.JSONObject resultJson = net.sf.json.JSONObject.fromObject(needFaceResponse);
			errorCode = resultJson.optString("errCode");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 返回200时回调failedCode，其余情况（含无响应）回调successCode
		if ("200".equals(errorCode)) {
			Message message = new Message();
			message.what = failedCode;
			handler.sendMessage(message);
		} else {
			Message message = new Message();
			message.what = successCode;
			handler.sendMessage(message);
		}
		}
	}
}
