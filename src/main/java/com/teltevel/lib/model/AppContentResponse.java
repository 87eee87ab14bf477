/*
 * Parses the backend's app content reply into its content object. Keywords, text values and
 * cross-sell slots are then read from it by key. Reads never throw: a missing key gives null or an
 * empty list.
 */
package com.teltevel.lib.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app content document: {"success": true, "content": {...}}. Text that cannot be read gives
 * an empty content.
 */
public class AppContentResponse
{
	public static final String KEY_TAPJOY_APPID = "tapjoy_app_id";
	public static final String KEY_TAG_APPS = "tag_apps";
	public static final String KEY_TAG_APPS_RANKED = "tag_apps_ranked";
	public static final String KEY_TAG_RELATED = "tag_related";
	public static final String KEY_TAG_RELATED_RANKED = "tag_related_ranked";
	public static final String KEY_ALT_CROSS_SELL_SLOTS = "alt_cross_sell_slots";

	private final JSONObject content;

	public AppContentResponse(String responseText)
	{
		JSONObject parsed = null;
		try
		{
			// Null text is parsed as "{}", so it too gives empty content.
			parsed = new JSONObject(responseText == null ? "{}" : responseText).optJSONObject("content");
		} catch (JSONException e)
		{
		}
		// Bad JSON, or a reply without a content object, leaves parsed null, which becomes an
		// empty object here, so content is never null.
		content = parsed == null ? new JSONObject() : parsed;
	}

	/** The text under key, or null when there is none. */
	public String getStringDataByKey(String key)
	{
		return content.optString(key, null);
	}

	/** The keywords under key; empty when there are none. */
	public List<String> getTagList(String key)
	{
		List<String> tags = new ArrayList<String>();
		JSONArray array = content.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++)
		{
			// optString turns entries that are not text into text: ["a", 3] gives "a" and "3".
			tags.add(array.optString(i));
		}
		return tags;
	}

	/** Each {slot, redirect_url, icon_url, title, package_name}, or null when there are none. */
	public JSONArray getAltCrossSellSlots()
	{
		return content.optJSONArray(KEY_ALT_CROSS_SELL_SLOTS);
	}

	@Override
	public String toString()
	{
		return "AppContentResponse " + content.toString();
	}
}
