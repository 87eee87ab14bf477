/*
 * Keeps the sign-in state and the settings read from the properties for the life of the process.
 * Subclasses such as ReviewAppSession override extractFromProperties to read more keys, calling
 * this one first.
 */
package com.teltevel.lib.session;

import android.app.Application;

import com.teltevel.lib.model.User;

import java.util.Properties;

/**
 * The application: holds the signed-in user, the session id, the shared secret and the Flurry key
 * from the settings.
 */
public class Session extends Application
{
	public static final String KEY_FLURRY = "flurry_key";

	private User user;
	private String session_id;
	private String shared_secret;
	private String flurryKey;
	private Properties properties;

	public User get_user()
	{
		return user;
	}

	public void set_user(User user)
	{
		this.user = user;
	}

	public void set_session_id(String session_id)
	{
		this.session_id = session_id;
	}

	public String get_shared_secret()
	{
		return shared_secret;
	}

	public void set_shared_secret(String shared_secret)
	{
		this.shared_secret = shared_secret;
	}

	public String getFlurryKey()
	{
		return flurryKey;
	}

	public void setProperties(Properties properties)
	{
		// Only stores the object; extractFromProperties is what reads values out of a Properties
		// object.
		this.properties = properties;
	}

	public void extractFromProperties(Properties properties)
	{
		// A missing key leaves flurryKey null.
		flurryKey = properties.getProperty(KEY_FLURRY);
	}
}
