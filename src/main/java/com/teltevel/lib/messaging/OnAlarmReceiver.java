/*
 * The static lock is taken before startService, so the device cannot sleep before the service
 * begins its work.
 */
package com.teltevel.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the fetch alarm and starts NotificationService under the wake lock. */
public class OnAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		WakefulIntentService.acquireStaticLock(context);
		context.startService(new Intent(context, NotificationService.class));
	}
}
