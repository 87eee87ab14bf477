/*
 * Decodes text by moving ASCII letters back within their own case and digits back within 0-9,
 * leaving all other characters as they are, with rotate doing the wrap-around for each range.
 */
package com.teltevel.lib.util;

/**
 * The backend's encoding of the rules document: each ASCII letter moved forward by a shift within
 * its case, each digit within 0-9, everything else as it is.
 */
public class Crypto
{
	/** Undoes that encoding: moves each letter and digit back by shift. */
	public static String decodeAlphaNum(String text, int shift)
	{
		StringBuilder decoded = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c >= 'a' && c <= 'z')
			{
				c = rotate(c, 'a', 26, shift);
			} else if (c >= 'A' && c <= 'Z')
			{
				c = rotate(c, 'A', 26, shift);
			} else if (c >= '0' && c <= '9')
			{
				c = rotate(c, '0', 10, shift);
			}
			decoded.append(c);
		}
		return decoded.toString();
	}

	private static char rotate(char c, char first, int size, int shift)
	{
		// Adding size before the second % keeps a negative remainder in range: '1' with shift 3
		// gives (1-3)%10 = -2, then (-2+10)%10 = 8, so '8'.
		return (char) (first + ((c - first - shift) % size + size) % size);
	}
}
