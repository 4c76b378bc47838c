/*
 * Only debug and info levels exist; each call passes the message straight to android.util.Log.
 */
package com.priralio.onetouch.framework.util;

import android.util.Log;

/**
 * Logcat wrapper of the OneTouch framework;
 * every line goes out under the tag TAG.
 */
public class LogUtil
{
	public static final String TAG = "OneTouch";

	public static void d(String message)
	{
		Log.d(TAG, message);
	}

	public static void i(String message)
	{
		Log.i(TAG, message);
	}
}
