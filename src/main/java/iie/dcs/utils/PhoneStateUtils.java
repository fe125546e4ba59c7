/*
 * Static helpers that query the device and the app through a Context's system services, package
 * manager and settings. They cover download-manager state, device identifiers, the MAC address,
 * MD5 hashing, screen size, version name, NFC, running services, and showing and hiding the soft
 * keyboard. The identifier path chains getDeviceUniqueID through getMacAddress into
 * getMessageDigest, and showDownloadSetting checks intentAvailable before launching. The keyboard
 * helpers act after a delay on a Timer thread.
 */
package iie.dcs.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class PhoneStateUtils
{
	/**
	 * 下载管理器是否处于可用状态
	 * @param context
	 * @return
	 */
	public static boolean canDownloadState(Context context)
	{
	    try
		{
			@SuppressWarnings("deprecation")
			int state = context.getPackageManager()
						       .getApplicationEnabledSetting(
						    		   "com.android.providers.downloads");
			// Only the three disabled states count as unavailable, so the default and enabled
			// states return true. Any exception, such as the package not being installed, returns
			// false.
			return (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
					state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
					state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
	    }
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 设备标识号:ANDROID_ID:SERIAL号
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceID(Context context)
	{
		// String concatenation turns a null part into the text "null", so the result always has
		// the form "x:y".
		return Settings.Secure.getString(context.getContentResolver(), 
               Settings.Secure.ANDROID_ID) + ":" + Build.SERIAL;
	}
	
	// 设备唯一标识:依次尝试SERIAL号、ANDROID_ID、MAC地址,取其MD5值
    public static String getDeviceUniqueID(Context context)
    {
        String deviceId = "";
        // Each fallback runs only while the previous source gave nothing usable, so the first
        // usable value among serial, ANDROID_ID, the Wi-Fi MAC and the wlan0 file wins.
        if (TextUtils.isEmpty(deviceId))
        {
            deviceId = Build.SERIAL;
        }
        if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, Build.UNKNOWN))
        {
            deviceId =
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(deviceId))
        {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            deviceId = wifiInfo.getMacAddress();
        }
        // WifiManager返回的占位MAC地址无效,改为读取网卡文件
        if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId,"02:00:00:00:00:00"))
        {
            deviceId = getMacAddress();
        }
        // The chosen value is hashed and returned as hex text, or as "" if every source came back
        // empty.
        return getMessageDigest(deviceId);
    }
	
	// 获取mac地址
	public static String getMacAddress()
	{
		String macSerial = new String();
		String str = "";
		try
		{
			// Reads the MAC address from the wlan0 interface file by running cat in a child
			// process and reading its output.
			Process pp = Runtime.getRuntime().exec(
					"cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			// Returns the first output line, trimmed. If the process prints nothing the method
			// returns null, while an IOException falls through to the empty string.
			for (; null != str;)
			{
				str = input.readLine();
				if (str != null)
				{
					return str.trim();
				}
			}
			return null;
		} catch (IOException ex)
		{
			// 赋予默认值
			Log.e("PhoneStateUtils", "mac地址获取失败", ex);
		}
		return macSerial;
	}
	
	/**
	 * MD5值计算
	 * 
	 * @param text
	 * @return MD5结果
	 */
	public static String getMessageDigest(String text)
	{
		// Empty or null text gives "" without hashing; null is returned only when MD5 is
		// unavailable.
		if (TextUtils.isEmpty(text))
			return "";
		MessageDigest messageDigest;
		try
		{
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex)
		{
			Log.e("PhoneStateUtils", "算法获取失败", ex);
			return null;
		}
		// getBytes uses the platform default charset, so non-ASCII text is hashed in that
		// encoding.
		byte[] bytes = text.getBytes();
		messageDigest.update(bytes, 0, bytes.length);
		return StringUtils.bytes2HexString(messageDigest.digest());
	}
	
	/**
	 * 获得手机的屏幕的长度和宽度，单位px
	 * 
	 * @param context
	 *            上下文
	 * @return int[] 数组中：width:索引0；height:索引1
	 */
	public static int[] getScreenSize(Context context)
	{
		WindowManager manager = (WindowManager) 
				context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills the fresh metrics object from the default display of the window service.
		manager.getDefaultDisplay().getMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
	
	/**
	 * 获取本APP的版本名称
	 * 
	 * @param context
	 * @return 版本名称
	 */
	public static String getVersionName(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(
			context.getPackageName(), 0);
			// Any failure, including a missing package, yields null.
			return packageInfo.versionName;
		} 
		catch (Exception ex)
		{
		}
		return null;
	}
	
	/**
	 * 判断设备内是否有已开启的NFC
	 * @param context
	 * @return
	 */
	public static boolean hasNfc(Context context) 
	{
		NfcManager manager = (NfcManager) 
				context.getSystemService(Context.NFC_SERVICE);
		NfcAdapter adapter = manager.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without NFC hardware, so both an absent
		// adapter and a disabled one give false.
		return (adapter != null && adapter.isEnabled());
	}
	
	/**
	 * 隐藏键盘
	 * 
	 * @param context
	 * @param view 
	 */
	public static void hideSoftKeyboard(final Context context, final View view)
	{
		// Runs 200 ms later on the Timer's own thread, not on the caller's; the context and the
		// view are captured by the task.
		new Timer().schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				InputMethodManager imm = 
						(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the input method first, then asks it to hide for the view's window
				// token.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
			}
			
		}, 200);
	}
	
	/**
	 * Intent 是否可以被目标应用接收
	 * @param context
	 * @param intent
	 * @return
	 */
	private static boolean intentAvailable(Context context, Intent intent)
	{
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
		
		// MATCH_DEFAULT_ONLY limits results to activities that accept the default category,
		// matching how startActivity resolves an implicit intent.
		return list.size() > 0;
	}
	
	/**
	 * 判断服务是否开启
	 * @return
	 */
	public static boolean isWorked(Context context, String ServiceName)
	{
		ActivityManager myManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) myManager
				.getRunningServices(1000);
		// Compares the class name of each of up to 1000 running services for an exact match, so
		// ServiceName must be the fully qualified class name.
		for (int i = 0; i < runningService.size(); i++)
		{
			if (runningService.get(i).service.getClassName().toString()
					.equals(ServiceName))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 提示下载管理器设置
	 */
	@SuppressWarnings("deprecation")
	public static void showDownloadSetting(Activity activity)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + "com.android.providers.downloads");
		intent.setData(uri);
		
		// Launching only when some activity resolves the intent avoids an
		// ActivityNotFoundException; when none does, nothing happens.
		if (intentAvailable(activity, intent))
		{
			activity.startActivity(intent);
		}
	}
	
	/**
	 * 显示软键盘
	 * 
	 */
	public static void showSoftKeyboard(final Context context)
	{
		// Same delayed pattern as hideSoftKeyboard but with 300 ms; toggleSoftInput shows the
		// keyboard if it is hidden and hides it if it is shown.
		new Timer().schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				InputMethodManager inputMethodManager = 
					(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 300);
	}
}
