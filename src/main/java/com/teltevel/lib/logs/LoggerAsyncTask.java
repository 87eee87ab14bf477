/*
 * Passes only the first map given to execute to AppLoggerService.doInBackground, on AsyncTask's
 * background thread, and returns its Long.
 */
package com.teltevel.lib.logs;

import android.os.AsyncTask;

import java.util.HashMap;

/** Posts an event's parameters to their "URL" entry off the UI thread. */
public class LoggerAsyncTask extends AsyncTask<HashMap<String, String>, Void, Long>
{
	@Override
	protected Long doInBackground(HashMap<String, String>... params)
	{
		return AppLoggerService.doInBackground(params[0]);
	}
}
