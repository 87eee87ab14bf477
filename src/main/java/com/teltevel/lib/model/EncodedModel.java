/*
 * Holds the data text of a rules reply; it is null when the field is absent.
 */
package com.teltevel.lib.model;

/** The rules response: {"data": "<encoded rules document>"}. */
public class EncodedModel
{
	private String data;

	public String getData()
	{
		return data;
	}
}
