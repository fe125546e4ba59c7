/*
 * Requests an address for keyId from the shield-address endpoint and reports an ip and port
 * through the Handler. The request also carries the list returned by
 * ZfShieldConfig.getFailedShieldAddr as the addrs array. The call blocks the running thread. On
 * errCode 200 the Bundle holds ip as a String and port as an int. Otherwise msg holds a user
 * message, which embeds the server's msg when a reply came back.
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

import net.sf.json.JSONArray;

import org.json.JSONObject;

/**
 *  查询手机盾地址的runnable
 */
public class QueryShieldAddrRunnable  implements Runnable {
	
	private Handler handler;
	private Activity activity;
	private int successCode;
	private int failedCode;
	private String keyId;

	public QueryShieldAddrRunnable(Activity activity, Handler handler, String keyId,
			int successCode,int failedCode) {
		this.activity = activity;
		this.handler = handler;
		this.successCode = successCode;
		this.failedCode = failedCode;
		this.keyId = keyId;
	}
	
	@Override
	public void run() {
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("appKey", "YOUR_APP_KEY");
			jo.put("keyId", keyId);
			// The list is converted with JSONArray.fromObject before it is added as addrs.
			jo.put("addrs", JSONArray.fromObject(ZfShieldConfig.getFailedShieldAddr(activity)));
			// Only keyId sits between the app key and the secret in the signature, so the addrs
			// list is not covered.
			jo.put("sign", MD5Utils.getMD5("YOUR_APP_KEY" + keyId + "YOUR_APP_SECRET"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logs the full outgoing request body.
		Log.e("queryShieldSendData:", jo.toString());
		String queryShieldAddr = HttpUtils.postRequest(HttpUtils.URL_SHIELD_ADDR, jo.toString());
		
		
		if(TextUtils.isEmpty(queryShieldAddr)){
			Message msg = new Message();
			msg.what = failedCode;
			Bundle bundle = new Bundle();
			bundle.putString("msg", "获取手机盾地址失败，网络异常，请稍后重试");
			msg.setData(bundle);
			handler.sendMessage(msg);
		}else{
			String errorCode = JsonUtils.getErrorCodeFromJson(queryShieldAddr);
			Log.e("queryShieldAddr",queryShieldAddr);
			Log.e("errorCode",errorCode);
			if("200".equals(errorCode)){
				Message message = new Message();
				Bundle bundle = new Bundle();
				// data is read out as a string and then searched again for encryptionPort, so data
				// must itself be JSON object text. The port must be a decimal integer string for
				// parseInt, for example "8443" becomes 8443.
				int port = Integer.parseInt(JsonUtils.getValueByKey("encryptionPort", JsonUtils.getValueByKey("data", queryShieldAddr)));
				bundle.putInt("port", port);
				// encryptionIp comes from the same data object and is passed on unchanged as a
				// string.
				bundle.putString("ip", JsonUtils.getValueByKey("encryptionIp",JsonUtils.getValueByKey("data", queryShieldAddr)));
				message.what = successCode;
				message.setData(bundle);
				handler.sendMessage(message);
			}else{
				Message msg = new Message();
				msg.what = failedCode;
				Bundle bundle = new Bundle();
				// The server's msg is placed between a fixed prefix and a retry suffix.
				bundle.putString("msg", "获取手机盾地址失败:"+JsonUtils.getMsgFromJson(queryShieldAddr)+"，请稍后重试");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}
}
