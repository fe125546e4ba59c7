/*
 * Wraps one private SharedPreferences file, named by SETTING, behind static typed put, get, clear
 * and remove helpers. Each call looks the file up again from the given Context, so this class
 * keeps no cached state, and a key written by one helper is seen by every other. Writers open an
 * Editor, make one change and commit it before returning.
 */
package com.zf.safe.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {

	/**
	 * Every helper opens this file name; changing it points all reads and writes at a different
	 * store, one that starts without the old keys.
	 */
	public static final String SETTING = "share_data";

	/**
	 * commit() writes to storage on the calling thread before returning, so a get right afterwards
	 * sees the value; its boolean success result is not passed back to the caller.
	 */
	public static void putLongValue(Context context, String key, long value) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void putIntValue(Context context, String key, int value) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putStringValue(Context context, String key, String value) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putString(key, value);
		editor.commit();

	}

	public static void putBooleanValue(Context context, String key,
			boolean value) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Returns defValue when the key is absent; if the key holds a value of another type, such as
	 * one stored with putStringValue, SharedPreferences throws ClassCastException instead.
	 */
	public static long getLongValue(Context context, String key, long defValue) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		return pre.getLong(key, defValue);
	}

	public static int getIntValue(Context context, String key, int defValue) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		return pre.getInt(key, defValue);
	}

	public static boolean getBooleanValue(Context context, String key,
			boolean defValue) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		return pre.getBoolean(key, defValue);
	}

	public static String getStringValue(Context context, String key,
			String defValue) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		return pre.getString(key, defValue);
	}

	/**
	 * Removes every key in this one file only, leaving other preference files of the app alone,
	 * and commits at once.
	 */
	public static void clear(Context context) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.clear();
		editor.commit();
	}

	public static void remove(Context context, String key) {
		SharedPreferences pre = context.getSharedPreferences(SETTING,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.remove(key);
		editor.commit();
	}
}
