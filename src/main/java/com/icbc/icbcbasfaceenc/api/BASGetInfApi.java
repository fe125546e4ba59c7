/*
 * Exposes the steps of a face-check flow: key and environment setup, a first encrypted handshake,
 * motion-config decryption and setup, launching the liveness activity, and a second handshake that
 * encrypts the captured images. Instance methods share state through the "BAS-mutliPic"
 * SharedPreferences file, reading keyID, pubKey, sm4_encKey, baseMsg and motion settings from it;
 * KeyApi.saveKey writes keyID and pubKey to the same file. The expected order is generateSM4Key,
 * then ICBCGetPrePoint, setMotionConfig, obtainMotionConfig, startLiveCheckService and finally
 * ICBCGetPicEncData. Methods that return String[] put a status in slot 0, where "1" means success,
 * and the payload or an error text in slot 1.
 */
package com.icbc.icbcbasfaceenc.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.cloudwalk.CloudwalkSDK;

import com.icbc.bas.face.main.BASFaceConfig;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.icbcbasfaceenc.activity.base.BASFaceBase2Activity;
import com.icbc.icbcbasfaceenc.activity.defines.ILiveCheckCallback2;
import com.icbc.icbcbasfaceenc.activity.helper.BASFace2Helper;
import com.icbc.icbcbasfaceenc.basFace.ICBCBasFaceSDK;
import com.icbc.icbcbasfaceenc.basUtils.BASFaceMotionUtils;
import com.icbc.icbcbasfaceenc.basUtils.BASKeyUtil;
import com.icbc.icbcbasfaceenc.basUtils.BASPicCompressUtil;
import com.icbc.icbcbasfaceenc.basUtils.RandomPicUtil;
import com.icbc.icbcbasfaceenc.basUtils.SelfElementUtils;
import com.icbc.icbcbasfaceenc.config.ICBCBASConfig;
import com.icbc.icbcbasfaceenc.encrypt.HandleHSM;
import com.icbc.icbcbasfaceenc.errorCode.BASErrorCode;
import com.icbc.basface.logger.Logger;
import com.icbcplugins.common.ServiceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: BASGetInfApi
 * @Description: BAS接口透出类
 */
public class BASGetInfApi {
    /**
     * Keys of the map returned by getSuperVersion.
     */
    public static final String ICBC_TC_BAS_BUILD_NAME_KEY = "ICBC_Build_Name";
    public static final String ICBC_TC_BAS_BUILD_VERSION_KEY = "ICBC_Build_Version";
    public static final String ICBC_TC_BAS_SERVICE_VERSION_KEY = "ICBC_Service_Version";
    public static final String ICBC_TC_BAS_CW_BUILD_VERSION_KEY = "ICBC_CW_Build_Version";

    /**
     * Created anew by each handshake method, so no face state carries over between calls.
     */
    private ICBCBasFaceSDK face;
    /**
     * Last environment passed to setEncKeyMode, stored whether or not key lookup succeeded.
     */
    private int env;

    /**
     * Used to open the shared preferences file and handed to the key, config and motion helpers.
     */
    private Context mContext;

    public BASGetInfApi(Context context){
        this.mContext=context;
    }

    /**
     * 开启或关闭debug日志打印
     *
     * @param flag false：close，true：open
     */
    public static void openDebug(boolean flag) {
        // The "off" message goes through android Log directly, so it is printed even though Logger
        // output has just been disabled.
        Logger.setLogger(flag);
        //判断debug模式是否开启
        if (flag) {
            Logger.LOGD("ICBC_BASFaceEnc构件已开启debug日志打印模式");
        } else {
            Log.e("cwalk_BASFaceEnc","ICBC_BASFaceEnc构件已关闭debug日志打印模式");
        }

    }

