/*
 * Adds its query to the caller's params map after super(); those keys still go out because
 * RequestTask keeps that same map.
 */
package com.nortefen.android.task;

import android.app.Activity;
import android.text.TextUtils;

import com.teltevel.lib.android.tasks.RequestTask;
import com.teltevel.lib.listeners.BaseResponseListener;

import java.util.HashMap;
import java.util.List;

/** Asks the backend for up to count deals of tagType ("recommended" or "cross-sell") for the keywords. */
public class TagDealListTask extends RequestTask
{
	public TagDealListTask(Activity activity, HashMap<String, String> params, BaseResponseListener listener, String tagType, List<String> keywords, List<String> rankedKeywords, int count)
	{
		super("tag_deals", params, listener);
		params.put("type", tagType);
		// Lists go out comma-joined: keywords ["puzzle", "cards"] become "puzzle,cards", and an
		// empty list gives an empty value.
		params.put("keywords", TextUtils.join(",", keywords));
		params.put("ranked_keywords", TextUtils.join(",", rankedKeywords));
		params.put("count", String.valueOf(count));
	}
}
