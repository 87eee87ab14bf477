/*
 * Checks AppLogger through the test FlurryAgent, whose session counter, API key and recorded
 * events it reads, and through the backend's logging URL by way of TestApp.logged. It covers the
 * app's own start and stop and the rule that calls made before initialize throw. It also covers
 * how logEvent turns JSON data into Flurry parameters.
 */
package com.teltevel.lib.logs;

import static com.nortefen.android.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.nortefen.android.ReviewAppActivity;
import com.nortefen.android.ReviewAppSession;
import com.nortefen.android.TestApp;
import com.teltevel.lib.Constants;
import com.teltevel.lib.helpers.ServerHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest
{
	private static final String APP = "com.nortefen.android";

	private static FlurryAgent.Event lastFlurryEvent()
	{
		return FlurryAgent.events.get(FlurryAgent.events.size() - 1);
	}

	@Test
	public void startingAndLeavingTheAppReachFlurryAndTheLoggingServer() throws Exception
	{
		// Taken as a baseline, so the checks hold whatever the counter was before.
		int openSessions = FlurryAgent.openSessions;
		ActivityController<ReviewAppActivity> controller = TestApp.startLoaded();
		ReviewAppSession session = (ReviewAppSession) controller.get().getApplication();
		assertEquals(openSessions + 1, FlurryAgent.openSessions);
		assertEquals("FLURRY_KEY_REVIEWAPPS", FlurryAgent.apiKey);

		// Stopping closes the Flurry session and sends end_session to the logging server.
		controller.pause().stop();

		assertEquals(openSessions, FlurryAgent.openSessions);
		assertTrue(waitFor(() -> TestApp.logged("end_session") != null));
		JSONObject start = TestApp.logged("start_activity");
		assertEquals(ReviewAppActivity.class.getName(), start.getString("start_activity"));
		assertEquals(session.get_user().id, start.getString("user_id"));
		// The gameId field carries the session's shared secret.
		assertEquals(session.get_shared_secret(), start.getString("gameId"));
		assertEquals("/alog/" + APP + "/" + APP, start.getString("path"));
	}

	@Test
	public void publicCallsNeedInitializeThenLog() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Clearing the flag makes the next call run as if initialize had never been called.
		AppLogger.isInitilized = false;
		try
		{
			AppLogger.otherEvents("level_done", "7");
			fail();
		} catch (RuntimeException e)
		{
			assertEquals("Analytics not initialized", e.getMessage());
		}

		AppLogger.initialize(context, APP, "KEY", "user_calls", "game");
		Map<String, String> data = new HashMap<String, String>();
		data.put("screen", "list");
		// The event is recorded with the given data and with the key passed to initialize.
		AppLogger.startSessionOnlyFlurry(context, "only_flurry", data);
		assertEquals("only_flurry", lastFlurryEvent().name);
		assertEquals(data, lastFlurryEvent().params);
		assertEquals("KEY", FlurryAgent.apiKey);

		// otherEvents goes both to Flurry, as a param named after the event, and to the logging
		// server with the user and game from initialize.
		AppLogger.otherEvents("level_done", "7");
		assertEquals("7", lastFlurryEvent().params.get("level_done"));
		assertTrue(waitFor(() -> TestApp.logged("level_done") != null));
		assertEquals("user_calls", TestApp.logged("level_done").getString("user_id"));
		assertEquals("game", TestApp.logged("level_done").getString("gameId"));

		// The logging URL comes back under URL and the data under the event name.
		HashMap<String, String> event = AppLogger.getEventObject("e", "d");
		assertEquals(Constants.SERVER_ALOG_URL + APP + "/" + APP, event.get("URL"));
		assertEquals("d", event.get("e"));

		AppLogger.onStop(context, "Screen");
		assertTrue(waitFor(() -> TestApp.logged("end_session") != null));
	}

	@Test
	public void logEventFlattensJsonDataForFlurry() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AppLogger.initialize(context, APP, "KEY", "user_flat", null);

		// Inside app_event, event_name becomes the Flurry event name and pkg_name is left out. The
		// numbers and the non-empty string s become text params, while neg "-1" and the empty
		// string are dropped.
		AppLogger.logEvent("app_event", "{\"app_event\":{\"event_name\":\"tapped\",\"pkg_name\":\"com.x\",\"n\":5,"
				+ "\"big\":12345678901,\"f\":1.5,\"neg\":\"-1\",\"empty\":\"\",\"s\":\"ok\"}}", true);
		assertEquals("tapped", lastFlurryEvent().name);
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("n", "5");
		expected.put("big", "12345678901");
		expected.put("f", "1.5");
		expected.put("s", "ok");
		assertEquals(expected, lastFlurryEvent().params);

		String did = ServerHelper.getDeviceId(context);
		// Data nested deeper, or not JSON at all, is sent whole and URL-encoded under the event
		// name, with the device id as did.
		for (String data : new String[] { "{\"nested\":{\"inner\":{\"a\":1}}}", "not json & more" })
		{
			AppLogger.logEvent("nested", data, true);
			assertEquals("nested", lastFlurryEvent().name);
			assertEquals(java.net.URLEncoder.encode(data, "UTF-8"), lastFlurryEvent().params.get("nested"));
			assertEquals(did, lastFlurryEvent().params.get("did"));
		}
	}
}
