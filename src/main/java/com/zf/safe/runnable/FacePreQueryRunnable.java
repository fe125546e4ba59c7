/*
 * Sends a signed pre-query for the account and the SDK message value to the face pre-query
 * endpoint on the calling thread, and forwards the outcome to the Handler. On errCode 200 the raw
 * data string goes to the caller under msg, to be parsed there. Any other code starts an
 * OperLogRunnable thread and sends failedCode with a fixed retry message plus errCode. An empty
 * reply also yields failedCode but without errCode, so a receiver can tell a network failure from
 * a rejection by whether errCode is present.
 */
package com.zf.safe.runnable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.MD5Utils;

import org.json.JSONObject;

/**
 * 人脸静默活检:人脸预查询
 *
 */
public class FacePreQueryRunnable implements Runnable{
	
	private Handler handler;
	private Activity activity;
	private String account;
	private String sdkMessage;
	private int successCode;
	private int failedCode;
	private String qudao;//渠道码 
	

	
	public FacePreQueryRunnable(Activity activity, Handler handler, String accountNumber, String messageNo,
			int successCode,int failedCode,String qudao) {
		this.activity = activity;
		this.handler = handler;
		this.account = accountNumber;
		this.sdkMessage = messageNo;
		this.successCode = successCode;
		this.failedCode = failedCode;
		this.qudao = qudao;
	}
	
	@Override
	public void run() {
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("appKey", "YOUR_APP_KEY");
			jo.put("account", account);
			jo.put("sdkMessage", sdkMessage);
			jo.put("qudao", qudao);
			// Only the account sits between the app key and the secret in the signed string, so
			// sdkMessage and qudao are not covered.
			jo.put("sign", MD5Utils.getMD5("YOUR_APP_KEY" + account + "YOUR_APP_SECRET"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String queryResponse = HttpUtils.postRequest(HttpUtils.URL_FACE_PRE_QUERY, jo.toString());
		if(TextUtils.isEmpty(queryResponse)){
			Message msg = new Message();
			msg.what = failedCode;
			Bundle bundle = new Bundle();
			bundle.putString("msg", "活体检查失败，请稍后重试");
			msg.setData(bundle);
			handler.sendMessage(msg);
		}else {
			net.sf.json.JSONObject resultJson = new net.sf.json.JSONObject();
			try {
				// If parsing throws, resultJson stays empty, errCode reads as empty, and the
				// rejection branch runs.
				resultJson = net.sf.json.JSONObject.fromObject(queryResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String errorCode = resultJson.optString("errCode");
			if ("200".equals(errorCode)) {
				String data = resultJson.getString("data");
				Message message = new Message();
				message.what = successCode;
				Bundle bundle = new Bundle();
				// data is passed on unparsed, so any change to its format affects only the
				// receiver.
				bundle.putString("msg", data);
				message.setData(bundle);
				handler.sendMessage(message);
			} else {
				// 记录操作日志
				Thread addOperLogThread = new Thread(new OperLogRunnable(account,account,"人脸预查询","compareResponse"));
				addOperLogThread.start();
				Message message = new Message();
				message.what = failedCode;
				Bundle bundle = new Bundle();
				bundle.putString("msg", "活体检查失败，请稍后重试");
				// This is the server's code, or an empty string when the reply could not be
				// parsed.
				bundle.putString("errCode", errorCode);
				message.setData(bundle);
				handler.sendMessage(message);
			}
			
		}
	}
	
}
