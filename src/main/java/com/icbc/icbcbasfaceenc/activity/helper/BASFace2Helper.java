/*
 * Launches the live face check activity and keeps, per launch, the callback that should receive
 * its result. Each launch applies a BASFaceBaseConfig, a default one when null, to the intent,
 * tags it with a transaction code built from the current milliseconds, and files the callback
 * under that code in a map held by the singleton. The launched side looks the callback up with
 * getCallback; entries leave the map only through removeCallback.
 */
package com.icbc.icbcbasfaceenc.activity.helper;

import android.app.Activity;
import android.content.Intent;

import cn.cloudwalk.utils.LogUtils;

import com.icbc.bas.face.base.BASFaceBaseConfig;
import com.icbc.icbcbasfaceenc.activity.base.BASFaceBase2Activity;
import com.icbc.icbcbasfaceenc.activity.defines.ILiveCheckCallback2;

import java.util.HashMap;
import java.util.Map;

public class BASFace2Helper {

    /**
     * 用于识别事物
     */
    public static final String BAS_LIVE_TRAN_CODE = "tranCode";

    /**
     * Instance
     */
    private static BASFace2Helper INSTANCE;

    /**
     * 根据结果唯一码保存回调接口
     */
    private Map<String,ILiveCheckCallback2> mCallbackMap = new HashMap<>();

    private BASFace2Helper() {
    }

    /**
     * singleton
     */
    public static BASFace2Helper getInstance() {
        if (INSTANCE == null) {
            synchronized (BASFace2Helper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BASFace2Helper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Prepares the intent without starting it, for callers that launch it themselves; a null
     * intent is replaced by an empty one.
     */
    public Intent setupStartIntent(Intent intent, BASFaceBaseConfig config,ILiveCheckCallback2 callback) {
        //Intent
        if (intent == null) {
            intent = new Intent();
        }
        if (config == null) {
            config = new BASFaceBaseConfig();
        }
        intent = config.setupConfig(intent);
        // The code is "BAS-" plus the millisecond clock, so two launches in the same millisecond
        // share a code and the later callback replaces the earlier one.
        String tranCode = String.format("BAS-%d", System.currentTimeMillis());
        intent.putExtra(BAS_LIVE_TRAN_CODE,tranCode);
        // With a null callback nothing is stored, so getCallback for this code returns null.
        if(callback !=null){
            mCallbackMap.put(tranCode,callback);
        }
        return intent;
    }



    /**
     * 带回调的启动方式 this method will use {@link BASFaceBaseConfig#setupConfig(Intent)}
     * to setup the parameters
     */
    public void startLiveCheckService(Activity activity, Intent rawIntent, BASFaceBaseConfig config,
                                      int requestCode, ILiveCheckCallback2 callback) {
        //Intent
        if (config == null) {
            config = new BASFaceBaseConfig();
        }

        // Unlike setupStartIntent, rawIntent is passed to setupConfig as given, with no null
        // check.
        Intent intent = config.setupConfig(rawIntent);
        String tranCode = String.format("BAS-%d",System.currentTimeMillis());
        intent.putExtra(BAS_LIVE_TRAN_CODE,tranCode);
        if(callback !=null){
            mCallbackMap.put(tranCode,callback);
        }
        // The requestCode comes back through the caller's onActivityResult, while the callback is
        // reached separately through the map.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds an explicit intent for the given activity class and delegates to the overload above.
     */
    public void startLiveCheckService(Activity activity,  Class<? extends BASFaceBase2Activity> clazz, BASFaceBaseConfig config,
                                      int requestCode, ILiveCheckCallback2 callback) {
        //Intent
        startLiveCheckService(activity,new Intent(activity,clazz), config,
                requestCode, callback);
    }

    /**
     * <p>use {@link #removeCallback(String)} manually to remove the callback,
     * if you need.</p>
     */
    public ILiveCheckCallback2 getCallback(String tranCode) {
        if(mCallbackMap != null){
            LogUtils.LOGI("callback count: %d",""+ mCallbackMap.size());
            // Lookup does not remove the entry, so repeated calls return the same callback until
            // removeCallback runs.
            return mCallbackMap.get(tranCode);
        }

        return null;
    }

    public void removeCallback(String tranCode) {
        if(mCallbackMap != null){
            mCallbackMap.remove(tranCode);
            LogUtils.LOGI("callback count: %d",""+ mCallbackMap.size());
        }

    }

}
