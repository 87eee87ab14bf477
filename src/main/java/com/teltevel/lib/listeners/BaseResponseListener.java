/*
 * Callbacks arrive on a ServerHelper pool thread, so subclasses must post UI work themselves;
 * onException only logs unless a subclass overrides it.
 */
package com.teltevel.lib.listeners;

import android.util.Log;

/** Receives a request's response text, or its failure, on the thread that ran the request. */
public abstract class BaseResponseListener
{
	public abstract void onComplete(String responseText);

	public void onException(Exception ex)
	{
		Log.e("BaseResponseListener", "Request failed", ex);
	}
}