    /**
     * 版本号打印（公版SDK，服务平台，业务平台）
     * @return ICBCBas SDK的版本号 字符串
     */
    public static String getVersion(){
        // A null, empty or "not"-containing answer from the face SDK is treated as an error text
        // and replaced by a fixed version string.
        String CWVersion_Str = CloudwalkSDK.getInstance().cwGetVersionInfo();//CloudwalkSDK的版本号，需进行判空和错误信息的过滤
        if(CWVersion_Str == null ||"".equals(CWVersion_Str) || CWVersion_Str.contains("not")){
            CWVersion_Str = "6.7.1.20210416_gh_dpnv2_nokpt";
        }
        Logger.LOGD("CloudwalkSDK版本号: " + CWVersion_Str);

        Logger.LOGD("ICBCBas_SDK构件对服名称<->版本号："+SelfElementUtils.getInstance().getSelfElement().sdkName+" <-> "+SelfElementUtils.getInstance().getSelfElement().version);

        // Only this fixed build string is returned; the SDK and component versions are just
        // logged.
        String buildVersion = "V6.3-2306-20230428-01";//构件对外版本号

        Logger.LOGD("ICBCBas_SDK构件对外版本号: "+ buildVersion);

        return buildVersion;
    }

    /**
     * 版本号打印（公版SDK，服务平台，业务平台）
     * @return 各版本信息的键值表
     */
    public static Map<String, String> getSuperVersion(){
        // Applies the same fallback as getVersion, but returns all four version values as a map
        // instead of logging only.
        String version = SelfElementUtils.getInstance().getSelfElement().version;
        String sdkName = SelfElementUtils.getInstance().getSelfElement().sdkName;
        String CWVersion_Str = CloudwalkSDK.getInstance().cwGetVersionInfo();//CloudwalkSDK的版本号，需进行判空和错误信息的过滤
        if(CWVersion_Str == null ||"".equals(CWVersion_Str) || CWVersion_Str.contains("not")){
            CWVersion_Str = "6.7.1.20210416_gh_dpnv2_nokpt";
        }
        Logger.LOGD("CloudwalkSDK版本号: "+CWVersion_Str);
        Logger.LOGD("BAS_SDK构件对服名称<->版本号：" +sdkName+" <-> "+version);
        String buildVersion = "V6.3-2306-20230428-01";//构件对外版本号
        Logger.LOGD("BAS_SDK构件对外版本号: "+ buildVersion);

        Map<String,String> map = new HashMap<>();

        //构件名称
        map.put(ICBC_TC_BAS_BUILD_NAME_KEY,sdkName);
        //构件版本
        map.put(ICBC_TC_BAS_BUILD_VERSION_KEY, buildVersion);
        //Bas核心组件版本
        map.put(ICBC_TC_BAS_SERVICE_VERSION_KEY,version);

        //依赖 cw sdk版本
        map.put(ICBC_TC_BAS_CW_BUILD_VERSION_KEY, CWVersion_Str);


        return map;
    }

    /**
     * 获取前端九宫格信息 （前端基本信息）
     *
     * @return 加密后的信息
     */
    public String getImgFace1() {
        String version=SelfElementUtils.getInstance().getSelfElement().version;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BAS-mutliPic", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A missing IDNumber is replaced by the config-error code, so the plaintext has the form
        // "version|F-BAS|id".
        String BASFace1msg = version + "|F-BAS|" + sharedPreferences.getString("IDNumber", BASErrorCode.ICBC_BAS_ERROR_CONFIG_ERROR);
        String pubKey = sharedPreferences.getString("pubKey", BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR);


        Logger.LOGD("ImgFace1信息, pubkey= " + pubKey);
        // Slot 0 of the result is not checked, so whatever encodeData places in slot 1 is returned
        // to the caller.
        String[] result = new HandleHSM().encodeData(BASFace1msg.getBytes(), pubKey);

        Logger.LOGD("ImgFace1信息 hsm= " + result[1]);


        return result[1];
    }


    /**
     * 授权应用权限服务
     *
     * @param cls            授权应用权限服务的接口类
     * @param permitterClass 授权应用权限服务的接口实现类
     * @param <T>
     */
    public static <T> void resisterPermissionService(Class<T> cls, T permitterClass) {
        Logger.LOGD("注册应用权限服务的请求");
        // Pure delegation: the implementation is registered with ServiceManager under the given
        // interface type.
        ServiceManager.resisterService(cls, permitterClass);
    }

