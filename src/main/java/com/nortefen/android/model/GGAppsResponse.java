/*
 * Wraps a tag deals reply; getApps stays null when the reply has no apps field, so check isSuccess
 * and null before using it.
 */
package com.nortefen.android.model;

/** The tag deals response: {"success": true, "apps": {"deals": [...]}}. */
public class GGAppsResponse
{
	private boolean success;
	private GGBookcase apps;

	public boolean isSuccess()
	{
		return success;
	}

	public GGBookcase getApps()
	{
		return apps;
	}
}
