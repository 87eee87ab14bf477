/*
 * Drives the notification pipeline end to end under Robolectric: the fetch alarm and its boot
 * reschedule, the fetch service storing the rules file, the rule runs that queue alarms for
 * NotificationReceiver, and the receiver posting and logging notifications. The shadow
 * AlarmManager is the shared state. The helpers pick its alarms by target receiver and read the
 * rule name and other extras from each alarm's saved intent, and takeQueued cancels what it reads
 * so the next check sees only newly queued alarms. Rules are seeded either by a real fetch through
 * fetch() or by writing the document from stubs/backend/data straight into the notifications file.
 */
package com.teltevel.lib.messaging;

import static com.nortefen.android.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nortefen.android.TestApp;
import com.teltevel.lib.activities.GenericAuth;
import com.teltevel.lib.helpers.ServerHelper;
import com.teltevel.lib.logs.AppLoggerService;
import com.teltevel.lib.util.ContentUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest
{
	private Context context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		// Every test starts with the same app name, key and user id; the launch test expects
		// getFlurryKey to give a value other than the KEY passed here.
		NotificationPrefUtils.init(context, "Review Apps", "KEY");
		NotificationPrefUtils.setUserId(context, "user_notify");
	}

	/**
	 * Keeps the scheduled alarms whose PendingIntent targets the given receiver class, matched by
	 * the component class name of its saved intent, in the shadow's order.
	 */
	private List<ScheduledAlarm> alarms(Class<?> receiver)
	{
		List<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				alarms.add(alarm);
		return alarms;
	}

	private static Bundle extras(ScheduledAlarm alarm)
	{
		return shadowOf(alarm.operation).getSavedIntent().getExtras();
	}

	/** The rule names of the queued notification alarms, which are then cleared. */
	private List<String> takeQueued()
	{
		List<String> rules = new ArrayList<String>();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : alarms(NotificationReceiver.class))
		{
			rules.add(extras(alarm).getString("rule_name"));
			// Cancelling removes the alarm from the shadow, so a later call, or alarms(), sees
			// only what was queued since.
			am.cancel(alarm.operation);
		}
		// Sorting makes the result independent of the order the rules were queued in, so tests
		// compare against an alphabetical list such as [spring_sale, update, welcome].
		Collections.sort(rules);
		return rules;
	}

	private static String rulesDocument() throws IOException
	{
		// The path is relative to the working directory, so tests must run from the project root;
		// the bytes are decoded as UTF-8.
		return new String(Files.readAllBytes(Paths.get("stubs/backend/data/notification_rules.json")), "UTF-8");
	}

	/**
	 * Plays the fetch alarm: OnAlarmReceiver must start NotificationService, and since Robolectric
	 * does not run started services, the service is built and its onHandleIntent called here on
	 * the same thread. The service is returned so a test can call its private methods.
	 */
	private NotificationService fetch() throws Exception
	{
		new OnAlarmReceiver().onReceive(context, new Intent());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
		NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().get();
		service.onHandleIntent(intent);
		return service;
	}

	@Test
	public void launchSetsTheFetchAlarmAndBootSetsItAgain() throws Exception
	{
		TestApp.startLoaded();
		// The first alarm aimed at OnAlarmReceiver must repeat every 3 hours (10,800,000 ms) of
		// elapsed time and wake the device.
		ScheduledAlarm fetch = alarms(OnAlarmReceiver.class).get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, fetch.type);
		assertEquals(3 * 60 * 60 * 1000, fetch.interval);
		assertEquals("Review Apps", NotificationPrefUtils.getAppName(context));
		assertEquals("FLURRY_KEY_REVIEWAPPS", NotificationPrefUtils.getFlurryKey(context));

		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(fetch.operation);
		// With the fetch alarm cancelled, the boot broadcast must schedule it again, and only
		// once.
		new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms(OnAlarmReceiver.class).size());
	}

	@Test
	public void alarmFetchesDecodesAndStoresTheRulesThenQueuesTheMatchingOnes() throws Exception
	{
		fetch();

		// Both sides are parsed and serialized again, so only the content of the file counts, not
		// its formatting.
		assertEquals(new JSONObject(rulesDocument()).toString(),
				new JSONObject(ContentUtil.getStringFromFile(context, NotificationConstants.NOTIFICATION_FILE_NAME)).toString());
		assertEquals("3", NotificationPrefUtils.getNotificationRuleVer(context));
		// first fetch: the app-open rules (first open, version differs) and the broadcast
		List<ScheduledAlarm> queued = alarms(NotificationReceiver.class);
		assertEquals("[spring_sale, update, welcome]", takeQueued().toString());
		for (ScheduledAlarm alarm : queued)
			if ("welcome".equals(extras(alarm).getString("rule_name")))
				assertEquals("Welcome to Review Apps", extras(alarm).getString("title"));

		// later fetches run the broadcasts only, and each broadcast is queued once
		fetch();
		assertEquals("[]", takeQueued().toString());
	}

	@Test
	public void failedFetchSetsTheRetryAlarmAndAnErrorResponseIsNotStored() throws Exception
	{
		// The regular fetch alarm is set first, so the test can see that the retry is added beside
		// it.
		NotificationScheduler.scheduleAlrmForNotificationService(context);
		ProxySelector direct = ProxySelector.getDefault();
		// Every URL goes through an HTTP proxy at localhost port 1, where nothing listens, so the
		// fetch fails on connection; connectFailed ignores the error.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri)
			{
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
		try
		{
			fetch();
		} finally
		{
			// Restored in finally because the default selector is global, and leaving the failing
			// proxy in place would break later tests.
			ProxySelector.setDefault(direct);
		}
		// the retry comes beside the 3-hour fetch alarm, which stays
		List<ScheduledAlarm> fetches = alarms(OnAlarmReceiver.class);
		assertEquals(2, fetches.size());
		// The retry is the one-shot alarm, with interval 0; the fetch alarm repeats.
		ScheduledAlarm retry = fetches.get(fetches.get(0).interval == 0 ? 0 : 1);
		assertEquals(AlarmManager.RTC_WAKEUP, retry.type);
		// About 10 minutes (600,000 ms) from now, within 5 seconds for the time the test itself
		// took.
		assertEquals(10 * 60 * 1000, retry.triggerAtTime - System.currentTimeMillis(), 5000);

		// onComplete is private, so it is reached by reflection and fed an error response on a
		// service whose fetch succeeded; the stored file must still hold the rules document that
		// fetch wrote.
		java.lang.reflect.Method onComplete = NotificationService.class.getDeclaredMethod("onComplete", String.class);
		onComplete.setAccessible(true);
		onComplete.invoke(fetch(), "{\"success\":false,\"error\":\"Error: package_name missing\"}");
		assertEquals(new JSONObject(rulesDocument()).toString(),
				new JSONObject(ContentUtil.getStringFromFile(context, NotificationConstants.NOTIFICATION_FILE_NAME)).toString());
	}

	/** Minutes from now until the alarm. */
	private static long minutesAhead(ScheduledAlarm alarm)
	{
		// Rounding to the nearest minute absorbs the milliseconds the test runs: an alarm 5
		// minutes out read 40 ms later is 4.9993 minutes, which gives 5.
		return Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 60000.0);
	}

	/**
	 * First NotificationReceiver alarm for the rule, or null if none is queued.
	 */
	private ScheduledAlarm queued(String ruleName)
	{
		for (ScheduledAlarm alarm : alarms(NotificationReceiver.class))
			if (ruleName.equals(extras(alarm).getString("rule_name")))
				return alarm;
		return null;
	}

	@Test
	public void appOpenRulesGoByOpenCountWithTheVersionRuleOnceADay() throws Exception
	{
		// The rules are written straight to the file instead of fetched, so no network is used.
		ContentUtil.putContent(context, NotificationConstants.NOTIFICATION_FILE_NAME, rulesDocument());

		// First open: welcome goes out at once and update because the version differs; the second
		// open queues nothing, the version rule having run that day; the third open queues
		// third_open 5 minutes ahead.
		NotificationTest.runRuleOnAppOpen(context);
		assertEquals(0, minutesAhead(queued("welcome")));
		assertEquals("[update, welcome]", takeQueued().toString());
		NotificationTest.runRuleOnAppOpen(context);
		assertEquals("[]", takeQueued().toString());
		NotificationTest.runRuleOnAppOpen(context);
		assertEquals(5, minutesAhead(queued("third_open")));
		assertEquals("[third_open]", takeQueued().toString());
	}

	@Test
	public void userActionRulesGoByTheirCounts() throws Exception
	{
		ContentUtil.putContent(context, NotificationConstants.NOTIFICATION_FILE_NAME, rulesDocument());
		NotificationTest.runRuleOnAppOpen(context);
		// Clears the app-open alarms so only the action rules show below.
		takeQueued();

		NotificationPrefUtils.usrTappedLockedCollection(context);
		NotificationPrefUtils.usrTappedLockedCollection(context);
		assertEquals("[]", takeQueued().toString());
		// The third tap reaches the locked_preview count; two taps queued nothing.
		NotificationPrefUtils.usrTappedLockedCollection(context);
		assertEquals("[locked_preview]", takeQueued().toString());

		// A count of 4 does not queue the regen rule, and 6 does.
		NotificationTest.runRuleRegenLimitReached(context, 4);
		assertEquals("[]", takeQueued().toString());
		NotificationTest.runRuleRegenLimitReached(context, 6);
		assertEquals("[regen]", takeQueued().toString());

		NotificationTest.runAppNotOpenedRule(context);
		ScheduledAlarm pullIn = queued("pull_in");
		// Three days is 3 × 24 × 60 = 4320 minutes, and the day count travels in the count extra.
		assertEquals(3 * 24 * 60, minutesAhead(pullIn));
		assertEquals("3", extras(pullIn).getString("count"));
	}

	@Test
	public void broadcastsGoToTheListedDevicesOnce() throws Exception
	{
		JSONObject rules = new JSONObject(rulesDocument());
		JSONObject marketing = rules.getJSONObject("notification_data").getJSONObject("marketing");
		// Copies of spring_sale: other lists only a foreign device, while mine lists this device
		// and carries a send time.
		JSONObject other = new JSONObject(marketing.getJSONObject("spring_sale").toString()).put("deviceIDs", new JSONArray().put("another-device"));
		// The time is now plus 3,630,000 ms, that is 60.5 minutes, written to the second with
		// hours 1 to 24; after the dropped milliseconds and the test's own run time, minutesAhead
		// rounds it to 60.
		JSONObject mine = new JSONObject(other.toString()).put("deviceIDs", new JSONArray().put(ServerHelper.getDeviceId(context)))
				.put("notificationDateTime", new java.text.SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 3630000)));
		marketing.put("other", other).put("mine", mine);
		ContentUtil.putContent(context, NotificationConstants.NOTIFICATION_FILE_NAME, rules.toString());
		NotificationPrefUtils.setNotificationFetched(context, true);

		NotificationTest.runRulesOnBackground(context);
		assertEquals(60, minutesAhead(queued("mine")));
		// other is left out, since its list holds only another device.
		assertEquals("[mine, spring_sale]", takeQueued().toString());
		NotificationTest.runRulesOnBackground(context);
		assertEquals("[]", takeQueued().toString());
	}

	private Intent alarmIntent(String behaviorId, String count)
	{
		// Builds the extras a queued NotificationReceiver alarm carries; the body holds a link the
		// notification is expected to open.
		return new Intent(context, NotificationReceiver.class).putExtra("title", "Spring picks").putExtra("body", "See https://apps.example.com/spring now")
				.putExtra("behaviorID", behaviorId).putExtra("rule_name", "spring_sale").putExtra("count", count);
	}

	@Test
	public void firedAlarmPostsANotificationThatOpensGenericAuthAndLogsIt() throws Exception
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// marketing_campaign posts at once, with no day count.
		new NotificationReceiver().onReceive(context, alarmIntent("marketing_campaign", null));

		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Spring picks", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(GenericAuth.class.getName(), open.getComponent().getClassName());
		// The url extra is the link taken out of the body text.
		assertEquals("https://apps.example.com/spring", open.getStringExtra("url"));
		Intent log = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("spring_sale", log.getStringExtra("ruleName"));
		// Robolectric does not run the started logging service, so it is built and run here;
		// waitFor then polls, because the event reaches TestApp.logged later.
		Robolectric.buildService(AppLoggerService.class, log).create().get().onHandleIntent(log);
		assertTrue(waitFor(() -> TestApp.logged("notification_event") != null));
		// The event is stored as a JSON string nested in the logged object, so it is parsed twice.
		JSONObject event = new JSONObject(TestApp.logged("notification_event").getString("notification_event"));
		assertEquals("spring_sale", event.getJSONObject("notification_event").getString("notif_name"));

		// a pull-in fires only once its count of days has passed since the app was last opened
		nm.cancelAll();
		// Opened just now, so 0 of the 3 days have passed and nothing is posted.
		NotificationPrefUtils.setLastOpenedApp(context);
		new NotificationReceiver().onReceive(context, alarmIntent("application_not_opened", "3"));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// Backdating the last open by 4 days (345,600,000 ms) passes the 3-day count; commit
		// writes synchronously, so the receiver reads the new value.
		context.getSharedPreferences(NotificationPrefUtils.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putLong(NotificationPrefUtils.KEY_APP_LAST_OPENED, System.currentTimeMillis() - 4 * 24 * 3600000L).commit();
		new NotificationReceiver().onReceive(context, alarmIntent("application_not_opened", "3"));
		// Pull-in notifications use id 1003.
		assertNotNull(shadowOf(nm).getNotification(1003));
		// posted again under the same id, it opens with the new rule's extras
		new NotificationReceiver().onReceive(context, alarmIntent("application_not_opened", "3").putExtra("rule_name", "pull_in"));
		assertEquals("pull_in", shadowOf(shadowOf(nm).getNotification(1003).contentIntent).getSavedIntent().getStringExtra(NotificationConstants.NOTIFICATION_RULE_NAME));
	}

	@Test
	public void otherOverloadsPostTheirNotificationToo() throws Exception
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ComponentName overload posts under id 1.
		com.teltevel.lib.helpers.Notifications.updateNotification(context, "body one", "one", new android.content.ComponentName(context, GenericAuth.class), 0, com.teltevel.lib.R.drawable.app_icon);
		assertEquals("one", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
		Intent open = new Intent(context, GenericAuth.class);
		// The Intent overload also uses id 1, so it replaces the first notification.
		com.teltevel.lib.helpers.Notifications.updateNotification(context, "body two", "two", open, 0, com.teltevel.lib.R.drawable.app_icon);
		assertEquals("two", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
		// Intent does not override equals, so this passes only when the saved intent is the very
		// object passed in.
		assertEquals(open, shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent());
	}
}
