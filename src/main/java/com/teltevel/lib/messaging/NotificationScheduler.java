/*
 * Turns rule maps into one-shot alarms delivered to NotificationReceiver, and sets the repeating
 * alarm that drives OnAlarmReceiver. startScheduler works out a delay in minutes and copies the
 * rule's fields into intent extras under the keys NotificationReceiver reads. It replaces the app
 * name placeholder with the stored app name and sets the alarm at now plus that delay. nextReqCode
 * is shared by all calls so each one-shot PendingIntent gets its own request code. Two date
 * helpers convert between calendar fields, text dates and milliseconds.
 */
package com.teltevel.lib.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationScheduler {

    	private final static String regExp = "<app_name>"; 
        private static final int PERIOD = 10800000; // 3 hrs in milli seconds
        private static final int FIRST_ALARM = 5000; //First Alarm is set for 5 sec from now. 
        /**
         * AtomicInteger, so concurrent callers never take the same code; the seed is the clock cut
         * to int.
         */
        private static final AtomicInteger nextReqCode = new AtomicInteger((int)System.currentTimeMillis());
  private NotificationScheduler(){}

  public static void addToQueu(Map<String,Object> notification,Context context,long extraDelay, String ruleName) {
	  startScheduler(notification,context,extraDelay,ruleName);
}
	private static void startScheduler(Map<String,Object> notification,Context context, long extraDelay, String ruleName) {
		
        // Delay and count arrive as strings; a non-numeric delay throws NumberFormatException out
        // to the caller, while -1 means no delay.
        String delay_str = (String)notification.get(NotificationConstants.KEY_DELAY);
        int delay = 0; 
        if (delay_str != null) {
                delay = Integer.parseInt(delay_str);
                if (delay == -1) {
                        delay = 0;
                }
        } 
        
        String behaviorId = (String)notification.get(NotificationConstants.KEY_BEHAVIOR_ID);
        try {
                // For not-opened rules the day count becomes minutes and is added: delay "30" with
                // count "2" gives 30 + 2880 = 2910. A count of -1 is added unchanged. A null
                // behaviour id or a missing or bad count lands in the empty catch and leaves the
                // delay as it was.
                if(behaviorId.equalsIgnoreCase(NotificationConstants.BEHAVIOR_APPLICATION_NOT_OPENED)) {
                        int day_delay = Integer.parseInt((String)notification.get(NotificationConstants.KEY_COUNT));
                        if(day_delay != -1)   //We are using 24 * 60 since we are scheduling on minutes
                                day_delay = day_delay * 24 * 60; 
                        delay = delay + day_delay;
                } 
        } catch (Exception e) {
                
        }
        // extraDelay is in minutes too, since the sum is passed to Calendar.MINUTE below.
        delay = (int)(delay + extraDelay);
		
		Bundle data = new Bundle();
		// Keys here must match those NotificationReceiver reads; a null title or body throws when
		// formatted.
		data.putString("title", _formateMessage(context, regExp, (String)notification.get(NotificationConstants.KEY_TITLE)));
		data.putString("body", _formateMessage(context,regExp, (String)notification.get(NotificationConstants.KEY_BODY)));
		data.putString("behaviorID", (String)notification.get(NotificationConstants.KEY_BEHAVIOR_ID));
		data.putString("rule_name", ruleName);
		// Count is copied only when present; NotificationReceiver then treats a missing count as
		// 0.
		if(notification.containsKey(NotificationConstants.KEY_COUNT)){
			data.putString("count", (String)notification.get(NotificationConstants.KEY_COUNT));
		}
		Intent intent= new Intent(context,NotificationReceiver.class);
		intent.putExtras(data);
        // A request code counted on from the clock keeps each PendingIntent distinct, even for
        // rules queued in the same millisecond, so scheduling one notification never cancels
        // another. FLAG_ONE_SHOT lets it fire once.
        int reqCode = nextReqCode.getAndIncrement();
        PendingIntent sender = PendingIntent.getBroadcast(context, reqCode, intent,PendingIntent.FLAG_ONE_SHOT );  
        Calendar calendar  = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, delay); 
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device at the computed minute.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        
		
	}      
        
        /**
         * Uses request code 0. The retry in NotificationService.onErro uses 1, so neither alarm
         * replaces the other.
         */
        public static void scheduleAlrmForNotificationService(Context context) {
                // Marks the service as started in preferences before the alarm is set.
                NotificationPrefUtils.setServiceStarted(context, true);
                AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(context, OnAlarmReceiver.class);
                // The same receiver class, request code 0 and no flags give an equal PendingIntent
                // on each call, so AlarmManager replaces the previous repeating alarm rather than
                // adding one, including on each boot via OnBootReceiver.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
                // Elapsed-realtime timing ignores wall-clock changes and counts from this call.
                mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,(SystemClock.elapsedRealtime() + FIRST_ALARM), PERIOD, pi);
        } 

	
	private static String _formateMessage(Context context,String regExp,String rawString){
		// The placeholder has no regex metacharacters, so replaceAll matches it literally at every
		// occurrence.
		return rawString.replaceAll(regExp, NotificationPrefUtils.getAppName(context));
	}

        
	
	/**
	 * Month is zero-based as in Calendar; seconds are set to 0 but milliseconds keep their current
	 * value.
	 */
	public long Date_to_MilliSeconds(int day, int month, int year, int hourOfDay, int minute ) {
		 Calendar calendar = Calendar.getInstance();
		 calendar.set(year, month, day, hourOfDay,minute, 0);
		 return calendar.getTimeInMillis();
	}
	public static long getTimeDifferenceInMin(String inputDate) throws Exception{
		// Parses in the default time zone with kk hours (1-24); an unparseable date throws
		// ParseException to the caller.
		Long timeInMillisSinceEpoch  = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").parse(inputDate).getTime();
		Long currentTime = System.currentTimeMillis(); 
		// Positive for a future date and truncated toward zero, so a date 90 seconds ahead gives
		// 1.
		return (((timeInMillisSinceEpoch - currentTime)/1000) / 60);
	}
	
	
}
