/*
 * Sends a request on the tapjoy/offers path, with app_id taken from the app content that
 * ReviewAppSession holds.
 */
package com.nortefen.android.task;

import android.app.Activity;

import com.nortefen.android.ReviewAppSession;
import com.teltevel.lib.android.tasks.RequestTask;
import com.teltevel.lib.listeners.BaseResponseListener;
import com.teltevel.lib.model.AppContentResponse;

import java.util.HashMap;

/** Asks Tapjoy's offer service for the offers of the Tapjoy app id in the app content. */
public class TapjoyTask extends RequestTask
{
	public TapjoyTask(Activity activity, HashMap<String, String> params, BaseResponseListener listener)
	{
		super("tapjoy/offers", params, listener);
		// getAppContent is null until ReviewAppSession.setAppContent runs, so that call must come
		// first; a content without the key puts null into params.
		params.put("app_id", ReviewAppSession.getAppContent().getStringDataByKey(AppContentResponse.KEY_TAPJOY_APPID));
	}
}
