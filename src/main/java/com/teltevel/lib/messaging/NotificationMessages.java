/*
 * A LinkedHashMap holding a parsed notification rules document, which it turns into scheduled
 * notifications. populateDataFields must be called first: it takes the "notification_data" entry
 * as notification_content, which every other method reads, and stores the message version in
 * preferences. The rule methods walk the "notifications" map and compare each rule's behaviorID
 * and condition values with the caller's input. Each match goes to NotificationScheduler.addToQueu
 * as a copy, with its ID. applyBroadCastMessage does the same for the "marketing" map, filtered by
 * device ID and by an already-scheduled check.
 */
package com.teltevel.lib.messaging;

import android.content.Context;
import android.content.pm.PackageManager;

import com.teltevel.lib.helpers.ServerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NotificationMessages extends LinkedHashMap<String, Object>
{
	private static final String TAG = "NotificationMessages";

	private static final long serialVersionUID = 1L;
	/**
	 * Null until populateDataFields runs, so calling the other methods first throws
	 * NullPointerException.
	 */
	private Map<String, Object> notification_content;

	private NotificationMessages()
	{
		super();
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, ?> getNotifications()
	{
		// A document without a "notifications" map returns null here, and getNotificationIds then
		// throws.
		return (Map<String, ?>) notification_content.get(NotificationConstants.KEY_NOTIFICATIONS);
	}
	
	private Set<String> getNotificationIds()
	{
		return getNotifications().keySet();
	}
	
	@SuppressWarnings("unchecked")
	protected synchronized void populateDataFields(Context context)
	{
		notification_content = (Map<String, Object>) get("notification_data");
		// meta_data must be a map holding the version as a String; any other value type throws
		// ClassCastException.
		String app_msg_ver = (String) ((Map<String, String>) notification_content.get(NotificationConstants.KEY_META_DATA)).get(NotificationConstants.KEY_MESSAGE_VERSION);
		NotificationPrefUtils.setNotificationRuleVer(context, app_msg_ver);
	}

	@SuppressWarnings("unchecked")
	protected synchronized void applyBroadCastMessage(Context context)
	{
		Map<String, ?> broadcast_list = (Map<String, ?>) notification_content.get(NotificationConstants.KEY_BROADCAST);
		// The "marketing" entry must be present; an empty map schedules nothing.
		if (!broadcast_list.isEmpty())
		{
			Set<String> keys = broadcast_list.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext())
			{
				String broad_key = it.next();
				Map<String, ?> broadcast = (Map<String, ?>) broadcast_list.get(broad_key);
				String atTime = (String) broadcast.get(NotificationConstants.KEY_NOTIFICATION_TIME);
				if (broadcast.containsKey(NotificationConstants.KEY_NOTIFICATION_DEVICE_IDS))
				{
					// The list comes raw from parsing, so -1 is matched as an Integer element
					// while this device's ID is matched as a String.
					ArrayList<String> deviceIds = (ArrayList<String>) broadcast.get(NotificationConstants.KEY_NOTIFICATION_DEVICE_IDS);
					// -1 in the list targets every device
					if (!deviceIds.contains(new Integer(-1)) && !deviceIds.contains(ServerHelper.getDeviceId(context)))
					{
						continue;
					}
				}
				long extraDelay = 0;
				if (atTime != null)
				{
					try
					{
						// A time that fails to parse leaves the delay at 0, so the broadcast is
						// queued without delay.
						extraDelay = NotificationScheduler.getTimeDifferenceInMin(atTime);
					} catch (Exception e)
					{
					}
				}
				// The check key is atTime joined to broad_key, so a broadcast "promo" without a
				// time is checked as "nullpromo".
				if (NotificationPrefUtils.isBroadCastScheduled(context, atTime + broad_key))
				{
					continue;
				}
				// A time already past gives a negative difference, which is clamped so the
				// broadcast is queued at once.
				if (extraDelay < 0)
					extraDelay = 0;
				// Queues a copy, so the scheduler never holds the parsed document's own map.
				NotificationScheduler.addToQueu(new HashMap<String, Object>(broadcast), context, extraDelay, broad_key);
			}
		}
	}

	/**
	 * Each behaviour maps to conditions that a rule must equal, ignoring case. Every rule with
	 * that behaviour is checked once per condition, so a rule matching two conditions is queued
	 * twice.
	 */
	protected synchronized void applyCommonRulesNew(Map<String, Map<String, String>> condition_container_map, Context context)
	{
		Set<String> behavior_set = condition_container_map.keySet();
		Iterator<String> behavior_iterator = behavior_set.iterator();
		while (behavior_iterator.hasNext())
		{
			String behavior_id = behavior_iterator.next();
			Map<String, String> condition_map = condition_container_map.get(behavior_id);
			Set<String> condition_set = condition_map.keySet();
			Iterator<String> condition_iterator = condition_set.iterator();
			Map<String, ?> notifications = getNotifications();
			while (condition_iterator.hasNext())
			{
				String condition = condition_iterator.next();
				Iterator<String> notification_name = getNotificationIds().iterator();
				while (notification_name.hasNext())
				{
					String id = notification_name.next();
					@SuppressWarnings("unchecked")
					Map<String, Object> notification = (Map<String, Object>) notifications.get(id);
					String rule_behavior = (String) notification.get(NotificationConstants.KEY_BEHAVIOR_ID);
					if (rule_behavior != null && rule_behavior.equalsIgnoreCase(behavior_id))
					{
						String condition_value = condition_map.get(condition);
						String rule_value = (String) notification.get(condition);
						// A rule without the condition key gives null, which never equals the
						// value, so that rule is skipped.
						if (condition_value.equalsIgnoreCase(rule_value))
						{
							NotificationScheduler.addToQueu(new HashMap<String, Object>(notification), context, 0, id);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies one behaviour's conditions to every rule, in the same nested walk as
	 * applyCommonRulesNew. How a match is decided depends on the behaviour, as the three branches
	 * show.
	 */
	protected synchronized void applyCommonRules(String behavior, Map<String, String> condition_map, Context context)
	{
		Set<String> condition_set = condition_map.keySet();
		Iterator<String> condition_iterator = condition_set.iterator();
		Map<String, ?> notifications = getNotifications();
		while (condition_iterator.hasNext())
		{
			String condition = condition_iterator.next();
			Iterator<String> notification_name = getNotificationIds().iterator();
			while (notification_name.hasNext())
			{
				String id = notification_name.next();
				@SuppressWarnings("unchecked")
				Map<String, Object> notification = (Map<String, Object>) notifications.get(id);
				String rule_behavior = (String) notification.get(NotificationConstants.KEY_BEHAVIOR_ID);
				if (rule_behavior != null && rule_behavior.equalsIgnoreCase(behavior))
				{
					String condition_value = condition_map.get(condition);
					String rule_value = (String) notification.get(condition);
					if (rule_behavior.equalsIgnoreCase(NotificationConstants.BEHAVIOR_REGEN_LIMIT_REACHED))
					{
						// The caller's count must reach the rule's: "12" against "10" queues the
						// rule. A non-numeric value throws NumberFormatException out of this
						// method.
						if (Long.parseLong(condition_value) >= Integer.parseInt(rule_value))
						{
							NotificationScheduler.addToQueu(new HashMap<String, Object>(notification), context, 0, id);
						}
					} else if (rule_behavior.equalsIgnoreCase(NotificationConstants.BEHAVIOR_APPLICATION_NOT_OPENED)||rule_behavior.equalsIgnoreCase(NotificationConstants.BEHAVIOR_UPDATE_AVAILABLE))
					{
						// For these two behaviours a match on behaviorID alone is enough, and the
						// condition values are ignored.
						NotificationScheduler.addToQueu(new HashMap<String, Object>(notification), context, 0, id);
					}else 
					{
						if (condition_value.equalsIgnoreCase(rule_value))
						{
							NotificationScheduler.addToQueu(new HashMap<String, Object>(notification), context, 0, id);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected synchronized void applyRuleAppVersion(Context context)
	{
		String app_ver_in_server = (String) ((Map<String, String>) notification_content.get(NotificationConstants.KEY_META_DATA)).get(NotificationConstants.KEY_APP_VERSION_CODE);
		String pkg = context.getPackageName();
		String app_version = "";
		try
		{
			// If the package is not found, the version stays "", which then differs from any
			// server version.
			app_version = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
		}
		// A missing server version, or one different from the installed version, makes the update
		// rule a candidate.
		if (app_ver_in_server == null || !app_version.equalsIgnoreCase(app_ver_in_server))
		{
			// Calendar.MONTH counts from 0, so month index 2 and day 5 give "2_5". The year is not
			// included, so the same key recurs each year.
			String date=Calendar.getInstance().get(Calendar.MONTH)+"_"+Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			if (!NotificationPrefUtils.isAppUpdateNotificationSent(context,date))
			{
				Map<String, String> condition = new HashMap<String, String>();
				// The server version goes in as count, though the update_available branch ignores
				// condition values.
				condition.put("count", app_ver_in_server);
				applyCommonRules(NotificationConstants.BEHAVIOR_UPDATE_AVAILABLE, condition, context);
			}
		}
	}
	
	/**
	 * regenValue goes in as a decimal string and is compared, as a number, against each regen
	 * rule's count.
	 */
	protected void applyRuleRegenLimitReached(Context context,long regenValue)
	{
		Map<String, String> condition = new HashMap<String, String>();
		condition.put("count", ""+regenValue);
		applyCommonRules(NotificationConstants.BEHAVIOR_REGEN_LIMIT_REACHED, condition, context);
	}
}
