/*
 * Handles the one-shot alarm set by NotificationScheduler by reading the rule's title, body,
 * behaviour id, rule name and day count from the intent extras. It then decides whether to show
 * the notification, and if so posts it through Notifications and starts AppLoggerService with the
 * rule name. For not-opened rules it compares against the last-open time saved by
 * NotificationPrefUtils, so a user who returned after scheduling gets nothing. Any exception,
 * including missing extras or a non-numeric count, is caught and reported with a toast.
 */
package com.teltevel.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.teltevel.lib.R;
import com.teltevel.lib.activities.GenericAuth;
import com.teltevel.lib.helpers.Notifications;
import com.teltevel.lib.helpers.ServerHelper;
import com.teltevel.lib.logs.AppLogger;
import com.teltevel.lib.logs.AppLoggerService;
import com.teltevel.lib.session.Session;
import com.teltevel.lib.util.StringUtil;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
	String TAG = "NotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			boolean shouldFireNotification= true;
			Bundle bundle = intent.getExtras();
			String title= bundle.getString("title");
			String message = bundle.getString("body");
			String behaviorId = bundle.getString("behaviorID");
			String ruleName = bundle.getString("rule_name");

			String count = bundle.getString("count");
			int behavior_count = 0;
			if (count != null) {
				behavior_count = Integer.parseInt(count);
			}
			// Default id is the clock truncated to int, so separate alarms normally post under
			// separate ids.
			int notificationId = (int) System.currentTimeMillis();
			
			//Check for pull_in notifications if the user has come back already
			if (behavior_count > 0 && NotificationConstants.BEHAVIOR_APPLICATION_NOT_OPENED.equalsIgnoreCase(behaviorId)) { 
				long timeDifference = System.currentTimeMillis();
				long time_last_opened = NotificationPrefUtils.getLastAppOpenedTime(context);
				timeDifference = timeDifference - time_last_opened;	
				if (timeDifference > 0) {
					// Converts to whole minutes since the last open; with count 2 the threshold is
					// 2*24*60 = 2880, so a last open 3 days ago (4320 minutes) fires and one 1 day
					// ago (1440) does not.
					timeDifference = (timeDifference/1000)/60;
					if (timeDifference >= (behavior_count * 24L * 60L)) {
						shouldFireNotification = true;
						// Not-opened notifications use a fixed id per day count, for example 1002
						// for count 2, instead of the clock-based one.
						notificationId = behavior_count + 1000;
						Log.v(TAG, "NotificationReceiver user did not come back since: " + behavior_count);
					} else {
						shouldFireNotification = false;
					}
				} else {
					// A non-positive difference, as when no open was ever recorded or the clock
					// moved back, suppresses the notification.
					shouldFireNotification = false;
				}

			}
			
			if (shouldFireNotification) {
				int icon_id = R.drawable.app_icon;
				String url = StringUtil.getUrlFromString(message);
				ComponentName componentName = new ComponentName(context, GenericAuth.class);
				Notifications.updateNotification(context, message, title, componentName, 0, icon_id, notificationId,behaviorId,url,ruleName,behavior_count);	
				
				// The static lock is taken before startService, so it is already held when
				// AppLoggerService is started.
				WakefulIntentService.acquireStaticLock(context);
				Intent mIntent = new Intent(context, AppLoggerService.class);
				mIntent.putExtra("ruleName",ruleName);
				context.startService(mIntent); 
			}
		} catch (Exception e) {
			Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Initialises AppLogger from stored preferences and the session's shared secret. It then logs
	 * a notification_sent event nested under notification_event, carrying the device id, package,
	 * rule name, send time and notif_select 0. The context must be a Session; otherwise the cast
	 * throws and, like any failure here, only the message is printed. Calls holding the same
	 * ruleName String instance run one at a time.
	 */
	private void sendEventLogsToServer(final Context context, final String ruleName) throws Exception {
		synchronized (ruleName) {
			try {
				Session session = (Session) context;
				AppLogger.initialize(context,context.getPackageName(),NotificationPrefUtils.getFlurryKey(context),NotificationPrefUtils.getUserId(context),session.get_shared_secret());
				JSONObject notificationObject = new JSONObject();
				JSONObject notificationData = new JSONObject();
				notificationData.put("event_type","notification_sent");
				notificationData.put("device_id",ServerHelper.getDeviceId(context));
				notificationData.put("pkg_name", context.getPackageName());
				notificationData.put("notif_name", ruleName);
				notificationData.put("notif_send", System.currentTimeMillis());
				notificationData.put("notif_select", 0);
				notificationObject.put("notification_event", notificationData);
				AppLogger.logEvent("notification_event",notificationObject.toString(),false);
				AppLogger.getEventObject("notification_event",notificationObject.toString());
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}

}
