/*
 * Exposes the SDK's public entry points, each forwarding its arguments and callback unchanged to
 * the matching CertServiceClient method. initSDK initialises OkGo with the application, so it
 * belongs before any of the request calls.
 */
package com.jalletec.cbmac.sdcacergssdk;

import android.app.Application;

public class InstanceSDCA {
    //初始化sdk
    public static void initSDK(Application application) {
        CertServiceClient.init2(application);
    }

    //获取省份集合
    public static void sdcaCheckProvince(final SDCAResultCallback callback) {
        CertServiceClient.getProvinces(callback);
    }

    //获取城市集合
    public static void sdcaCheckCity(String province_id, final SDCAResultCallback callback) {
        CertServiceClient.getCities(province_id, callback);
    }

    //获取区集合
    public static void sdcaCheckRegion(String city_id, final SDCAResultCallback callback) {
        CertServiceClient.getRegions(city_id, callback);
    }

    //注册
    public static void sdcaRegisterCert(String json, final SDCAResultCallback callback) {
        // The json string must carry every registration key, or the callback gets code 1001 and
        // nothing is sent.
        CertServiceClient.registerCertificate(json, callback);
    }

    //获取注册证书
    public static void sdcaGetRegisterCert(String register_id, String req, final SDCAResultCallback callback) {
        CertServiceClient.getRegisterCertificate(register_id, req, callback);
    }
}
