/*
 * Finds the first web link in a text with one precompiled pattern.
 */
package com.teltevel.lib.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil
{
	/**
	 * A match runs up to the next whitespace, so a period right after a link stays in it.
	 */
	private static final Pattern URL = Pattern.compile("https?://\\S+");

	/** The first http or https URL in text, or null when there is none. */
	public static String getUrlFromString(String text)
	{
		if (text == null)
		{
			return null;
		}
		Matcher matcher = URL.matcher(text);
		return matcher.find() ? matcher.group() : null;
	}
}
