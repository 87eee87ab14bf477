package com.tapjoy;

import android.view.View;

/** Stand-in for the Tapjoy SDK: receives the answer to TapjoyConnect.getDisplayAd. */
public interface TapjoyDisplayAdNotifier
{
	void getDisplayAdResponse(View adView);

	void getDisplayAdResponseFailed(String error);
}
