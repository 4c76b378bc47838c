/*
 * Forwards debug and error lines unchanged to android.util.Log under the tag each caller passes.
 */
package com.priralio.onetouch.framework.util;

import android.util.Log;

/**
 * Logcat wrapper taking the caller's tag.
 */
public class Logger
{
	public static void d(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}
}
