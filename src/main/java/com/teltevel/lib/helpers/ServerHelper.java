/*
 * Runs RequestTasks on a shared thread pool and keeps a device id that stays the same across runs.
 * The Session passed in goes with every request; it may be null, as it is during sign-in.
 */
package com.teltevel.lib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevel.lib.android.tasks.RequestTask;
import com.teltevel.lib.session.Session;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerHelper
{
	private static final String PREF_NAME = "server_helper";
	private static final String KEY_DEVICE_ID = "device_id";
	/**
	 * One cached pool serves every helper: it makes threads as needed and reuses idle ones.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private final Session session;

	public ServerHelper(Session session)
	{
		this.session = session;
	}

	/**
	 * Runs the task's request off the UI thread and hands the response text to its listener's
	 * onComplete, or the failure to onException, on that thread.
	 */
	public void execute(final RequestTask task)
	{
		executor.execute(new Runnable() {
			@Override
			public void run()
			{
				String responseText;
				try
				{
					responseText = task.request(session);
				} catch (Exception ex)
				{
					// A failed request goes to onException and stops here. onComplete is outside
					// the try, so an exception thrown by onComplete itself is not passed to
					// onException.
					task.listener.onException(ex);
					return;
				}
				task.listener.onComplete(responseText);
			}
		});
	}

	/** An id made on first use and kept, so it stays the same for this device. */
	public static synchronized String getDeviceId(Context context)
	{
		// synchronized keeps two first calls from making two ids; clearing the app's data removes
		// the stored id, and a new one is made on the next call.
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String deviceId = pref.getString(KEY_DEVICE_ID, null);
		if (deviceId == null)
		{
			deviceId = UUID.randomUUID().toString();
			pref.edit().putString(KEY_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}
}
