/*
 * mFinished is set in finally, so a poller stops waiting even when requestVersion throws. Both
 * fields are volatile, so the polling thread sees the worker's writes.
 */
package com.priralio.onetouch.framework.util;

/**
 * Runs ServiceUtil.requestVersion off the
 * caller's thread; the caller polls isFinished and then reads getVersion (null until finished, or
 * when the request failed).
 */
public class RequestVersionWorker extends Thread
{
	private volatile boolean mFinished = false;
	private volatile String mVersion = null;

	@Override
	public void run()
	{
		try
		{
			mVersion = ServiceUtil.requestVersion();
		}
		finally
		{
			mFinished = true;
		}
	}

	public boolean isFinished()
	{
		return mFinished;
	}

	public String getVersion()
	{
		return mVersion;
	}
}
