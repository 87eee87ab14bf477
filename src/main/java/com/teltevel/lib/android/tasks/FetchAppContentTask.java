/*
 * Adds package_name to the caller's params map, which the app_content request then sends, since
 * RequestTask keeps that same map.
 */
package com.teltevel.lib.android.tasks;

import android.app.Activity;

import com.teltevel.lib.listeners.BaseResponseListener;

import java.util.HashMap;

/** Asks the backend for the app content of packageName. */
public class FetchAppContentTask extends RequestTask
{
	public FetchAppContentTask(Activity activity, String packageName, HashMap<String, String> params, BaseResponseListener listener)
	{
		super("app_content", params, listener);
		params.put("package_name", packageName);
	}
}
