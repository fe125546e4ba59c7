/*
 * Gates debug and error logging behind one static switch and prefixes every tag with "bas_".
 */
package com.icbc.basface.logger;

import android.util.Log;

public class Logger {

    /**
     * Defaults to false, so nothing is logged until setLogger(true) is called.
     */
    private static boolean isLog;

    public static void setLogger(boolean isLog){
        Logger.isLog = isLog;
    }

    public static void LOGD(String logHead, String msg){
        if (isLog){
            Log.d("bas_"+logHead,msg);
        }
    }

    public static void LOGE(String logHead, String msg){
        if (isLog){
            Log.e("bas_"+logHead,msg);
        }
    }

    /**
     * Logs under the tag "bas_BASFaceEncTx".
     */
    public static void LOGD(String msg){
        LOGD("BASFaceEncTx",msg);
    }

    public static void LOGE(String msg){
        LOGE("BASFaceEncTx",msg);
    }
}
