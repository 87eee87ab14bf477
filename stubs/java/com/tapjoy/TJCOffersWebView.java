/*
 * Loads the URL as given, fetching no Tapjoy offers.
 */
package com.tapjoy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Stand-in for the Tapjoy SDK's offer page: shows the URL of the extra DISPLAY_AD_URL in a WebView. */
public class TJCOffersWebView extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("DISPLAY_AD_URL"));
	}
}
