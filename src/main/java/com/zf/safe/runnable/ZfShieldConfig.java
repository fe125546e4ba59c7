/*
 * Holds the shared shield settings and helpers used by the signing flow. It builds device and
 * application names, keeps a JSON list of failed shield addresses in shared preferences, and posts
 * signed operation-log records to the log endpoint.
 */
package com.zf.safe.runnable;

import android.app.Activity;

import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.MD5Utils;
import com.zf.safe.utils.SharedPreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ZfShieldConfig {

    public static String SHIELD_APP_NAME = "shieldAppName";

    public static String SHIELD_CONTAINER_NAME = "con";

    public static String SHIELD_PIN_CODE = "PIN_PLACEHOLDER";

    /**
     * Builds an 8-character name by drawing an index from 0 to 61 for each character, so each draw
     * picks one of the 62 letters and digits.
     */
    public static String getAppName() {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }

        return sb.toString();
    }

    /**
     * Prefixes the port to the id, for example port 443 and id "abc" give "443abc". Strings longer
     * than 32 characters keep only the first 32, such as a 40-character id with a 3-digit port.
     */
    public static byte[] getDevName(String id, int port) {

        String str = port + id;
        if (str.length() <= 32) {
            return str.getBytes();
        }
        return str.substring(0, 32).getBytes();
    }

    //清除保存的连接失败的手机盾地址列表
    public static void clearFailedShieldAddrs(Activity activity) {
        SharedPreferenceUtils.remove(activity, "shieldAddrs");
    }

    //保存连接失败的手机盾地址
    public static void saveFailedShieldAddr(Activity activity, String ip, int port) {
        try {
            String ipMsgs = SharedPreferenceUtils.getStringValue(activity, "shieldAddrs", "[]");
            JSONArray array = JSONArray.fromObject(ipMsgs);

            JSONObject object = new JSONObject();
            object.put("ip", ip);
            object.put("port", String.valueOf(port));
            array.add(object);
            SharedPreferenceUtils.putStringValue(activity, "shieldAddrs", array.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Here the ip is passed in the keyId slot, because no key id is available in this
            // method.
            sendShieldLog(ip, ip, port, e.getMessage());
        }
    }

    //获取连接失败的手机盾地址列表
    public static String getFailedShieldAddr(Activity activity) {
        return SharedPreferenceUtils.getStringValue(activity, "shieldAddrs", "[]");
    }

    public static void sendShieldLog(String keyId, String ip, int port, String log) {
        // The log content is formatted as "ip:port,log" under a fixed operation type.
        sendLogInfo(keyId, "安卓安全核心", ip + ":" + port + "," + log);
    }

    //发送日志
    public static void sendLogInfo(String account, String operType, String operContent) {
        org.json.JSONObject json = new org.json.JSONObject();
        // The timestamp is taken once so that the JSON `operTime` and the MD5 input use the same
        // string.
        String date = getStringDate();
        try {

            json.put("appKey", "APP_KEY_PLACEHOLDER");

            json.put("account", account);
            // The account is sent both as `account` and as `serialNo`, and it appears twice in the
            // signature input to match.
            json.put("serialNo", account);
            json.put("operType", operType);
            json.put("operContent", operContent);
            json.put("operTime", date);

            String sign2 = "APP_KEY_PLACEHOLDER" + account + account + operType + operContent + date + "APP_SECRET_PLACEHOLDER";
            sign2 = MD5Utils.getMD5(sign2);
            json.put("sign", sign2);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posts even if building the JSON threw partway, in which case it sends whatever fields
        // were already set.
        HttpUtils.postRequest(HttpUtils.URL_OPER_LOG, json.toString());
    }

    //获取系统时间
    public static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return formatter.format(currentTime);
    }
}
