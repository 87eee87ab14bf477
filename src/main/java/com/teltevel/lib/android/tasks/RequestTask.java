/*
 * Holds a path, a params map and a listener; request sends them with HTTPUtil as a GET to
 * SERVER_URL and returns the reply text.
 */
package com.teltevel.lib.android.tasks;

import com.teltevel.lib.Constants;
import com.teltevel.lib.listeners.BaseResponseListener;
import com.teltevel.lib.session.Session;
import com.teltevel.lib.util.HTTPUtil;

import java.util.HashMap;

/**
 * A GET request to the backend that ServerHelper runs off the UI thread; the response text goes to
 * the listener.
 */
public class RequestTask
{
	protected final String path;
	/**
	 * Kept by reference, so keys that a subclass puts in after super() are sent too.
	 */
	protected final HashMap<String, String> params;
	public final BaseResponseListener listener;

	public RequestTask(String path, HashMap<String, String> params, BaseResponseListener listener)
	{
		this.path = path;
		this.params = params;
		this.listener = listener;
	}

	public String request(Session session) throws Exception
	{
		// Any exception passes up to ServerHelper, which hands it to the listener's onException.
		return new HTTPUtil().request(path, params, "GET", session, Constants.SERVER_URL);
	}
}