    /**
     * 根据不同的环境设置公钥环境
     *
     * @param env 公钥环境变量标识
     */
    public String setEncKeyMode(int env) {
        // 第一步，根据环境变量 生成公钥地址
        Logger.LOGD("设置公钥环境 start");
        Logger.LOGD("env= " + env);
        // Slot 0 is "1" on success, with the public key in slot 1 and the key id in slot 2;
        // otherwise slot 0 is an error code and slot 1 a message.
        String keyUtilsResult[] = new BASKeyUtil().getPubKey(mContext, env);
        //暂存环境变量
        this.env = env;
        if ("1".equals(keyUtilsResult[0])) {
            Logger.LOGD("公钥地址 pubKey= " + keyUtilsResult[1] + " ,keyId= " + keyUtilsResult[2]);
        } else {
            Logger.LOGD(keyUtilsResult[0] + ", " + keyUtilsResult[1]);
        }
        Logger.LOGD("设置公钥环境 end");
        // Returns only the status; callers such as generateSM4Key compare it against "1".
        return keyUtilsResult[0];
    }

    // 第二步，环境关联 生成sm4key
    public int generateSM4Key(Context context, int env) {
        Logger.LOGD("step 1: 根据环境引入密钥信息并最终生成sm4key start");
        // The environment is set up with mContext, while the SM4 key is built with the context
        // argument.
        String status = setEncKeyMode(env);
        if (!"1".equals(status)) {
            // A non-"1" status is returned as an int; Integer.parseInt throws
            // NumberFormatException if that status is not numeric.
            return Integer.parseInt(status);
        }
        int flag = new HandleHSM().getSM4Key(context);
        // A failure is logged with its description but still returned, so callers must check for 1
        // themselves.
        if (flag != 1) {// 生成密匙 是否成功
            Logger.LOGE("生成密钥失败: 错误码=" + flag + ", " + getErrorCodeStr(flag + ""));
        }
        Logger.LOGD("step 1: 根据环境引入密钥信息并最终生成sm4key end");
        return flag;
    }

    // 第三步，获取设备数据，进行加密
    public String[] ICBCGetPrePoint(HashMap hashMap) {
        Logger.LOGD("step 2: 第一次拉手 start");
        String preMsg = "";
        Logger.LOGD("第一次拉手开始 ->对应用信息、使用环境等参数数据加密");

        // Missing entries come back as null and are passed on unchanged to icbcGetPrePoint47.
        String channel = (String) hashMap.get("channel");
        String appname = (String) hashMap.get("appname");
        String belongto = (String) hashMap.get("belongto");
        String sceneexplain = (String) hashMap.get("sceneexplain");
        String ipaddress = (String) hashMap.get("ipaddress");
        String baselineType = (String) hashMap.get("baselinetype");
        String whitelistcharact = (String) hashMap.get("whitelistcharact");
        String nettype = (String) hashMap.get("nettype");
        String idcharact = (String) hashMap.get("idcharact");
        String savelevel = (String) hashMap.get("savelevel");

        face = new ICBCBasFaceSDK();
        //返回的密文和密钥秘钥等一系列信息
        preMsg += face.icbcFaceDiffChara1("1");//差异特征值1
        preMsg += face.icbcFaceConfig2(null);//面部配置2
        preMsg += face.icbcStatusCode3(null);//状态码3
        //---------------拉手
        preMsg += face.icbcGetPrePoint47(mContext,channel,appname,belongto,sceneexplain,ipaddress,baselineType,whitelistcharact,nettype,idcharact,savelevel);// preMsg = 差异特征值1 + 面部配置2 + 状态码3 + 渠道4 + 场景5

        Logger.LOGD("第一次拉手 preMsg= "+preMsg);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BAS-mutliPic", 0);
        // Each default equals the key-error code, so a match means the preference was never
        // stored.
        String keyID = sharedPreferences.getString("keyID", BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR);
        String pubKey = sharedPreferences.getString("pubKey", BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR);
        //错误码定义为 1120，具体错误代码参照 ErrorCode

        if (keyID.equals(BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR) || pubKey.equals(BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR)) {
            //keyID 和 pubKey获取异常
            String arr[] = new String[2];
            arr[0] = BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR;
            arr[1] = "";
            Logger.LOGD("第一次拉手中断 keyID或pubKey有误(获取不到密钥信息), errorCode= 1120");
            return arr;
        }
        // Plain-text trailer appended after the ciphertext: key id, two empty reserved fields,
        // then the SM4 key.
        String preMsg2 = "##BAS##" + keyID + "|F-BAS|";
        String preMsg4 = "|F-BAS|";
        String preMsg5 = "|F-BAS|";
        String preMsg3 = "";//sm4key信息

        String sm4EncKey = sharedPreferences.getString("sm4_encKey", BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR);
        if (sm4EncKey.equals(BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR)) {
            String arr[] = new String[2];
            arr[0] = BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR;
            arr[1] = "";
            Logger.LOGD("第一次拉手中断 sm4密钥有误, errorCode= 1120");
            return arr;
        } else {
            preMsg3 = "##BAS##" + sm4EncKey;
        }

        // Only preMsg is encrypted; the key id and SM4 key travel in the clear trailer.
        String[] encData = new HandleHSM().encodeData(preMsg.getBytes(), pubKey);
        Logger.LOGD("第一次拉手 加密后的preMsg= "+ encData[1]);

        if ("1".equals(encData[0])) {
            // With keyID "K" and sm4EncKey "S", the result is cipher +
            // "##BAS##K|F-BAS||F-BAS||F-BAS|##BAS##S".
            encData[1] += preMsg2;//密钥id
            encData[1] +=preMsg4;//保留域4
            encData[1] += preMsg5;//保留域5
            encData[1] += preMsg3;//sm4key信息
            Logger.LOGD("第一次拉手 最终回传值(加密后的preMsg+preMsg2+preMsg3)= "+ encData[1]);
            Logger.LOGD("step 2: 第一次拉手 end");
            return encData;
        } else {
            Logger.LOGD("第一次拉手中断 "+ encData[1]);
            // On failure encData is returned as produced, with the encoder's status in slot 0.
            return encData;
        }
    }

