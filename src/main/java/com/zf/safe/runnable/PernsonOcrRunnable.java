/*
 * Submits the best face image for keyId to the person sign-check endpoint and reports pass or fail
 * through the Handler. It reads eventData from shared preferences. On errCode 200 it writes the
 * returned data back to shared preferences under comparisonSignSnum, because the success Message
 * carries no Bundle. Both failure paths carry only a fixed user message under msg and never the
 * server's code.
 */
package com.zf.safe.runnable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;
import com.zf.safe.utils.MD5Utils;
import com.zf.safe.utils.SharedPreferenceUtils;

import org.json.JSONObject;

/**
 * 认证识别，提交人脸进行比对，通过handler返回成功或者失败
 */
public class PernsonOcrRunnable implements Runnable{
	
	private Handler handler;
	private Activity activity;
	private String keyId;
	private String bestFaceBase64;
	private int successCode;
	private int failedCode;
	private String sNum;

	public PernsonOcrRunnable(Activity activity, Handler handler, String keyId, String bestFaceBase64, int successCode,
			int failedCode, String sNum) {

		this.activity = activity;
		this.handler = handler;
		this.keyId = keyId;
		this.bestFaceBase64 = bestFaceBase64;
		this.successCode = successCode;
		this.failedCode = failedCode;
		this.sNum = sNum;

	}
	
	@Override
	public void run() {
		
		JSONObject jo = new JSONObject();
		// Any exception while filling the request is ignored silently, and the partly built object
		// is still posted.
		try {
			jo.put("appKey", "YOUR_APP_KEY");
			jo.put("keyId", keyId);
			jo.put("bestFace", bestFaceBase64);
			// Unlike the other requests, the signature also covers the whole Base64 face string,
			// so bestFaceBase64 must be sent exactly as it was signed.
			jo.put("sign", MD5Utils.getMD5("YOUR_APP_KEY" + keyId + bestFaceBase64 + "YOUR_APP_SECRET"));
			jo.put("sNum", sNum);
			// Sends an empty string when nothing was saved under eventData.
			jo.put("eventData", SharedPreferenceUtils.getStringValue(activity, "eventData", ""));
		} catch (Exception e) {
		}
		
		String compareResponse = HttpUtils.postRequest(HttpUtils.URL_PERSON_SIGN_CHECK, jo.toString());
		Log.e("****","URL_PERSON_SIGN_CHECK:"+compareResponse);
		// An empty reply gets a message that asks the user to check the network, which keeps it
		// distinct from the rejection message below.
		if(TextUtils.isEmpty(compareResponse)){
			Message msg = new Message();
			msg.what = failedCode;
			Bundle bundle = new Bundle();
			bundle.putString("msg", "刷脸比对未通过，请确认您的网络是否正常，如果正常请您稍后重试。");
			msg.setData(bundle);
			handler.sendMessage(msg);
		}else{
			// Status and data come from JsonUtils helpers rather than from parsing here.
			String errorCode = JsonUtils.getErrorCodeFromJson(compareResponse);
			if ("200".equals(errorCode)) {
				String data = JsonUtils.getDataFromJson(compareResponse);
				//保存data
				SharedPreferenceUtils.putStringValue(activity,"comparisonSignSnum", data);
				Message message = new Message();
				message.what = successCode;
				handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = failedCode;
				Bundle bundle = new Bundle();
				bundle.putString("msg", "刷脸比对未通过，请您稍后重试。如多次比对一直未通过，建议您走线下办理该业务。");
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}
}
