/*
 * Background wakeful service that reports a "notification_sent" event for one rule to the server
 * logging endpoint. For each intent it reinitializes AppLogger from stored preferences and builds
 * a nested JSON event. It gets the parameter map from AppLogger.getEventObject and posts it
 * synchronously through doInBackground, as a form-encoded HTTP POST. The response is read and
 * discarded, and errors are printed.
 */
package com.teltevel.lib.logs;

import android.content.Intent;

import com.teltevel.lib.helpers.ServerHelper;
import com.teltevel.lib.messaging.NotificationPrefUtils;
import com.teltevel.lib.messaging.WakefulIntentService;
import com.teltevel.lib.util.DataUtil;
import com.teltevel.lib.util.HTTPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class AppLoggerService extends WakefulIntentService
{
	private static final String TAG = "AppLoggerService";
	
	public AppLoggerService()
	{
		super("AppLoggerService");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
	}
	
	@Override
	protected void doWakefulWork(Intent intent)
	{
		// Without a ruleName extra this is null, and the synchronized statement below throws
		// NullPointerException, which is caught and printed here.
		String ruleName = intent.getStringExtra("ruleName");
		try
		{
			sendEventLogsToServer(ruleName);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void sendEventLogsToServer(String ruleName) throws Exception
	{
		synchronized (ruleName)
		{
			try
			{
				// Reinitializing fills AppLogger's static fields from preferences, even when the
				// process was started just for this service.
				AppLogger.initialize(getApplicationContext(), getPackageName(), NotificationPrefUtils.getFlurryKey(this), NotificationPrefUtils.getUserId(this), DataUtil.getString(this, "session_secret"));
				
				JSONObject notificationObject = new JSONObject();
				JSONObject notificationData = new JSONObject();
				notificationData.put("event_type", "notification_sent");
				notificationData.put("device_id", ServerHelper.getDeviceId(this));
				notificationData.put("pkg_name", getPackageName());
				notificationData.put("notif_name", ruleName);
				notificationData.put("notif_send", System.currentTimeMillis());
				// notif_send is the time of building this event, in milliseconds.
				notificationData.put("notif_select", 0);//it is set as 0 which denotes false
				notificationObject.put("notification_event", notificationData);
				
				// The event becomes the value of the "notification_event" parameter, as
				// {"notification_event":{"event_type":"notification_sent",...}}.
				HashMap<String, String> parameters = AppLogger.getEventObject("notification_event", notificationObject.toString());
				doInBackground(parameters);
			}catch(Exception e)
			{
				System.out.println(e.getMessage());
			}
		
		}
	}
	/**
	 * Takes the target from the URL entry and removes it from params, which mutates the caller's
	 * map, so it is not posted as a form field. The rest is posted as an encoded form body. It
	 * always returns null, and failures are printed.
	 */
	protected static Long doInBackground(HashMap<String,String> params) {
		try {
        URL url = new URL(params.get("URL"));
        params.remove("URL");
        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
        httpCon.setDoOutput(true);
        
        String charset="UTF-8";
        httpCon.setRequestProperty("Accept-Charset", charset);
        httpCon.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset="+charset);
        httpCon.setRequestMethod("POST");

        OutputStream output = null;
        try{
        	 output = httpCon.getOutputStream();
        	 String strData=HTTPUtil.encodeUrl(params, null);
             output.write(strData.getBytes(charset));
           
        }finally {
            if (output != null) try { 
            	output.close(); 
            
            } catch (IOException logOrIgnore) {}
        }

        // getInputStream waits for the server's response; the text read is discarded.
        read(httpCon.getInputStream());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
    }
	
	/**
	 * Reads up to 5000 chars per pass until end of stream. An IOException mid-stream ends the
	 * loop, and the text read so far is returned.
	 */
	private static String read(InputStream in) throws IOException {
        InputStreamReader input = new InputStreamReader(in, "UTF-8");
        char[] buffer = new char[5000];
        StringBuilder output = new StringBuilder(5000);
        try {
            for (int read = input.read(buffer, 0, buffer.length); read != -1; read = input.read(buffer, 0, buffer.length)) {
                output.append(buffer, 0, read);
            }
        } catch (IOException e) {
        } finally {
            input.close();
        }

        return output.toString();
    }

}
