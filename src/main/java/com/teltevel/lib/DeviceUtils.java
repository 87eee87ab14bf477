/*
 * Tells whether the device's active network is Wi-Fi or mobile and is connected; both checks go
 * through haveConnection.
 */
package com.teltevel.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils
{
	public static boolean haveWifiConnection(Context context)
	{
		return haveConnection(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean haveMobileConnection(Context context)
	{
		return haveConnection(context, ConnectivityManager.TYPE_MOBILE);
	}

	/** True when the active network is of that type and connected. */
	private static boolean haveConnection(Context context, int type)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network counts: while Wi-Fi is active, haveMobileConnection is false
		// even if mobile data is up. With no active network, info is null and the result is false.
		return info != null && info.getType() == type && info.isConnected();
	}
}
