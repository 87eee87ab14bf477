/*
 * Shared helpers that run the app under Robolectric against the backend. start goes through
 * GenericAuth into ReviewAppActivity, and startLoaded also waits for the list and the saved app
 * content. waitFor is how every test lets time pass. offline cuts the network for later starts,
 * and backendEvents and logged read back what the backend's logging URL recorded for this device.
 */
package com.nortefen.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.nortefen.android.model.Deal;
import com.teltevel.lib.Constants;
import com.teltevel.lib.activities.GenericAuth;
import com.teltevel.lib.helpers.ServerHelper;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as its host would, against the stubs/ backend. */
public class TestApp
{
	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		// 200 rounds of a real 50 ms sleep, which gives request threads time, plus 50 ms of looper
		// time: about ten seconds.
		for (int i = 0; i < 200; i++)
		{
			if (condition.call())
				return true;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// One last check after the final round, so a condition met during it still counts.
		return condition.call();
	}

	/** Launches GenericAuth and follows it into ReviewAppActivity. */
	public static ActivityController<ReviewAppActivity> start() throws Exception
	{
		final GenericAuth auth = Robolectric.buildActivity(GenericAuth.class).setup().get();
		// The array lets the lambda keep the intent it found; the wait stops as soon as
		// GenericAuth has started something.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(auth).getNextStartedActivity()) != null);
		assertNotNull("GenericAuth opened nothing", next[0]);
		return Robolectric.buildActivity(ReviewAppActivity.class, next[0]).setup();
	}

	/** Starts the app and waits until the list and the app content have arrived. */
	public static ActivityController<ReviewAppActivity> startLoaded() throws Exception
	{
		ActivityController<ReviewAppActivity> controller = start();
		final ReviewAppActivity activity = controller.get();
		// Waiting for the file means the app content response has been saved, not only that the
		// list has arrived.
		waitFor(() -> ((ListView) activity.findViewById(com.teltevel.lib.R.id.app_list)).getAdapter() != null
				&& activity.getFileStreamPath("mobile_content_greatgame_apps.json").exists());
		return controller;
	}

	public static List<String> titles(ListView list)
	{
		List<String> titles = new ArrayList<String>();
		// Gives an empty list when there is no adapter; each item is read as a Deal.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			titles.add(((Deal) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	public static void offline()
	{
		Context context = RuntimeEnvironment.getApplication();
		// With no active network info, the app counts as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** What the backend's logging URL has recorded. */
	public static JSONArray backendEvents() throws Exception
	{
		InputStream in = new URL(Constants.SERVER_URL + "events").openStream();
		try
		{
			// With \A as the delimiter, next() returns the whole stream as one token.
			return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally
		{
			in.close();
		}
	}

	/** The fields of the backend's latest logged event from this device that carries the event. */
	public static JSONObject logged(String event) throws Exception
	{
		String did = ServerHelper.getDeviceId(RuntimeEnvironment.getApplication());
		JSONArray events = TestApp.backendEvents();
		// Searches newest first, so the latest matching event wins, and the event's path is added
		// to the fields returned.
		for (int i = events.length() - 1; i >= 0; i--)
		{
			JSONObject fields = events.getJSONObject(i).getJSONObject("fields");
			if (did.equals(fields.optString("did")) && fields.has(event))
				return fields.put("path", events.getJSONObject(i).getString("path"));
		}
		return null;
	}
}
