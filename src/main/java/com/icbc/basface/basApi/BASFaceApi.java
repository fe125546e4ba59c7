/*
 * Wraps a face-liveness SDK (HuiYanPrivateApi) behind one facade that the host app calls in a
 * fixed order: init, registerActivity, startBasFace, basGetPrePoint, startFaceVerify, release. The
 * Context saved by registerActivity is shared by every later step and is cast to Activity, so it
 * must be registered first. Every startBasFace overload funnels into one path that checks camera
 * permission, clamps and stores thread and encryption settings, then fetches SDK config and
 * returns it on the UI thread. basGetPrePoint encrypts device data with that config for the
 * server, and startFaceVerify decrypts the server reply, runs the capture and encrypts its outcome
 * in a second handshake before reporting to BASFaceResultCallBack.
 */
package com.icbc.basface.basApi;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.icbc.basface.R;
import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basCallback.BASFaceConfigCallBack;
import com.icbc.basface.basCallback.BASFaceResultCallBack;
import com.icbc.basface.basCallback.BASFaceSecendShakeHandCallBack;
import com.icbc.basface.basCallback.IShowPreTipDialog;
import com.icbc.basface.basShakeHand.FirstShakeHand;
import com.icbc.basface.basShakeHand.SecendShakeHand;
import com.icbc.basface.basUtils.BASEnvUtil;
import com.icbc.basface.basUtils.BASSelfElementUtil;
import com.icbc.basface.basUtils.BASSettingConfigUtil;
import com.icbc.basface.configManager.BASConfigBean;
import com.icbc.basface.configManager.BASConfigManager;
import com.icbc.basface.encrypt.BASHYHandleHSM;
import com.icbc.basface.i18n.BASAppShowUITypeEnum;
import com.icbc.basface.i18n.BASConfigCameraPresetEnum;
import com.icbc.basface.i18n.BASLanguageStyle;
import com.icbc.basface.i18n.BASThemeStyle;
import com.icbc.basface.imgFace.BASImageFace;
import com.icbc.basface.logger.Logger;
import com.icbc.basface.permission.BASPermissionUtil;
import com.icbc.basface.permission.IBASPermissionsResult;
import com.icbccheckpermission.AuthorizeCheckPermission;
import com.icbcplugins.common.ServiceManager;
import com.tencent.could.huiyansdk.entity.PrivateCompareResult;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;
import com.tencent.could.huiyansdk.entity.PrivateLiveDataEntity;
import com.tencent.could.huiyansdk.privatization.HuiYanConfigCallback;
import com.tencent.could.huiyansdk.privatization.HuiYanPrivateApi;
import com.tencent.could.huiyansdk.privatization.HuiYanPrivateConfig;
import com.tencent.could.huiyansdk.privatization.HuiYanResultCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * <p>
 * <p>功能说明：人脸识别交互接口</p>
 * ClassName BASFaceApi
 */
public class BASFaceApi {
    /**
     * Keys of the map returned by getSuperVersion; callers read the four version strings by these
     * names.
     */
    public static final String ICBC_TC_BAS_SERVICE_VERSION_KEY = "ICBC_Service_Version";
    public static final String ICBC_TC_BAS_TX_BUILD_VERSION_KEY = "ICBC_TX_Build_Version";
    public static final String ICBC_TC_BAS_BUILD_VERSION_KEY = "ICBC_Build_Version";
    public static final String ICBC_TC_BAS_BUILD_NAME_KEY = "ICBC_Build_Name";
    /**
     * Tag for error logs here, and, prefixed with "bas_", the Log.d tag used when Logger output is
     * switched off.
     */
    private static final String BASFace_TAG = "BASFaceEncTx";


    /*** 单例创建 */
    private static class Holder{
        /**
         * The holder class is initialized only when getInstance first runs, so the shared instance
         * is created lazily and exactly once by class loading.
         */
        private static final BASFaceApi manager = new BASFaceApi();
    }
    /**
     * Builds an instance separate from the one getInstance returns, so a context or camera preset
     * set on one is not seen by the other.
     */
    @Deprecated
    public BASFaceApi(Context mContext){
        this.mContext = mContext;
    }
    /**
     * Keeps other code on getInstance; the deprecated constructor is the only other way to get an
     * instance.
     */
    private BASFaceApi(){}
    public static BASFaceApi getInstance(){
        return Holder.manager;
    }
    /**
     * Set by registerActivity or the deprecated constructor and read by every later step;
     * startBasFace2 and prePermission cast it to Activity, so a non-Activity context throws
     * ClassCastException there.
     */
    private Context mContext;

    /**
     * Static, so it is shared by every instance; it is read when building the SDK config and when
     * decoding the server reply.
     */
    private static boolean  isFaceOldModel = false;
    public static void setIsFaceOldModel(boolean isFaceOldModel) {
        BASFaceApi.isFaceOldModel = isFaceOldModel;
    }

