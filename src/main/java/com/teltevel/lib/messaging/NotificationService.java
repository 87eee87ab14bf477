package com.teltevel.lib.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltevel.lib.Constants;
import com.teltevel.lib.helpers.ServerHelper;
import com.teltevel.lib.model.EncodedModel;
import com.teltevel.lib.util.ContentUtil;
import com.teltevel.lib.util.Crypto;
import com.teltevel.lib.util.DataUtil;
import com.teltevel.lib.util.HTTPUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Each alarm-driven run fetches the rules. A failure schedules one retry after delay minutes.
 */
public class NotificationService extends WakefulIntentService {

	private static final String TAG = "NotificationService";
	private static final int delay = 10;	//Delay in minutes between successive fetches in case of an error
	
	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		_fetchNotificationsFromServer();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	private void _fetchNotificationsFromServer() {
		HTTPUtil util = new HTTPUtil();
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put("user_id", NotificationPrefUtils.getUserId(this));
			params.put("device_id", ServerHelper.getDeviceId(this));
			params.put("package_name", this.getPackageName());
			params.put("timestamp",""+adjustTimeZone()); 
			params.put("version",NotificationPrefUtils.getNotificationRuleVer(this));
			params.put("gameId", DataUtil.getString(this, "session_secret"));
			// Exceptions from onComplete also reach this catch and trigger the retry.
			String response = util.request("app_notifications", params, "GET", null, Constants.SERVER_URL);
			onComplete(response);		
		}  catch (Exception e) {
			Log.d(TAG, "Error parsing response: ", e);
			onErro(e.getMessage());
		}
	}
	
	/**
	 * To handle the device time error we are calculating the offset between the current device time and the gmt time
	 * Then we add this offset to the current time and return the result.
	 */
	private long adjustTimeZone() {
		// Calendar.getTime() is the same instant in any zone, so difference equals the zone
		// offset, including DST when active. In UTC+2 the result is now plus 7,200,000 ms.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    Date currentLocalTime = cal.getTime();
	    long currentTime = new Date().getTime();
	    long gmtTime = NotificationService.cvtToGmt(currentLocalTime).getTime();
	    
	    long difference = (currentTime - gmtTime);
	    currentTime = currentTime + difference;
	    
	    Log.d(TAG, "Response fetch time: "+ new Date(currentTime));
	    return currentTime;
	}
	/**
	 * Subtracts the raw offset, then the DST savings only if the time is in daylight time both
	 * before and after that step. This avoids crossing a DST boundary.
	 */
	private static Date cvtToGmt( Date date ){
	     TimeZone tz = TimeZone.getDefault();
	     Date ret = new Date( date.getTime() - tz.getRawOffset() );

	     // if we are now in DST, back off by the delta.  Note that we are checking the GMT date, this is the KEY.
	     if ( tz.inDaylightTime( ret ))
	     {
	       Date dstDate = new Date( ret.getTime() - tz.getDSTSavings() );

	       // check to make sure we have not crossed back into standard time
	       if ( tz.inDaylightTime( dstDate ))
	       {
	         ret = dstDate;
	       }
	     }
	     return ret;
	}

	private void onErro(String error) {
		//If the request fails then we need to try it after some time
		//Recreating the alarm.
		try {
			Intent intent = new Intent(this, OnAlarmReceiver.class);			
			// Request code 1 keeps the retry apart from the 3-hour fetch alarm's request code 0, so
			// setting it leaves that alarm in place.
			PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent,0);
			Calendar calendar  = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, delay);
			AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		}catch(Exception e) {
		} 
	}
	
	
	private void onComplete(String notificationData) {
		// A response containing "Error" is not stored, but the rules still run against the
		// previously saved file.
		if (!notificationData.contains("Error")) {
			EncodedModel encoded = ContentUtil.getFromString(this.getApplicationContext(), notificationData, EncodedModel.class);
			String decodedResponse= Crypto.decodeAlphaNum(encoded.getData(),3);
			ContentUtil.putContent(this, NotificationConstants.NOTIFICATION_FILE_NAME, decodedResponse);
		} 
		NotificationTest.runRulesOnBackground(this.getApplicationContext());
	}


}
