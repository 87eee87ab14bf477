/*
 * Static analytics logger that reports events both to Flurry and to a server logging endpoint.
 * initialize must run first: it fills the static fields and sets isInitilized. The session methods
 * and otherEvents throw a RuntimeException until then. logEvent can turn a JSON payload into a
 * flat string map for Flurry. It then always builds a parameter map of device, user, event, URL
 * and game ID and hands it to LoggerAsyncTask. getEventObject builds the same map and returns it
 * without sending.
 */
package com.teltevel.lib.logs;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.teltevel.lib.Constants;
import com.teltevel.lib.helpers.ServerHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class AppLogger
{
	private static String						appName		= null;
	private static String						userId		= null;
	private static String						deviceId	= null;
	private static String						flurryApiKey			= null;
	private static String						m_gameId	= null;

	public static boolean										isInitilized	= false;

	private static final ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
	
	public static void initialize(Context context, String appName, String flurryApiKey, String userId, String gameId)
	{
		deviceId = null;
		// new String throws NullPointerException on a null argument, so userId, appName and
		// flurryApiKey must be non-null; gameId may be null.
		AppLogger.userId = new String(userId);
		AppLogger.appName = new String(appName);
		AppLogger.flurryApiKey=new String(flurryApiKey);

		deviceId = ServerHelper.getDeviceId(context);
		m_gameId = gameId;

		// The flag is set last, so a failure in the device ID lookup leaves the logger
		// uninitialized.
		isInitilized = true;
	}

	public static String getServerLoggingUrl(String appName)
	{
		// appName is appended with no separator, so the base URL must end where the name should
		// start.
		return Constants.SERVER_ALOG_URL + appName;
	}

	public static void startSessionOnlyFlurry(Context callingclass ,String eventName,Map<String, String> data){
		if (!isInitilized){
			throw new RuntimeException("Analytics not initialized");
		}
		
		// Opens a Flurry session with the stored key and counts a page view before the event is
		// logged.
		FlurryAgent.onStartSession(callingclass,flurryApiKey);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(eventName, data);
	}
	
	public static void startSession(Context callingclass, String eventName, String eventData)
	{
		if (!isInitilized) { throw new RuntimeException("Analytics not initialized"); }

		FlurryAgent.onStartSession(callingclass,flurryApiKey);
		FlurryAgent.onPageView();

		// toFlurry is true, so the event goes to Flurry as well as to the server.
		logEvent(eventName, eventData,true);	
	}

	public static void onStop(Context callingclass,String activityName)
	{
		try
		{
			// end_session goes to the server only, and no isInitilized check is made here; any
			// error is printed rather than thrown.
			logEvent("end_session", activityName,false);
			FlurryAgent.onEndSession(callingclass);
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Parses a JSON object into a map of strings. String, Integer, Float, Long and Double values
	 * are converted, and nulls, "-1" and "" are dropped. Any other type, such as a nested object
	 * or a boolean, throws inside the try and ends the loop. The entries already added are kept,
	 * and since HashMap order is unspecified, which ones survive varies. Malformed JSON gives an
	 * empty map.
	 */
	private static HashMap<String, String> getFlurryMap(String content)
	{
		HashMap<String, String> flurryMap = new HashMap<String, String>();
		try
		{
			
	        HashMap<String, String> tempMap = mapper.readValue(content, HashMap.class);
	        
	        Set<String> keys=tempMap.keySet();
	        Iterator<String> iterator=keys.iterator();
	        while (iterator.hasNext()) {
	        	String key=iterator.next();
	        	Object obj= tempMap.get(key);
	        	String value=null;
	        	if(obj!=null ){
	        		if(obj instanceof String ){
	        			value=(String)obj;
	        		}else if (obj instanceof Integer){
	        			int j=((Integer)obj).intValue();
	        			value=j+"";
	        		}else if(obj instanceof Float){
	        			float j=((Float)obj);
	        			value=j+"";
	        		}else if(obj instanceof Long){
	        			long j=((Long)obj);
	        			value=j+"";
	        		}
	        		else if(obj instanceof Double){
	        			// Doubles are narrowed to float, so 1234567.89 becomes "1234567.9".
	        			float j=((Double)obj).floatValue();
	        			value=j+"";
	        		}else{
	        			throw new Exception("Could not find type of object");
	        		}
	        		// A value of -1 is treated the same as a missing value and is not sent.
	        		if(value!=null && !value.equalsIgnoreCase("-1") && !value.equalsIgnoreCase(""))
	        			flurryMap.put(key, value);
	        	}
	        	
	        }

		} catch (Exception e)
		{

		}

		return flurryMap;
	}

	/**
	 * Expects data such as {"app_event":{...}}, where the member named key is an object. pkg_name
	 * is stripped only for app_event. Any parse failure or missing member returns an empty map.
	 */
	private static HashMap<String, String> getFlurryMapOfKey(String key, String data)
	{
		HashMap<String, String> flurryMap = new HashMap<String, String>();
		try
		{
			JSONObject obj = new JSONObject(data);
			JSONObject jObject = obj.getJSONObject(key);
			if (key.equalsIgnoreCase("app_event"))
			{
				jObject.remove("pkg_name");
			}
			flurryMap = getFlurryMap(jObject.toString());
		} catch (Exception e)
		{

		}

		return flurryMap;
	}

	public synchronized static void logEvent(String eventName, String eventData,boolean toFlurry)
	{
		try
		{
			if(toFlurry){
				String flurry_envent_name=eventName;
				
				HashMap<String, String> flurryMap = getFlurryMapOfKey(eventName, eventData);
				// An empty map means the data had no structured object under eventName. The raw
				// data is then URL-encoded under the event name, together with the device ID.
				if (flurryMap.isEmpty())
				{
					flurryMap.put(eventName, URLEncoder.encode(eventData));
	
					flurryMap.put("did", deviceId);
				}else{
					// Otherwise the Flurry event is named by the payload's own event_name, which
					// is removed from the parameters; if that field is absent, the name is null.
					flurry_envent_name=flurryMap.get("event_name");
					flurryMap.remove("event_name");
					
				}
				FlurryAgent.logEvent(flurry_envent_name, flurryMap);
			}
				
			HashMap<String, String> parameters = new HashMap<String, String>();

			// The base URL is followed by a slash and the app name again: appName "game" gives the
			// base, "game/game".
			String url = getServerLoggingUrl(appName) + "/";
			url += appName;

			parameters.put("did", deviceId);
			parameters.put("user_id", userId);
			// The event name is the parameter key, and its value is the raw event data.
			parameters.put(eventName, eventData);
			parameters.put("URL", url);
			parameters.put("gameId", m_gameId);

			new LoggerAsyncTask().execute(parameters);
			
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Builds the same parameters as logEvent without sending them. It makes no isInitilized check,
	 * so before initialize the device, user, URL and game entries are built from null fields.
	 */
	public synchronized static HashMap<String, String> getEventObject(String eventName, String eventData)
	{
		HashMap<String, String> parameters=null;
		try
		{
			parameters = new HashMap<String, String>();

			String url = getServerLoggingUrl(appName) + "/";
			url += appName;

			parameters.put("did", deviceId);
			parameters.put("user_id", userId);
			parameters.put(eventName, eventData);
			parameters.put("URL", url);
			parameters.put("gameId", m_gameId);
		} catch (Throwable t)
		{
			t.printStackTrace();
			parameters = null;
		}
		return parameters;
	}
	
	public static void otherEvents(String event_type, String detail)
	{
		if (!isInitilized) { throw new RuntimeException("Analytics not initialized"); }
		logEvent(event_type, detail,true);
	}

}
