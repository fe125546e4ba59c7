/*
 * Runs identity verification and signing flows for a person or a business licence by chaining
 * worker threads and activities through one Handler. Each public entry point stores the callback
 * and its inputs in fields, writes a fresh transaction serial to shared preferences, and then
 * starts a runnable or posts a message. Each runnable or activity reports back by sending a MSG_
 * code to myHandler, whose switch either starts the next step or reports to izfCallback. Person
 * signing goes: need-face query, optional face activity, shield address query, certificate
 * application, then signing. Business signing skips the face steps.
 */
package com.zf.safe.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zf.safe.card.ManualInputActivity;
import com.zf.safe.card.RegisterInputActivity;
import com.zf.safe.cw.CustomBASFaceActivity;
import com.zf.safe.runnable.BizOcrRunnable;
import com.zf.safe.runnable.CertRunnable;
import com.zf.safe.runnable.OperLogRunnable;
import com.zf.safe.runnable.QueryNeedFaceRunnable;
import com.zf.safe.runnable.QueryShieldAddrRunnable;
import com.zf.safe.runnable.SignRunnable;
import com.zf.safe.runnable.ZfShieldConfig;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.PermissionUtil;
import com.zf.safe.utils.ResultCodeUtils;
import com.zf.safe.utils.SharedPreferenceUtils;

import java.util.UUID;

import org.jsoup.internal.StringUtil;

/**
 * An instance holds the state of the flow last started on it, so a new entry point call during a
 * running flow overwrites keyId, stampData, account and the callback.
 */
public class CordovaProvider {

    Activity activity;
    /**
     * Set by either query-shield success case and read later by CertRunnable and by
     * startPersonSign or startBizSign, so they must be stored before the certificate step
     * finishes.
     */
    String PHONE_SHIELD_IP;
    int PHONE_SHIELD_PORT;
    /**
     * Set by signPerson or signBiz and used by the face activity, the shield query, the
     * certificate step and the sign step.
     */
    String keyId;
    String stampData;
    /**
     * Set by the OCR and registration entry points and used as the user id in their success logs;
     * signing logs pass keyId instead.
     */
    String account;

    /**
     * Receives every final result; each entry point replaces it.
     */
    IZFCallback izfCallback;

    /**
     * handleMessage dispatches on these values, so each must stay unique. Failure cases pass
     * msg.what to ResultCodeUtils.getResultMessage for fallback text, so renumbering a code
     * changes what that lookup receives.
     */
    private final static int MSG_PERSON_OCR_FACE_VERSION_CHECK_FAILED = 4097;
    private final static int MSG_PERSON_OCR_FACE_VERSION_CHECK_SUCCESS = 4098;
    public final static int MSG_PERSON_OCR_FACE_CHECK_SUCCESS = 4099;
    public final static int MSG_PERSON_OCR_FACE_CHECK_FAILED = 4100;
    public final static int MSG_PERSON_CARD_INFO_CHECK_SUCCESS = 4101;
    public final static int MSG_PERSON_CARD_INFO_CHECK_FAILED = 4102;
    private final static int MSG_PERSON_SIGN_FACE_VERSION_CHECK_FAILED = 4103;
    private final static int MSG_PERSON_SIGN_FACE_VERSION_CHECK_SUCCESS = 4104;
    public final static int MSG_PERSON_SIGN_FACE_CHECK_SUCCESS = 4105;
    public final static int MSG_PERSON_SIGN_FACE_CHECK_FAILED = 4112;

    public final static int MSG_PERSON_QUERY_SHIELD_FAILED = 4120;
    public final static int MSG_PERSON_QUERY_SHIELD_SUCCESS = 4119;

    public final static int MSG_PERSON_SIGN_IDENTITY_CHECK_FAILED = 4118;
    public final static int MSG_PERSON_SIGN_IDENTITY_CHECK_SUCCESS = 4117;

    public final static int MSG_PERSON_APPLY_CERT_SUCCESS = 4121;
    public final static int MSG_PERSON_APPLY_CERT_FAILED = 4128;

