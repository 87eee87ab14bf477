/*
 * Checks at start whether a user_id is stored, to decide whether sign-in is needed. If none is
 * stored, it sends a sign_in request with the device id through ServerHelper. The listener stores
 * the reply and opens ReviewAppActivity; any failure shows a toast and closes the activity.
 * Listener calls arrive on a pool thread, so every UI step is posted with runOnUiThread.
 */
package com.teltevel.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.nortefen.android.ReviewAppActivity;
import com.teltevel.lib.android.tasks.RequestTask;
import com.teltevel.lib.helpers.ServerHelper;
import com.teltevel.lib.listeners.BaseResponseListener;
import com.teltevel.lib.util.DataUtil;
import com.teltevel.lib.util.JSONUtil;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The app's entry. A stored user goes straight on to ReviewAppActivity; otherwise the device signs
 * in first and the user, session id and session secret are stored.
 */
public class GenericAuth extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any non-empty stored user_id counts as signed in; nothing is checked with the backend.
		if (DataUtil.getString(this, "user_id").length() > 0)
		{
			openApp();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device_id", ServerHelper.getDeviceId(this));
		// ServerHelper gets no Session here, since none exists before sign-in.
		new ServerHelper(null).execute(new RequestTask("sign_in", params, new SignInListener()));
	}

	private void openApp()
	{
		startActivity(new Intent(this, ReviewAppActivity.class));
		// finish removes this screen, so Back does not return to it.
		finish();
	}

	private class SignInListener extends BaseResponseListener
	{
		@Override
		public void onComplete(String responseText)
		{
			try
			{
				if (!JSONUtil.isValidResponse(responseText))
				{
					throw new Exception("Sign-in refused: " + responseText);
				}
				JSONObject response = new JSONObject(responseText);
				// The whole user object is stored under user_id as JSON text, which is the value
				// onCreate tests on later starts.
				DataUtil.putString(GenericAuth.this, "user_id", response.getJSONObject("user").toString());
				DataUtil.putString(GenericAuth.this, "session_id", response.getString("session_id"));
				DataUtil.putString(GenericAuth.this, "session_secret", response.getString("session_secret"));
			} catch (Exception ex)
			{
				// A refused reply, bad JSON or a missing field all end here instead of opening the
				// app.
				onException(ex);
				return;
			}
			// openApp starts an activity, so it is posted to the UI thread rather than run on the
			// pool thread that called onComplete.
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					openApp();
				}
			});
		}

		@Override
		public void onException(Exception ex)
		{
			// super keeps the failure in the log before the toast is shown.
			super.onException(ex);
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					Toast.makeText(GenericAuth.this, "Sorry, unable to connect.", Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}
	}
}
