package com.teltevel.lib.messaging;

import android.app.ActivityManager;
import android.content.Context;

import com.teltevel.lib.util.ContentUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NotificationTest {
	
	private static final String TAG = "NotificationTest";
	
	/**
	 * Set only by populateField. The run methods that skip populateField need an earlier load in
	 * this process, or they throw NullPointerException.
	 */
	private static NotificationMessages messages = null;
	public  static boolean isMyServiceRunning(Context context,String serviceName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean retValue = false;
		// Matches on the fully qualified class name of each running service.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceName.equals(service.service.getClassName())) {
				retValue=true;
				break;
			}
		}
		return retValue;
	}
	
	
	/**
	 * The fetch alarm is set only when the service is not running. Open rules run here only once a
	 * fetch has happened; before that, runRulesOnBackground runs them.
	 */
	public static void init(Context context, String appName, String flurryKey) {
		NotificationPrefUtils.init(context, appName, flurryKey);
		if(!isMyServiceRunning(context, "com.teltevel.lib.messaging.NotificationService")) {
			NotificationScheduler.scheduleAlrmForNotificationService(context);
		}
		if (NotificationPrefUtils.isNotificationFetched(context)) {
			runRuleOnAppOpen(context);			
		}
	}
	
	public static void runAppVersionRule(Context context) {
		messages.applyRuleAppVersion(context);
	}
	
	public static boolean  runLockedTapRule(Context context,int tapCount){
		Map<String,String> condition = new HashMap<String,String>();
		condition.put("count", ""+tapCount);
		messages.applyCommonRules(NotificationConstants.BEHAVIOR_LOCKED_CONTENT_PREVIEWED, condition, context);
		return true;
	}
	public static boolean  runAppNotOpenedRule(Context context){
		NotificationPrefUtils.setLastOpenedApp(context);
		Map<String,String> condition = new HashMap<String,String>();
		condition.put("count", ""+0);
		messages.applyCommonRules(NotificationConstants.BEHAVIOR_APPLICATION_NOT_OPENED, condition, context);
		return true;
	}
	public static boolean  runBroadcastRule(Context context){
		messages.applyBroadCastMessage(context);
		return true;
	}
	
	public static void runRuleSafeCheck(Context context){
		if (!NotificationPrefUtils.isNotificationFetched(context)) {
			runRuleOnAppOpen(context);			
		}
	}
	public static void runRuleOnAppOpen(Context context){
		try{
			populateField(context);
			// The open count increases only after the rules load. If loading fails, the rules loaded
			// earlier are reused.
			int openCount = NotificationPrefUtils.appOpened(context);
			//run common rules
			Map<String,String> condition = new HashMap<String,String>();
			condition.put("count", ""+openCount);
			messages.applyCommonRules(NotificationConstants.BEHAVIOR_APPLICATION_OPENED, condition, context);
			
			//app build version check
			runAppVersionRule(context);
		} catch(Exception e){
			
		}
	}
	
	private static void populateField(Context context) { 
		try { 
				// messages is set only once populated, so another thread never runs rules on a
				// half-loaded object. On IOException, messages keeps its previous value, which is null
				// if nothing has loaded yet.
				NotificationMessages loaded = ContentUtil.getMappedContent(context,NotificationConstants.NOTIFICATION_FILE_NAME, NotificationMessages.class);
				loaded.populateDataFields(context);
				messages = loaded;
		} catch (IOException e) {
				
		}
	} 
	
	/**
	 * Background tasks for service
	 */
	public static void runRulesOnBackground(Context context){
		try{
			// The flag is set before the rules run, so the first successful fetch runs the open
			// rules once. Later fetches reload and only check broadcasts.
			if(!NotificationPrefUtils.isNotificationFetched(context)){
				NotificationPrefUtils.setNotificationFetched(context, true);
				runRuleOnAppOpen(context); //Run the app open rule
				runBroadcastRule(context); //Run the broadcast message rule
			} else {
				populateField(context);
				runBroadcastRule(context); //Run the broadcast message check
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void runRuleRegenLimitReached(Context context,long regenValue){
		try{
				populateField(context);
				messages.applyRuleRegenLimitReached(context,regenValue);
		}catch (Exception e) {
				e.printStackTrace();
		}
	}

}