    /**
     * Logs SDK and component versions and returns the fixed external version string, the same
     * value getSuperVersion stores under ICBC_TC_BAS_BUILD_VERSION_KEY.
     */
    public static String getVersion(){
        Logger.LOGD("慧眼sdk版本号: "+ HuiYanPrivateApi.getVersion());
        Logger.LOGD("BAS_SDK构件对服名称<->版本号："+ BASSelfElementUtil.getInstance().getSelfElement().sdkName
                +" <-> "+BASSelfElementUtil.getInstance().getSelfElement().version);
        Logger.LOGD("BAS_SDK构件对外版本号: " + "V1.8-2410-20241011");
        return "V1.8-2410-20241011";
    }

    /**
     * 返回各版本号
     * @return 构件名称、对外版本号、对服版本号、慧眼sdk版本号
     */
    public static Map<String,String> getSuperVersion(){
        final String serviceVersion = BASSelfElementUtil.getInstance().getSelfElement().version;
        final String serviceName = BASSelfElementUtil.getInstance().getSelfElement().sdkName;
        final String txVersion =  HuiYanPrivateApi.getVersion();
        Logger.LOGD("慧眼sdk版本号: "+txVersion);
        Logger.LOGD("BAS_SDK构件对服名称<->版本号："+serviceName+" <-> "+serviceVersion);
        Logger.LOGD("BAS_SDK构件对外版本号: " + "V1.8-2410-20241011");
        // A new map is built on each call, so a caller changing it does not affect later results.
        Map<String,String> versionMap = new HashMap<>();
        versionMap.put(ICBC_TC_BAS_BUILD_NAME_KEY, serviceName);
        versionMap.put(ICBC_TC_BAS_BUILD_VERSION_KEY,"V1.8-2410-20241011");
        versionMap.put(ICBC_TC_BAS_SERVICE_VERSION_KEY,serviceVersion);
        versionMap.put(ICBC_TC_BAS_TX_BUILD_VERSION_KEY, txVersion);
        return versionMap;
    }

    /**
     * Called after a config fetch failure and from startFaceVerifyTest, as well as by the host
     * app.
     */
    public static void destroyBASFace(){
        Logger.LOGE("BAS destroyBASFace 关闭三色光刷脸页面");
        //不需要回调数据，传入null关闭页面
        HuiYanPrivateApi.startAuthByLightData(null,null);
    }

    /**
     * <p>日志开关debug模式设置</p>
     * @param isDebugType 是否开启debug, true：开启； false：关闭
     */
    public static void openDebug(boolean isDebugType){
        // The flag is set before logging, so when enabling, the confirmation goes through Logger;
        // when disabling, Logger would drop it, hence the direct Log.d call.
        Logger.setLogger(isDebugType);
        if (isDebugType){
            Logger.LOGD("ICBC_BASFaceEncTx已开启debug日志打印模式");
        }else{
            //Logger已关闭，直接使用Log打印
            Log.d("bas_"+BASFace_TAG,"ICBC_BASFaceEncTx已关闭debug日志打印模式");
        }
    }

    /**
     * Instance field read when startBasFace2 builds the SDK config; if never set it is passed on
     * as null.
     */
    private BASConfigCameraPresetEnum mBASConfigCameraPresetEnum;
    /**设置相机预设参数*/
    public void setConfigCameraPreset(BASConfigCameraPresetEnum mBASConfigCameraPresetEnum) {
        this.mBASConfigCameraPresetEnum = mBASConfigCameraPresetEnum;
    }

    /**
     * Static, set only by the two-argument init; the one-argument init leaves any earlier value
     * (null if never set), and it is handed to BASConfigManager when config is built.
     */
    private static BASConfigBean mBasConfigBean;     // sdk外部配置项数据类

    // ===================================【 (step 1) 构件初始化】===================================
    /**
     * <p>初始化慧眼三色光构件</p>
     * @param context 构件调用初始化
     */
    public static void init(Context context){
        Logger.LOGE("step 1: BASFace 构件注册初始化 start");
        HuiYanPrivateApi.init(context);
        Logger.LOGE("step 1: BASFace 构件注册初始化 end");
    }
    /**
     * <p>初始化慧眼三色光构件，并保存bas配置</p>
     * @param context 构件调用初始化
     * @param basConfigBean bas设置配置文件
     */
    public static void init(Context context,BASConfigBean basConfigBean){
        Logger.LOGE("step 1: BASFace 构件注册初始化 start");
        HuiYanPrivateApi.init(context);
        // Stored after the SDK is initialized; a later call to init(context) does not clear it.
        mBasConfigBean = basConfigBean;
        Logger.LOGE("step 1: BASFace 构件注册初始化 end");
    }
    //==========================================【 (step 2) 注册保存：当前的Activity上下文】==========================================
    /**
     * <p>注册保存：当前的Activity上下文</p>
     * @param context 当前上下文实例
     */
    public void registerActivity(Context context){
        Logger.LOGE("step 2: BASFace 注册当前Activity上下文 start");
        // Must run before startBasFace, basGetPrePoint and startFaceVerify, since each reads this
        // context and two of them cast it to Activity.
        this.mContext = context;
        Logger.LOGE("step 2: BASFace 注册当前Activity上下文 end");
    }

