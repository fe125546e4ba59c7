/*
 * Connects a Cordova JavaScript layer to a native key engine and a separate provider, turning each
 * named action into a native call and each native result into a JSON reply. execute records the
 * caller's CallbackContext and dispatches by action name. Engine actions copy that context, switch
 * to the UI thread, create one shared MoKeyEngine on first use and reply from the engine's
 * listener. Provider actions pass the plugin itself as IZFCallback, and the five callback methods
 * reply to whatever context the field holds when they run. Every reply object carries errorCode
 * and msg plus fields that depend on the action.
 */
package com.welvaria.moeky;

import android.util.Base64;

import com.zf.safe.callback.OnActivateResult;
import com.zf.safe.callback.OnGenChangeImgResult;
import com.zf.safe.callback.OnGetStampImgResult;
import com.zf.safe.callback.OnLiveResult;
import com.zf.safe.callback.OnOCRResult;
import com.zf.safe.callback.OnSetStampImgResult;
import com.zf.safe.callback.OnUserPDFStampResult;
import com.zf.safe.callback.OnUserResetResult;
import com.zf.safe.callback.OnUserScanResult;
import com.zf.safe.core.CordovaProvider;
import com.zf.safe.core.IZFCallback;
import com.zf.safe.core.MoKeyEngine;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class trustdoPlugin extends CordovaPlugin implements IZFCallback {

    /**
     * Holds only the CallbackContext of the most recent execute call. Engine actions copy it into
     * a local when called, so each listener replies to its own caller. The IZFCallback methods
     * reply to this field, so a provider result that arrives after a newer call goes to the newer
     * caller.
     */
    private CallbackContext context;
    /**
     * One engine is shared by all engine actions and is built on first use from the web view's
     * context and the activity; because any engine action may be the first call, each one repeats
     * the null check before use.
     */
    private MoKeyEngine moKeyEngine;

    /**
     * Engine actions return right after posting work, so the JavaScript reply comes later from a
     * listener or an IZFCallback method. A missing argument makes args.getString throw
     * JSONException out of execute before any native call, but the context field has already been
     * replaced by then.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Must run before dispatch, because each helper reads this field as it starts, either
        // copying it into a local or relying on it for the IZFCallback replies.
        this.context = callbackContext;
        if(action.equals("activateMoKey")){
            // For example, an args array of ["k1"] calls activateMoKey("k1"); extra array entries
            // are ignored.
            String KeyId = args.getString(0);
            this.activateMoKey(KeyId);
            return true;
        }else if(action.equals("doOCR")){
            this.doOcr();
            return true;
        }else if(action.equals("doUserLogin")){
            return true;
        }else if(action.equals("doUserSign")){
            return true;
        }else if(action.equals("doUserStamp")){
            return true;
        }else if(action.equals("doUserComment")){
            return true;
        }else if(action.equals("doUserPDFStamp")){
            // Argument order is keyId first, then stampData; the same index order holds for
            // doUserReset and genChangeImg.
            this.doUserPDFStamp(args.getString(0),args.getString(1));
            return true;
        }else if(action.equals("setStampImg")){
            this.setStampImg(args.getString(0));
            return true;
        }else if(action.equals("getStampImg")){
            this.getStampImg(args.getString(0));
            return true;
        }else if(action.equals("doUserReset")){
            this.doUserReset(args.getString(0),args.getString(1));
            return true;
        }else if(action.equals("genChangeImg")){
            this.genChangeImg(args.getString(0),args.getString(1));
            return true;
        }else if(action.equals("doUserChange")){
            this.doUserChange(args.getString(0));
            return true;
        }else if(action.equals("getSignInfo")){
            return true;
        }else if(action.equals("modifyPin")){
            return true;
        }else if(action.equals("offlineCheck")){
            this.offlineCheck(args.getString(0));
            return true;
        }else if(action.equals("queryOfflineCheckStatus")){
            this.queryOfflineCheckStatus(args.getString(0));
            return true;
        }else if(action.equals("doOCRPerson")){
            this.doOCRPerson(args.getString(0));
            return true;
        }else if(action.equals("personRegister")){
            this.personRegister(args.getString(0),args.getString(1));
            return true;
        }else if(action.equals("signPerson")){
            this.signPerson(args.getString(0),args.getString(1));
            return true;
        }else if(action.equals("doOCRBiz")){
            this.doOCRBiz(args.getString(0),args.getString(1));
            return true;
        }else if(action.equals("signBiz")){
            this.signBiz(args.getString(0),args.getString(1));
            return true;
        }
        // An unknown action name falls through to false, which Cordova reports back to JavaScript
        // as an invalid action.
        return false;
    }

    /**
     * Replies with an object holding only errorCode and msg. The reply goes through success
     * whatever errorCode the engine returns, so JavaScript has to inspect errorCode to tell an
     * activation failure from success.
     */
    private void activateMoKey(final String KeyId){
        // The local copy pins the reply to this caller, so an execute call that arrives before the
        // engine answers cannot redirect this result.
        final CallbackContext context = this.context;
        // The engine is created and called from the UI thread, so each lazy creation in this class
        // runs there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.activateMokey(KeyId, new OnActivateResult() {
                    @Override
                    public void onActivateResult(int errorCode, String msg) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("errorCode",errorCode);
                            result.put("msg",msg);
                            context.success(result);
                        }catch (JSONException e){
                            // The fallback rebuilds the same object and sends it through error
                            // instead; if that also throws, the exception is swallowed and no
                            // reply is sent.
                            try {
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                result.put("msg",msg);
                                context.error(result);
                            }catch (Exception ex){
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs a liveness step first and then, only when it returns 0, an OCR step, so one JavaScript
     * call can trigger two engine flows. A non-zero liveness code ends the chain with a success
     * reply carrying empty name and cardno.
     */
    private void doOcr(){
        final CallbackContext context = this.context;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.startOCRLive(new OnLiveResult() {
                    @Override
                    public void onLiveResult(int errorCode, String realID) {
                        // OnLiveResult is extended here, so its own handling of the result runs
                        // before the plugin's.
                        super.onLiveResult(errorCode, realID);
                        if (errorCode == 0) {
                            // The captured context is passed along explicitly because the OCR step
                            // finishes later, after the field may already belong to a newer call.
                            getOCRUserInfo(context);
                        }else{
                            try {
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                result.put("name", "");
                                result.put("cardno","");
                                // On liveness failure the realID string is returned under msg, not
                                // under its own key.
                                result.put("msg",realID);
                                context.success(result);
                            }catch (Exception ex){
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes the context as a parameter rather than reading the field, so it answers the call that
     * started doOcr.
     */
    private void getOCRUserInfo(final CallbackContext context){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.startOCR(new OnOCRResult() {
                    @Override
                    public void onOCRResult(int errorCode, String msg, String[] info) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("errorCode",errorCode);
                            // The engine's info array is read by position: index 0 goes to name
                            // and index 1 to cardno. For example, info {"A","123"} with errorCode
                            // 0 gives {"errorCode":0,"name":"A","cardno":"123","msg":...}.
                            result.put("name",info[0]);
                            result.put("cardno",info[1]);
                            result.put("msg",msg);
                            context.success(result);
                        }catch (JSONException e){
                            try {
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                result.put("changeImg","");
                                result.put("msg",msg);
                                context.error(result);
                            }catch (Exception ex){
                            }
                        }
                    }
                });
            }
        });
    }





    /**
     * Passes keyId and stampData to the engine and returns the resulting signValue, using the same
     * success-then-error fallback shape as the other engine actions.
     */
    private void doUserPDFStamp(final String keyId, final String stampData){
        final CallbackContext context = this.context;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.doUserPDFStamp(keyId, stampData, new OnUserPDFStampResult() {
                    @Override
                    public void onUserPDFStampResult(int errorCode, String msg, String signValue) {

                        try {
                            JSONObject result = new JSONObject();
                            result.put("errorCode",errorCode);
                            result.put("signValue",signValue);
                            result.put("msg",msg);
                            context.success(result);
                        }catch (JSONException e){
                            try {
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                // The fallback keeps the signValue key but empties it, so the
                                // error reply has the same keys as the success reply.
                                result.put("signValue","");
                                result.put("msg",msg);
                                context.error(result);
                            }catch (Exception ex){

                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the image bytes from the engine as Base64 text under imgValue.
     */
    private void setStampImg(final String keyId){
        final CallbackContext context = this.context;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.setStampImg(keyId, new OnSetStampImgResult() {
                    @Override
                    public void onSetStampImgResult(int errorCode, String msg, byte[] img) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("errorCode",errorCode);
                            // Base64.DEFAULT inserts line breaks into long output and ends it with
                            // a newline, while getStampImg and genChangeImg use NO_WRAP and
                            // produce one unbroken line, so JavaScript may see imgValue in either
                            // form.
                            result.put("imgValue",Base64.encodeToString(img, Base64.DEFAULT));
                            result.put("msg",msg);
                            context.success(result);
                        }catch (JSONException e){
                            try {
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                result.put("imgValue","");
                                result.put("msg",msg);
                                context.error(result);
                            }catch (Exception ex){
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Same reply shape as setStampImg, but with a single-line Base64 imgValue.
     */
    private void getStampImg(final String keyId){
        final CallbackContext context = this.context;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.getStampImg(keyId, new OnGetStampImgResult() {
                    @Override
                    public void onGetStampImgResult(int errorCode, String msg, byte[] img) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("errorCode",errorCode);
                            result.put("imgValue",Base64.encodeToString(img, Base64.NO_WRAP));
                            result.put("msg",msg);
                            context.success(result);
                        }catch (JSONException e){
                            try {
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                result.put("imgValue","");
                                result.put("msg",msg);
                                context.error(result);
                            }catch (Exception ex){
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Chains two engine calls. A reset code of 0 leads to a second activation of the same keyId,
     * and the JavaScript reply is that activation's result rather than the reset's; a non-zero
     * reset code is reported through error.
     */
    private void doUserReset(final String keyId,final String resetData){
        final CallbackContext context = this.context;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.doUserReset(keyId, resetData, new OnUserResetResult() {
                    @Override
                    public void onUserResetResult(int errorCode, String msg) {
                        try {
                            if(errorCode == 0){
                                // 如果成功，重新激活一次密钥，返回激活结果
                                moKeyEngine.activateMokey(keyId, new OnActivateResult() {
                                    @Override
                                    public void onActivateResult(int errorCode, String msg) {
                                        try {
                                            JSONObject result = new JSONObject();
                                            result.put("errorCode",errorCode);
                                            result.put("msg",msg);
                                            context.success(result);
                                        }catch (JSONException e){

                                        }
                                    }
                                });
                            }else{
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                result.put("msg",msg);
                                context.error(result);
                            }

                        }catch (JSONException e){
                            // This path sends only the reset's integer code as the error message,
                            // not a JSON object.
                            context.error(errorCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the engine for an image built from keyId and changeData and returns it as single-line
     * Base64 under changeImg.
     */
    private void genChangeImg(final String keyId,final String changeData){
        final CallbackContext context = this.context;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.genChangeImg(keyId, changeData, new OnGenChangeImgResult() {
                    @Override
                    public void onGenChangeImgResult(int errorCode, String msg, byte[] changeImg) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("errorCode",errorCode);
                            result.put("changeImg",Base64.encodeToString(changeImg, Base64.NO_WRAP));
                            result.put("msg",msg);
                            context.success(result);
                        }catch (Exception e){
                            try {
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                result.put("changeImg","");
                                result.put("msg",msg);
                                context.error(result);
                            }catch (Exception ex){
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Passes changeData to the engine's scan call; the url the listener receives is not copied
     * into the reply, which holds only errorCode and msg.
     */
    private void doUserChange(final String changeData){
        final CallbackContext context = this.context;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(moKeyEngine == null){
                    moKeyEngine = new MoKeyEngine(webView.getContext(),cordova.getActivity());
                }
                moKeyEngine.doUserScan(changeData, new OnUserScanResult() {
                    @Override
                    public void onUserScanResult(int errorCode, String msg, String url) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("errorCode",errorCode);
                            result.put("msg",msg);
                            context.success(result);
                        }catch (JSONException e){
                            try {
                                JSONObject result = new JSONObject();
                                result.put("errorCode",errorCode);
                                result.put("msg",msg);
                                context.error(result);
                            }catch (Exception ex){
                            }
                        }

                    }
                });
            }
        });
    }
    private void offlineCheck(String account){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    private void queryOfflineCheckStatus(String account){
    }

    /**
     * Provider replies arrive through these IZFCallback methods, where errorCode is a String, not
     * the int the engine listeners use. They reply to the context field at the time they run, so
     * the result goes to the most recent execute caller. The provider's extra value is returned
     * under sNum.
     */
    @Override
    public void personOcrResult(String errorCode, String msg, String keyId, String name, String cardno, String extra) {
        try {
            JSONObject result = new JSONObject();
            result.put("errorCode",errorCode);
            result.put("msg",msg);
            result.put("keyId",keyId);
            result.put("name",name);
            result.put("cardno",cardno);
            result.put("sNum",extra);
            context.success(result);
        }catch (JSONException e){
            try {
                JSONObject result = new JSONObject();
                // The fallback discards the provider's values and sends a fixed errorCode "-1"
                // with a fixed retry message through error; the other IZFCallback methods use the
                // same fallback.
                result.put("errorCode","-1");
                result.put("msg","回调异常,请重试");
                context.error(result);
            }catch (Exception ex){
            }
        }
    }

    /**
     * Same keys as personOcrResult: keyId, name and cardno from the provider, with extra returned
     * under sNum.
     */
    @Override
    public void personRegisterResult(String errorCode, String msg, String keyId, String name, String cardno, String extra) {
        try {
            JSONObject result = new JSONObject();
            result.put("errorCode",errorCode);
            result.put("msg",msg);
            result.put("keyId",keyId);
            result.put("name",name);
            result.put("cardno",cardno);
            result.put("sNum",extra);
            context.success(result);
        }catch (JSONException e){
            try {
                JSONObject result = new JSONObject();
                result.put("errorCode","-1");
                result.put("msg","回调异常,请重试");
                context.error(result);
            }catch (Exception ex){
            }
        }
    }

    /**
     * Business OCR returns only keyId and sNum besides errorCode and msg, with no name or cardno.
     */
    @Override
    public void bizOcrResult(String errorCode, String msg, String keyId, String extra) {
        try {
            JSONObject result = new JSONObject();
            result.put("errorCode",errorCode);
            result.put("msg",msg);
            result.put("keyId",keyId);
            result.put("sNum",extra);
            context.success(result);
        }catch (JSONException e){
            try {
                JSONObject result = new JSONObject();
                result.put("errorCode","-1");
                result.put("msg","回调异常,请重试");
                context.error(result);
            }catch (Exception ex){
            }
        }
    }

    /**
     * The signature is returned under signValue, the same key doUserPDFStamp uses, so JavaScript
     * can read either kind of signature the same way.
     */
    @Override
    public void personSignResult(String errorCode, String msg, String signature, String extra) {
        try {
            JSONObject result = new JSONObject();
            result.put("errorCode",errorCode);
            result.put("msg",msg);
            result.put("signValue",signature);
            result.put("sNum",extra);
            context.success(result);
        }catch (JSONException e){
            try {
                JSONObject result = new JSONObject();
                result.put("errorCode","-1");
                result.put("msg","回调异常,请重试");
                context.error(result);
            }catch (Exception ex){
            }
        }
    }

    /**
     * Same reply shape as personSignResult, fed by the business signing flow.
     */
    @Override
    public void bizSignResult(String errorCode, String msg, String signature, String extra) {
        try {
            JSONObject result = new JSONObject();
            result.put("errorCode",errorCode);
            result.put("msg",msg);
            result.put("signValue",signature);
            result.put("sNum",extra);
            context.success(result);
        }catch (JSONException e){
            try {
                JSONObject result = new JSONObject();
                result.put("errorCode","-1");
                result.put("msg","回调异常,请重试");
                context.error(result);
            }catch (Exception ex){
            }
        }
    }

    /**
     * Builds a new CordovaProvider on each call, without switching to the UI thread as the engine
     * actions do. The plugin is passed as the callback, so the reply depends on the provider later
     * calling personOcrResult or another IZFCallback method.
     */
    private void doOCRPerson(String account){
        CordovaProvider cordovaProvider = new CordovaProvider(cordova.getActivity());
        cordovaProvider.doOCRPerson(account,this);
    }
    /**
     * Sends account and data to the provider; the reply comes back through personRegisterResult
     * and goes to the context held in the field.
     */
    private void personRegister(String account ,String data ){
        CordovaProvider cordovaProvider = new CordovaProvider(cordova.getActivity());
        cordovaProvider.personRegister(account,data,this);
    }

    /**
     * Starts person signing for keyId and passes extra through; the reply comes back through
     * personSignResult.
     */
    private void signPerson(String keyId, String extra){
        CordovaProvider cordovaProvider = new CordovaProvider(cordova.getActivity());
        cordovaProvider.signPerson(keyId,extra,this);
    }

    /**
     * Starts business OCR with account and recognition; the reply comes back through bizOcrResult.
     */
    private void doOCRBiz(String account, String recognition) {
        CordovaProvider cordovaProvider = new CordovaProvider(cordova.getActivity());
        cordovaProvider.doOCRBiz(account,recognition,this);
    }

    /**
     * Starts business signing for keyId; the reply comes back through bizSignResult to the most
     * recent caller.
     */
    private void signBiz(String keyId, String extra) {
        CordovaProvider cordovaProvider = new CordovaProvider(cordova.getActivity());
        cordovaProvider.signBiz(keyId,extra,this);
    }
}
