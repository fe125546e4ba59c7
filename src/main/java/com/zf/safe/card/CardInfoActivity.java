/*
 * Shows the identity-card fields that OCR read, lets the user correct the name, number and
 * validity period, and then posts them with the captured best face to the compare service on a
 * background thread. initData fills the views and the static bestFace from the launching Intent's
 * "bundle" extra. The confirm button checks the input and asks for confirmation before the worker
 * starts. Outcomes that yield a parsed response go to MoKeyEngine.OCRHandler and the activity
 * finishes. An empty response or an unreadable face goes to the local compareHandler, which closes
 * the progress dialog and shows a toast.
 */
package com.zf.safe.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cloudwalk.libproject.util.ToasterUtil;

import com.zf.safe.core.MoKeyEngine;
import com.zf.safe.model.CompareData;
import com.zf.safe.moeky.R;
import com.zf.safe.utils.DialogUtil;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;

import org.json.JSONObject;

public class CardInfoActivity extends Activity {
    private ImageView mFaceImageIV;
    private EditText mNameTV;
    private TextView mSexTV;
    private TextView mNationTV;
    private TextView mBirthDayTV;
    private TextView mAddressTV;
    private EditText mIdCardCodTV;
    private TextView mOfficeTV;
    private EditText mValidTV;
    private TextView tv_confirm;
    /**
     * name and number are filled from the edit fields on each confirm click and read by the
     * compare thread, so they must be set before that thread starts.
     */
    private String name = "";
    private String ocrName = "";       //ocr读取的姓名
    private String number = "";        //身份证号

    private String frontUrlStr;
    private String backUrlStr;

    /**
     * Shared across screens: OCRFacePlusActivity assigns frontBase64Str and backBase64Str before
     * starting this screen, and initData resets and refills bestFace and bestFaceBase64Str.
     */
    public static String frontBase64Str;
    public static String backBase64Str;
    public static String bestFaceBase64Str;
    public static byte[] bestFace;

    private Bitmap frontIDCard = null;

    private ImageView iv_card_image_front;
    private ImageView iv_card_iamge_back;

    private ProgressDialog processDialog;
    private float getScore = -1;
    private float maxScore = -1;
    private float minScore = -1;
    private String use = "0";

