/*
 * Persists the messaging library's notification state in one private SharedPreferences file. That
 * state covers the app-open and locked-tap counters, the last-open timestamp, flags for the fetch
 * service, and stored strings such as the user id, rule version and app name. Every setter calls
 * commit, so the value is on disk before the method returns and the next getter sees it. Counters
 * are read, incremented and written back. Two check-and-set methods return the old state while
 * recording the new one, so a repeated call answers differently from the first.
 */
package com.teltevel.lib.messaging;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationPrefUtils {

	public static final String PREF_NAME = "pref_notification";
	public static final String NOTIFICATION_SERVICE_STARTED = "noti_service_started";
	public static final String KEY_APP_LAST_OPENED = "last_app_opened";
	public static final String APP_OPEN_COUNT = "app_open_count";
	public static final String APP_LOCKED_TAP_COUNT = "app_locked_tap_count";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_RULE_VERS = "rule_ver";
	public static final String KEY_APP_NAME = "app_name";
	public static final String KEY_FLURRY = "flurry_key";
	public static final String KEY_NOTI_FETCHED = "notification_fetched";
	public static final String KEY_APP_UPDATE_NOTIFICATION = "app_update_noti";
	
	/**
	 * Reads the stored open count (0 if absent), adds one, stamps the current time as the last
	 * open and returns the new count, so the very first call returns 1.
	 */
	public static int appOpened(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int openCount = pref.getInt(APP_OPEN_COUNT, 0);
        SharedPreferences.Editor editor = pref.edit();
        openCount++;
        editor.putInt(APP_OPEN_COUNT, openCount); 
        editor.putLong(KEY_APP_LAST_OPENED, System.currentTimeMillis());
        editor.commit(); 
        
        return openCount;
	}
	
	public static void setLastOpenedApp(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	
		SharedPreferences.Editor editor = pref.edit();
		
        editor.putLong(KEY_APP_LAST_OPENED, System.currentTimeMillis());
        editor.commit(); 
	}
	
	public static long getLastAppOpenedTime(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// When no open has been recorded the default is the current time, so NotificationReceiver
		// computes an elapsed time of about zero and holds back the not-opened notification.
		long time_last_opened = pref.getLong(KEY_APP_LAST_OPENED, System.currentTimeMillis());
		return time_last_opened;
	}
	
	public static boolean isNotificationServiceStarted(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(NOTIFICATION_SERVICE_STARTED, false);
	}
	
	public static void setServiceStarted(Context context, boolean isStarted) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(NOTIFICATION_SERVICE_STARTED, isStarted);
		editor.commit();
	}

	/**
	 * Reached from NotificationTest.init; stores the key first and then the app name that
	 * NotificationScheduler substitutes for its app name placeholder.
	 */
	protected static void init(Context context, String appName, String flurryKey) {
		setFlurryKey(context,flurryKey);
		save(context,KEY_APP_NAME,appName);
	}

	public static void save(Context context,String key,String value){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = pref.edit();
		 editor.putString(key, value);
		 editor.commit();
	}
	
	public static String getAppName(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Empty default means a message formatted before init has the placeholder replaced by
		// nothing.
		return pref.getString(KEY_APP_NAME, "");
	}

	public static void usrTappedLockedCollection(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int tapCount = pref.getInt(APP_LOCKED_TAP_COUNT, 0);
        SharedPreferences.Editor editor = pref.edit();
        tapCount++;
        editor.putInt(APP_LOCKED_TAP_COUNT, tapCount);
        editor.commit(); 
        // Runs after commit, so the rule receives the count already saved; with three taps so far
        // the rule condition is count=3.
        NotificationTest.runLockedTapRule(context,tapCount);
	}
	
	public static boolean isBroadCastScheduled(Context appContext,String msg){
		SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Any stored value under msg counts as present, not only true; because the flag is written
		// on every call, the first call for a given msg returns false and later ones return true
		// while the key stays stored.
		boolean isMsgPresent = pref.contains(msg);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(msg, true);
		editor.commit();// flag the key so later calls report it as already scheduled
		return isMsgPresent;
	}

	public static String getUserId(Context appContext) {
		SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Null when no id has been set.
		return pref.getString(KEY_USER_ID, null);
	}

	public static void setUserId(Context appContext,String userID) {
		SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_USER_ID, userID);
		editor.commit();
	}

	public static String getNotificationRuleVer(Context appContext) {
		SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Defaults to "1" when no version was saved; NotificationService sends this as the version
		// parameter of its fetch.
		return pref.getString(KEY_RULE_VERS, "1");
	}

	public static void setNotificationRuleVer(Context appContext,String ruleVers) {
		SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_RULE_VERS, ruleVers);
		editor.commit();
	}

	public static String getFlurryKey(Context appContext) {
		SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getString(KEY_FLURRY, "");
	}

	public static void setFlurryKey(Context appContext,String flurryKey) {
		SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_FLURRY, flurryKey);
		editor.commit();
	}

	public static void setNotificationFetched(Context context, boolean isFetched) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_NOTI_FETCHED, isFetched);
		editor.commit(); 
	}
	
	/**
	 * Set by NotificationTest.runRulesOnBackground after the first fetch; it chooses which rule
	 * path later fetches and app starts take.
	 */
	public static boolean isNotificationFetched(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_NOTI_FETCHED, false);
	}
	
	/**
	 * Replaces the stored message with msg and returns whether the previous one matched it
	 * ignoring case: a first call with "v2" returns false, a repeat with "V2" returns true, and a
	 * different message returns false and becomes the new value.
	 */
	public static boolean isAppUpdateNotificationSent(Context appContext,String msg) {
		SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String temp = pref.getString(KEY_APP_UPDATE_NOTIFICATION, null);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_APP_UPDATE_NOTIFICATION, msg);
		editor.commit(); 
		return (temp!=null && msg.equalsIgnoreCase(temp));
	}
}
