/*
 * Reads and writes strings in one private SharedPreferences file, "data", which both methods open.
 */
package com.teltevel.lib.util;

import android.content.Context;

/** Strings kept for the app: "user_id" (the user as JSON), "session_id", "session_secret". */
public class DataUtil
{
	private static final String PREF_NAME = "data";

	/** The stored string, or "" when there is none. */
	public static String getString(Context context, String key)
	{
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void putString(Context context, String key, String value)
	{
		// commit() writes before it returns, so a getString right after sees the new value.
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
