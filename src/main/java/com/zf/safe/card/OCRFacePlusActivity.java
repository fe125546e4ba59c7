/*
 * Captures both sides of an ID card through a scanner activity and turns each into Base64. It then
 * posts them to an OCR service on a background thread and routes the outcome through
 * policeHandler. On success both bitmaps are saved as JPEG files in the disk cache and the Base64
 * strings are copied into CardInfoActivity's static fields. CardInfoActivity is then started with
 * the OCR JSON, the file paths and the best face. On any other code the user may retake the photos
 * or move to ManualInputActivity. A separate thread fetches a card-quality license from the
 * network at startup.
 */
package com.zf.safe.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.cloudwalk.libproject.util.ImgUtil;

import com.megvii.idcardlib.IDCardScanActivity;
import com.megvii.idcardlib.util.Util;
import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.licensemanager.Manager;
import com.zf.safe.model.OcrData;
import com.zf.safe.moeky.R;
import com.zf.safe.utils.Bitmap2Base64;
import com.zf.safe.utils.DialogUtil;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;

import org.json.JSONObject;

/***
 * 文件名: OCRFacePlusActivity.java
 * 描述: 读取身份证信息
 */
public class OCRFacePlusActivity extends Activity implements View.OnClickListener {
    /**
     * Request code for the scanner; onActivityResult reacts only to results carrying it.
     */
    private static final int INTO_IDCARDSCAN_PAGE = 100;
    Bitmap frontBitmap;
    Bitmap backBitmap;
    Button mBt_ocr;
    ImageView mIv_idback;
    ImageView mIv_idfront;
    /**
     * Base64 of the front and back photos; an empty string means that side has not been captured
     * yet, which the OCR button checks.
     */
    private String imgAbase64 = "";
    private String imgBbase64 = "";

    /**
     * Static paths of the saved JPEGs; the OCR worker sets them and policeHandler passes them to
     * CardInfoActivity.
     */
    private static String frontUrl = "";
    private static String backUrl = "";

    String iMei = null;

    public static Bitmap frontIDCard = null;

    /**
     * Encoded into the "bestFace" extra of whichever screen policeHandler starts next.
     */
    public static byte[] bestFaceImg =  null;

    private float getScore = -1;
    private float maxScore = -1;
    private float minScore = -1;
    private String use = "0";

    JSONObject frontJb = null;
    JSONObject backJb = null;

    private Message msg = null;
    private Handler policeHandler = null;

    public Dialog sweetAlertDialog;
    public Dialog mProgressDialog;

    public int initRet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("身份证检测");

        initView();