    //================================================【 (step 3) 启动人脸识别配置获取】=========================================
    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param language      语言环境 LanguageStyle.ZH
     * @param isDarkTheme      true:暗黑主题，false:黑白主题
     * @param basLicenseFileName      子应用的证照名  licenseFileName
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(int language, boolean isDarkTheme, String basLicenseFileName, int threadNum,
                              BASFaceConfigCallBack basFaceConfigCallBack){
        // Example chain: (lang, true, "lic", 3, cb) becomes (lang, true, "lic", null, 3, cb), then
        // uiType 1, then isNewEncMode false and appEncLen 0, then theme -1, and finally
        // prePermission.
        startBasFace(language, isDarkTheme , basLicenseFileName, null,threadNum,basFaceConfigCallBack);
    }



    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param language      语言环境 LanguageStyle.ZH
     * @param themeStyle    BASThemeStyle
     *                      认证主题-0:黑白样式，-1:暗黑样式
     * @param basLicenseFileName      子应用的证照名  licenseFileName
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(int language, int themeStyle, String basLicenseFileName, int threadNum,
                              BASFaceConfigCallBack basFaceConfigCallBack){
        // Same chain as the boolean form, but the theme int is passed through unchanged instead of
        // being derived from a flag.
        startBasFace(language, themeStyle , basLicenseFileName, null,threadNum,basFaceConfigCallBack);
    }

    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param language      语言环境 LanguageStyle.ZH
     * @param isDarkTheme      true:暗黑主题，false:黑白主题
     * @param licenseFileName      子应用的证照名  licenseFileName
     * @param riskFileName  风险扫描授权文件名，可为null
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(int language, boolean isDarkTheme,String licenseFileName,
                              String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        // Overloads without uiType pass 1.
        startBasFace(language, isDarkTheme,1,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
    }
    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param language      语言环境 LanguageStyle.ZH
     * @param themeStyle      BASThemeStyle
     *                      认证主题-0:黑白样式，-1:暗黑样式
     * @param licenseFileName      子应用的证照名  licenseFileName
     * @param riskFileName  风险扫描授权文件名，可为null
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(int language, int themeStyle,String licenseFileName,
                              String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        startBasFace(language, themeStyle,1,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
    }
    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param language      语言环境 LanguageStyle.ZH
     * @param isDarkTheme      true:暗黑主题，false:黑白主题
     * @param uiType    展示的UI类型
     * @param licenseFileName      子应用的证照名  licenseFileName
     * @param riskFileName  风险扫描授权文件名，可为null
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(int language, boolean isDarkTheme,int uiType,String licenseFileName,
                              String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        // Overloads without encryption arguments pass old mode (false) and length 0, which the
        // later clamp leaves at 0.
        startBasFace(false, 0,language, isDarkTheme,uiType,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
    }
    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param language      语言环境 LanguageStyle.ZH
     * @param themeStyle      BASThemeStyle
     *                      认证主题-0:黑白样式，-1:暗黑样式
     * @param uiType    展示的UI类型
     * @param licenseFileName      子应用的证照名  licenseFileName
     * @param riskFileName  风险扫描授权文件名，可为null
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(int language, int themeStyle,int uiType,String licenseFileName,
                              String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        startBasFace(false, 0,language, themeStyle,uiType,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
    }



    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param isNewEncMode  true：新加密模式，false：旧加密模式
     * @param appEncLen 加密长度，小于等于0时按0处理，大于1000000时按1000000处理
     * @param language      语言环境 LanguageStyle.ZH
     * @param isDarkTheme      true:暗黑主题，false:黑白主题
     * @param licenseFileName      子应用的证照名  licenseFileName
     * @param riskFileName  风险扫描授权文件名，可为null
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(boolean isNewEncMode, int appEncLen,
                              int language, boolean isDarkTheme,String licenseFileName,
                              String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        startBasFace(isNewEncMode, appEncLen,language, isDarkTheme,1,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
    }
    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param isNewEncMode  true：新加密模式，false：旧加密模式
     * @param appEncLen 加密长度，小于等于0时按0处理，大于1000000时按1000000处理
     * @param language      语言环境 LanguageStyle.ZH
     * @param themeStyle      BASThemeStyle
     *                      认证主题-0:黑白样式，-1:暗黑样式
     * @param licenseFileName      子应用的证照名  licenseFileName
     * @param riskFileName  风险扫描授权文件名，可为null
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(boolean isNewEncMode, int appEncLen,
                              int language, int themeStyle,String licenseFileName,
                              String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        startBasFace(isNewEncMode, appEncLen,language, themeStyle,1,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
    }

    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param isNewEncMode  true：新加密模式，false：旧加密模式
     * @param appEncLen 加密长度，小于等于0时按0处理，大于1000000时按1000000处理
     * @param language      语言环境 LanguageStyle.ZH
     * @param isDarkTheme      true:暗黑主题(-1)，false:黑白主题(0)
     * @param uiType    展示的UI类型
     * @param licenseFileName      子应用的证照名  licenseFileName
     * @param riskFileName  风险扫描授权文件名，可为null
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(boolean isNewEncMode, int appEncLen,
                              int language, boolean isDarkTheme,int uiType,String licenseFileName,
                              String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        // A dark theme maps to -1 and light to 0, matching the int themeStyle values documented on
        // the int overloads.
        startBasFace(isNewEncMode, appEncLen,language, isDarkTheme? -1 : 0,
                uiType,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
    }
    /**
     * <p>检查相机权限后，获取慧眼人脸识别配置</p>
     * @param isNewEncMode  true：新加密模式，false：旧加密模式
     * @param appEncLen 加密长度，小于等于0时按0处理，大于1000000时按1000000处理
     * @param language      语言环境 LanguageStyle.ZH
     * @param themeStyle      BASThemeStyle
     *                      认证主题-0:黑白样式，-1:暗黑样式
     * @param uiType    展示的UI类型
     * @param licenseFileName      子应用的证照名  licenseFileName
     * @param riskFileName  风险扫描授权文件名，可为null
     * @param threadNum       最大线程数      threadNum：1~5，低于1时按1处理，高于5时按5处理
     * @param basFaceConfigCallBack  配置获取结果回调
     */
    public  void startBasFace(boolean isNewEncMode, int appEncLen,
                              int language, int themeStyle,int uiType,String licenseFileName,
                              String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        // Every overload ends here, so nothing is stored and no config is fetched until the
        // permission check lets startBasFace2 run.
        prePermission(isNewEncMode, appEncLen,language, themeStyle,uiType,licenseFileName, riskFileName, threadNum, basFaceConfigCallBack);
    }

    /**
     * Runs only after permission passes: clamps and saves thread count, encryption flag and length
     * through BASSPUtils, builds an SDK config from the language, license, risk file, theme, UI
     * type, camera preset and static config bean, then fetches auth config asynchronously and
     * reports it on the UI thread.
     */
    private void startBasFace2(boolean isNewEncMode, int appEncLen,
                               int language, int themeStyle,int uiType,String licenseFileName,
                               String riskFileName,int threadNum, BASFaceConfigCallBack basFaceConfigCallBack){
        Logger.LOGE("step 3: 开启三色光人脸识别接口-传入语言环境、主题样式、授权文件等参数 start");
        Logger.LOGE("BAS startBasFace AuthConfigData setting");
        int threadNum2use;
        int appEncLen2use;
        int flagNewEnc;
        Logger.LOGD("language 语言环境："+
                BASLanguageStyle.getBASLanguageStyle(language).getDesc() +
                ", 主题模式="+
                BASThemeStyle.getBASThemeStyle(themeStyle).getDesc());
        //线程数、加密方式、加密长度存储到本地
        BASSPUtils basspUtils = BASSPUtils.getInstance();
        {
            // 线程数处理
            threadNum2use = threadNum < 1 ? 1 : (threadNum > 5 ? 5 : threadNum);
            // Clamped to 1..5: for example 0 becomes 1, 8 becomes 5 and 3 stays 3.
            Logger.LOGD("threadNum, 最大线程数为："+ threadNum2use);
            basspUtils.saveMaxThreadNum(mContext,threadNum2use);

            // 加密方式, 新模式存1，旧模式存0
            Logger.LOGD("isNewEncMode, 设置的加密方式："+
                    (isNewEncMode ? "新模式": "旧模式") + " <=> " +
                    (isNewEncMode ? 1: 0));
            // Stored as an int, 1 for new mode and 0 for old.
            flagNewEnc = isNewEncMode ? 1: 0;
            basspUtils.saveNewEncFlag(mContext,flagNewEnc);

            // 加密长度，限制在0~1000000之间
            appEncLen2use = appEncLen <= 0 ? 0 :(appEncLen > 1000000? 1000000 : appEncLen);
            // Clamped to 0..1000000: for example -5 becomes 0 and 2000000 becomes 1000000.
            Logger.LOGD("appEncLen, 加密长度："+ appEncLen2use);
            basspUtils.saveAppEncLen(mContext,appEncLen2use);
        }
        // Captured as final so the SDK callbacks can post to this Activity's UI thread.
        final Activity act = (Activity) mContext;
        HuiYanPrivateConfig config;
        if(isFaceOldModel){
            config = new BASConfigManager(mContext,mBasConfigBean).setConfig(BASLanguageStyle.getBASLanguageStyle(language),
                    licenseFileName,riskFileName, BASThemeStyle.getBASThemeStyle(themeStyle),
                    BASAppShowUITypeEnum.getUIType(uiType),mBASConfigCameraPresetEnum);
        }else {
            config = new BASConfigManager(mContext,mBasConfigBean).setConfig(BASLanguageStyle.getBASLanguageStyle(language),
                    licenseFileName,riskFileName, BASThemeStyle.getBASThemeStyle(themeStyle),
                    BASAppShowUITypeEnum.getUIType(uiType),mBASConfigCameraPresetEnum);
        }
        // The config's language is logged by ordinal and name to show what language style the SDK
        // actually received.
        Logger.LOGE("慧眼LanguageStyle -> " + config.getLanguageStyle().ordinal() +
                " , " + config.getLanguageStyle().name());

        // 获取慧眼授权配置，结果切回主线程回调
        HuiYanPrivateApi.startGetAuthConfigData(config, new HuiYanConfigCallback() {
            @Override
            public void onSuccess(PrivateGetConfigResult result) {
                Logger.LOGE("BAS startBasFace onSuccess, result= " + result.toString());
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is passed on unchanged; the caller then hands it to
                        // basGetPrePoint for the first handshake.
                        basFaceConfigCallBack.onSuccess(result);
                    }
                });
                // Logged right after posting, so it can appear before the caller's callback has
                // run.
                Logger.LOGE("step 3: 开启三色光人脸识别接口-传入语言环境、主题样式、授权文件等参数 end");
            }

            @Override
            public void onFail(int code, String str) {
                Logger.LOGE("BAS startBasFace onFail, code="+code+", str=" + str);
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // SDK code 212 is reported as code 2006 with message "2006"; every other
                        // code and message is passed through unchanged, and the capture page is
                        // then closed in the same UI-thread task.
                        if(code==212){
                            basFaceConfigCallBack.onFail(2006,"2006");
                        }else{
                            basFaceConfigCallBack.onFail(code,str);
                        }
                        // 获取配置失败，关闭刷脸页面
                        destroyBASFace();
                    }
                });
                Logger.LOGE("step 3: 开启三色光人脸识别接口-传入语言环境、主题样式、授权文件等参数 end");
            }
        });
    }

    //=========================================【 (step 4) 第一次拉手】============================================================

    /**
     * 第一次拉手，对应用信息、使用环境及慧眼SDK拉取到的配置加密
     * @param deviceTxMessage 应用信息、使用环境; 该数据传入加密函数加密
     * @param privateGetConfigResult            三色光后续兑换光线序列
     * @param env 密钥环境，取值0、1、2，其他值按2(模测环境)处理
     * @return 成功时为{"1", 密文}，失败时为{"2000"}或{"2001"}
     */
    public String[] basGetPrePoint(final HashMap deviceTxMessage, PrivateGetConfigResult privateGetConfigResult, int env){
        // Expects deviceTxMessage and privateGetConfigResult to be non-null, because both are
        // logged with toString before any check. It stores the key environment, checks that a key
        // can be obtained, then encrypts both inputs with FirstShakeHand.
        Logger.LOGE("step 4: 第一次拉手，对应用信息、使用环境及慧眼SDK拉取到的后续兑换光线序列、设备⛭险等参数加密 start");
        Logger.LOGE("BAS basGetPrePoint 第一次拉手");
        Logger.LOGD("hashMap= " + deviceTxMessage.toString());
        Logger.LOGD("privateGetConfigResult= " + privateGetConfigResult.toString());
        // Logs the raw env before it is normalized below, so an out-of-range value is still shown
        // as passed.
        Logger.LOGD("env应用环境设置: "+BASSettingConfigUtil.getEnvMsg(env));

        // Any value other than 0, 1 or 2 is replaced: env 5 becomes 2, and 2 is what gets stored.
        if(env !=0 && env !=1 && env !=2){
            Logger.LOGE("密钥环境参数设置错误，已默认修改为 env=2(模测环境)");
            env = 2;
        }
        //存储环境配置
        BASEnvUtil.getInstance().setEnv(mContext, env);

        //获取密钥，失败时返回错误码
        String  encSM4Key = new BASHYHandleHSM().getSM4Key(mContext);
        // Only the length is logged, never the key text.
        Logger.LOGD("sm4Key length= "+ (encSM4Key == null ? 0 : encSM4Key.length()));
        // getSM4Key reports failure with the strings "2000" and "2001", which are returned as
        // one-element arrays; any other value, null included, goes on to FirstShakeHand.
        if("2000".equals(encSM4Key)){
            Logger.LOGE(BASFace_TAG,"getPrePoint, ENVDATA, BASTCErrorCode=2000");
            String[] errorPoint = {"2000"};
            Logger.LOGE("step 4: 第一次拉手，对应用信息、使用环境及慧眼SDK拉取到的后续兑换光线序列、设备⛭险等参数加密 end");
            return errorPoint;
        }else if("2001".equals(encSM4Key)){
            Logger.LOGE(BASFace_TAG," getPrePoint, SM4KEY, BASTCErrorCode=2001");
            String[] errorPoint = {"2001"};
            Logger.LOGE("step 4: 第一次拉手，对应用信息、使用环境及慧眼SDK拉取到的后续兑换光线序列、设备⛭险等参数加密 end");
            return errorPoint;
        }

        // The key fetched above is not passed in; FirstShakeHand is given only the context and the
        // two inputs.
        final String encryptData = new FirstShakeHand(mContext).shakeHand(deviceTxMessage,privateGetConfigResult);
        // Success is always a two-element array with status "1" first and the ciphertext second,
        // so callers can tell it from the one-element error arrays by index 0.
        String[] points = {"1",encryptData};
        Logger.LOGD("对hashMap,privateGetConfigResult加密后："+ encryptData);
        Logger.LOGE("BAS basGetPrePoint 第一次拉手 End");
        Logger.LOGE("step 4: 第一次拉手，对应用信息、使用环境及慧眼SDK拉取到的后续兑换光线序列、设备⛭险等参数加密 end");
        return points;
    }

    //=========================================【 (step 5) 第二次拉手】============================================================

    /**
     * 第二次拉手：解密下发报文，开启刷脸，并返回第二次拉手报文
     * @param encLiveData 密文报文信息
     * @param basFaceResultCallBack 刷脸结果回调
     */
    public void startFaceVerify(String encLiveData, BASFaceResultCallBack basFaceResultCallBack){
        // Must follow basGetPrePoint, because it decrypts a server reply with the stored
        // environment and key settings. On success it starts the capture, and each capture outcome
        // goes through a second handshake before one BASFaceResultCallBack method is called.
        Logger.LOGE("step 5: 开启刷脸，并完成第二次拉手报文的返回 start");
        Logger.LOGE("BAS startFaceVerify 第二次拉手");
        final BASFaceResultCallBack finalBasFaceResultCallBack = basFaceResultCallBack;

        Logger.LOGD("密文报文信息 encLiveData= " + encLiveData);
        // decodeData returns a status in index 0 ("1" on success) and, on success, the decrypted
        // payload in index 1.
        String[] data = new BASHYHandleHSM().decodeData(mContext, encLiveData);
        Logger.LOGD("encLiveData 解密结果 data[0]= " + data[0]);
        // Any other status is read with Integer.parseInt before the try block, so it is expected
        // to be a decimal code; it is reported through onDecodeDataFail and nothing is started.
        if(!"1".equals(data[0])){
            Logger.LOGE("bas 下发报文解密失败");
            finalBasFaceResultCallBack.onDecodeDataFail(Integer.parseInt(data[0]),
                    "bas下发报文解密失败");
            Logger.LOGE("step 5: 开启刷脸，并完成第二次拉手报文的返回 end");
            return;
        }
        // Covers only the work done before startAuthByLightData returns; exceptions thrown later
        // inside the SDK or handshake callbacks are not caught here.
        try {
            //解析下发报文中的config，并生成慧眼刷脸数据
            String[] config;
            PrivateLiveDataEntity entity;
            if(isFaceOldModel){
                BASConfigManager configManager = new BASConfigManager(mContext);
                // analyzingConfig splits the decrypted payload into the config array; a
                // JSONException from it is reported as 2002 below.
                config = configManager.analyzingConfig(data[1]);
                entity = configManager.getPrivateLiveDataByUse(config);
            }else {
                BASConfigManager configManager = new BASConfigManager(mContext);
                config = configManager.analyzingConfig(data[1]);
                entity = configManager.getPrivateLiveDataByUse(config);
            }
            Logger.LOGD("BAS encLiveData config参数的数量是："+ config.length);
            // The same config array goes to the second handshake on both the success and failure
            // paths, so the server reply travels with the result.
            final String[] entityConfig = config;

            // Starts the capture with the entity built from the server config; its outcome arrives
            // only through this callback.
            HuiYanPrivateApi.startAuthByLightData(entity, new HuiYanResultCallBack() {
                @Override
                public void onSuccess(PrivateCompareResult compareResult, String str) {
                    Logger.LOGE("startAuthByLightData onSuccess, result= " + compareResult.toString());
                    Logger.LOGE("startAuthByLightData onSuccess, str= "+ str);
                    //第二次拉手，对刷脸结果加密
                    secendShakeHand = new SecendShakeHand(mContext);
                    // A passed capture is handshaked with its compare result and status 1.
                    secendShakeHand.shakeHand(compareResult, entityConfig,1, new BASFaceSecendShakeHandCallBack() {

                        @Override
                        public void onSuccess(String result) {
                            Logger.LOGE("startAuthByLightData onSuccess, secendShakeHand callback onSuccess, res= "+ result);
                            // The face image is read after the handshake finishes and is returned
                            // alongside the ciphertext.
                            String imageFace = BASImageFace.getInstance().getImageFace(mContext);
                            finalBasFaceResultCallBack.onSuccess(result,imageFace);
                            Logger.LOGE("step 5: 开启刷脸，并完成第二次拉手报文的返回 end");
                        }

                        @Override
                        public void onFail(String errorCode) {
                            Logger.LOGE("startAuthByLightData onSuccess, secendShakeHand callback onFail, errorCode= "+ errorCode);
                            String imageFace = BASImageFace.getInstance().getImageFace(mContext);
                            // Handshake error "2006" is reported as a user cancel through
                            // onUseAutoCanceled; any other code goes to onFail with the image, and
                            // must be numeric for parseInt.
                            if("2006".equals(errorCode)){
                                finalBasFaceResultCallBack.onUseAutoCanceled(Integer.parseInt(errorCode),"用户主动退出");
                            }else{
                                finalBasFaceResultCallBack.onFail(Integer.parseInt(errorCode),errorCode,imageFace);
                            }
                            Logger.LOGE("step 5: 开启刷脸，并完成第二次拉手报文的返回 end");
                        }
                    });
                }

                @Override
                public void onFail(int code, String str) {
                    Logger.LOGE("startAuthByLightData onFail, code="+code + ", str= "+ str);
                    // A failed capture still runs a handshake, with no compare result and the SDK
                    // failure code, so when that handshake succeeds the caller gets onSuccess with
                    // ciphertext just as for a passed capture.
                    secendShakeHand = new SecendShakeHand(mContext);
                    // 刷脸失败时以失败码进行第二次拉手
                    secendShakeHand.shakeHand(null, entityConfig, code, new BASFaceSecendShakeHandCallBack() {

                        @Override
                        public void onSuccess(String result) {
                            Logger.LOGE("startAuthByLightData onFail, secendShakeHand callback onSuccess, res= "+ result);
                            String imageFace = BASImageFace.getInstance().getImageFace(mContext);
                            finalBasFaceResultCallBack.onSuccess(result,imageFace);
                            Logger.LOGE("step 5: 开启刷脸，并完成第二次拉手报文的返回 end");
                        }

                        @Override
                        public void onFail(String errorCode) {
                            Logger.LOGE("startAuthByLightData onFail, secendShakeHand callback onFail, errorCode= "+ errorCode);
                            String imageFace = BASImageFace.getInstance().getImageFace(mContext);
                            // Same mapping as the success path: "2006" means user cancel, anything
                            // else goes to onFail.
                            if("2006".equals(errorCode)){
                                finalBasFaceResultCallBack.onUseAutoCanceled(Integer.parseInt(errorCode),"用户主动退出");
                            }else{
                                finalBasFaceResultCallBack.onFail(Integer.parseInt(errorCode),errorCode,imageFace);
                            }
                            Logger.LOGE("step 5: 开启刷脸，并完成第二次拉手报文的返回 end");
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // A malformed server config is reported as exception code 2002.
            Logger.LOGE(BASFace_TAG, "BAS encLiveData JSON解析错误:"+ e.getMessage());
            finalBasFaceResultCallBack.onException(2002,
                    "后端下发报文解析失败");
            Logger.LOGE("step 5: 开启刷脸，并完成第二次拉手报文的返回 end");
        } catch(Exception e){
            // Any other synchronous failure, such as building the live-data entity or starting the
            // capture, is reported as 20404.
            Logger.LOGE(BASFace_TAG, "BAS 开启刷脸，未知异常错误: " + e.getMessage());
            finalBasFaceResultCallBack.onException(20404,
                    "未知错误异常");
            Logger.LOGE("step 5: 开启刷脸，并完成第二次拉手报文的返回 end");
        }
    }


    // ===========================================【 (step 6) 资源释放】====================================

    /**
     * 释放慧眼构件资源
     */
    public static void release(){
        Logger.LOGE("step 6: 刷脸构件注销释放资源 start");
        // Last step; later use of the SDK would need init again.
        HuiYanPrivateApi.release();
        Logger.LOGE("step 6: 刷脸构件注销释放资源 end");
    }


    /**
     * Replaced with a new handshake object on each capture result; the field holds the most recent
     * one.
     */
    private SecendShakeHand secendShakeHand;

    /**
     * Ignores both arguments: it closes the capture page and shows a toast, and the callback is
     * never called.
     */
    public void startFaceVerifyTest(String encLiveData, BASFaceResultCallBack basFaceResultCallBack){
        Logger.LOGE("这是一个测试方法，不应调用。请正确使用startFaceVerify()方法");
        destroyBASFace();
        Toast.makeText(mContext,"注意：请正确使用startFaceVerify()方法", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the camera permission check and calls startBasFace2 once access is granted, either
     * directly, after the registered permission service approves, or when its tip dialog is
     * accepted.
     */
    private void prePermission(final boolean isNewEncMode,final int appEncLen, final int language, final int finalThemeStyle, final int finalUiType, final String licenseFileName, final String riskFileName, final int threadNum, final BASFaceConfigCallBack basFaceConfigCallBack) {
        // Cast here as well, so registerActivity must have stored an Activity before any
        // startBasFace call.
        final Activity activity = (Activity) mContext;

        BASPermissionUtil.getInstance().checkPermission(activity, new IBASPermissionsResult() {
            @Override
            public void passPermissions() {
                startBasFace2(isNewEncMode,appEncLen,language, finalThemeStyle,finalUiType,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
            }

            @Override
            public void forbidPermissions() {
                // Denial only shows a toast; basFaceConfigCallBack is never called, so the caller
                // gets no result for this start.
                Toast.makeText(mContext, "Msg:需要您开启相机权限才能继续使用刷脸功能",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void requstPermissionsing(final Activity context, String[] permissions, final int requestCode) {
                // The service is the one registered by resisterPermissionService, if it was
                // called.
                AuthorizeCheckPermission authorizePermissionsService = ServiceManager.getService(AuthorizeCheckPermission.class);
                // With no registered service there is no tip dialog, and the flow continues at
                // once.
                if (authorizePermissionsService == null){
                    startBasFace2(isNewEncMode,appEncLen,language, finalThemeStyle,finalUiType,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
                    return;
                }
                // Accepting the dialog resumes the flow; "next time" does nothing, and again no
                // callback reaches the caller.
                AuthorizeCheckPermission.OnAddClickAuthorizePreTipDialogListener dialogListener = new AuthorizeCheckPermission.OnAddClickAuthorizePreTipDialogListener() {
                    @Override
                    public void onAddClickPermit() {
                        startBasFace2(isNewEncMode,appEncLen,language, finalThemeStyle,finalUiType,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
                    }

                    @Override
                    public void onAddClickNextTime() {
                    }
                };
                String title = mContext.getResources().getString(R.string.bas_request_permission_msg);
                // The request code is 136 whenever the requested list is non-empty, otherwise the
                // caller's code; the permissions checked come from BASPermissionUtil, not from the
                // permissions argument.
                boolean isOk = authorizePermissionsService.checkPermission((Activity) mContext, title, permissions.length > 0 ?
                        136 : requestCode, AuthorizeCheckPermission.AuthorizePreTipType.CAMERA, dialogListener, BASPermissionUtil.getInstance().permissions);
                // True continues immediately; false leaves the flow waiting on the dialog
                // listener.
                if (isOk) {
                    startBasFace2(isNewEncMode,appEncLen,language, finalThemeStyle,finalUiType,licenseFileName, riskFileName, threadNum,basFaceConfigCallBack);
                }
            }
        });
    }


    /*** 注册权限检查服务，需要时通过showPreTipDialog展示权限提示框 */
    public static void resisterPermissionService(IShowPreTipDialog showPreTipDialog){
        // Registers a permission service used by prePermission; only the Activity variant with a
        // dialog listener can refuse, while the other three always return true.
        Logger.LOGE("resisterService successful!!!");
        ServiceManager.resisterService(AuthorizeCheckPermission.class, new AuthorizeCheckPermission() {
            @Override
            public boolean checkPermission(Activity context, String title, int requestCode, AuthorizePreTipType type, OnAddClickAuthorizePreTipDialogListener dialogListener, String... permissions) {
                // 请求码为119时直接放行
                if (requestCode == 119) {
                    // Since prePermission passes 136 whenever permissions are requested, this
                    // shortcut is hit only when the array is empty and the caller's request code
                    // is 119.
                    return true;
                }
                // The dialog appears only when both the listener and showPreTipDialog exist; false
                // is returned either way, so with no dialog the start does not continue.
                if (dialogListener != null && showPreTipDialog!= null) {
                    showPreTipDialog.showPreTipView(dialogListener);
                }
                return false;
            }

            @Override
            public boolean checkPermission(Activity context, String title, int requestCode, AuthorizePreTipType type, String... permissions) {
                // The variants without a dialog listener, and both Fragment variants, grant
                // without checking anything.
                return true;
            }

            @Override
            public boolean checkPermission(Fragment context, String title, int requestCode, AuthorizePreTipType type, OnAddClickAuthorizePreTipDialogListener dialogListener, String... permissions) {
                return true;
            }

            @Override
            public boolean checkPermission(Fragment context, String title, int requestCode, AuthorizePreTipType type, String... permissions) {
                return true;
            }
        });
    }

}