    public final static int MSG_PERSON_SIGN_SUCCESS = 4131;
    public final static int MSG_PERSON_SIGN_FAILED = 4132;

    public final static int MSG_PERSON_REGISTER_START = 4135;
    public final static int MSG_PERSON_REGISTER_SUCCESS = 4136;
    public final static int MSG_PERSON_REGISTER_FAILED = 4137;

    public final static int MSG_BIZ_OCR_CHECK_SUCCESS = 4113;
    public final static int MSG_BIZ_OCR_CHECK_FAILED = 4114;

    public final static int MSG_BIZ_QUERY_SHIELD_SUCCESS = 4115;
    public final static int MSG_BIZ_QUERY_SHIELD_FAILED = 4116;

    public final static int MSG_BIZ_APPLY_CERT_SUCCESS = 4129;
    public final static int MSG_BIZ_APPLY_CERT_FAILED = 4130;

    public final static int MSG_BIZ_SIGN_SUCCESS = 4133;
    public final static int MSG_BIZ_SIGN_FAILED = 4134;

    /**
     * Answer pair of QueryNeedFaceRunnable, started by signPerson; both cases only re-post into
     * the face step or the shield query.
     */
    public final static int MSG_PERSON_NEED_FACE = 4144;
    public final static int MSG_PERSON_NOT_NEED_FACE = 4145;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the provider. Messages
     * sent from worker threads are then handled there, which is where activities are started and
     * izfCallback is called.
     */
    private Handler myHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no callback, every message is dropped, including intermediate steps, so the
            // flow stops silently rather than continuing.
            if(izfCallback == null){
                return;
            }
            switch (msg.what) {
                case MSG_PERSON_REGISTER_START:
                    //启动注册页面前,先清空上次保存的comparisonRegisterSnum
                    SharedPreferenceUtils.putStringValue(activity, "comparisonRegisterSnum", "");

                    // The handler is handed over through a static field before startActivity, so
                    // RegisterInputActivity can later post REGISTER_SUCCESS or REGISTER_FAILED
                    // here.
                    Intent registerIntent = new Intent(activity, RegisterInputActivity.class);
                    RegisterInputActivity.resultHandler = myHandler;
                    activity.startActivity(registerIntent);
                    break;

                // Reads name, cardno and keyId from the bundle and logs them with account and the
                // current serial. It then reports code "0" with the same serial, so the caller can
                // match the log.
                case MSG_PERSON_REGISTER_SUCCESS:
                    String regName = msg.getData().getString("name");
                    String regCardNo = msg.getData().getString("cardno");
                    String regKeyId = msg.getData().getString("keyId");
                    String regSnum = getSnum();
                    sendOperLog(account, regSnum, "自然人注册成功", regKeyId + "," + regName + "," + regCardNo);
                    izfCallback.personRegisterResult("0", "实名注册成功", regKeyId, regName, regCardNo, regSnum);
                    break;

                // If the bundle has no message, it falls back to the text looked up for the code
                // and reports "3" with empty fields.
                case MSG_PERSON_REGISTER_FAILED:
                    String registerMessage = msg.getData().getString("msg");
                    if (StringUtil.isBlank(registerMessage)){
                        registerMessage = ResultCodeUtils.getResultMessage(msg.what);
                    }
                    izfCallback.personRegisterResult("3", registerMessage, "", "", "", "");
                    break;
                // Reports code "2", with the fixed liveness-action hint.
                case MSG_PERSON_OCR_FACE_VERSION_CHECK_FAILED:
                    izfCallback.personOcrResult("2","检测到您未按要求做活体检测动作，请按屏幕上的提示做相应的动作。","","","","");
                    break;
                // Both failures share this path: the bundle message or a lookup by code, then code
                // "3".
                case MSG_PERSON_OCR_FACE_CHECK_FAILED:
                case MSG_PERSON_CARD_INFO_CHECK_FAILED:
                    String ocrFaceMsg = msg.getData().getString("msg");
                    if(StringUtil.isBlank(ocrFaceMsg)){
                        ocrFaceMsg = ResultCodeUtils.getResultMessage(msg.what);
                    }
                    String errCode = "3";
                    izfCallback.personOcrResult(errCode,ocrFaceMsg,"","","","");
                    break;
                //第二步 人脸检测身证OCR
                case MSG_PERSON_OCR_FACE_CHECK_SUCCESS:
                    //启动身份证OCR前,先清空上次保存的comparisonRegisterSnum
                    SharedPreferenceUtils.putStringValue(activity, "comparisonRegisterSnum", "");

                    // Posted directly by doOCRPerson after its permission check.
                    // ManualInputActivity gets this handler first and later reports
                    // CARD_INFO_CHECK_SUCCESS or FAILED.
                    Intent personIntent = new Intent(activity, ManualInputActivity.class);
                    ManualInputActivity.resultHandler = myHandler;
                    activity.startActivity(personIntent);
                    break;

                // On success, reports "0" with keyId, name, card number and the serial generated
                // by doOCRPerson, unless another entry point has since replaced it.
                case MSG_PERSON_CARD_INFO_CHECK_SUCCESS:
                    String personName = msg.getData().getString("name");
                    String personCardNo = msg.getData().getString("cardno");
                    String personKeyId = msg.getData().getString("keyId");

                    String sNum = getSnum();
                    sendOperLog(account, sNum, "自然人实名成功", personKeyId + "," + personName + "," + personCardNo);
                    izfCallback.personOcrResult("0","实名认证成功",personKeyId, personName,personCardNo,sNum);
                    break;

                //第三步 查询自然人信鉴
                case MSG_PERSON_SIGN_FACE_VERSION_CHECK_SUCCESS:
                    // 启动人脸检测，成功后进入身份核验成功流程
                    Intent faceIntent = new Intent(activity, CustomBASFaceActivity.class);
                    // The face activity is configured through static fields before start. Its
                    // success code is SIGN_IDENTITY_CHECK_SUCCESS, so a passed face check goes
                    // straight to the shield query. Its failure code is SIGN_FACE_CHECK_FAILED,
                    // and sNum is read from preferences at this moment.
                    CustomBASFaceActivity.resultHandler = myHandler;
                    CustomBASFaceActivity.keyId = keyId;
                    CustomBASFaceActivity.eventData = stampData;
                    CustomBASFaceActivity.sNum = getSnum();
                    CustomBASFaceActivity.successCode = MSG_PERSON_SIGN_IDENTITY_CHECK_SUCCESS;
                    CustomBASFaceActivity.failedCode = MSG_PERSON_SIGN_FACE_CHECK_FAILED;
                    activity.startActivity(faceIntent);
                    break;

                // Person sign result codes used below: "1" for permission, liveness or identity
                // failure; "2" for the shield query; "3" for face or certificate failure; "4" for
                // signing; "0" for success.
                case MSG_PERSON_SIGN_FACE_VERSION_CHECK_FAILED:
                    izfCallback.personSignResult("1","检测到您未按要求做活体检测动作，请按屏幕上的提示做相应的动作。","","");
                    break;

                // The activity may supply its own errCode; without one it defaults to "3". The
                // message falls back to the lookup by code.
                case MSG_PERSON_SIGN_FACE_CHECK_FAILED:
                    String personSignFaceMessage = msg.getData().getString("msg");
                    if(StringUtil.isBlank(personSignFaceMessage)){
                        personSignFaceMessage = ResultCodeUtils.getResultMessage(msg.what);
                    }
                    String personErrorCode = msg.getData().getString("errCode");
                    if(StringUtil.isBlank(personErrorCode)){
                        personErrorCode = "3";
                    }
                    izfCallback.personSignResult(personErrorCode, personSignFaceMessage,"",getSnum());
                    break;

                // Reached either from the face activity or from MSG_PERSON_NOT_NEED_FACE. It
                // queries the shield address with the person success and failure codes.
                case MSG_PERSON_SIGN_IDENTITY_CHECK_SUCCESS:
                    new Thread(new QueryShieldAddrRunnable(activity, myHandler, keyId,
                                                           MSG_PERSON_QUERY_SHIELD_SUCCESS,
                                                           MSG_PERSON_QUERY_SHIELD_FAILED)).start();
                    break;
                // Uses the bundle message as it is, with no fallback lookup, and reports "1".
                case MSG_PERSON_SIGN_IDENTITY_CHECK_FAILED:
                    String personSignIdMessage = msg.getData().getString("msg");
                    izfCallback.personSignResult("1",personSignIdMessage,"",getSnum());
                    break;
                // IP and port are kept in fields because startPersonSign needs them after the
                // certificate succeeds. Bundle.getInt yields 0 when "port" is absent. The
                // certificate runnable gets the person apply and get URLs.
                case MSG_PERSON_QUERY_SHIELD_SUCCESS:
                    PHONE_SHIELD_IP = msg.getData().getString("ip");
                    PHONE_SHIELD_PORT = msg.getData().getInt("port");
                    new Thread(new CertRunnable("person", activity, myHandler, keyId,
                                                PHONE_SHIELD_IP, PHONE_SHIELD_PORT,
                                                HttpUtils.URL_PERSON_APPLY_CERT,
                                                HttpUtils.URL_PERSON_GET_CERT,
                                                MSG_PERSON_APPLY_CERT_SUCCESS,
                                                MSG_PERSON_APPLY_CERT_FAILED)).start();
                    break;

                // Reports "2" with the runnable's message.
                case MSG_PERSON_QUERY_SHIELD_FAILED:
                    String personQMessage = msg.getData().getString("msg");
                    izfCallback.personSignResult("2",personQMessage,"",getSnum());
                    break;

                // The log uses keyId as the user id. Signing then uses the stored keyId, stampData
                // and shield address.
                case MSG_PERSON_APPLY_CERT_SUCCESS:
                    sendOperLog(keyId,getSnum(),"自然人申请证书成功","keyId is " + keyId);
                    startPersonSign();
                    break;
                // Reports "3" with the runnable's message.
                case MSG_PERSON_APPLY_CERT_FAILED:
                    String personCMessage = msg.getData().getString("msg");
                    izfCallback.personSignResult("3",personCMessage,"",getSnum());
                    break;
                // On a successful signature, the stored failed shield addresses are cleared before
                // reporting "0" with the access token.
                case MSG_PERSON_SIGN_SUCCESS:
                    String personToken = msg.getData().getString("accToken");
                    sendOperLog(keyId,getSnum(),"自然人签名成功","token is "+personToken);
                    ZfShieldConfig.clearFailedShieldAddrs(activity);
                    izfCallback.personSignResult("0","自然人签名成功",personToken,getSnum());
                    break;
                // Reports "4" with the runnable's message.
                case MSG_PERSON_SIGN_FAILED:
                    String personSMessage = msg.getData().getString("msg");
                    izfCallback.personSignResult("4",personSMessage,"",getSnum());
                    break;
                case MSG_PERSON_NEED_FACE:
                    // Re-posting instead of calling directly makes the face step run as its own
                    // message on this handler.
                    myHandler.sendEmptyMessage(MSG_PERSON_SIGN_FACE_VERSION_CHECK_SUCCESS);
                    break;
                case MSG_PERSON_NOT_NEED_FACE:
                    myHandler.sendEmptyMessage(MSG_PERSON_SIGN_IDENTITY_CHECK_SUCCESS);
                    break;

                //第四步 查询电子营业执照信鉴
                case MSG_BIZ_OCR_CHECK_SUCCESS:
                    // Posted by BizOcrRunnable from doOCRBiz. It logs with account and reports "0"
                    // with the keyId from the bundle.
                    String bizKeyId = msg.getData().getString("keyId");
                    String bizSnum = getSnum();
                    sendOperLog(account, bizSnum, "电子营业执照实名成功", bizKeyId);
                    izfCallback.bizOcrResult("0","实名认证成功",bizKeyId, bizSnum);
                    break;
                // Reports "1" with the runnable's message and the current serial.
                case MSG_BIZ_OCR_CHECK_FAILED:
                    String bizOcrMessage = msg.getData().getString("msg");
                    izfCallback.bizOcrResult("1",bizOcrMessage,"", getSnum());
                    break;
                // Same as the person case but with "biz", the business URLs and the business
                // codes. It writes the same IP and port fields.
                case MSG_BIZ_QUERY_SHIELD_SUCCESS:
                    PHONE_SHIELD_IP = msg.getData().getString("ip");
                    PHONE_SHIELD_PORT = msg.getData().getInt("port");
                    new Thread(new CertRunnable("biz", activity, myHandler, keyId,
                                                PHONE_SHIELD_IP, PHONE_SHIELD_PORT,
                                                HttpUtils.URL_BIZ_APPLY_CERT,
                                                HttpUtils.URL_BIZ_GET_CERT,
                                                MSG_BIZ_APPLY_CERT_SUCCESS,
                                                MSG_BIZ_APPLY_CERT_FAILED)).start();

                    break;
                // Business sign result codes mirror the person ones: "2" for the shield query, "3"
                // for the certificate, "4" for signing, "1" for permissions.
                case MSG_BIZ_QUERY_SHIELD_FAILED:
                    String bizQMessage = msg.getData().getString("msg");
                    izfCallback.bizSignResult("2",bizQMessage,"", getSnum());
                    break;

                // As for the person path, a successful signature clears the failed shield
                // addresses, then reports "0" with the token.
                case MSG_BIZ_SIGN_SUCCESS:
                    String bizToken = msg.getData().getString("accToken");
                    sendOperLog(keyId,getSnum(),"电子营业执照签名成功","token is "+bizToken);
                    ZfShieldConfig.clearFailedShieldAddrs(activity);
                    izfCallback.bizSignResult("0","电子营业执照签名成功",bizToken,getSnum());
                    break;
                case MSG_BIZ_SIGN_FAILED:
                    String bizSMessage = msg.getData().getString("msg");
                    izfCallback.bizSignResult("4",bizSMessage,"",getSnum());
                    break;
                // Logs with keyId as the user id and then signs with the stored address, keyId and
                // stampData.
                case MSG_BIZ_APPLY_CERT_SUCCESS:
                    sendOperLog(keyId,getSnum(),"电子营业执照申请证书成功","keyId is" + keyId);
                    startBizSign();
                    break;
                // Reports "3" with the runnable's message.
                case MSG_BIZ_APPLY_CERT_FAILED:
                    String bizCMessage = msg.getData().getString("msg");
                    izfCallback.bizSignResult("3",bizCMessage,"",getSnum());
                    break;
            }
        }
    };

    public CordovaProvider(Activity activity) {
        // The activity is the context for preferences, the parent of started activities and the
        // target of permission requests.
        this.activity = activity;
    }

    //启动身份证OCR
    public void doOCRPerson(String account, IZFCallback izfCallback) {
        // The callback is stored before anything else because every later handler case reports
        // through the field, not the parameter.
        this.izfCallback = izfCallback;
        //先检测权限
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // If any listed permission is missing, it requests them with code 3212 and returns "1" at
        // once. It does not wait for the user's answer, so the caller must start again after
        // granting.
        if(!PermissionUtil.hasPermission(this.activity,permissions)){
            if(this.activity != null){
                PermissionUtil.requestPermissions(this.activity,permissions, 3212);
            }
            izfCallback.personOcrResult("1","您未给该APP授予摄像头权限，请在手机‘设置’中给该APP授权。或者卸载该APP，然后重新进行安装，在安装及使用过程中该APP需要的授权请全部授权。","","","","");
            return;
        }

        // 实名操作之前先生成交易流水号
        generateSnum();// 生成交易流水号
        // The serial is generated first so that getSnum in the later handler cases returns this
        // run's value. account is stored for the success log and saved for the OCR page.
        this.account = account;
        // 把用户ID，交易流水号透传到OCR页面
        SharedPreferenceUtils.putStringValue(this.activity, "account", account);
        // Posting rather than starting the activity here sends the launch through the same handler
        // case as every other step.
        myHandler.sendEmptyMessage(MSG_PERSON_OCR_FACE_CHECK_SUCCESS);
    }

    //自然人注册
    public void personRegister(String account, String userName, IZFCallback izfCallback) {
        // Same order as doOCRPerson: callback, permission check, serial, then preferences and the
        // start message.
        this.izfCallback = izfCallback;
        // 先检测权限
        String[] permissions = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if(!PermissionUtil.hasPermission(this.activity,permissions)){
            if(this.activity != null){
                PermissionUtil.requestPermissions(this.activity, permissions, 3212);
            }
            // Reports "1" with six arguments; the four empty strings fill the keyId, name, card
            // number and serial slots.
            izfCallback.personRegisterResult("1",
                    "您未给该APP授予摄像头权限，请在手机‘设置’中给该APP授权。或者卸载该APP，然后重新进行安装，在安装及使用过程中该APP需要的授权请全部允许。",
                    "", "","", "");
            return;
        }

        // 实名操作之前先生成交易流水号
        generateSnum();// 生成交易流水号
        // userName is saved under the "userInfoJson" key as the custom user data for the
        // registration page.
        this.account = account;
        // 把用户ID，交易流水号透传到OCR页面
        SharedPreferenceUtils.putStringValue(this.activity, "account", account);
        // 用户提供的自定义信息
        SharedPreferenceUtils.putStringValue(this.activity, "userInfoJson", userName);
        myHandler.sendEmptyMessage(MSG_PERSON_REGISTER_START);
    }

    //启动电子营业执照OCR
    public void doOCRBiz(String account, String bizId, IZFCallback izfCallback) {
        // Runs without a permission check. The serial is generated before getSnum, so
        // BizOcrRunnable and the later success log share it unless another call regenerates it in
        // between.
        this.izfCallback = izfCallback;
        generateSnum();
        this.account = account;
        SharedPreferenceUtils.putStringValue(
                this.activity, "account", account);

        new Thread(new BizOcrRunnable(
                myHandler, account, bizId, getSnum(), MSG_BIZ_OCR_CHECK_SUCCESS,
                MSG_BIZ_OCR_CHECK_FAILED)).start();
    }

    //启动自然人签章
    public void signPerson(String keyId, String eventData, IZFCallback izfCallback) {
        // keyId and stampData are stored before the permission check, so they are overwritten even
        // when the check fails.
        this.izfCallback = izfCallback;
        this.keyId = keyId;
        this.stampData = eventData;

        SharedPreferenceUtils.putStringValue(this.activity, "eventData", stampData);

        //先检测权限
        String[] permissions = new String[]{
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE
        };
        // This check also asks for READ_PHONE_STATE. On failure it reports "1" with an empty token
        // and serial.
        if(!PermissionUtil.hasPermission(this.activity,permissions)){
            if(this.activity != null){
                PermissionUtil.requestPermissions(this.activity,permissions, 3212);
            }
            izfCallback.personSignResult("1","您未给该APP授予摄像头权限，请在手机‘设置’中给该APP授权。或者卸载该APP，然后重新进行安装，在安装及使用过程中该APP需要的授权请全部允许。","","");
            return;
        }
        //生成交易流水号
        generateSnum();
        // The app name from ZfShieldConfig is saved before any runnable starts, where later steps
        // can read it from preferences.
        SharedPreferenceUtils.putStringValue(this.activity, ZfShieldConfig.SHIELD_APP_NAME, ZfShieldConfig.getAppName());
        // The runnable answers MSG_PERSON_NEED_FACE or MSG_PERSON_NOT_NEED_FACE, choosing whether
        // the face activity runs before the shield query.
        new Thread(new QueryNeedFaceRunnable(this.activity, myHandler, keyId, stampData,
                                             MSG_PERSON_NEED_FACE, MSG_PERSON_NOT_NEED_FACE)).start();
    }

    //启动电子营业执照签章
    public void signBiz(String keyId, String eventData, IZFCallback izfCallback) {
        // Same setup as signPerson, but with no need-face query; it goes straight to the shield
        // query with the business codes.
        this.izfCallback = izfCallback;
        this.keyId = keyId;
        this.stampData = eventData;

        SharedPreferenceUtils.putStringValue(this.activity, "eventData", eventData);

        //先检测权限
        String[] permissions = new String[]{
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE
        };

        if(!PermissionUtil.hasPermission(this.activity,permissions)){
            if(this.activity != null){
                PermissionUtil.requestPermissions(this.activity,permissions, 3212);
            }
            izfCallback.bizSignResult("1","您未给该APP授予摄像头权限，请在手机‘设置’中给该APP授权。或者卸载该APP，然后重新进行安装，在安装及使用过程中该APP需要的授权请全部允许。","","");
            return;
        }

        // The serial is generated only after permissions pass, so the failure report above carries
        // an empty serial.
        generateSnum();

        SharedPreferenceUtils.putStringValue(this.activity, ZfShieldConfig.SHIELD_APP_NAME, ZfShieldConfig.getAppName());

        // Success continues in MSG_BIZ_QUERY_SHIELD_SUCCESS, which applies for the certificate and
        // then calls startBizSign.
        new Thread(new QueryShieldAddrRunnable(this.activity, myHandler, keyId,
                                               MSG_BIZ_QUERY_SHIELD_SUCCESS,
                                               MSG_BIZ_QUERY_SHIELD_FAILED)).start();
    }

    //生成交易流水号
    private void generateSnum(){
        // A random UUID per run, stored under "sNum", replaces the previous run's serial.
        SharedPreferenceUtils.putStringValue(
                    activity, "sNum", UUID.randomUUID().toString());
    }

    //获得交易流水号
    private String getSnum(){
        // Returns "" when no serial has been generated yet, for example if a handler case runs
        // before any entry point.
        return SharedPreferenceUtils.getStringValue(activity, "sNum", "");
    }

    /**
     * Uses fields set earlier: keyId and stampData from signPerson, IP and port from
     * MSG_PERSON_QUERY_SHIELD_SUCCESS. Call it only after both have been stored.
     */
    private void startPersonSign(){
        new Thread(new SignRunnable(
                this.activity, myHandler, keyId, stampData, PHONE_SHIELD_IP, PHONE_SHIELD_PORT,
                HttpUtils.URL_PERSON_SIGN_STEP_1, HttpUtils.URL_PERSON_SIGN_STEP_2,
                MSG_PERSON_SIGN_SUCCESS, MSG_PERSON_SIGN_FAILED)).start();
    }

    private void startBizSign(){
        // The business twin of startPersonSign: the same fields, with the business step URLs and
        // the business sign codes.
        new Thread(new SignRunnable(
                this.activity, myHandler, keyId, stampData, PHONE_SHIELD_IP, PHONE_SHIELD_PORT,
                HttpUtils.URL_BIZ_SIGN_STEP_1, HttpUtils.URL_BIZ_SIGN_STEP_2,
                MSG_BIZ_SIGN_SUCCESS, MSG_BIZ_SIGN_FAILED)).start();
    }

    /**
     * Each log runs on its own thread, so the handler case that calls it goes on without waiting
     * for the log request.
     */
    private void sendOperLog(String userId, String sNum, String event,String eventData){
        try{
            new Thread(new OperLogRunnable(userId, sNum, event, eventData)).start();
        } catch (Exception e){

        }
    }
}