        // Created on the main thread, so it runs there. Any what other than 0 shows the same
        // failure dialog: network failure (2), unparsable reply (910044) or a server error code.
        policeHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                dismissProgressDialog();
                if (msg.what != 0){

                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(OCRFacePlusActivity.this, AlertDialog.THEME_HOLO_LIGHT );
                    confirmBuilder.setTitle("请注意").setMessage("识别失败，请重新拍摄或手动输入信息！").setCancelable(false)
                            .setPositiveButton("手动输入",null)
                            .setNegativeButton("重新拍摄",null)
                    ;
                    final AlertDialog alertDialog = confirmBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();

                    // As in CardInfoActivity, the button listeners are replaced after show(). The
                    // manual-input path passes only the best face and finishes this screen.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(OCRFacePlusActivity.this, ManualInputActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("bestFace", Base64.encodeToString(bestFaceImg, Base64.NO_WRAP));
                            intent.putExtra("bundle", bundle);
                            startActivity(intent);
                            finish();
                        }
                    });
                    // Retake only closes the dialog; the captured images and Base64 strings stay,
                    // so only the side tapped again is replaced.
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Toast.makeText(OCRFacePlusActivity.this, "您可以点击身份证图片重新拍摄", Toast.LENGTH_LONG).show();
                            alertDialog.dismiss();

                        }
                    });
                } else{
                    String jsonStr = msg.getData().getString("dataJsonStr");
                    //此处重新设置了 base64str
                    CardInfoActivity.frontBase64Str = imgAbase64;
                    CardInfoActivity.backBase64Str = imgBbase64;
                    Log.v("imageBase64","" + imgAbase64.length());
                    Log.v("imageBase64","" + imgBbase64.length());
                    Intent intent = new Intent(OCRFacePlusActivity.this, CardInfoActivity.class);
                    Bundle bundle = new Bundle();
                    // These keys match what CardInfoActivity.initData reads: jsonData, bestFace,
                    // front and back.
                    bundle.putString("jsonData", jsonStr);
                    bundle.putString("bestFace",Base64.encodeToString(bestFaceImg,Base64.NO_WRAP));
                    bundle.putString("front", frontUrl);
                    bundle.putString("back", backUrl);
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                    finish();

                }
            }
        };

        // License registration makes a network call, so it runs off the main thread, and the check
        // follows the fetch. The refusal dialog is shown on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Manager manager = new Manager(OCRFacePlusActivity.this);
                IDCardQualityLicenseManager idCardQualityLicenseManager = new IDCardQualityLicenseManager(OCRFacePlusActivity.this);
                manager.registerLicenseManager(idCardQualityLicenseManager);
                // The license fetch is a blocking network call. Success is judged by
                // checkCachedLicense being greater than zero, and the failure dialog is posted
                // with runOnUiThread because this is a worker thread.
                manager.takeLicenseFromNetwork(Util.getUUIDString(OCRFacePlusActivity.this));
                if(!(idCardQualityLicenseManager.checkCachedLicense() > 0)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog("提示", "授权失败");
                        }
                    });
                }
            }
        }).start();





    }

    private void initView(){
        mBt_ocr = findViewById(R.id.bt_ocr);
        mBt_ocr.setOnClickListener(this);
        mIv_idback = findViewById(R.id.iv_idback);
        mIv_idback.setOnClickListener(this);
        mIv_idfront = findViewById(R.id.iv_idfront);
        mIv_idfront.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_ocr){
            Log.e("****","ocr onclick");
            //识别身份证
            if(TextUtils.isEmpty(imgAbase64)){
                Toast.makeText(this, "请先拍摄身份证人像面", Toast.LENGTH_SHORT).show();
                return;
            }
            if(TextUtils.isEmpty(imgBbase64)){
                Toast.makeText(this, "请先拍摄身份证国徽面", Toast.LENGTH_SHORT).show();
                return;
            }
            showProgressDialog("身份证识别中...");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    OcrData ocrData = new OcrData();
                    ocrData.setAppKey("YOUR_APP_KEY");
                    ocrData.setFront(imgAbase64);
                    ocrData.setBack(imgBbase64);
                    // Blocking request on this worker; a null or empty reply becomes what 2.
                    String ocrResponse = HttpUtils.postRequest(HttpUtils.idCardOcr, ocrData.toJson());
                    Log.e("&&&&","ocr response length:" + (ocrResponse == null ? 0 : ocrResponse.length()));
                    if (TextUtils.isEmpty(ocrResponse)) {
                        msg = new Message();
                        msg.what = 2;
                        policeHandler.sendMessage(msg);
                        return;
                    }
                    String[] commonInfoFromJson = JsonUtils.getCommonInfoFromJson(ocrResponse);
                    if(commonInfoFromJson == null){
                        // The handler also dismisses the progress dialog when it receives 910044.
                        dismissProgressDialog();
                        msg = new Message();
                        msg.what = 910044;
                        policeHandler.sendMessage(msg);
                        return;
                    }
                    String resultCode = commonInfoFromJson[0];

                    if ("200".equals(resultCode)) {
                        // An empty OCR data string is treated like an empty reply (what 2).
                        String jsonStr = JsonUtils.getOcrDataFromJson(ocrResponse);
                        if ("".equals(jsonStr)){
                            msg = new Message();
                            msg.what = 2;
                            policeHandler.sendMessage(msg);
                            return;
                        }
                        // Fixed file names in the disk cache mean each successful run overwrites
                        // the previous pair, saved at JPEG quality 95.
                        String frontUrl = cn.cloudwalk.libproject.util.Util.getDiskCacheDir(OCRFacePlusActivity.this) + "/" + "takephoto_front.jpg";
                        String backUrl = cn.cloudwalk.libproject.util.Util.getDiskCacheDir(OCRFacePlusActivity.this) + "/" + "takephoto_back.jpg";

                        ImgUtil.saveJPGE_After(frontBitmap,frontUrl,95);
                        ImgUtil.saveJPGE_After(backBitmap,backUrl,95);

                        // Class-qualified names are needed because the locals above shadow the
                        // static fields.
                        OCRFacePlusActivity.frontUrl = frontUrl;
                        OCRFacePlusActivity.backUrl = backUrl;
                        msg = new Message();
                        msg.what = 0;
                        Bundle bundle = new Bundle();
                        bundle.putString("dataJsonStr",jsonStr);
                        msg.setData(bundle);
                        policeHandler.sendMessage(msg);
                    } else {
                        msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("msg",commonInfoFromJson[1]);
                        msg.setData(bundle);
                        // The server code string becomes the message code, for example "400"
                        // becomes what 400, which the handler shows as a failure.
                        msg.what = Integer.parseInt(commonInfoFromJson[0]);
                        policeHandler.sendMessage(msg);
                        return;
                    }
                }
            }).start();


        } else if (v.getId() == R.id.iv_idback){
            Log.e("****","back onclick");
            // Side 1 requests the back and side 0 the front; the scanner returns the side with its
            // image.
            enterNextPage(1);
        } else if (v.getId() == R.id.iv_idfront){
            Log.e("****","front onclick");
            enterNextPage(0);
        }
    }

    /**
     * 反面识别
     * @throws Exception
     */
    private void idBackOcr() throws Exception {
        // With no back bitmap, imgBbase64 keeps its previous value; idFrontOcr has no such check.
        if(backBitmap == null){
            return;
        }
        imgBbase64 = Bitmap2Base64.bitmapToBase64(backBitmap);
    }

    /**
     * 正面识别
     * @throws Exception
     */
    private void idFrontOcr() throws Exception {
        imgAbase64 = Bitmap2Base64.bitmapToBase64(frontBitmap);
    }

    /**
     * 下一页
     *
     * @param pos
     */
    private void enterNextPage(int pos) {
        Intent it = new Intent(this, IDCardScanActivity.class);
        // The scanner receives the side to capture and echoes it back in its result, which decides
        // where the image goes.
        it.putExtra("side", pos);
        // 竖屏功能设置为false
        it.putExtra("isvertical", false);
        startActivityForResult(it, INTO_IDCARDSCAN_PAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without a "side" extra defaults to 0 and is taken as the front.
        if (requestCode == INTO_IDCARDSCAN_PAGE && resultCode == RESULT_OK) {
            byte[] idcardImg = data.getByteArrayExtra("idcardImg");
            Bitmap idcardBmp = BitmapFactory.decodeByteArray(idcardImg, 0, idcardImg.length);
            int side = data.getIntExtra("side", 0);
            if (side == 0) {
                this.frontBitmap = idcardBmp;
                mIv_idfront.setImageBitmap(idcardBmp);
                // Exceptions from the Base64 conversion are dropped, leaving imgAbase64 as it was
                // before this capture.
                try {
                    idFrontOcr();
                } catch (Exception e) {
                }
            } else {
                this.backBitmap = idcardBmp;
                mIv_idback.setImageBitmap(idcardBmp);
                try {
                    idBackOcr();
                } catch (Exception e) {
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The bitmaps are recycled here; CardInfoActivity reads the saved JPEG files, not these
        // objects.
        if (frontBitmap != null) {
            frontBitmap.recycle();
            frontBitmap = null;
        }
        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public  void showProgressDialog(String message) {
        // Any earlier progress dialog is closed first, so at most one is kept in mProgressDialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = DialogUtil.showProgressDialog(this, message);
    }

    /**
     * 显示支持资源ＩＤ的进度框
     *
     * @param message
     */
    public  void showProgressDialog(int message) {
        // Resolves a string resource ID and defers to the String overload.
        String messageStr = getString(message);
        showProgressDialog(messageStr);
    }


    /**
     * 释放进度框
     */
    public  void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }


    /**
     * 显示带确定按钮的提示框
     *
     * @param title   标题
     * @param message 内容
     */
    public  void showDialog(String title, String message) {
        // Any earlier alert is closed first, so sweetAlertDialog holds at most one open alert.
        if (sweetAlertDialog != null) {
            sweetAlertDialog.dismiss();
        }
        sweetAlertDialog = DialogUtil.showDialog(this,title,message);
    }

    /**
     * 显示带确定按钮的提示框
     *
     * @param title   标题
     * @param message 内容ID
     */
    public  void showDialog(int title, int message) {
        String titleStr = getString(title);
        String messageStr = getString(message);
        showDialog(titleStr, messageStr);
    }

    /**
     * 显示带确定按钮的提示框
     *
     * @param title   标题
     * @param message 内容
     */
    public  void showDialog(int title, String message) {
        String titleStr = getString(title);
        showDialog(titleStr, message);
    }

    public  void dissmissDialog(){
        if (sweetAlertDialog != null) {
            sweetAlertDialog.dismiss();
        }
    }
}