    // 第四步，指令通道信息解密
    public String setMotionConfig(String motionConfig) {
        Logger.LOGD("step 3: 解密并获取指令动作 start");
        Logger.LOGD("motionConfig= "+ motionConfig);
        // Decryption and storage of the motion instructions are delegated to BASFaceMotionUtils;
        // the returned code is passed back as is.
        String code = BASFaceMotionUtils.getInstance().getMotionConfigMsg(mContext, motionConfig);
        Logger.LOGD("解密结果 code= "+ code);
        Logger.LOGD("step 3: 解密并获取指令动作 end");
        return code;
    }

    // 第五步，配置动作活检参数
    public String obtainMotionConfig(String steLanguage, String steConfig) {
        Logger.LOGD("step 4: 配置动作活检参数 start");
        Logger.LOGD("steLanguage= "+ steLanguage);
        Logger.LOGD("steConfig= "+ steConfig);
        // The returned string is the config later given to startLiveCheckService.
        String config = new ICBCBASConfig(mContext, steLanguage, steConfig).reSetConfig();
        Logger.LOGD("输出 config= "+ config);
        Logger.LOGD("step 4: 配置动作活检参数 end");
        return config;
    }

    //不带多语言支持的方法
    // 第五步，配置动作活检参数
    public String obtainMotionConfig(String steConfig) {
        Logger.LOGD("step 4: 配置动作活检参数 start");
        Logger.LOGD("steConfig= "+ steConfig);
        // Same as the two-argument overload but uses the config constructor without a language
        // argument.
        String config = new ICBCBASConfig(steConfig, mContext).reSetConfig();
        Logger.LOGD("输出 config= "+ config);
        Logger.LOGD("step 4: 配置动作活检参数 end");
        return config;
    }

    // 第六步，开启动作活检
    public void startLiveCheckService(Activity activity, Class<? extends BASFaceBase2Activity> cls, String config, int challengeNum, ILiveCheckCallback2 iLiveCheckCallback2) {
        Logger.LOGD("step 5: 开启动作活检 start");
        // The config string is wrapped in BASFaceConfig; the helper starts activity class cls, and
        // results arrive through the callback.
        BASFace2Helper.getInstance().startLiveCheckService(activity, cls, new BASFaceConfig(config), challengeNum, iLiveCheckCallback2);
        Logger.LOGD("step 5: 开启动作活检 end");
    }

