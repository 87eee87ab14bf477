/*
 * Posts status-bar notifications through the system NotificationManager and plays the default
 * notification sound. The full updateNotification aims an intent at the given component and packs
 * optional behaviour ID, url and rule name, plus send time and count, into its extras. It wraps
 * that intent in a PendingIntent, posts it under the caller's ID and then plays the sound. The
 * short ComponentName overload delegates with ID 1 and no extras. The Intent overload posts under
 * fixed ID 1 with no lights and no sound.
 */
package com.teltevel.lib.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.teltevel.lib.messaging.NotificationConstants;

public class Notifications
{
	@SuppressWarnings("unused")
	private static final String	TAG	= "Notifications";

	public synchronized static void updateNotification(final Context context, final String msg, final String title, final ComponentName componentName, final int delayMS, final int iconId, final int notificatonID, final String behaviourID, final String url, final String ruleName,final int count)
	{
		// delayMS only shifts the time shown on the notification (5000 shows a time five seconds
		// ahead); notify below still posts it at once.
		final long when = System.currentTimeMillis() + delayMS;

		final Notification notification = new Notification(iconId, title, when);

		final Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT);
		intent.setComponent(componentName);

		final Bundle data = new Bundle();
		// Null arguments are left out of the bundle, so the receiving activity finds no extra
		// rather than a null value.
		if (behaviourID != null)
		{
			data.putString(NotificationConstants.KEY_BEHAVIOR_ID, behaviourID);
		}
		if(url!=null)
		{
			data.putString("url", url);
		}
		
		// The sent time is taken now, not from when, so it never includes delayMS.
		data.putLong(NotificationConstants.NOTIFICATION_SENT_TIME, System.currentTimeMillis());
		
		if(ruleName!=null)
		{
			data.putString(NotificationConstants.NOTIFICATION_RULE_NAME, ruleName);
		}
		
		data.putInt(NotificationConstants.KEY_COUNT, count);
		
		intent.putExtras(data);
		// The request code is notificatonID, so each ID gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT gives one posted again under that ID the new extras. FLAG_ONE_SHOT
		// lets that intent be sent only once.
		notification.setLatestEventInfo(context, title, msg, PendingIntent.getActivity(context, notificatonID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
		// Auto-cancel removes the notification from the bar once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again under an ID already shown replaces that notification rather than adding a
		// second one.
		nm.notify(notificatonID, notification);
		
		playNotificationSound(context);
	}

	public static void updateNotification(final Context context, final String msg, final String title, final ComponentName componentName, final int delayMS, final int iconId)
	{
		// ID 1 is fixed, so each call replaces the previous one, including one posted by the
		// Intent overload.
		Notifications.updateNotification(context, msg, title, componentName, delayMS, iconId, 1,null,null,null,0);
	}

	public static void updateNotification(final Context context, final String msg, final String title, final Intent notifyIntent, final int delayMS, final int iconId)
	{
		final long when = System.currentTimeMillis() + delayMS;

		final Notification notification = new Notification(iconId, title, when);
		// Request code 0 is shared by every call, so FLAG_UPDATE_CURRENT rewrites the extras of an
		// earlier matching PendingIntent with those of notifyIntent.
		notification.setLatestEventInfo(context, title, msg, PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		final int notificatonID = 1;
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificatonID, notification);
	}

	public static void playNotificationSound(Context context)
	{
		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// With no default sound configured, the URI or the ringtone is null and nothing is played.
		if (notificationSound != null)
		{
			Ringtone alert = RingtoneManager.getRingtone(context, notificationSound);
			if (alert != null)
			{
				alert.setStreamType(AudioManager.STREAM_NOTIFICATION);
				alert.play();
			}
		}
	}
}
