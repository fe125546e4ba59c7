/*
 * Sends identity checks to remote services and returns each reply as a JSON string, with ocrIDcard
 * choosing the request builder from the static type field. Most builders wrap a signed
 * baseInfo/queryInfo envelope into a params field, post it with Jsoup to URL, and unwrap
 * resultInfo from the reply. The case-3 and NFC paths instead call login for a token, then send
 * Base64 JSON keyed by a millisecond cid that the reply must echo under the same key. Nearly every
 * failure ends as "", and state is shared: ID-card results are written into static UserApp fields,
 * and case 3 returns its result through the resultStr field.
 */
package com.zf.safe.utils;

import android.util.Log;

import cn.cloudwalk.libproject.util.Base64Util;

import com.zf.safe.model.UserApp;

import common.util.JMD5;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class OcrIDcardRegNew {
	/**
	 * Static, so one value serves every instance; it must be set before ocrIDcard, and any value
	 * outside 1 to 5 makes the call return resultStr as it currently stands, which starts as "".
	 */
	public static  int type;//接口方式
	// 服务地址（设置项 wndc.url / wndc.loginUrl，默认指向本机）
	public static String URL = System.getProperty("wndc.url", "http://127.0.0.1:7001/wndc_newapi");
	public static String LOGIN_URL = System.getProperty("wndc.loginUrl", "http://127.0.0.1:8511/wndc/tkn/queryaccount.do");
	/**
	 * user and pwd feed every envelope signature and the login message, so changing them changes
	 * every request.
	 */
	private String user = "demo_account";
	private String pwd = "YOUR_PASSWORD";
	String base64Str;
	 /**
	  * Written only by getRelativeScoreFromNet; resultStr changes only on a 1700 reply, so after a
	  * failed comparison it still holds the last successful one.
	  */
	 JSONObject result = null;
	 String resultStr = "";
	 
	public String ocrIDcard(String base64Str2, String newKey,String base64Str3) throws IOException {
		String result = "";
		switch (type) {
		case 1://身份证识别
			Log.e("****", "身份证识别");
			result = getDataFromNet(base64Str2, newKey, base64Str3, "", URL);
			break;
		case 2://公安部比对
			Log.e("****", "公安部比对");
			result = getScoreFromNet(base64Str2, newKey, base64Str3, "", URL);
			break;
		case 3://镇扫(人脸相似比对)
			// A failed login, or one whose statcode is not 100, still proceeds with an empty
			// token.
			JSONObject loginInfo = login();
			String token = loginInfo.optInt("statcode") == 100 ? loginInfo.getString("msg") : "";
			// The return value is dropped and resultStr is read instead, so a failed comparison
			// yields the previous success, or "" if there never was one.
			getRelativeScoreFromNet(base64Str2, newKey, base64Str3, token, URL);
			// 结果保存在 resultStr 中
			result = resultStr;
			break;
		case 4://镇扫比对
			Log.e("****", "ZS比对");
			result = getScoreFromNetTwoPicture(base64Str2, newKey, base64Str3, "", URL);
			break;
		case 5://公安部比对(姓名和身份证号)
			Log.e("****", "公安部对比，姓名和身份证号");
			result= getScoreFromNetUseNameAndNumber(base64Str2, newKey, base64Str3, "", URL);
			break;
		default:
			result = resultStr;
			break;
		}
		return result;
	}

	
	/**
	 * 公安部比对接口(姓名和身份证号)
	 */
	private String getScoreFromNetUseNameAndNumber(String base64Str2,
			String newKey, String base64Str3, String string, String string2) throws IOException {
		// Signed-envelope flow: baseInfo holds account, order and sign, queryInfo holds the
		// portrait plus name and ID number, and the reply's resultInfo is parsed a second time.
		JSONObject request;
		JSONObject baseInfo;
		JSONObject queryInfo ;
		 HashMap<String, String> data;
		 String name = "";
		 String number = "";
		 //解析姓名和身份证号
		 try {
			 // If newKey is not JSON or lacks either key, the exception is swallowed and the
			 // request goes out with an empty name, number or both.
			 JSONObject idInfo = JSONObject.fromObject(newKey);
			 name = idInfo.getString("name");
			 number = idInfo.getString("number");
		 } catch (Exception e) {
			e.printStackTrace();
		 }
		Log.e("&&&&", "通信接口内部解析的信息:"+name+number);
		request = new JSONObject();
		baseInfo = new JSONObject();
		baseInfo.put("account", user);
		baseInfo.put("order", qryBatchNo(user));
		queryInfo = new JSONObject();
		queryInfo.put("imgB64A", base64Str2);// 人像图片
		queryInfo.put("imgB64AType", "1");// 人像图片类型
		queryInfo.put("name", name);
		queryInfo.put("idCard", number);
		// The digest covers user, pwd, the finished queryInfo text and order, in that sequence, so
		// queryInfo must be complete before signing and the server must rebuild the same string.
		baseInfo.put("sign",Md5Util.encrypt16(user + pwd + queryInfo.toString() + baseInfo.getString("order")));
		request.put("baseInfo", baseInfo);
		request.put("queryInfo", queryInfo);
		data = new HashMap<String, String>();
		data.put("actionName", "livingcp");
		data.put("encrypt", "2");
		data.put("api", "s");
		// The JSON is first URL-encoded as UTF-8 and those bytes are then Base64-encoded, so the
		// receiver must undo both layers in reverse order.
		data.put("params",Base64Util.encode(URLEncoder.encode(request.toString(), "UTF-8").getBytes("UTF-8")));
		// Connection failures and the 30-second timeout surface to the caller as IOException; only
		// parse problems below are turned into "".
		String reStr = Jsoup.connect(string2).data(data).ignoreContentType(true).timeout(30000).post().body().text();
		try {
			JSONObject retinfo = JSONObject.fromObject(reStr);
			Log.e("****","相似度返回："+retinfo.toString());
			System.out.println(retinfo);
			// A missing resultInfo comes back from opt as null, and concatenation turns that into
			// "null", so it passes the empty check; getString then throws inside the inner try and
			// the method returns "".
			String resultInfo = "" + retinfo.opt("resultInfo");
			if (!"".equals(resultInfo)) {
				try {
					JSONObject resultJO = JSONObject.fromObject(retinfo.getString("resultInfo"));
					// score is set to state so callers can read the same key from every comparison
					// result.
					resultJO.put("score", resultJO.getString("state"));
					System.out.println("resultInfo="+ resultJO);
					return resultJO.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return "";
	}


	/**
	 * 计算镇扫的相似度比对
	 */
	private String getRelativeScoreFromNet(String base64Str,String newKey, String base64Str2, String string, String string2) throws IOException {
		 // Token-style request: the token and picture go in form fields, while msg carries the two
		 // images inside JSON keyed by cid.
		 HashMap<String, String> data = new HashMap<String, String>();
		 data.put("action", "picfacevf");
		 data.put("token", string);
		 data.put("mid", "214");
		 data.put("f", "2");
		 data.put("i", base64Str2);
		 JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		// cid serves as both the outgoing key and the lookup key in the reply; two calls in the
		// same millisecond would produce the same cid.
		long cid = System.currentTimeMillis();
		json2.put("imgB64A", base64Str);// 图片1 BASE64编码
		json2.put("imgB64AType", "0");// 图片1类型
		json2.put("imgB64B", newKey);// 图片2 BASE64编码
		json2.put("imgB64BType", "0");// 图片2类型
		json2.put("cid", cid);
		json.put(cid + "", json2);
		// getBytes() here uses the platform default charset, unlike the explicit UTF-8 of the
		// envelope methods.
		data.put("msg", Base64Util.encode(json.toString().getBytes()));
		
		String reStr = Jsoup.connect(string2).data(data).ignoreContentType(true).timeout(30000).post().body().text();
		JSONObject retinfo;
		try {
			retinfo = JSONObject.fromObject(reStr);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// This and the decoding below sit outside any try, so a reply without statcode, or an
		// undecodable msg, raises an exception instead of returning "".
		int statcode = retinfo.getInt("statcode");
		if (statcode == 100) {
			String msg = retinfo.getString("msg");
			JSONObject msgInfo = JSONObject.fromObject(new String(Base64Util.decode(msg)));
			String cidInfo = msgInfo.getString(cid + "");
			if (cidInfo != null) {
				result = msgInfo.getJSONObject(cid + "");
				int retStat = result.getInt("statcode");
				// Success requires statcode 100 on the outer reply and 1700 on the inner per-cid
				// object; anything else returns "".
				if (1700 == retStat) {
					resultStr = result.toString();
					Log.e("TAG", "是否亲属中返回的比对分数 ： " + resultStr);
					return resultStr;
					
				}
			}
		}
		return "";
	}


	/**
	 * ************************************ NFC ***************************************
	 * 获取NFC信息
	 */
	public String getNFCInfo(String pictureBase64, String newDG2) throws IOException {
		// Logs in, then posts to a URL taken from the login reply rather than to URL.
		JSONObject result = login();
		Log.e("TAG", "tokenResult  :  " + result.optInt("statcode"));
		if (result.optInt("statcode") == 100) {
			String token = result.getString("msg");//token
			
			
			String userName = result.getString("callbackUrl");
			// Every occurrence of 8711 anywhere in callbackUrl is replaced, not just the port; if
			// the substring is absent the URL is used unchanged.
			String url = userName.replace("8711", "8325");
			
			
			
			
			
			Log.e("TAG", "verifyUrl   :   " + url);
			//上传数据对比
			
			
			
			return getDataNFCDataFromNet(pictureBase64, newDG2, token, url);
		} else {
			Log.e("TAG", "失败！！！！！！！！！！");
		}
		return "";
	
		
	}
	/**
	 * 获取NFC返回数据
	 */
	private String getDataNFCDataFromNet(String pictureBase64, String newDG2, String token, String url) throws IOException {

		//上传数据
		Map<String, String> data = new HashMap<String, String>();
		 // Same token-style shape as the face comparison, except that the per-cid JSON carries
		 // newDG2 under key.
		 data.put("action", "iddiscern");
		 data.put("token", token);
		 data.put("mid", "213");
		 data.put("f", "2");
		 data.put("i", pictureBase64);
		 JSONObject json = new JSONObject();
		 JSONObject jsonObject = new JSONObject();
		 long cid = System.currentTimeMillis();
		 jsonObject.put("cid", cid);
		 jsonObject.put("key", newDG2);
		 json.put(cid + "", jsonObject);
		 data.put("msg", Base64Util.encode(json.toString().getBytes()));
		 Log.e("TAG", "verifyParams  :   " + data.keySet());
		 String verifyResult = "";
		 verifyResult = Jsoup.connect(url).data(data).ignoreContentType(true).timeout(30000).post().body().text();
		 JSONObject retResult;
		 try {
			 retResult = JSONObject.fromObject(verifyResult);
		 } catch (Exception e) {
			 e.printStackTrace();
			 return "";
		 }
		 Log.e("TAG", "verifyResult :  " + retResult.toString());
		// On statcode 100, msg is Base64-decoded into JSON keyed by cid, and that entry's state
		// object is returned; missing keys at this stage throw rather than return "".
		if(retResult.getInt("statcode") == 100){
			JSONObject resultMSG = JSONObject.fromObject(new String(Base64Util.decode(retResult.getString("msg"))));
			Log.e("TAG", "MSG ++++++++++++  : " + resultMSG.toString());
			String result = resultMSG.getString(cid + "");
			if(result != null){
				result = resultMSG.getJSONObject(cid + "").
						getJSONObject("state").
						toString();
				return result;
			}
		}
		return "";
	}

	/**
	 * 登录
	 */
	private JSONObject login() throws IOException {
		// The login message is user followed immediately by the md516 digest of pwd, with no
		// separator; no timeout is set, so Jsoup's default applies.
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "login");
		map.put("msg", user + JMD5.md516(pwd));
		String url = LOGIN_URL;
		String carjosnlogin = Jsoup.connect(url).
				data(map).
				ignoreContentType(true).
				post().
				body().
				text();
		JSONObject result;
		try {
			result = JSONObject.fromObject(carjosnlogin);
		} catch (Exception e) {
			e.printStackTrace();
			// An unparseable reply becomes an empty object, so optInt("statcode") reads 0 and
			// callers take their failure path.
			result = new JSONObject();
		}
		return result;
	}

	/**
	 * 两张照片比对接口
	 */
	private String getScoreFromNetTwoPicture(String Picture1, String depPictrue, String string, String string2,String url) throws IOException {
		// Uses the same envelope as the name/number check, but sends two images, Picture1 as type
		// 1 and depPictrue as type 2, under action compareocr.
		JSONObject request = new JSONObject();
		JSONObject baseInfo = new JSONObject();
		baseInfo.put("account", user);
		baseInfo.put("order", qryBatchNo(user));
		JSONObject queryInfo = new JSONObject();
		queryInfo.put("imgB64A", Picture1);// 人像图片
		queryInfo.put("imgB64AType", "1");// 人像图片类型
		queryInfo.put("imgB64B", depPictrue);// 待比对照片
		queryInfo.put("imgB64BType", "2");// 待比对照片类型
		baseInfo.put(
				"sign",
				Md5Util.encrypt16(user + pwd + queryInfo.toString()
						+ baseInfo.getString("order")));
		request.put("baseInfo", baseInfo);
		request.put("queryInfo", queryInfo);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("actionName", "compareocr");
		data.put("encrypt", "2");
		data.put("api", "s");
		data.put("params",Base64Util.encode(URLEncoder.encode(request.toString(), "UTF-8").getBytes("UTF-8")));
		String reStr = Jsoup.connect(url).data(data).ignoreContentType(true).timeout(30000).post().body().text();
		try {
			JSONObject retinfo = JSONObject.fromObject(reStr);
			System.out.println(retinfo);
			String resultInfo = "" + retinfo.opt("resultInfo");
			if (!"".equals(resultInfo)) {
				try {
					JSONObject resultJO = JSONObject.fromObject(retinfo.getString("resultInfo"));
					resultJO.put("score", resultJO.getString("state"));
					System.out.println("resultInfo="+ resultJO);
					return resultJO.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * ************************************公安部比对*************************************************************************************
	 * 公安部比对接口
	 */
	private String getScoreFromNet(String base64Str, String string,
			String string2, String newKey, String url) throws IOException {
		// Like the two-picture comparison, but the image types are reversed: base64Str is type 2
		// and string is type 1, under action livingocrz.
		JSONObject request = new JSONObject();
		JSONObject baseInfo = new JSONObject();
		baseInfo.put("account", user);
		baseInfo.put("order", qryBatchNo(user));
		JSONObject queryInfo = new JSONObject();
		queryInfo.put("imgB64A", base64Str);// 待比对照片
		queryInfo.put("imgB64AType", "2");// 待比对照片类型
		queryInfo.put("imgB64B", string);// 人像图片
		queryInfo.put("imgB64BType", "1");// 人像图片类型
		baseInfo.put(
				"sign",
				Md5Util.encrypt16(user + pwd + queryInfo.toString()
						+ baseInfo.getString("order")));
		request.put("baseInfo", baseInfo);
		request.put("queryInfo", queryInfo);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("actionName", "livingocrz");
		data.put("encrypt", "2");
		data.put("api", "s");
		data.put("params",Base64Util.encode(URLEncoder.encode(request.toString(), "UTF-8").getBytes("UTF-8")));
		String reStr = Jsoup.connect(url).data(data).ignoreContentType(true).timeout(30000).post().body().text();
		try {
			JSONObject retinfo = JSONObject.fromObject(reStr);
			System.out.println(retinfo);
			String resultInfo = "" + retinfo.opt("resultInfo");
			if (!"".equals(resultInfo)) {
				try {
					JSONObject resultJO = JSONObject.fromObject(retinfo
							.getString("resultInfo"));
					resultJO.put("score", resultJO.getString("state"));
					System.out.println("resultInfo=" + resultJO);
					return resultJO.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * ****************************身份证识别*****************************************************************************************
	 */
	private String getDataFromNet(String base64Str, String string,
			String string2, String newKey, String url) throws IOException {
		JSONObject request = new JSONObject();
		JSONObject baseInfo = new JSONObject();
		baseInfo.put("account", user);
		baseInfo.put("order", qryBatchNo(user));
		JSONObject queryInfo = new JSONObject();
		queryInfo.put("imgB64A", base64Str);// 待比对照片
		queryInfo.put("imgB64AType", "2");// 待比对照片类型
		queryInfo.put("imgB64B", string);// 人像图片
		queryInfo.put("imgB64BType", "1");// 人像图片类型
		// queryInfo is concatenated directly, which gives the same text as calling toString() in
		// the other signers.
		baseInfo.put(
				"sign",
				Md5Util.encrypt16(user + pwd + queryInfo
						+ baseInfo.getString("order")));
		request.put("baseInfo", baseInfo);
		request.put("queryInfo", queryInfo);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("actionName", "sfzocr");
		data.put("encrypt", "2");
		data.put("api", "s");
		data.put("params",
				Base64Util.encode(URLEncoder.encode(request.toString(), "UTF-8")
						.getBytes("UTF-8")));
		String reStr = Jsoup.connect(url).data(data).ignoreContentType(true)
				.timeout(30000).post().body().text();
		
		//解析
		try {
			JSONObject retinfo = JSONObject.fromObject(reStr);
			Log.e("***&&&***", "result length:"+reStr.length());
			String resultInfo = "" + retinfo.opt("resultInfo");
			if (!"".equals(resultInfo)) {
				JSONObject resultJO = JSONObject.fromObject(retinfo
				.getString("resultInfo"));
				// Only a statcode of "1700" inside resultInfo is accepted; a missing code becomes
				// "null" and falls through to "".
				String resultStatus = "" + resultJO.opt("statcode");
				if("1700".equals(resultStatus)){
					try {
						
						// state is itself a JSON string, so it is parsed a third time; result 0 is
						// added before it is returned.
						JSONObject resultJO2 = JSONObject.fromObject(resultJO
								.getString("state"));
						resultJO2.put("result", 0);
						// These static fields are overwritten on every successful recognition; a
						// missing key is stored as "" because optString defaults to the empty
						// string.
						UserApp.Username=resultJO2.optString("name");
						UserApp.IdcardNum=resultJO2.optString("cardno");
						UserApp.Sex=resultJO2.optString("sex");
						UserApp.Folk=resultJO2.optString("folk");
						UserApp.Birthday=resultJO2.optString("birthday");
						UserApp.IdcarAddress=resultJO2.optString("address");
						resultJO2.optString("face");
						UserApp.Issue_authority=resultJO2.optString("authority");
						// Validity is stored as "validdate1 - validdate2", so a missing end leaves
						// a trailing " - ".
						UserApp.Time=resultJO2.optString("validdate1")+" - "+resultJO2.optString("validdate2");
						
						
						return resultJO2.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if("1705".equals(resultStatus)){
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Uppercased account, then a 14-digit timestamp, then a random 0–9999 with no zero padding, so
	 * the length varies; for "demo_account" with a random value of 42, the result is DEMO_ACCOUNT,
	 * the 14 digits, and then "42".
	 */
	private static String qryBatchNo(String accountName){
		return accountName.toUpperCase()
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) 
				+ ((int)(Math.random()*10000));
	}
	
}
