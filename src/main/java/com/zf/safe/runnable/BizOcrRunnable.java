/*
 * Sends an OCR-read business licence for real-name checking and reports the result to the caller's
 * Handler. run() parses the OCR JSON held in data and copies its fields into the request,
 * appending each one to a signature string as it goes. It then posts the request and sends a
 * Message: successCode with the returned keyId, or failedCode with a message text.
 * Handler.sendMessage delivers that Message on the Handler's own Looper thread, not on the thread
 * that ran this code.
 */
package com.zf.safe.runnable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;
import com.zf.safe.utils.MD5Utils;

import org.json.JSONObject;

public class BizOcrRunnable implements Runnable {
    private Handler handler;
    private String account;
    private String data;
    private String sNum;
    /**
     * These are the Message.what values chosen by the caller, and the Handler tells success from
     * failure only by them.
     */
    private int successCode;
    private int failedCode;

    public BizOcrRunnable(Handler handler, String account, String data, String sNum, int successCode, int failedCode) {
        this.handler = handler;
        this.account = account;
        this.data = data;
        this.sNum = sNum;
        this.successCode = successCode;
        this.failedCode = failedCode;
    }

    @Override
    public void run() {
        JSONObject jsonBizSyncRequest = new JSONObject();
        try {
            JSONObject jsonData = new JSONObject(data);
            String appKey = "APP_KEY_PLACEHOLDER";
            jsonBizSyncRequest.put("appKey", appKey);
            jsonBizSyncRequest.put("account", account);
            // The signed string is appKey + account + type + cn + ou, then legal_person and
            // owner_addr only when present, then appSecret, and its MD5 goes into sign. For
            // example, account "a", cn "X", ou "Y" and no optional fields give appKey + "a1XY" +
            // appSecret. Phone is sent but is not signed.
            String sign = appKey + account;
            jsonBizSyncRequest.put("phone", "");

            String type = "1";
            jsonBizSyncRequest.put("type", type);
            sign += type;
            // 名称
            jsonBizSyncRequest.put("idCardName", jsonData.getString("cn"));
            sign += jsonData.getString("cn");
            // 证件号（OCR识别结果字段ou）
            jsonBizSyncRequest.put("idCardNumber", jsonData.getString("ou"));
            sign += jsonData.getString("ou");
            // 法人
            if (jsonData.has("legal_person")) {
                jsonBizSyncRequest.put("legalPerson", jsonData.getString("legal_person"));
                sign += jsonData.getString("legal_person");
            }
            if (jsonData.has("owner_addr")) {
                jsonBizSyncRequest.put("addr", jsonData.getString("owner_addr"));
                sign += jsonData.getString("owner_addr");
            }

            String appSecret = "APP_SECRET_PLACEHOLDER";
            sign += appSecret;
            jsonBizSyncRequest.put("sign", MD5Utils.getMD5(sign));
        } catch (Exception e) {
        }

        String result = HttpUtils.postRequest(HttpUtils.URL_BIZ_REAL_NAME, jsonBizSyncRequest.toString());
        // TextUtils.isEmpty covers both null and "", and both are reported with the
        // network-failure text. Any other reply is parsed for its error code.
        if (TextUtils.isEmpty(result)) {
            Message obtain = new Message();
            obtain.what = failedCode;
            Bundle bundle = new Bundle();
            bundle.putString("msg", "电子营业执照实名失败，网络异常，请稍后重试");
            obtain.setData(bundle);
            handler.sendMessage(obtain);
        } else {
            String errCode = JsonUtils.getErrorCodeFromJson(result);
            if ("200".equals(errCode)) {
                Message obtain = new Message();
                Bundle bundle = new Bundle();
                // This local data is the reply's data member and hides the data field. Its keyId
                // is passed back under the bundle key keyId.
                String data = JsonUtils.getValueByKey("data", result);
                String keyId = JsonUtils.getValueByKey("keyId", data);
                bundle.putString("keyId", keyId);
                obtain.what = successCode;
                obtain.setData(bundle);
                handler.sendMessage(obtain);
            } else {
                Message obtain = new Message();
                obtain.what = failedCode;
                Bundle bundle = new Bundle();
                bundle.putString("msg", "电子营业执照实名失败，请确保网络连接正常后重试");
                obtain.setData(bundle);
                handler.sendMessage(obtain);
            }
        }
    }
}
