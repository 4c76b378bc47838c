/*
 * Two static helpers: zero-padded number formatting and a check that text parses as an int.
 */
package com.priralio.onetouch.framework.util;

import java.util.Locale;

/**
 * Text helpers for the fixed-width OneTouch
 * header fields.
 */
public class StringUtil
{
	/**
	 * The decimal value left-padded with zeros to width characters, e.g. (7, 4) gives "0007". A
	 * value with more digits than width comes back longer, unpadded.
	 */
	public static String addZeroStart(int value, int width)
	{
		// Locale.US keeps the digits ASCII whatever the device locale.
		return String.format(Locale.US, "%0" + width + "d", value);
	}

	/**
	 * True when text parses as a decimal int; false for null, empty or anything else.
	 */
	public static boolean isNumbericInteger(String text)
	{
		if (text == null || text.length() == 0)
		{
			return false;
		}
		try
		{
			// Accepts a leading sign, so "-5" and "+5" are true; "12345678901" overflows int and
			// is false.
			Integer.parseInt(text);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
