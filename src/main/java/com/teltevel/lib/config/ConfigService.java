/*
 * Loads the app.properties asset into a Properties object for the session to read.
 */
package com.teltevel.lib.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigService
{
	/** The app's settings file in assets. */
	public static final String CONFIG_FILE = "app.properties";

	/** The settings shipped with the app, or null when they cannot be read. */
	public static Properties getProperties(Context context)
	{
		try
		{
			InputStream in = context.getAssets().open(CONFIG_FILE);
			try
			{
				Properties properties = new Properties();
				properties.load(in);
				return properties;
			} finally
			{
				// finally closes the stream whether load succeeds or throws.
				in.close();
			}
		} catch (IOException e)
		{
			// A missing file or a failed read gives null, so callers must check for null before
			// reading keys.
			return null;
		}
	}
}
