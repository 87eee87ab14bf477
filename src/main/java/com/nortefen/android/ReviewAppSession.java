/*
 * Extends Session with the settings this app reads from its properties, and with static slots for
 * the content, deals and keywords loaded while it runs. Instance fields are filled by
 * extractFromProperties. Static fields are written and read through static methods, so any class
 * can reach them without the Application instance. The static values last as long as the process
 * and stay null until set. Getters return the stored lists themselves, not copies.
 */
package com.nortefen.android;

import com.nortefen.android.model.Deal;
import com.nortefen.android.model.Item;
import com.teltevel.lib.model.AppContentResponse;
import com.teltevel.lib.session.Session;
import com.teltevel.lib.util.ContentUtil;

import java.util.List;
import java.util.Properties;

/**
 * The application: the settings from the properties file, and the lists and keywords that
 * ReviewAppActivity loads.
 */
public class ReviewAppSession extends Session
{
	public static final String KEY_APP_NAME = "app_name";
	public static final String KEY_TAPJOY_APP_ID = "tapjoy_app_id";
	public static final String KEY_TAPJOY_SECRET_KEY = "tapjoy_secret_key";
	public static final String KEY_TAPJOY_BANNER = "tapjoy_banner";

	/**
	 * Filled by extractFromProperties; each is null when its key is missing from the properties.
	 */
	private String appName;
	private String tapjoyAppId;
	private String tapJoySecretKey;
	private boolean tapjoyAdEnabled;

	/**
	 * Set in onCreate, so it is null until the application has been created.
	 */
	private static String appPackageName;
	private static AppContentResponse appContent;
	private static ContentUtil.AppType appType;
	private static List<Deal> tag_deals;
	private static List<Deal> related_deals;
	private static List<Deal> tag_embed_deals;
	private static List<Item> tag_embed_items;
	/**
	 * Keyword lists paired with their ranked versions, one pair for the tag deals and one for the
	 * related deals, matching the two keyword arguments of TagDealListTask.
	 */
	private static List<String> tag_deals_keywords;
	private static List<String> tag_deals_ranked_keywords;
	private static List<String> tag_deals_related_keywords;
	private static List<String> tag_deals_related_ranked_keywords;

	@Override
	public void onCreate()
	{
		super.onCreate();
		appPackageName = getPackageName();
	}

	@Override
	public void extractFromProperties(Properties properties)
	{
		// super runs first, so the base settings are read before this app's own keys.
		super.extractFromProperties(properties);
		appName = properties.getProperty(KEY_APP_NAME);
		tapjoyAppId = properties.getProperty(KEY_TAPJOY_APP_ID);
		tapJoySecretKey = properties.getProperty(KEY_TAPJOY_SECRET_KEY);
		// parseBoolean gives true only for "true" in any letter case; a missing key gives false.
		tapjoyAdEnabled = Boolean.parseBoolean(properties.getProperty(KEY_TAPJOY_BANNER));
	}

	public String getAppName()
	{
		return appName;
	}

	public String getTapjoyAppId()
	{
		return tapjoyAppId;
	}

	public String getTapJoySecretKey()
	{
		return tapJoySecretKey;
	}

	public boolean isTapjoyAdEnabled()
	{
		return tapjoyAdEnabled;
	}

	public static String getAppPackageName()
	{
		return appPackageName;
	}

	public static AppContentResponse getAppContent()
	{
		return appContent;
	}

	/**
	 * TapjoyTask reads this content in its constructor, so it must be set before such a task is
	 * made.
	 */
	public static void setAppContent(AppContentResponse appContent)
	{
		ReviewAppSession.appContent = appContent;
	}

	public static void setAppType(ContentUtil.AppType appType)
	{
		ReviewAppSession.appType = appType;
	}

	public static List<Deal> getTag_deals()
	{
		return tag_deals;
	}

	public static void setTag_deals(List<Deal> tag_deals)
	{
		ReviewAppSession.tag_deals = tag_deals;
	}

	public static List<Deal> getRelated_deals()
	{
		return related_deals;
	}

	/**
	 * Writes related_deals, the list that getRelated_deals returns.
	 */
	public static void setTag_deals_related(List<Deal> related_deals)
	{
		ReviewAppSession.related_deals = related_deals;
	}

	public static void setTag_embed_deals(List<Deal> tag_embed_deals)
	{
		ReviewAppSession.tag_embed_deals = tag_embed_deals;
	}

	public static void setTag_embed_items(List<Item> tag_embed_items)
	{
		ReviewAppSession.tag_embed_items = tag_embed_items;
	}

	public static List<String> getTag_deals_keywords()
	{
		return tag_deals_keywords;
	}

	public static void setTag_deals_keywords(List<String> keywords)
	{
		tag_deals_keywords = keywords;
	}

	public static List<String> getTag_deals_ranked_keywords()
	{
		return tag_deals_ranked_keywords;
	}

	public static void setTag_deals_ranked_keywords(List<String> keywords)
	{
		tag_deals_ranked_keywords = keywords;
	}

	public static List<String> getTag_deals_related_keywords()
	{
		return tag_deals_related_keywords;
	}

	public static void setTag_deals_related_keywords(List<String> keywords)
	{
		tag_deals_related_keywords = keywords;
	}

	public static List<String> getTag_deals_related_ranked_keywords()
	{
		return tag_deals_related_ranked_keywords;
	}

	public static void setTag_deals_related_ranked_keywords(List<String> keywords)
	{
		tag_deals_related_ranked_keywords = keywords;
	}
}