    // 第七步，对已动作图片进行加密
    public String[] ICBCGetPicEncData(List<byte[]> imgs, List<String> keyPoint, String flag) {
        Logger.LOGD("step 6: 第二次拉手 start");
        Logger.LOGD("第二次拉手开始 ->对已动作图片进行加密");
        face = new ICBCBasFaceSDK();
        //要传给重新传给后端
        String motionConfig = "";
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BAS-mutliPic", 0);
        // Ten stored settings joined by "|F-BAS|"; missing ones become "-1" except isAfterEnd,
        // which defaults to "1", e.g. "3|F-BAS|-1|F-BAS|...".
        motionConfig += sharedPreferences.getString("motionCount", "-1");//1
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("motionTimeout", "-1");//2
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("IDNumber", "-1");//3
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("isForeEnd", "-1");//4
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("isAfterEnd", "1");//5
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("motionWeight", "-1");//6
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("readyFaceTime", "-1");//7
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("motionRange", "-1");//8
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("cameraSize", "-1");//9
        motionConfig += "|F-BAS|";
        motionConfig += sharedPreferences.getString("motionTipSize", "-1");//10
        Logger.LOGD("第二次拉手 motionConfig= "+ motionConfig);

        HandleHSM handleHSM = new HandleHSM();

        String keyID = sharedPreferences.getString("keyID", BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR);
        String pubKey = sharedPreferences.getString("pubKey", BASErrorCode.ICBC_BAS_ERROR_GET_KEY_ERROR);
        //错误码定义为 1120，具体错误代码参照 ErrorCode

        String secMsg = "";
        secMsg += face.icbcFaceDiffChara1("2");//差异化特征值2
        secMsg += face.icbcFaceConfig2(motionConfig);//面部配置2
        // A flag of "1" is passed as is; any other value is prefixed with "a", so "0" becomes
        // "a0".
        if ("1".equals(flag)) {
            secMsg += face.icbcStatusCode3(flag);//状态码3
        } else {
            secMsg += face.icbcStatusCode3("a" + flag);//状态码3
        }
        String baseMsg = sharedPreferences.getString("baseMsg", null);
        secMsg += baseMsg;// secMsg = 差异特征值2 + 面部配置2 + 状态码3 + baseMsg
        Logger.LOGD("第二次拉手 secMsg= "+ secMsg);
        //把信息敏感信息据加密
        String[] secMsgArr = handleHSM.encodeData(secMsg.getBytes(), pubKey);
        Logger.LOGD("第二次拉手 加密后的secMsg= "+ secMsgArr[1]);
        if (!"1".equals(secMsgArr[0])) {
            Logger.LOGD("第二次拉手中断 secMsg加密, "+ secMsgArr[1]);
            return secMsgArr;
        }
        /**********
         * .图片加密 start
         **********/
        List<byte[]> imgsCompress = new ArrayList<>();//压缩后的图片
        String encAllImgs = "";//后端重传的图片数据
        // 对全部图片进行压缩
        if (imgs != null && keyPoint != null) {
            for (int i = 0; i < imgs.size(); i++) {
                imgsCompress.add(BASPicCompressUtil.getInstance().compressPic(imgs.get(i)));//进行读取压缩
            }
        } else {
            String arr[] = new String[2];
            arr[0] = flag;
            arr[1] = secMsgArr[1] + "##BAS##" + keyID + "|F-BAS||F-BAS||F-BAS|";
            Logger.LOGD("第二次拉手中断 因imgs或keyPoint为Null, err= "+ arr[1]);
            return arr;
        }//若传入imgs，keyPoint为Null

        String header = "";//第二次拉手
        header += "##BAS##" + keyID + "|F-BAS|";
        // index gives the image positions in the order chosen by RandomPicUtil; for index {2,0,1},
        // orderInfo becomes "312" (1-based).
        int index[] = RandomPicUtil.getInstance().getImageQue(3);
        String body5ImgLengths = "";//按随机顺序拼接的各图片分割数据

        String orderInfo = "";
        for (int i = 0; i < index.length; i++) {
            orderInfo += String.valueOf((index[i] + 1));
        }
        String body1[] = handleHSM.encodeData(orderInfo.getBytes(), pubKey);

        if (!"1".equals(body1[0])) {
            Logger.LOGD("第二次拉手中断 图片加密, "+ body1[1]);
            return body1;
        }

        header += body1[1];
        header += "|F-BAS|";//包头四
        /**********复合包头end**********/

        /**********body图片排序域 start**********/
        // 压缩后的图片转为Base64字符串后再分割
        String imgStrs[] = new String[imgsCompress.size()];
        for (int i = 0; i < imgsCompress.size(); i++) {
            imgStrs[i] = strConvertBase(imgsCompress.get(i));
        }
        // Each row of encImg01 is read as [0] key part, [1] image data and [2] parameter; rows are
        // addressed by the positions in index.
        String encImg01[][] = RandomPicUtil.getInstance().subPicAndGetLen(3, imgStrs);//分割图片
        String body7encKeys = "";//图片密钥
        for (int i = 0; i < index.length; i++) {
            body7encKeys += encImg01[index[i]][0];
        }
        // Key parts are concatenated in shuffled order and encrypted together.
        String encKey[] = handleHSM.encodeData(body7encKeys.getBytes(), pubKey);//加密的图片key/密钥

        if (!"1".equals(encKey[0])) {
            Logger.LOGD("第二次拉手中断 图片加密2, "+ encKey[1]);
            return encKey;
        }

        // 密钥长度、点位数据、图片参数及各图片长度
        String body6encKeyLengths = encKey[1].length() + "|F-BAS|";
        for (int i = 0; i < index.length; i++) {
            body6encKeyLengths += (keyPoint.get(index[i]) + "|F-BAS|");//根据随机生成的索引重新排序
        }
        for (int i = 0; i < index.length; i++) {
            body6encKeyLengths += (encImg01[index[i]][2] + "|F-BAS|");//根据随机生成的索引重新排序
        }

        // Lengths are stored by original position and read back in shuffled order, so they line up
        // with the data appended to body5ImgLengths.
        int imgsLength[] = new int[index.length];
        for (int i = 0; i < index.length; i++) {
            body5ImgLengths += (encImg01[index[i]][1]);
            imgsLength[index[i]] = encImg01[index[i]][1].length();
        }

        for (int i = 0; i < index.length; i++) {
            // The last length gets no trailing separator, e.g. "len2|F-BAS|len0|F-BAS|len1".
            if (i == index.length - 1) {
                body6encKeyLengths += imgsLength[index[i]];//根据随机生成的索引重新排序
            } else {
                body6encKeyLengths += (imgsLength[index[i]] + "|F-BAS|");
            }
        }

        String encLengths[] = handleHSM.encodeData(body6encKeyLengths.getBytes(), pubKey);
        if (!"1".equals(encLengths[0])) {
            Logger.LOGD("第二次拉手中断 第三部分数据合并, ");
            return encLengths;
        }
        // body5ImgLengths holds the image data itself, so the tail is the separator, the encrypted
        // keys and then the images in shuffled order.
        encAllImgs = "|F-BAS|" + encKey[1];

        encAllImgs += body5ImgLengths;
        Logger.LOGD("第二次拉手 encAllimgs= "+ encAllImgs);

        String arr[] = new String[2];
        arr[0] = "1";
        // Final payload: enc(secMsg) + "##BAS##keyID|F-BAS|" + enc(order) + "|F-BAS|" +
        // enc(lengths) + "|F-BAS|" + enc(keys) + images; the lengths allow the tail to be split.
        arr[1] = secMsgArr[1] + header + encLengths[1] + encAllImgs;
        Logger.LOGD("第二次拉手 最终回传的数据值 arr[1]= "+ arr[1]);
        Logger.LOGD("step 6: 第二次拉手 end");
        return arr;
    }

    /**
     * 字节转字符串
     *
     * @param buff 传入byte数组
     * @return 转换后的string
     */
    public static String strConvertBase(byte[] buff) {
        // Standard Base64 encoding from the bundled encoders package; the compressed images are
        // converted this way before being split.
        return Base64.toBase64String(buff);
    }

    private static void saveFile(byte[] data, String path, String filename) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                // 按照指定的路径创建文件夹
                file.mkdirs();
            }
            File pictureFile = new File(path, filename);

            if (pictureFile.exists()) {
                pictureFile.delete();
            }
            fos = new FileOutputStream(pictureFile);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取错误码对应的描述信息
     *
     * @param errorCode 错误码
     * @return 错误码描述
     */
    public static String getErrorCodeStr(String errorCode) {
        // The description is looked up in BASErrorCode and logged; generateSM4Key uses this when
        // reporting key failures.
        String errorCodeStr = BASErrorCode.getErrorCodeStr(errorCode);
        Logger.LOGD("错误码信息：" + errorCodeStr);
        return errorCodeStr;
    }
}
