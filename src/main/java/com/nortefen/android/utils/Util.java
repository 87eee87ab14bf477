/*
 * Static helpers for the screen size, the title font, the home screen shortcut, package checks and
 * a few intents. setDeviceType writes the value that PrefrenceUtil.getDeviceType reads, through
 * the same file and key.
 */
package com.nortefen.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;

import com.teltevel.lib.R;
import com.teltevel.lib.activities.GenericAuth;

public class Util
{
	/** The title font, made on first use. */
	public static Typeface text_font = null;

	/** Stores 1 for a large or extra-large screen (a tablet), otherwise 0. */
	public static void setDeviceType(Context context)
	{
		// The mask keeps only the size bits, and LARGE and XLARGE are at or above SIZE_LARGE.
		// Example: a NORMAL screen stores 0 and an XLARGE screen stores 1.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int deviceType = size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
		// commit writes at once, so a getDeviceType call right after this sees the new value.
		context.getSharedPreferences(PrefrenceUtil.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(PrefrenceUtil.KEY_DEVICE_TYPE, deviceType).commit();
	}

	public static Typeface getFont(Context context)
	{
		// Made lazily without a lock; two threads arriving together may each create one, and the
		// last assignment stays.
		if (text_font == null)
			text_font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		return text_font;
	}

	/** Asks the launcher for a home screen shortcut to the app; the launcher keeps one only. */
	public static void creteApplicationShortCut(Context context)
	{
		// The shortcut opens GenericAuth, the sign-in entry, with ACTION_MAIN, as a launcher icon
		// would.
		Intent launch = new Intent(context, GenericAuth.class);
		launch.setAction(Intent.ACTION_MAIN);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.app_icon));
		shortcut.putExtra("duplicate", false);
		context.sendBroadcast(shortcut);
	}

	public static boolean isApplicationInstalled(Context context, String packageName)
	{
		if (packageName == null)
			return false;
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// the catch turns that into false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/** Opens the store page of packageName. */
	public static void launch_Url(Context context, String packageName)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	/** Starts an e-mail to the address. */
	public static void sendEmail(Context context, String to)
	{
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to)));
	}

	public static void infoDialog(Context context)
	{
		// The builder needs a context that can show a window, such as an Activity; the null
		// listener just lets OK close the dialog.
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(R.string.info_text)
				.setPositiveButton("OK", null)
				.show();
	}
}
