/*
 * One blocking call does the whole exchange: it builds the address from BASE_URL and a path
 * constant, writes the JSON body as UTF-8 and reads the whole reply as UTF-8 text. Every failure
 * folds into an empty string, so callers judge the reply through JsonUtils instead of catching
 * exceptions. On Android a call from the main thread throws, and the catch turns that into "" as
 * well.
 */
package com.zf.safe.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the JSON requests of the runnables and screens to the mobile-key HTTP service. Every URL
 * below is a path resolved against BASE_URL, the one setting that names the service; it comes from
 * the system property "zf.baseUrl" and points at this machine unless that says otherwise.
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	/**
	 * This is public and not final, so code can point the service elsewhere at run time. The
	 * trailing slash matters: with it, "person/applyCert" resolves to .../zfsafe/person/applyCert,
	 * while without it the last segment "zfsafe" would be replaced by the path.
	 */
	public static String BASE_URL = System.getProperty("zf.baseUrl", "http://127.0.0.1:8080/zfsafe/");

	// 证书
	public static final String URL_PERSON_APPLY_CERT = "person/applyCert";
	public static final String URL_PERSON_GET_CERT = "person/getCert";
	public static final String URL_BIZ_APPLY_CERT = "biz/applyCert";
	public static final String URL_BIZ_GET_CERT = "biz/getCert";

	// 签名
	public static final String URL_PERSON_SIGN_STEP_1 = "person/signStep1";
	public static final String URL_PERSON_SIGN_STEP_2 = "person/signStep2";
	public static final String URL_BIZ_SIGN_STEP_1 = "biz/signStep1";
	public static final String URL_BIZ_SIGN_STEP_2 = "biz/signStep2";

	// 日志与实名
	public static final String URL_OPER_LOG = "operLog";
	public static final String URL_ID_TYPE = "idType";
	public static final String URL_PERSON_REAL_NAME = "person/realName";
	public static final String URL_BIZ_REAL_NAME = "biz/realName";

	// 人脸与手机盾
	public static final String URL_FACE_NEED = "face/need";
	public static final String URL_SHIELD_ADDR = "shieldAddr";
	public static final String URL_FACE_PRE_QUERY = "face/preQuery";
	public static final String URL_FACE_ANTIHACK = "face/antiHack";
	public static final String URL_PERSON_SIGN_CHECK = "person/signCheck";

	// 其他
	public static final String activateNewURL = "activateNew";
	public static final String compare = "compare";
	public static final String idCardOcr = "idCardOcr";
	public static final String sendImgURL = "sendImg";
	public static final String getImgURL = "getImg";
	// 重置、换机码、扫码换机 (MoKeyEngine)
	public static final String URL_RESET = "reset";
	public static final String URL_CHANGE_IMG = "changeImg";
	public static final String URL_SCAN = "scan";

	/**
	 * POSTs json to url (resolved against BASE_URL) and returns the reply body, or "" when the
	 * service cannot be reached or does not answer 200.
	 */
	public static String postRequest(String url, String json) {
		HttpURLConnection conn = null;
		try {
			// Because url is resolved relative to BASE_URL, an absolute url passed here replaces
			// the base entirely.
			conn = (HttpURLConnection) new URL(new URL(BASE_URL), url).openConnection();
			conn.setRequestMethod("POST");
			// The limits are 15 s to connect and 30 s to read. A timeout surfaces as an exception
			// and ends as "".
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			// The body is written and closed before the response code is asked for, which is the
			// point where the reply is awaited.
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			// Only a 200 reply is read. For any other status the code is logged and the caller
			// gets "", the same as for a network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, url + " http " + conn.getResponseCode());
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			// The reply is decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, url + " " + e);
			return "";
		} finally {
			if (conn != null) {
				// disconnect runs on every path, the early returns included.
				conn.disconnect();
			}
		}
	}
}
