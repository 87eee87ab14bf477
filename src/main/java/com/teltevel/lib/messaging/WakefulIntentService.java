/*
 * Pairs one acquire by the starter with one release for each handled intent. All subclasses and
 * static callers share a single reference-counted lock.
 */
package com.teltevel.lib.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a static partial wake lock: the caller acquires it
 * before starting the service, and it is released when doWakefulWork ends.
 */
public abstract class WakefulIntentService extends IntentService
{
	private static final String LOCK_NAME = "com.teltevel.lib.messaging.WakefulIntentService";
	/**
	 * Shared by every instance and by static callers; it is made on first use.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name)
	{
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	public static void acquireStaticLock(Context context)
	{
		getLock(context).acquire();
	}

	private static synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			// The application context is used, so the lock does not keep a receiver or Activity
			// context alive.
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			// Reference counted: each acquire needs its own release, so three queued intents need
			// three acquires.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		} finally
		{
			PowerManager.WakeLock lock = getLock(this);
			// Releasing a lock that is not held would throw, so this check covers intents started
			// without acquireStaticLock.
			if (lock.isHeld())
			{
				lock.release();
			}
		}
	}
}
