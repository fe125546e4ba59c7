/*
 * Wraps face comparison, ID-card OCR and face-group HTTP calls in AsyncTasks, so the network work
 * runs off the UI thread and the outcome comes back through a DataCallBack. The cw* helpers build
 * form pairs or Base64 images and pass them to postAsync, postFaceComper or postOCR. Each of those
 * runs the request in doInBackground. Then, in onPostExecute, it parses the reply as JSON and
 * calls requestSucess or requestFailure based on a status code. The static ocr and ocrReg fields
 * get a new instance on every call, so concurrent calls share and overwrite them.
 */
package com.zf.safe.model;

import android.os.AsyncTask;
import android.util.Log;

import cn.cloudwalk.libproject.net.ApacheHttpUtil;
import cn.cloudwalk.libproject.util.Base64Util;

import com.zf.safe.utils.OcrDemoNew;
import com.zf.safe.utils.OcrIDcardRegNew;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AppClient {

    /**
     * Implemented by callers to receive the outcome; both methods run on the UI thread, called
     * from onPostExecute.
     */
    public interface DataCallBack {
        void requestFailure(String msg);

        void requestSucess(JSONObject json);
    }

    /**
     * 异步POST请求，result为0时回调成功
     */
    public static void postAsync(final String url, final List<BasicNameValuePair> pairs, final DataCallBack dataCallBack) {
        AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                // Runs on a background thread; the raw response string becomes onPostExecute's
                // result.
                return ApacheHttpUtil.post(url, pairs);
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // A parse failure, or an exception thrown by the callback, is caught below and
                    // reported through requestFailure with the exception message, which may be
                    // null.
                    JSONObject json = new JSONObject(result);
                    // optInt returns 0 when the key is absent or not numeric, so a reply without a
                    // result field is also treated as success.
                    if (json.optInt("result") == 0) {
                        dataCallBack.requestSucess(json);
                    } else {
                        // The failure text embeds the numeric result code and the server's info
                        // text; optString yields an empty string if info is missing.
                        String info = json.optString("info");
                        dataCallBack.requestFailure("错误" +
                                "\ufffd?:" + json.optInt("result") + " 错误信息:" +
                                info);
                    }
                } catch (Exception e) {
                    dataCallBack.requestFailure(e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        // doInBackground never reads the argument; execute must be called from the UI thread, and
        // each task instance can run only once.
        task.execute("");
    }

    /**
     * Shared across calls; each postFaceComper run replaces it with a fresh instance on the
     * background thread.
     */
    static OcrDemoNew ocr;

    /**
     * Sends idNo, name and the two Base64 images through OcrDemoNew.ocrPost and judges the reply
     * by its statcode field instead of result.
     */
    public static void postFaceComper(final String url, final String idNo, final String name, final String imgB64A, final String imgB64B, final DataCallBack dataCallBack) {
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                ocr = new OcrDemoNew();
                try {
                    // ocrPost returns an empty string when the reply cannot be read; that empty
                    // string then fails JSON parsing in onPostExecute and reaches requestFailure.
                    String s =ocr.ocrPost(idNo, name, imgB64A, imgB64B);
                    return s;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException leaves onPostExecute with a null result.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.e("OCR", String.valueOf(result));
                try {
                    JSONObject json = new JSONObject(result);
                    // Only a statcode of exactly 1700 counts as success; a missing statcode reads
                    // as 0 and falls to the failure branch.
                    if (json.optInt("statcode") ==1700) {
                        dataCallBack.requestSucess(json);
                    } else {
                        String info = json.optString("info");
                        // The message reports the reply's result field, which is 0 when absent,
                        // alongside info.
                        dataCallBack.requestFailure("错误" +
                                "\ufffd?:" + json.optInt("result") + " 错误信息:" +
                                info);
                    }
                } catch (Exception e) {
                    dataCallBack.requestFailure(e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute("");
    }

    /**
     * Separate from GetDataFromNetNtil's field of the same name; every postOCR run assigns it a
     * new instance.
     */
    static OcrIDcardRegNew ocrReg;

    /**
     * Sends the two Base64 images and iMei through OcrIDcardRegNew.ocrIDcard and, like postAsync,
     * treats a result of 0 as success.
     */
    public static void postOCR(final String imgB64A, final String imgB64B, final String iMei, final DataCallBack dataCallBack) {
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String s = null;
                ocrReg = new OcrIDcardRegNew();
                try {
                    s =ocrReg.ocrIDcard(imgB64A, imgB64B, iMei);
                    Log.e("Appclient 121 result length",String.valueOf(s.length()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // The null guard is needed because an IOException in doInBackground leaves
                    // result null.
                    Log.e("&&&&", "133.result length:" + (result == null ? 0 : result.length()));
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("result") == 0) {
                        dataCallBack.requestSucess(json);
                        Log.e("&&&&", "if");
                    } else {
                        String info = json.optString("info");
                        dataCallBack.requestFailure("错误" +
                                "\ufffd?:" + json.optInt("result") + " 错误信息:" +
                                info);
                        Log.e("&&&&", "else");
                    }
                } catch (Exception e) {
                    Log.e("&&&&", "e.msg:" + e.getMessage());
                    dataCallBack.requestFailure(e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute("");
    }



    /**
     * Encodes both raw images to Base64 before delegating, so the caller passes bytes here but
     * strings to postFaceComper.
     */
    public static void cwFaceComper(String host, String idNo, String name, byte[] imgBytes, byte[] reImgBytes, DataCallBack dataCallBack) {
        String imgB64A = Base64Util.encode(imgBytes);
        String imgB64B = Base64Util.encode(reImgBytes);
        String url = host + "/face/tool/compare";
        postFaceComper(url, idNo, name, imgB64A, imgB64B, dataCallBack);
    }


    /**
     * The images must already be Base64 strings, unlike cwFaceComper, which takes raw bytes.
     */
    public static void cwIDOcr(String imgB64A, String imgB64B, String iMei, DataCallBack dataCallBack) {
        postOCR( imgB64A, imgB64B,iMei, dataCallBack);
    }



//    createGrp 创建人脸群
//    URL: http://<host>:<port>/face/clustering/group/create
    public static void cwCreateGroup(String host, String appId, String appScet, String grp, String tag, DataCallBack dataCallBack) {
        // host is concatenated directly, so it must carry scheme and port, and a trailing slash on
        // it would produce a double slash before the path.
        String url = host + "/face/clustering/group/create";
        // The pair names are the server's field names, so renaming them changes the request.
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("app_id", appId));
        pairs.add(new BasicNameValuePair("app_secret", appScet));
        pairs.add(new BasicNameValuePair("groupId", grp));
        pairs.add(new BasicNameValuePair("tag", tag));
        postAsync(url, pairs, dataCallBack);
    }


//    人脸录入 createFace  将faceId关联的人脸图片录入到人脸群
//    URL: http://<host>:<port>/face/clustering/face/create
    public static void cwCreateFace(String host, String appId, String appScet, String faceId, byte[] imgBytes, String tag, DataCallBack dataCallBack) {
        String url = host + "/face/clustering/face/create";
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("app_id", appId));
        pairs.add(new BasicNameValuePair("app_secret", appScet));
        // The image travels in the form body as Base64 text, which makes the request about a third
        // larger than the raw bytes.
        pairs.add(new BasicNameValuePair("img", Base64Util.encode(imgBytes)));
        pairs.add(new BasicNameValuePair("faceId", faceId));
        pairs.add(new BasicNameValuePair("tag", tag));
        postAsync(url, pairs, dataCallBack);
    }

//    人脸录添加到人脸群 addFace
//    URL: http://<host>:<port>/face/clustering/group/addFace
    public static void cwAddFaceToGroup(String host, String appId, String appScet, String faceId, String grp, DataCallBack dataCallBack) {
        // Links an existing faceId to groupId; no image is sent.
        String url = host + "/face/clustering/group/addFace";
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("app_id", appId));
        pairs.add(new BasicNameValuePair("app_secret", appScet));
        pairs.add(new BasicNameValuePair("faceId", faceId));
        pairs.add(new BasicNameValuePair("groupId", grp));
        postAsync(url, pairs, dataCallBack);
    }


//    人脸识别 faceRec  对传入的人脸与人脸群中信息进行比对
//    URL: http://<host>:<port>/face/recog/group/identify
    public static void cwFaceRecg(String host, String appId, String appScet, String grp, byte[] imgBytes, int nTop, DataCallBack dataCallBack) {
        String url = host + "/face/recog/group/identify";
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("app_id", appId));
        pairs.add(new BasicNameValuePair("app_secret", appScet));
        pairs.add(new BasicNameValuePair("img", Base64Util.encode(imgBytes)));
        pairs.add(new BasicNameValuePair("groupId", grp));
        // topN is sent as decimal text; for example, nTop 5 becomes "5".
        pairs.add(new BasicNameValuePair("topN", "" + nTop));
        postAsync(url, pairs, dataCallBack);
    }



//    人脸信息检测 faceAttr
//    URL: http://<host>:<port>/face/tool/attribute
    public static void cwFaceAttribute(String host, String appId, String appScet, byte[] imgBytes, DataCallBack dataCallBack) {
        // Only the credentials and the image are sent; postAsync's result-0 rule decides success.
        String url = host + "/face/tool/attribute";
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("app_id", appId));
        pairs.add(new BasicNameValuePair("app_secret", appScet));
        pairs.add(new BasicNameValuePair("img", Base64Util.encode(imgBytes)));
        postAsync(url, pairs, dataCallBack);
    }

}
