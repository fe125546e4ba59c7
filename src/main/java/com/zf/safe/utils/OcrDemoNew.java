/*
 * Builds and sends a signed face-comparison request to the service at URL, then reduces the reply
 * to its resultInfo object. ocrPost assembles baseInfo (account, order number, signature) and
 * queryInfo (two Base64 images with type codes). It signs them, URL-encodes and then
 * Base64-encodes the whole JSON as one form field, and posts it with Jsoup. It returns the
 * resultInfo JSON text, or an empty string when reading the reply fails.
 */
package com.zf.safe.utils;

import cn.cloudwalk.libproject.util.Base64Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.jsoup.Jsoup;

public class OcrDemoNew {
    String user = "YOUR_ACCOUNT";//账号
    String pwd = "YOUR_PASSWORD";//密码
    // 服务地址（设置项 wndc.demoUrl，默认指向本机）
    public static String URL = System.getProperty("wndc.demoUrl", "http://127.0.0.1:7001/wndc_newapi");

    public OcrDemoNew() {
    }


    /**
     * 人脸比对接口
     * @param idNo 身份证号码
     * @param name 姓名
     * @param imgB64A 图片A的Base64
     * @param imgB64B 图片B的Base64
     * @return 返回json字符串
     * @throws IOException
     */
    public String ocrPost(String idNo, String name, String imgB64A, String imgB64B) throws IOException {
        JSONObject paramsJo = new JSONObject();
        JSONObject baseInfo = new JSONObject();

        baseInfo.put("account", user);
        // The order is generated once here and read back for the signature, so both use the same
        // value.
        baseInfo.put("order", qryBatchNo(user));
        JSONObject queryInfo = new JSONObject();
        queryInfo.put("imgB64A", imgB64A);
        queryInfo.put("imgB64AType", "2");
        queryInfo.put("imgB64B", imgB64B);
        queryInfo.put("imgB64BType", "1");
//        字符串组合方式：用户账号+用户密码+json串+平台order序号
        baseInfo.put("sign", Md5Util.encrypt16(user + pwd + queryInfo.toString() + baseInfo.getString("order")));
        paramsJo.put("baseInfo", baseInfo);
        paramsJo.put("queryInfo", queryInfo);
        Map<String, String> params = new HashMap<>();
        params.put("actionName", "livingocrz");
        params.put("encrypt", "2");
        params.put("api", "s");
        // Encoding order is JSON text, then URL-encoding as UTF-8, then Base64 of those bytes; the
        // receiver has to undo them in reverse.
        params.put("params", Base64Util.encode(URLEncoder.encode(paramsJo.toString(), "UTF-8").getBytes("UTF-8")));
        // ignoreContentType lets Jsoup accept non-HTML replies, body().text() takes the body's
        // text, and the request times out after 30000 ms.
        String jsonInfo = Jsoup.connect(URL).data(params).ignoreContentType(true).timeout(30000).post().body().text();
        JSONObject jsonobj;
        try {
            jsonobj = JSONObject.fromObject(jsonInfo);
        } catch (Exception e) {
            return "";
        }

        System.out.println(jsonobj);
        String resultInfo = jsonobj.opt("resultInfo") + "";
        if (!"".equals(resultInfo) ) {
            JSONObject resultInfoJo = new JSONObject();
            try {
                resultInfoJo = JSONObject.fromObject(jsonobj.getString("resultInfo"));
            } catch (Exception e) {
                return "";
            }
            // Copies state into a score key, so callers see the same value under both names.
            resultInfoJo.put("score",resultInfoJo.getString("state"));
            System.out.println("resultInfo="+resultInfoJo);
            return resultInfoJo.toString();
        } else {
            return "";
        }
    }

    /**
     * 生成订单号
     */
    private static String qryBatchNo(String account) {
        // Joins the uppercased account, a 14-digit yyyyMMddHHmmss timestamp and a random integer
        // from 0 to 9999 without zero padding. For example, account abc with random 42 gives ABC,
        // then the timestamp, then 42, so the length varies.
        String qryBatchNo = account.toUpperCase() + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (int)(Math.random() * 10000.0D);
        return qryBatchNo;
    }
}
