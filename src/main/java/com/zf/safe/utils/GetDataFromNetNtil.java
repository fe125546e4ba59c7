/*
 * Fetches NFC information for an iMei and request ID off the UI thread through
 * OcrIDcardRegNew.getNFCInfo and reports the parsed JSON through CallBack. getDataFromNet only
 * forwards to postNet. Its AsyncTask treats a result of 0 as success; any other code, a parse
 * failure or an exception from the callback goes to failure.
 */
package com.zf.safe.utils;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONObject;

public class GetDataFromNetNtil {

    public interface CallBack{
        void success(JSONObject json);
        void failure(String msg);
    }

    /**
     * Every postNet run assigns it a new instance.
     */
    static OcrIDcardRegNew ocrReg;

    public static void getDataFromNet(String iMei,String reqID,CallBack callBack){
        postNet(iMei,reqID,callBack);
    }

    public static void postNet(final String iMei, final String reqID, final CallBack callBack) {
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String s = null;
                ocrReg = new OcrIDcardRegNew();
                try {
                    s =ocrReg.getNFCInfo(iMei, reqID);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Stays null when getNFCInfo throws an IOException; the JSON parse below then
                // fails and failure is called.
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing result field reads as 0 and so counts as success.
                    if (json.optInt("result") == 0) {
                        callBack.success(json);
                    } else {
                        String info = json.optString("info");
                        callBack.failure("错误" +
                                "\ufffd?:" + json.optInt("result") + " 错误信息:" +
                                info);
                    }
                } catch (Exception e) {
                    callBack.failure(e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute("");
    }
}
