package com.nortefen.android.dialog;

import android.app.Activity;
import android.content.Intent;

import com.teltevel.lib.R;

/** Lets the user share the app's store page through the apps that can send text. */
public class ShareDialog
{
	public static void showDialog(Activity activity)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, "market://details?id=" + activity.getPackageName()));
		// createChooser makes the user pick an app each time instead of using a default.
		activity.startActivity(Intent.createChooser(share, "Share"));
	}
}
