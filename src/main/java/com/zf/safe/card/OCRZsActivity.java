/*
 * Lets the user photograph both sides of an identity card, shows each photo with a capture score,
 * and sends both images for server-side recognition. Tapping a card image opens OcrCameraActivity
 * with a request code, onActivityResult records the returned file path, and setImage decodes,
 * displays and Base64-encodes the photo into imgAbase64 or imgBbase64. The OCR button requires
 * both strings, posts them on a worker thread, and reports the outcome to policeHandler as a
 * Message whose what is 0 on success. The handler runs on the main thread, dismisses the progress
 * dialog and either opens CardInfoActivity or offers manual input or a retake.
 */
package com.zf.safe.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.cloudwalk.CloudwalkSDK;
import cn.cloudwalk.libproject.Bulider;
import cn.cloudwalk.libproject.OcrCameraActivity;
import cn.cloudwalk.libproject.TemplatedActivity;
import cn.cloudwalk.libproject.util.Util;

import com.zf.safe.core.MoKeyEngine;
import com.zf.safe.model.OcrData;
import com.zf.safe.moeky.R;
import com.zf.safe.utils.Bitmap2Base64;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class OCRZsActivity extends TemplatedActivity implements View.OnClickListener {

    /**
     * Request codes for the front (2) and back (4) captures; onActivityResult and setImage tell
     * the two sides apart only by these values.
     */
    private static final int REQ_CAMERA1 = 2;
    private static final int REQ_CAMERA2 = 4;
    /**
     * Face image bytes that both handler branches Base64-encode into the next screen's bundle;
     * this class never assigns it, so it has to be filled before a result arrives.
     */
    public static byte[] bestFaceImg;
    public int initRet;
    ImageView mIv_idfront;
    ImageView mIv_idback;
    Button mBt_ocr;
    Bitmap frontBitmap;
    Bitmap backBitmap;
    JSONObject frontJb;
    JSONObject backJb;
    public CloudwalkSDK cloudwalkSDK;
    /**
     * Base64 of the front and back photos; an empty string means that side has not been captured
     * yet, which is what the OCR button checks.
     */
    private String imgAbase64 = "";
    private String imgBbase64 = "";
    /**
     * Static, so a path stored by one instance stays visible to later instances until the next
     * capture of that side overwrites it.
     */
    private static String frontUrl = "";
    private static String backUrl = "";
    private Handler policeHandler;
    /**
     * Written by the worker thread just before each send; the handler reads the Message it is
     * given, not this field.
     */
    private Message msg;
    String iMei = null;
    private float getScore = -1, maxScore = -1, minScore = -1;
    /**
     * After a front capture this points at the same Bitmap as frontBitmap, so other classes can
     * read the front photo without an intent.
     */
    public static Bitmap frontIDCard = null;
    private String use="0";
    /**
     * The liveness level is set on the SDK singleton before cwInit runs with the licence; the init
     * result is kept in initRet.
     */
    private void initcloudwalkSDK() {
        cloudwalkSDK = CloudwalkSDK.getInstance();
        cloudwalkSDK.cwSetLivessLevel(Bulider.liveLevel);
        initRet = cloudwalkSDK.cwInit(MoKeyEngine.licence);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because requesting a window feature
        // after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle("身份证检测");
        initView();
        initcloudwalkSDK();
        // Both calls ignore their arguments and only clear the bitmap, preview and JSON slot; they
        // need the views found by initView, so they must follow it.
        setFrontImg(null, null);
        setBackImg(null, null);

        // Created without a Looper argument on the main thread, so messages sent from the worker
        // thread are handled on the UI thread where dialogs and activities can be started.
        policeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.dismiss();
                }
                // 0表示ocr成功
                if (msg.what == 0) {
                    String dataJsonStr = msg.getData().getString("dataJsonStr");

                    // The card images reach CardInfoActivity through its static fields, while the
                    // intent bundle carries only the data JSON, face image and file paths.
                    CardInfoActivity.frontBase64Str = OCRZsActivity.this.imgAbase64;
                    CardInfoActivity.backBase64Str = OCRZsActivity.this.imgBbase64;
                    Intent intent = new Intent(OCRZsActivity.this, CardInfoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("jsonData", dataJsonStr);

                    mBundle.putString("bestFace", Base64.encodeToString(bestFaceImg, Base64.NO_WRAP));
                    mBundle.putString("front", frontUrl);
                    mBundle.putString("back", backUrl);
                    intent.putExtra("bundle", mBundle);
                    startActivity(intent);
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OCRZsActivity.this, 3);
                    builder.setTitle("请注意").setMessage("识别失败，请重新拍摄或手动输入信息！").setCancelable(false)
                            .setPositiveButton("手动输入", null)
                            .setNegativeButton("重新拍摄", null);
                    // The buttons are given null listeners and rebound after show(), since
                    // getButton has no button before the dialog is shown; the custom listeners
                    // also stop the automatic dismiss, which is why the retake branch dismisses it
                    // explicitly.
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();

                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The manual input screen receives only the face image; neither card
                            // photo is passed on.
                            Intent intent = new Intent(OCRZsActivity.this, ManualInputActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putString("bestFace", Base64.encodeToString(bestFaceImg, Base64.NO_WRAP));
                            intent.putExtra("bundle", mBundle);
                            startActivity(intent);
                            finish();
                        }
                    });
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(OCRZsActivity.this, "您可以点击身份证图片重新拍摄", Toast.LENGTH_LONG).show();
                            alertDialog.dismiss();
                        }
                    });

                }
            }
        };
    }

    private void initView() {
        mBt_ocr = (Button) findViewById(R.id.bt_ocr);
        mBt_ocr.setOnClickListener( this);
        mIv_idback = (ImageView) findViewById(R.id.iv_idback);
        mIv_idback.setOnClickListener( this);
        mIv_idfront = (ImageView) findViewById(R.id.iv_idfront);
        mIv_idfront.setOnClickListener( this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.bt_ocr){
            Log.e("****", "ocr onclick");
            if (TextUtils.isEmpty(imgAbase64)) {
                Toast.makeText(OCRZsActivity.this, "请先拍摄身份证人像面", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(imgBbase64)) {
                Toast.makeText(OCRZsActivity.this, "请先拍摄身份证国徽面", Toast.LENGTH_SHORT).show();
                return;
            }
            // Shown before the thread starts and dismissed by the handler whichever message
            // arrives.
            processDialog.setLabel(getString(R.string.cloudwalk_live_identify)).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 向服务器发送请求，进行ocr识别
                    OcrData od = new OcrData();
                    // 专用id
                    od.setAppKey("YOUR_OCR_APP_KEY");
                    od.setFront(imgAbase64);
                    od.setBack(imgBbase64);
                    // The network call runs off the main thread; a null or empty reply is reported
                    // as what 2.
                    String posSt2 = HttpUtils.postRequest(HttpUtils.idCardOcr, od.toJson());
                    Log.e("&&&&", "ocr response length:" + (posSt2 == null ? 0 : posSt2.length()));
                    if (TextUtils.isEmpty(posSt2)) {
                        msg = new Message();
                        msg.what = 2;
                        policeHandler.sendMessage(msg);
                        return;
                    }
                    // res[0] is the status code and res[1] the message; a null result means the
                    // reply could not be read as the common format.
                    String[] res = JsonUtils.getCommonInfoFromJson(posSt2);
                    if (res == null) {
                        processDialog.dismiss();
                        msg = new Message();
                        msg.what = 910044;
                        policeHandler.sendMessage(msg);
                        return;
                    }
                    // Example: status "200" with non-empty data sends what 0 carrying that data
                    // JSON; "200" with empty data sends what 2.
                    if ("200".equals(res[0])) {
                        String dataJsonStr = JsonUtils.getOcrDataFromJson(posSt2);
                        if ("".equals(dataJsonStr)) {
                            msg = new Message();
                            msg.what = 2;
                            policeHandler.sendMessage(msg);
                            return;
                        }
                        msg = new Message();
                        msg.what = 0;
                        Bundle mBundle = new Bundle();
                        mBundle.putString("dataJsonStr", dataJsonStr);
                        msg.setData(mBundle);
                        policeHandler.sendMessage(msg);
                    } else {
                        msg = new Message();
                        Bundle mBundle = new Bundle();
                        mBundle.putString("msg", res[1]);
                        msg.setData(mBundle);
                        // A status such as "500" becomes what 500 with the text under "msg"; the
                        // handler does not read "msg" and shows the same failure dialog.
                        msg.what = Integer.parseInt(res[0]);
                        policeHandler.sendMessage(msg);
                    }
                }
            }).start();
        }
        else if (v.getId()==R.id.iv_idback){
            Log.e("****", "back onclick");
            // Back side uses REQ_CAMERA2, which also selects ocr_flag 0 for the camera.
            startAlertDialog(REQ_CAMERA2);
        }
        else if (v.getId()==R.id.iv_idfront){
            Log.e("****", "front onclick");
            startAlertDialog(REQ_CAMERA1);
        }
    }

    /**
     * No recognition happens here; it only encodes backBitmap to Base64, and a null bitmap leaves
     * imgBbase64 unchanged.
     */
    private void idBackOcr() throws Exception {
        if (backBitmap == null) {
            return;
        }
        imgBbase64 = Bitmap2Base64.bitmapToBase64(backBitmap);

    }

    /**
     * No null check, because setImage returns before calling this when the front photo fails to
     * decode.
     */
    private void idFrontOcr() throws Exception {
        imgAbase64 = Bitmap2Base64.bitmapToBase64(frontBitmap);
    }

    /**
     * Opens the SDK camera rather than a dialog, passing licence, face app id and server; ocr_flag
     * is 1 for the front and 0 for the back.
     */
    public void startAlertDialog(int requestCode) {
        Intent intent = new Intent(this, OcrCameraActivity.class);
        intent.putExtra("LICENCE", MoKeyEngine.licence);
        intent.putExtra("FACEAPPID", MoKeyEngine.faceappid);
        intent.putExtra("BANKSERVER", MoKeyEngine.faceserver);
        if (requestCode == REQ_CAMERA2) {
            intent.putExtra("ocr_flag", 0);//反面
        } else {
            intent.putExtra("ocr_flag", 1);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or any other request code goes straight to super, leaving the
        // earlier photo and path in place.
        if (resultCode == RESULT_OK && (requestCode == REQ_CAMERA1 || requestCode == REQ_CAMERA2)) {
            String path = data.getStringExtra(OcrCameraActivity.FILEPATH_KEY);
            Log.e("url", "code:" + requestCode + ";path:" + path);
            if (requestCode == REQ_CAMERA1) {
                frontUrl = path;
            } else if (requestCode == REQ_CAMERA2) {
                backUrl = path;
            }
            setImage(requestCode, path);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setFrontImg(Bitmap mCameraPhoto, JSONObject cardInfo) {
        frontBitmap = null;
        mIv_idfront.setImageBitmap(frontBitmap);
        frontJb = null;
    }

    private void setBackImg(Bitmap mCameraPhoto, JSONObject cardInfo) {
        backBitmap = null;
        mIv_idback.setImageBitmap(backBitmap);
        backJb = null;
    }

    /**
     * Decodes the captured file for the side given by code, shows its score and preview, then
     * encodes it; a file that decodes to null returns early and changes nothing visible.
     */
    private void setImage(int code, String path) {
        switch (code) {
            case REQ_CAMERA1:
                try {
                    frontBitmap = BitmapFactory.decodeFile(path);
                    if (null == frontBitmap) return;
                    try {
                        String filePath = Util.getDiskCacheDir(getApplicationContext())
                                + File.separator + "takephoto_lastscore.txt"; // 获取分数值
                        FileInputStream fstream = new FileInputStream(new File(filePath));
                        // read() returns only the first byte (0 to 255, or -1 at end of file) and
                        // it is divided by 100: a byte of 87 shows "0.87", an empty file shows
                        // "-0.01".
                        double score = fstream.read() / 100.0;
                        // A missing score file is caught below and only leaves the score text
                        // unchanged; the photo is still shown and encoded.
                        TextView texts = (TextView) findViewById(R.id.txtFront); // 获取到分数之后，改变TextView
                        // 的文字
                        texts.setText(String.format("%.2f", score));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mIv_idfront.setImageBitmap(frontBitmap);
                    frontIDCard = frontBitmap;
                    try {
                        idFrontOcr();
                    } catch (Exception e) {
                        // On encoding failure the bitmap and preview are cleared so the side looks
                        // uncaptured.
                        setFrontImg(null, null);
                        e.printStackTrace();
                    }
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
                break;
            case REQ_CAMERA2:
                try {
                    backBitmap = BitmapFactory.decodeFile(path);
                    if (null == backBitmap) return;
                    try {
                        // Both sides read the same score file, so it holds the score of whichever
                        // capture finished last.
                        String filePath = Util.getDiskCacheDir(getApplicationContext())
                                + File.separator + "takephoto_lastscore.txt"; // 获取分数值
                        FileInputStream fstream = new FileInputStream(new File(filePath));
                        double score = fstream.read() / 100.0;
                        TextView textv = (TextView) findViewById(R.id.txtBack); // 获取到分数之后，改变TextView
                        // 的文字
                        textv.setText(String.format("%.2f", score));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mIv_idback.setImageBitmap(backBitmap);
                    try {
                        idBackOcr();
                    } catch (Exception e) {
                        setBackImg(null, null);
                        e.printStackTrace();
                    }
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Recycling frees the pixel memory of both photos as the activity ends; the fields are
        // nulled so nothing uses the recycled bitmaps.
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
    public void onLeftClick(View v) {
        // The title bar's left button behaves like the system back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller gets no data back.
        finish();
    }
}
