/*
 * Wraps a certificate service reached over HTTP. Each request method builds its URL from the
 * shared scheme, host and port fields, posts form parameters with OkGo, and reports the outcome
 * asynchronously through an SDCAResultCallback: the raw response text on success, or the code and
 * message on error. getCities and getRegions narrow the lookup with a province or city id.
 * registerCertificate first parses a JSON string into the static fields, which every call
 * overwrites, and then sends them. init2 initialises OkGo with the application, which OkGo needs
 * before any request here runs.
 */
package com.jalletec.cbmac.sdcacergssdk;

import android.app.Application;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CertServiceClient {

    //单位通用名称
    private static String commonName;
    private static String orgUnit;
    //单位负责人联系电话
    private static String ownerPhone;
    //单位负责人邮件地址
    private static String ownerEmail;
    //单位主要联系人姓名
    private static String contactName;
    //主要联系人证件号码
    private static String contactIdCode;
    //单位详细地址
    private static String ownerAddress;
    //地区ID
    private static String regionId;
    //法定代表人
    private static String legalPerson;
    //单位所在地行政邮编
    private static String ownerZipCode;
    //主要联系人邮件地址
    private static String contactEmail;
    //主要联系人电话
    private static String contactPhone;
    //单位性质
    private static String nature;
    //主要联系人证件类型
    private static String idType;
    private static String ouExt;
    //证书类型
    private static String certType;
    private static String oid;

    // 服务地址（设置项 sdca.host / sdca.port / sdca.scheme，默认指向本机）
    static String host = System.getProperty("sdca.host", "127.0.0.1");
    static String port = System.getProperty("sdca.port", "59206");
    static String scheme = System.getProperty("sdca.scheme", "https");

    /**
     * unicode转中文
     */
    public static String unescapeUnicode(String str) {
        // Null input returns null.
        if (null == str) {
            return null;
        }
        StringBuffer str2 = new StringBuffer();
        for (int i = 0, len = str.length(); i < len; i++) {
            if (str.charAt(i) == '\\' && i < len - 5 && (str.charAt(i + 1) == 'u' || str.charAt(i + 1) == 'U')) {//若是正常字符直接添加，否则解码成字符后再添加
                try {
                    str2.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                    // Skips the u and the four hex digits; the loop's i++ then moves past the last
                    // one, so six characters are consumed in all.
                    i += 5;
                } catch (NumberFormatException e) {
                    str2.append(str.charAt(i));
                }
            } else
                str2.append(str.charAt(i));
        }
        return str2.toString();
    }

    public static void init2(Application application) {
        OkGo.getInstance().init(application);
    }

    //获取省份集合
    public static void getProvinces(final SDCAResultCallback callBack) {
        // The application code goes in the query string, while the password goes in the multipart
        // body.
        String url = scheme + "://" + host + ":" + port + "/qf/ca_service.php?act=get_province&application_code=" + "YOUR_APPLICATION_CODE";

        // The callback runs asynchronously after execute returns, and onSuccess hands the body
        // text to the caller unparsed.
        OkGo.<String>post(url).isMultipart(true).params("password", "YOUR_PASSWORD").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String resStr = response.body().toString();
                callBack.onSuccess(resStr);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // The caller receives the response's code and message, and no body is passed on
                // failure.
                callBack.onFailure(response.code(), response.message());
            }
        });
    }

    //获取城市集合
    public static void getCities(String province_id, final SDCAResultCallback callBack) {
        String url = scheme + "://" + host + ":" + port + "/qf/ca_service.php?act=get_city&application_code=" + "YOUR_APPLICATION_CODE";

        OkGo.<String>post(url).isMultipart(true).params("password", "YOUR_PASSWORD")
                .params("province_id", province_id).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String resStr = response.body().toString();
                callBack.onSuccess(resStr);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onFailure(response.code(), response.message());
            }
        });

    }

    //获取区集合
    public static void getRegions(String city_id, final SDCAResultCallback callBack) {
        String url = scheme + "://" + host + ":" + port + "/qf/ca_service.php?act=get_region&application_code=" + "YOUR_APPLICATION_CODE";
        OkGo.<String>post(url).isMultipart(true).params("password", "YOUR_PASSWORD").
                params("city_id", city_id).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String resStr = response.body().toString();
                callBack.onSuccess(resStr);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onFailure(response.code(), response.message());
            }
        });
    }

    //注册证书
    public static void registerCertificate(String json, final SDCAResultCallback callBack) {
        try {
            // JSONObject.getString throws when a key is absent, so all seventeen keys must be
            // present. A failure partway leaves the earlier static fields holding this call's
            // values and the later ones holding the previous call's.
            JSONObject jsonObject = new JSONObject(json);
            commonName = jsonObject.getString("cn");
            orgUnit = jsonObject.getString("ou");
            ownerPhone = jsonObject.getString("owner_phone");
            ownerEmail = jsonObject.getString("owner_email");
            contactName = jsonObject.getString("contact_name");
            contactIdCode = jsonObject.getString("contact_id_code");
            ownerAddress = jsonObject.getString("owner_addr");
            regionId = jsonObject.getString("region_id");
            legalPerson = jsonObject.getString("legal_person");
            ownerZipCode = jsonObject.getString("owner_zip_code");
            contactEmail = jsonObject.getString("contact_email");
            contactPhone = jsonObject.getString("contact_phone");
            nature = jsonObject.getString("nature");
            idType = jsonObject.getString("id_type");
            ouExt = jsonObject.getString("ou_ext");
            certType = jsonObject.getString("cert_type");
            oid = jsonObject.getString("oid");
        } catch (JSONException e) {
            e.printStackTrace();
            // Code 1001 marks a JSON parse failure. The return stops the method from posting
            // fields that are stale or only partly filled.
            callBack.onFailure(1001, e.getMessage());
            return;
        }

        String url = scheme + "://" + host + ":" + port + "/qf/ca_service.php?act=register&application_code=" + "YOUR_APPLICATION_CODE";
        // ou_ext is left out of this chain because its value depends on whether the caller
        // supplied one.
        PostRequest requestParam = OkGo.<String>post(url).isMultipart(true).params("cn", commonName).params("ou", orgUnit).
                params("owner_phone", ownerPhone).
                params("owner_email", ownerEmail).
                params("contact_name", contactName).
                params("contact_id_code", contactIdCode).
                params("owner_addr", ownerAddress).
                params("region_id", regionId).
                params("legal_person", legalPerson).
                params("owner_zip_code", ownerZipCode).
                params("contact_email", contactEmail).
                params("contact_phone", contactPhone).
                params("nature", nature).
                params("id_type", idType).
                params("cert_type", certType).
                params("oid", oid).
                params("password", "YOUR_PASSWORD");

        // A non-empty ou_ext gets the fixed application label appended after a comma, and an empty
        // one is replaced by the label alone, so the request always carries ou_ext.
        if (!ouExt.equals("")) {
            requestParam.params("ou_ext", ouExt + ",工商全程电子化移动APP");
        } else {
            requestParam.params("ou_ext", "工商全程电子化移动APP");
        }
        requestParam.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String resStr = response.body().toString();
                callBack.onSuccess(resStr);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onFailure(response.code(), response.message());
            }
        });
    }

    //获取注册证书
    public static void getRegisterCertificate(String register_id, String req, final SDCAResultCallback callBack) {

        String url = scheme + "://" + host + ":" + port + "/qf/ca_service.php?act=get_register_certificate&application_code=" + "YOUR_APPLICATION_CODE";
        // Unlike the other requests, isMultipart is not set here, so register_id and req are
        // posted without multipart encoding.
        OkGo.<String>post(url).params("register_id", register_id).params("req", req).params("password", "YOUR_PASSWORD").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String resStr1 = response.body();

                CertServiceClient.unescapeUnicode("fkdjfeigiwqfknwjnNDFJEWFnfkjwneNFJNEBGJK/fejkwnJFNJENFF");

                // The body is passed on unchanged and is not run through unescapeUnicode before it
                // reaches the caller.
                callBack.onSuccess(resStr1.toString());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callBack.onFailure(response.code(), response.message());
            }
        });

    }
}
