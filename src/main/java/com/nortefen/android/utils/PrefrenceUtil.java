/*
 * Reads the device type that Util.setDeviceType stored under the same file and key; it is 0 until
 * that method has run.
 */
package com.nortefen.android.utils;

import android.content.Context;

public class PrefrenceUtil
{
	public static final String PREF_NAME = "pref_reviewapp";
	public static final String KEY_DEVICE_TYPE = "device_type";

	/** 0 for a phone, 1 for a tablet, as Util.setDeviceType stored it. */
	public static int getDeviceType(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_DEVICE_TYPE, 0);
	}
}
