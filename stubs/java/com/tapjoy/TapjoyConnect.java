package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

/**
 * Stand-in for the Tapjoy SDK's connection, with only the calls the app makes. It contacts no ad
 * service: a display ad is a plain placeholder view, a solid colour, whose tag is its click URL (a
 * page that names the app id and user it was made for).
 */
public class TapjoyConnect
{
	private static TapjoyConnect instance = null;

	private final Context context;
	private final String appId;
	private String userId;
	private String bannerAdSize;
	private boolean bannerAdAutoRefresh;

	private TapjoyConnect(Context context, String appId)
	{
		this.context = context;
		this.appId = appId;
	}

	/**
	 * The secret key is ignored, unlike the Tapjoy SDK, which authenticates with it.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		instance = new TapjoyConnect(context, appId);
	}

	/** Null until requestTapjoyConnect has been called. */
	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public void setUserID(String userId)
	{
		this.userId = userId;
	}

	public void setBannerAdSize(String bannerAdSize)
	{
		this.bannerAdSize = bannerAdSize;
	}

	public void enableBannerAdAutoRefresh(boolean enable)
	{
		bannerAdAutoRefresh = enable;
	}

	/**
	 * Answers at once and never fails, unlike the SDK's network request.
	 */
	public void getDisplayAd(TapjoyDisplayAdNotifier notifier)
	{
		View adView = new View(context);
		adView.setBackgroundColor(Color.rgb(0xF2, 0xC1, 0x2E));
		adView.setTag("data:text/html,"
				+ Uri.encode("<p>Ad " + bannerAdSize + " for app " + appId + ", user " + userId + "</p>"));
		notifier.getDisplayAdResponse(adView);
	}
}
