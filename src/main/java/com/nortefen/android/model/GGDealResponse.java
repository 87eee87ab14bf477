/*
 * Holds a one-deal reply; getDeal stays null when the reply carries no deal field.
 */
package com.nortefen.android.model;

/** A single deal response: {"success": true, "deal": {...}}. */
public class GGDealResponse
{
	private boolean success;
	private Deal deal;

	public boolean isSuccess()
	{
		return success;
	}

	public Deal getDeal()
	{
		return deal;
	}
}
