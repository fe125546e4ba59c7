/*
 * Builds a signed register request from the account, the identity fields and two image values, and
 * posts it to the face anti-hack endpoint on the calling thread. It then reports to the Handler
 * with a Message whose what is successCode or failedCode and whose Bundle holds msg. The HTTP call
 * blocks, so run belongs off the UI thread, and the Handler delivers the result on its own looper.
 * On a server rejection it first starts a separate OperLogRunnable thread, which records the
 * server message under the account.
 */
package com.zf.safe.runnable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;
import com.zf.safe.utils.MD5Utils;

import org.json.JSONObject;

public class FaceAntiHackRegisterRunnable implements Runnable{
	
	private Handler handler;
	private Activity activity;
	private String account;
	private String idNumber;
	private String idName;
	private String idType;
	private String img1;
	private String imgFace1;
	private int successCode;
	private int failedCode;
	private String qudao;//渠道码


	public FaceAntiHackRegisterRunnable(Activity activity, Handler handler, String accountNumber, 
			String idNumber, String name, String idType, String imgUrl,
			String faceImgUrl, int successCode, int failedCode,String qudao) {
		this.activity = activity;
		this.handler = handler;
		this.account = accountNumber;
		this.idNumber = idNumber;
		this.img1 = imgUrl;
		idName = name;
		this.idType = idType;
		imgFace1 = faceImgUrl;
		this.successCode = successCode;
		this.failedCode = failedCode;
		this.qudao=qudao;
	}
	
	@Override
	public void run() {
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("appKey", "YOUR_APP_KEY");
			jo.put("account", account);
			// keyId is filled with the account value, which is also the only variable part of the
			// signature.
			jo.put("keyId", account);
			jo.put("type", "register");
			
			jo.put("idNumber", idNumber);
			jo.put("idName", idName);
			jo.put("idType", idType);
			jo.put("img1", img1);
			jo.put("imgFace1", imgFace1);
			jo.put("qudao", qudao);
			// The signature is the MD5 of the app key, the account and the app secret joined in
			// that order, so the receiving side must build the same string.
			jo.put("sign", MD5Utils.getMD5("YOUR_APP_KEY" + account + "YOUR_APP_SECRET"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String response = HttpUtils.postRequest(HttpUtils.URL_FACE_ANTIHACK, jo.toString());
		// An empty or null reply takes the failure path and carries a fixed retry message instead
		// of the server's.
		if(TextUtils.isEmpty(response)){
			Message msg = new Message();
			msg.what = failedCode;
			Bundle bundle = new Bundle();
			bundle.putString("msg", "活体检查失败，请稍后重试");
			msg.setData(bundle);
			handler.sendMessage(msg);
		}else{
			net.sf.json.JSONObject resultJson = new net.sf.json.JSONObject();
			try {
				// If parsing throws, resultJson stays an empty object, so errCode reads as empty
				// and the rejection branch runs with an empty msg.
				resultJson = net.sf.json.JSONObject.fromObject(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String errorCode = resultJson.optString("errCode");
			String msg = resultJson.optString("msg");
			if ("200".equals(errorCode)) {
				String data = resultJson.getString("data");
				Message message = new Message();
				message.what = successCode;
				Bundle bundle = new Bundle();
				// On success the Bundle carries only the keyId field taken from the data string,
				// not the whole payload.
				bundle.putString("msg", JsonUtils.getValueByKey("keyId", data));
				message.setData(bundle);
				handler.sendMessage(message);
			} else {
				// 记录操作日志
				Thread addOperLogThread = new Thread(new OperLogRunnable(account,account,"人脸静默活检",msg));
				addOperLogThread.start();
				Message message = new Message();
				message.what = failedCode;
				Bundle bundle = new Bundle();
				bundle.putString("msg", msg);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}
}
