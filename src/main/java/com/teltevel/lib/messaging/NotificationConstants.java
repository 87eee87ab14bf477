/*
 * Shared string keys and numeric IDs for the notification system. These are behaviour IDs that
 * rules are matched against, extra names put on notification intents, keys read from the JSON
 * rules document, and two action IDs.
 */
package com.teltevel.lib.messaging;

public class NotificationConstants
{
	public static final String NOTIFICATION_FILE_NAME = "notification_messages.json";

	// BEFAVIOR ID MAPPING WITH RULES
	public static final String BEHAVIOR_APPLICATION_OPENED = "application_opened";
	/**
	 * Rules are matched against the value, not the constant's name, so installed rules must carry
	 * "application_unlocked".
	 */
	public static final String BEHAVIOR_APPLICATION_INSTALLED = "application_unlocked";
	public static final String BEHAVIOR_APPLICATION_NOT_OPENED = "application_not_opened";
	public static final String BEHAVIOR_APPLICATION_NOT_INSTALLED = "application_not_installed";
	/**
	 * Matching uses this exact value, spelling included; applyCommonRules compares it ignoring
	 * case only.
	 */
	public static final String BEHAVIOR_WIDGET_INSTALLED = "widget_instaled";
	public static final String BEHAVIOR_REGEN_LIMIT_REACHED = "regen_limit_reached";
	public static final String BEHAVIOR_UPDATE_AVAILABLE = "update_available";
	public static final String BEHAVIOR_LEVEL_REACHED = "level_reached";
	public static final String BEHAVIOR_CONTENT_UNLOCKED = "content_unlocked";
	public static final String BEHAVIOR_CONTENT_LOCKED = "content_locked";
	public static final String BEHAVIOR_LOCKED_CONTENT_PREVIEWED = "locked_content_previewed";
	public static final String BEHAVIOR_MARKETING_CAMPAIGN = "marketing_campaign";

	// custom data carried in a notification
	public static final String NOTIFICATION_SENT_TIME = "notification_sent_time";
	/**
	 * Notifications puts this and the sent time into the intent extras, and only when a rule name
	 * is given.
	 */
	public static final String NOTIFICATION_RULE_NAME = "rule_name";

	// KEY FROM JSON RESPONSE
	public static final String KEY_MESSAGE_VERSION = "notification_version";
	public static final String KEY_APP_VERSION_CODE = "app_version";
	public static final String KEY_NOTIFICATIONS = "notifications";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_META_DATA = "meta_data";
	/**
	 * NotificationMessages reads its broadcast rules from the map stored under this key.
	 */
	public static final String KEY_BROADCAST = "marketing";
	/**
	 * A list under this key limits a broadcast to the listed devices, unless it contains -1.
	 */
	public static final String KEY_NOTIFICATION_DEVICE_IDS = "deviceIDs";
	public static final String KEY_NOTIFICATION_TIME = "notificationDateTime";
	public static final String KEY_DELAY = "delay";
	/**
	 * Read from each rule to pick matching rules, and also used as the intent extra name for the
	 * behaviour ID.
	 */
	public static final String KEY_BEHAVIOR_ID = "behaviorID";
	/**
	 * Used as the condition key by the update and regen rules, and as the intent extra for the
	 * count.
	 */
	public static final String KEY_COUNT = "count";

	// ACTION FOR ID
	public static final int ID_NOTIFICATION_OPEN_APP = 1001;
	public static final int ID_NOTIFICATION_OPEN_PAYMENT_WALL = 1011;
}
