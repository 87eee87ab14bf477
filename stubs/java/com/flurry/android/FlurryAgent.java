/*
 * Sessions, page views and events stay in memory here; the Flurry SDK reports them to its
 * analytics service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, with only the calls the app makes. It sends nothing: it
 * keeps what it is given in the public fields below, where a reader can see it, and writes each call
 * to the log under the tag "FlurryAgent".
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static class Event
	{
		public final String name;
		public final Map<String, String> params;

		Event(String name, Map<String, String> params)
		{
			this.name = name;
			this.params = params;
		}
	}

	/** The API key of the last session started. */
	public static volatile String apiKey;
	/** Sessions started less sessions ended. */
	public static volatile int openSessions;
	public static volatile int pageViews;
	public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

	private FlurryAgent()
	{
	}

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		FlurryAgent.apiKey = apiKey;
		openSessions++;
		Log.i(TAG, "session started, key " + apiKey);
	}

	public static synchronized void onEndSession(Context context)
	{
		openSessions--;
		Log.i(TAG, "session ended");
	}

	public static synchronized void onPageView()
	{
		pageViews++;
	}

	public static void logEvent(String eventName, Map<String, String> parameters)
	{
		events.add(new Event(eventName, new HashMap<String, String>(parameters)));
		Log.i(TAG, "event " + eventName + " " + parameters);
	}
}