    /**
     * Each send creates a new Message and stores it here before handing it to a handler.
     */
    private Message msg = null;
    private Handler compareHandler = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_info);
        mFaceImageIV = findViewById(R.id.iv_face_image);
        mNameTV = findViewById(R.id.et_name);
        mSexTV = findViewById(R.id.tv_sex);
        mNationTV = findViewById(R.id.tv_nation);
        mBirthDayTV = findViewById(R.id.tv_birthday);
        mAddressTV = findViewById(R.id.tv_address);
        mIdCardCodTV = findViewById(R.id.et_idcard_code);
        mOfficeTV = findViewById(R.id.tv_office);
        mValidTV = findViewById(R.id.tv_valid_date);
        tv_confirm = findViewById(R.id.tv_confirm);
        iv_card_image_front = findViewById(R.id.iv_card_image_front);
        iv_card_iamge_back = findViewById(R.id.iv_back_full_image);

        // initData writes into the views, so it must run after every findViewById above.
        initData();

        // Handles the empty-response case (what 2) and an unreadable best face (what 3) from the
        // compare thread; every other outcome goes to MoKeyEngine.OCRHandler instead.
        compareHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // On the paths that reach this handler (what 2 and 3) the worker has not closed
                // the progress dialog, so it is closed here before the toast.
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.dismiss();
                }
                if (msg.what == 2){
                    ToasterUtil.showToast(CardInfoActivity.this, null, "网络异常，请重试。");
                    return;
                }
                if (msg.what == 3){
                    ToasterUtil.showToast(CardInfoActivity.this, null, "人脸图像无效，请重新识别。");
                    return;
                }

            }
        };

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read at click time, so manual edits replace the values initData
                // copied from the OCR result.
                name = mNameTV.getText().toString();
                if(TextUtils.isEmpty(name)){
                    DialogUtil.showDialog(CardInfoActivity.this, "提示", "姓名不能为空");
                    return;
                }
                number = mIdCardCodTV.getText().toString();
                if(TextUtils.isEmpty(number)){
                    DialogUtil.showDialog(CardInfoActivity.this, "提示", "身份证号不能为空");
                    return;
                }
                // A number typed with a trailing lowercase x is sent with an uppercase X.
                number = (number.toUpperCase());            //防止身份证号中　x字母小写
                // checkValidDate only proves the length, a dash and two split parts; the split
                // below relies on that last rule.
                if (!checkValidDate(mValidTV.getText().toString())){
                    DialogUtil.showDialog(CardInfoActivity.this, "提示", "请按规定格式输入身份证有效期,例如20180101-20190101");
                    return;
                }
                // For "20180101-20190101" this gives ["20180101", "20190101"]; only indexes 0 and
                // 1 are read, so any extra parts are ignored.
                final String[] validDateArray = mValidTV.getText().toString().trim().split("-");
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(CardInfoActivity.this, AlertDialog.THEME_HOLO_LIGHT );
                confirmBuilder.setTitle("检查扫描信息").setCancelable(false).setMessage("请检查扫描得到的姓名和身份证号是否正确，不正确时请手动修改。")
                        .setPositiveButton("完成",null)
                        .setNegativeButton("取消",null)
                ;
                final AlertDialog alertDialog = confirmBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();

                // Listeners are replaced after show() because getButton returns buttons only once
                // the dialog exists; replacing them also stops the automatic dismiss, so each
                // handler calls dismiss itself.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        // The progress dialog cannot be cancelled by the user; it is closed by
                        // compareHandler for what 2 and 3, or by the worker on the other paths.
                        processDialog = ProgressDialog.show(CardInfoActivity.this, "请稍等", "正在对比...", false, false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // bestFace is decoded here only to check that the image is
                                // readable; the request sends bestFaceBase64Str. If it is missing
                                // or unreadable the handler closes the progress dialog and says so.
                                Bitmap faceBmp = bestFace == null ? null : BitmapFactory.decodeByteArray(bestFace, 0, bestFace.length);
                                if (faceBmp == null) {
                                    compareHandler.sendEmptyMessage(3);
                                    return;
                                }
                                CompareData compareData = new CompareData();
                                compareData.setAppKey("YOUR_APP_KEY");
                                compareData.setName(name);
                                compareData.setNumber(number);
                                compareData.setEffDate(validDateArray[0]);
                                compareData.setExpDate(validDateArray[1]);
                                compareData.setBestFace(bestFaceBase64Str);

                                // postRequest blocks this worker; a null or empty reply becomes
                                // what 2, the network-error toast.
                                String compareResponse = HttpUtils.postRequest(HttpUtils.compare, compareData.toJson());
                                Log.e("****","compareResponse:" + compareResponse);
                                if (TextUtils.isEmpty(compareResponse)){
                                    msg = new Message();
                                    msg.what = 2;
                                    compareHandler.sendMessage(msg);
                                    return;
                                }
                                // Index 0 is used as the result code and index 1 as the message;
                                // when parsing yields null, code 910044 goes to OCRHandler and the
                                // dialog is closed here, since compareHandler gets nothing on this
                                // path.
                                String[] commonInfoFromJson = JsonUtils.getCommonInfoFromJson(compareResponse);
                                if(commonInfoFromJson == null){
                                    processDialog.cancel();
                                    msg = new Message();
                                    msg.what = 910044;
                                    MoKeyEngine.OCRHandler.sendMessage(msg);
                                    return;
                                }
                                String resultCode = commonInfoFromJson[0];
                                if (processDialog != null && processDialog.isShowing()) {
                                    processDialog.dismiss();
                                }
                                // On "200", OCRHandler receives what 0 with the confirmed name and
                                // card number under "name" and "cardno".
                                if ("200".equals(resultCode)) {
                                    msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", name);
                                    bundle.putString("cardno", number);
                                    msg.what = 0;
                                    msg.setData(bundle);
                                    MoKeyEngine.OCRHandler.sendMessage(msg);
                                    finish();
                                } else {
                                    Bundle bundle = new Bundle();

                                    bundle.putString("msg", commonInfoFromJson[1]);
                                    msg = new Message();
                                    // The server code becomes the message code, so a reply code
                                    // "500" arrives at OCRHandler as what 500, with the server
                                    // message under "msg".
                                    msg.what = Integer.parseInt(resultCode);
                                    msg.setData(bundle);
                                    MoKeyEngine.OCRHandler.sendMessage(msg);
                                    finish();
                                }
                            }
                        }).start();

                    }
                });

            }
        });

    }

    /**
     * Loads everything from the Intent's "bundle" extra. Any exception is caught and logged, so
     * the steps before it keep their effect and the later ones are skipped.
     */
    private void initData() {
        // the face of an earlier screen is not carried over
        bestFace = null;
        bestFaceBase64Str = null;
        try{
            Intent intent = getIntent();
            Bundle bundle = intent.getBundleExtra("bundle");
            String jsonStr = bundle.getString("jsonData");
            bestFaceBase64Str = bundle.getString("bestFace");
            frontUrlStr = bundle.getString("front");
            backUrlStr = bundle.getString("back");
            // "front" and "back" are file paths written by OCRFacePlusActivity, decoded here only
            // for display.
            Bitmap frontDrawable = BitmapFactory.decodeFile(frontUrlStr);
            iv_card_image_front.setImageBitmap(frontDrawable);
            frontIDCard = frontDrawable;

            Bitmap backDrawable = BitmapFactory.decodeFile(backUrlStr);
            iv_card_iamge_back.setImageBitmap(backDrawable);

            // optString returns "" for a missing key, so absent fields show empty, and with both
            // validity dates missing the validity field shows just "-".
            JSONObject jsonObject = new JSONObject(jsonStr);
            String faceImage = jsonObject.optString("face");
            String name = jsonObject.optString("name");
            String sex = jsonObject.optString("sex");
            String natioin = jsonObject.optString("folk");
            String birth = jsonObject.optString("birthday");
            String address = jsonObject.optString("address");
            String idcardNo = jsonObject.optString("cardno");
            String office = jsonObject.optString("authority");
            String valiStartTime = jsonObject.optString("validdate1");
            String valiEndTime = jsonObject.optString("validdate2");
            mNameTV.setText(name);
            mSexTV.setText(sex);
            mNationTV.setText(natioin);
            mBirthDayTV.setText(birth);
            mAddressTV.setText(address);
            mIdCardCodTV.setText(idcardNo);
            mOfficeTV.setText(office);
            // validdate1 "20180101" and validdate2 "20190101" give "20180101-20190101", the format
            // checkValidDate accepts.
            mValidTV.setText(valiStartTime + "-" + valiEndTime);

            //人脸处理

            byte[] bytes = Base64.decode(faceImage, Base64.NO_WRAP);
            Bitmap faceDrawable = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            mFaceImageIV.setImageBitmap(faceDrawable);
            // bestFace is filled only when every earlier step succeeds; if something throws first,
            // it stays null.
            bestFace = Base64.decode(bestFaceBase64Str, Base64.NO_WRAP);

            // The local variable name shadows the field, so this. is needed to keep the OCR name
            // and number in the fields.
            this.name = name;
            this.ocrName = name;
            this.number = idcardNo ;

        }catch (Exception e ){
            e.printStackTrace();
        }

    }


    /**
     * Returns true only for a non-null string of at least 10 characters that contains a dash and
     * splits into two or more parts. "2018010101-" has 11 characters but split drops the trailing
     * empty part, leaving one part, so it fails.
     */
    private boolean checkValidDate(String s){
        if (s == null) {
            return false;
        }
        // "20180101-" has 9 characters and is rejected here.
        if (s.length() < 10 ){
            return false;
        }
        else if (!s.contains("-")){
            return false;
        }
        // both start and end date are read from the split later
        if (s.trim().split("-").length < 2) {
            return false;
        }
        return true;
    }
}
