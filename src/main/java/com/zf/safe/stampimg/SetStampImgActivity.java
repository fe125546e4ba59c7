/*
 * Lets the user view, redraw and upload a handwritten stamp image tied to the keyId passed in the
 * launching intent. On creation a worker thread posts a signed request for the stored image, and
 * imgHandler either shows that image and its name or leaves the drawing pad open. The nested
 * PaintView records finger strokes into a cache bitmap. Pressing OK gzips that bitmap, signs its
 * hash, posts it from another worker thread, and reports the result code to
 * MoKeyEngine.StampHandler before finishing.
 */
package com.zf.safe.stampimg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zf.safe.core.MoKeyEngine;
import com.zf.safe.model.GetPinData;
import com.zf.safe.model.SendImgData;
import com.zf.safe.moeky.R;
import com.zf.safe.utils.Bitmap2Base64;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;
import com.zf.safe.utils.MD5Utils;

import java.io.UnsupportedEncodingException;

public class SetStampImgActivity extends Activity {

	// Credentials used to sign requests to the stamp service
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";

	/**
	 * Drawing pad inside frameLayout; the clear button replaces it with a new instance, so
	 * references to it must be re-read each time.
	 */
	private PaintView mView;
	FrameLayout frameLayout;
	private Button btnOk;
	private ImageView imageSign;
	private byte[] handImage;
	private TextView tv_nameValue;
	/**
	 * Identifies the stamp on the server and is part of every request signature.
	 */
	private String keyId;
	/**
	 * Receives the fetch result from initViewData's thread and applies it on the UI thread;
	 * msg.what is the outcome code.
	 */
	private Handler imgHandler;
	/**
	 * Shared by the fetch and upload flows; each flow reassigns it before starting its thread.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by any touch on the pad; selects whether OK uploads the drawn bitmap or the copy stored
	 * in preferences.
	 */
	private boolean isupdate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_stamp_new);
		imageSign = (ImageView) findViewById(R.id.iv_sign);
		tv_nameValue = (TextView) findViewById(R.id.tv_nameValue);
		frameLayout = (FrameLayout) findViewById(R.id.tablet_view);
		mView = new PaintView(this);
		frameLayout.addView(mView);
		keyId = getIntent().getStringExtra("keyId");
		imgHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				progressDialog.cancel();
				if(msg.what == 0){
					String imgData = msg.getData().getString("data");
					String imgName = msg.getData().getString("name");

					// "data" holds Base64 of the already un-gzipped image bytes, so one decode
					// yields a bitmap; the copy makes it mutable ARGB_8888.
					byte[] byte_image = Base64.decode(imgData, Base64.NO_WRAP);

					Bitmap bitmap = BitmapFactory.decodeByteArray(byte_image,
							0, byte_image.length).copy(Bitmap.Config.ARGB_8888, true);

					// The name arrives as Base64 of UTF-8 text and is shown only when non-empty.
					if(imgName != null && !"".equals(imgName)){
						try {
							byte[] signature= Base64.decode(imgName, Base64.NO_WRAP);
							String name = new String(signature, "UTF-8");
							tv_nameValue.setText(name);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					imageSign.setImageBitmap(bitmap);
					// Hiding the pad leaves the fetched image showing; OK then refuses until clear
					// is pressed.
					frameLayout.setVisibility(View.GONE);
				}else if(msg.what == 1){
					Toast.makeText(SetStampImgActivity.this, "加载签章图片失败,请您稍后重试，如果尝试多次都失败后，请您拨打技术支持电话进行咨询。",
							Toast.LENGTH_LONG).show();

					SetStampImgActivity.this.finish();

				}else if(msg.what == 2){
					// Code 2 means the server has no image yet, so only the name is shown and the
					// pad is left open for drawing.
					String imgName = msg.getData().getString("name");
					if(imgName != null && !"".equals(imgName)){
						try {
							byte[] signature= Base64.decode(imgName, Base64.NO_WRAP);
							String name = new String(signature, "UTF-8");
							tv_nameValue.setText(name);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					imageSign.setVisibility(View.GONE);
					mView.requestFocus();

				}else if(msg.what == 3){
					// Server error code 3 gets its own message and closes the screen.
					Toast.makeText(SetStampImgActivity.this, "数据被篡改", Toast.LENGTH_LONG).show();

					SetStampImgActivity.this.finish();

				}else{
					// Any other code, including server codes parsed from the response, shows a
					// generic failure message and closes the screen.
					Toast.makeText(SetStampImgActivity.this, "网络连接失败或后台服务异常，请确保网络连接正常后重新操作，如果多次尝试不成功，请拨打技术咨询电话。",
							Toast.LENGTH_LONG).show();

					SetStampImgActivity.this.finish();

				}
			}

		};
		// Runs after imgHandler exists because the fetch thread posts to it.
		initViewData();
		((Button) findViewById(R.id.tablet_clear))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						imageSign.setVisibility(View.GONE);
						frameLayout.setVisibility(View.VISIBLE);
						// init always sets cacheCanvas, so this is true for any pad and clearing
						// always swaps in a fresh PaintView, which also resets hasLine.
						if (mView.isClear()) {
							Log.e("test clear", "test clear");
							frameLayout.removeAllViews();
							mView = SetStampImgActivity.this.new PaintView(SetStampImgActivity.this);
							frameLayout.addView(mView);
						}
						mView.requestFocus();

					}
				});

		((Button) findViewById(R.id.tablet_cancle))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						SetStampImgActivity.this.finish();
					}
				});
		btnOk = (Button) findViewById(R.id.tablet_ok);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both checks run on the UI thread before any work starts: a fetched image must be
				// cleared first, and a stroke must have reached the length threshold.
				if (imageSign.getVisibility() == View.VISIBLE
						&& frameLayout.getVisibility() == View.GONE) {
					Toast.makeText(SetStampImgActivity.this, "请先清除后再设置新签名",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!mView.isHasLine()) {
					Toast.makeText(SetStampImgActivity.this, "签名内容不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				progressDialog = ProgressDialog.show(SetStampImgActivity.this, "请稍等",
						"正在保存签名图片", false, false);
				new Thread() {
					@Override
					public void run() {
						byte[] stampImgByes = null;
						byte[] stampImgByesOld = null;
						// Either branch leaves gzipped bytes in stampImgByes and raw image bytes
						// in stampImgByesOld, which later steps rely on.
						if(isupdate){
							Bitmap bitmap = SetStampImgActivity.this.mView.getCachebBitmap();
							stampImgByesOld = Bitmap2Base64.bitmapTobytes(bitmap);
							stampImgByes = Bitmap2Base64.GZip(stampImgByesOld);
						}else{
							// Stored value is Base64 of gzipped bytes, so decoding gives the
							// upload form and unGZip gives the raw form.
							SharedPreferences preferences = MoKeyEngine.context
									.getSharedPreferences("user_zf_stamp",
											Context.MODE_PRIVATE);
							String stampImgBase64 = preferences.getString(
									"user_zf_stamp", null);
							byte[] tempStampImgBase64 = Base64.decode(stampImgBase64, Base64.NO_WRAP);
							stampImgByesOld = Bitmap2Base64.unGZip(tempStampImgBase64);
							stampImgByes = tempStampImgBase64;
						}
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putInt("errcode", 0);
						data.putByteArray("stampImg", stampImgByes);
						data.putByteArray("stampImgOld", stampImgByesOld);
						// Defaults to code 1; the server response below overwrites it.
						msg.what = 1;
						msg.setData(data);
						//上传
						SendImgData sendImgData = new SendImgData();
						sendImgData.setAppKey(APP_KEY);
						sendImgData.setKeyId(SetStampImgActivity.this.keyId);
						String stampImg = Base64.encodeToString(stampImgByesOld, Base64.NO_WRAP);
						Log.e("img Str length:", ""+stampImg.length());
						Log.e("img", "img:"+stampImg);
						// The hash covers the raw, uncompressed bytes, while the uploaded file is
						// the gzipped form.
						String imgHash = MD5Utils.getMD5FromBase64Temp(stampImgByesOld);
						sendImgData.setImageHash(imgHash);

						// Signature is MD5 over appKey, image hash, keyId and secret concatenated
						// in that order.
						String sign = MD5Utils.getMD5(APP_KEY+imgHash+SetStampImgActivity.this.keyId+
								APP_SECRET);
						sendImgData.setSign(sign);
						//上传签章信息
						try {
							sendImgData.setImageFile(new String(org.apache.commons.codec.binary.Base64.encodeBase64(stampImgByes),"UTF-8"));
							Log.e("^^^^",new String(org.apache.commons.codec.binary.Base64.encodeBase64(stampImgByes),"UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Blocking call; it runs on this worker thread, never the UI thread.
						String response = HttpUtils.postRequest(HttpUtils.sendImgURL,sendImgData.toJson());
						SetStampImgActivity.this.progressDialog.cancel();
						// An empty or null response maps to 1, "200" to 0, and any other code is
						// parsed as an integer and passed on unchanged.
						if(response==null || response.equals("")){
							msg.what = 1;
						}else{
							String errCode = JsonUtils.getErrorCodeFromJson(response);
							if (errCode.equals("200")) {
								msg.what = 0;
							} else {
								msg.what = Integer.parseInt(errCode);
							}
						}
						// Result goes to the engine's handler rather than imgHandler, so the
						// caller learns the outcome after this screen finishes.
						MoKeyEngine.StampHandler.sendMessage(msg);

						SetStampImgActivity.this.finish();
					}

				}.start();
			}
		});
	}

	/**
	 * Shows a non-cancelable progress dialog and fetches the stored image on a new thread;
	 * imgHandler cancels the dialog when any outcome arrives.
	 */
	private void initViewData() {
		progressDialog = ProgressDialog.show(SetStampImgActivity.this, "请稍等",
				"正在获取签名图片", false, false);
		new Thread (
				new Runnable() {
					@Override
					public void run() {
						GetPinData requestData = new GetPinData();
						requestData.setAppKey(APP_KEY);
						requestData.setKeyId(keyId);
						// Fetch signature omits the hash: MD5 of appKey, keyId and secret.
						String sign = MD5Utils.getMD5(APP_KEY + keyId+ APP_SECRET);
						requestData.setSign(sign);
						String response = HttpUtils.postRequest(HttpUtils.getImgURL,requestData.toJson());
						Message msg = new Message();
						if(response == null || response.equals("")){
							msg.what =1;
							SetStampImgActivity.this.imgHandler.sendMessage(msg);
						}else {
							// Index 0 is the response code, 1 the image data and 2 its hash.
							String responseData[] = JsonUtils.getDataFromJson(response, 2);
							if ("200".equals(responseData[0])) {
								String imgData = responseData[1];
								String imgHash = responseData[2];
								String keyID = JsonUtils.getNameFromImageJsonData(response);
								Log.e("&*&*","&*&*"+keyID);
								// An empty image field sends code 2 with only the name.
								if(imgData ==null || "".equals(imgData)){
									Bundle data = new Bundle();
									data.putString("name", keyID);
									msg.what = 2;
									msg.setData(data);
									SetStampImgActivity.this.imgHandler.sendMessage(msg);
									return;
								}

								// The server sends Base64 of gzipped bytes; these are decoded,
								// unzipped and re-encoded as Base64 so the raw image can travel as
								// a Bundle string.
								byte[] tempImgData = Base64.decode(imgData, Base64.NO_WRAP);
								byte[] stampImage = Bitmap2Base64.unGZip(tempImgData);
								String base64DecodeImg = "";
								try {
									base64DecodeImg = new String(org.apache.commons.codec.binary.Base64.encodeBase64(stampImage),"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								Bundle data = new Bundle();
								data.putString("data", base64DecodeImg);
								data.putString("name", keyID);
								msg.what = 0;
								msg.setData(data);
								SetStampImgActivity.this.imgHandler.sendMessage(msg);
							}else{
								// Non-200 codes become msg.what directly, so imgHandler's branch
								// depends on the server's number.
								Bundle data = new Bundle();
								data.putString("msg", responseData[1]);
								msg.setData(data);
								msg.what = Integer.parseInt(responseData[0]);
								SetStampImgActivity.this.imgHandler.sendMessage(msg);
							}
						}
					}
				}
		).start();
	}

	/**
	 * Finger-drawing surface: the stroke in progress lives in path and is committed to
	 * cachebBitmap when the finger lifts.
	 */
	class PaintView extends View {
		private float cur_x, cur_y;
		// 分别为绘制的path 画笔以及画布
		private Paint paint;
		private Canvas cacheCanvas;
		private Bitmap cachebBitmap;
		private Path path;
		/**
		 * True once any single stroke has measured over 70; it is never set back to false within
		 * one instance.
		 */
		private boolean hasLine;

		public Bitmap getCachebBitmap() {
			return cachebBitmap;
		}

		public PaintView(Context context) {
			super(context);
			init();
		}

		public boolean isHasLine() {
			return hasLine;
		}

		public void setHasLine(boolean hasLine) {
			this.hasLine = hasLine;
		}

		private void init() {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(8);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			path = new Path();
			// Starts at 10x10 white; onSizeChanged enlarges it once the view is laid out.
			cachebBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cachebBitmap);
			cacheCanvas.drawColor(Color.WHITE);
			hasLine = false;

		}

		public void clear() {
		}

		public boolean isClear() {
			if (cacheCanvas != null) {
				return true;
			}
			return false;
		}

		/**
		 * Draws committed strokes, then the stroke still being drawn on top.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(cachebBitmap, 0, 0, null);
			canvas.drawPath(path, paint);
		}

		/**
		 * Grows the cache to cover the new size and never shrinks it, copying old content to the
		 * top-left; for example, 10x10 becomes 720x400 with only the copied 10x10 corner keeping
		 * the white fill.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			int curW = cachebBitmap != null ? cachebBitmap.getWidth() : 0;
			int curH = cachebBitmap != null ? cachebBitmap.getHeight() : 0;
			if (curW >= w && curH >= h) {
				return;
			}

			if (curW < w) {
				curW = w;
			}
			if (curH < h) {
				curH = h;
			}

			Bitmap newBitmap = Bitmap.createBitmap(curW, curH,
					Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			if (cachebBitmap != null) {
				newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
			}
			cachebBitmap = newBitmap;
			cacheCanvas = newCanvas;
		}

		/**
		 * Returning true keeps receiving MOVE and UP after DOWN.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			float x = event.getX();
			float y = event.getY();
			isupdate = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.e("^^^", "down");
				cur_x = x;
				cur_y = y;
				path.moveTo(cur_x, cur_y);
				break;
			case MotionEvent.ACTION_MOVE:
				Log.e("^^^", "move");
				// The previous touch point is the control point and the new point the end, which
				// smooths the line between samples.
				path.quadTo(cur_x, cur_y, x, y);
				cur_x = x;
				cur_y = y;
				// forceClosed counts the return to the stroke start, so a straight 40-pixel drag
				// measures about 80 and sets hasLine.
				PathMeasure pathMeasure = new PathMeasure(path, true);
				Log.e("length", "size:" + pathMeasure.getLength());
				if (pathMeasure.getLength() > 70) {
					hasLine = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				Log.e("^^^", "up");
				// Committing then resetting means later measurements cover only the next stroke.
				cacheCanvas.drawPath(path, paint);
				path.reset();
				break;
			}
			invalidate();
			return true;

		}

	}

}
