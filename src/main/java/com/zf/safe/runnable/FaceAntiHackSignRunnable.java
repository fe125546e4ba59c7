/*
 * Posts a signed sign request to the face anti-hack endpoint, blocking the calling thread, and
 * then reports to the Handler. The request carries keyId, the event data, sNum and two image
 * values. Success sends a bare Message with successCode and no Bundle. Every failure sends
 * failedCode with msg, and a server rejection also adds errCode and starts an OperLogRunnable
 * thread that logs the server message under keyId.
 */
package com.zf.safe.runnable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.MD5Utils;

import org.json.JSONObject;

public class FaceAntiHackSignRunnable implements Runnable{

	private Handler handler;
	private Activity activity;
	private String keyId;
	private String eventData;
	private String img1;
	private String imgFace1;
	private String sNum;
	private int successCode;
	private int failedCode;
	private String qudao;// 渠道码
	
	public FaceAntiHackSignRunnable(Activity activity, Handler handler, String keyId, String eventData,
			String sNum,String img1, String imgFace1, int successCode, int failedCode,String qudao) {
		this.activity = activity;
		this.handler = handler;
		this.keyId = keyId;
		this.eventData = eventData;
		this.sNum = sNum;
		this.img1 = img1;
		this.imgFace1 = imgFace1;
		this.successCode = successCode;
		this.failedCode = failedCode;
		this.qudao = qudao;
	}

	@Override
	public void run() {

		JSONObject jo = new JSONObject();
		try {
			jo.put("appKey", "YOUR_APP_KEY");
			jo.put("keyId", keyId);
			jo.put("eventData", eventData);
			jo.put("sNum", sNum);

			jo.put("keyId", keyId);
			jo.put("type", "sign");

			jo.put("img1", img1);
			jo.put("imgFace1", imgFace1);
			jo.put("qudao", qudao);
			// The signature is the MD5 of the app key, keyId and the app secret only, so
			// eventData, sNum and the images are outside it.
			jo.put("sign", MD5Utils.getMD5("YOUR_APP_KEY" + keyId + "YOUR_APP_SECRET"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String compareResponse = HttpUtils.postRequest(HttpUtils.URL_FACE_ANTIHACK, jo.toString());
		// Logs the raw reply string before it is checked.
		Log.e("ManualInputActivity", "compareResponse:" + compareResponse);
		if (TextUtils.isEmpty(compareResponse)) {
			Message msg = new Message();
			msg.what = failedCode;
			Bundle bundle = new Bundle();
			bundle.putString("msg", "活体检查失败，请稍后重试");
			msg.setData(bundle);
			handler.sendMessage(msg);
		} else {
			net.sf.json.JSONObject resultJson = new net.sf.json.JSONObject();
			try {
				// A parse failure leaves resultJson empty, so errorCode is empty and the rejection
				// branch runs with an empty msg.
				resultJson = net.sf.json.JSONObject.fromObject(compareResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String errorCode = resultJson.optString("errCode");
			if ("200".equals(errorCode)) {
				Message message = new Message();
				message.what = successCode;
				// No Bundle is attached here, so a receiver must not read msg from a success
				// message.
				handler.sendMessage(message);
			} else {
				// 记录操作日志
				String msg = resultJson.optString("msg");
				Thread addOperLogThread = new Thread(new OperLogRunnable(keyId,keyId,"人脸静默活检",msg));
				addOperLogThread.start();
				Message message = new Message();
				message.what = failedCode;
				Bundle bundle = new Bundle();
				bundle.putString("msg", msg);
				// errCode is passed through so the caller can branch on the server's specific
				// code. The network-failure path above leaves it out, which tells the two cases
				// apart.
				bundle.putString("errCode", errorCode);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}
}
