/*
 * Encodes bytes as Base64 on a single line, using the platform encoder with the NO_WRAP flag.
 */
package com.teltevel.lib.util;

public class Base64
{
	/** Standard Base64 with padding and no line breaks. */
	public static String encodeBytes(byte[] source)
	{
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
