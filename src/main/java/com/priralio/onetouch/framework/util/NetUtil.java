/*
 * getMacAddressOnThread starts a worker that runs readMacAddress, blocks in join until the worker
 * ends, then returns what the worker stored in mMacAddress. readMacAddress tries WifiManager first
 * and falls back to the wlan0 network interface, formatting its bytes as lowercase hex pairs.
 */
package com.priralio.onetouch.framework.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Locale;

/**
 * Reads the Wi-Fi MAC address.
 */
public class NetUtil
{
	/** What WifiInfo reports on Android 6 and later instead of the real address. */
	private static final String HIDDEN_MAC = "02:00:00:00:00:00";

	/**
	 * Written by the worker and read by the caller; join orders the write before the read.
	 */
	private String mMacAddress = null;

	public NetUtil()
	{
	}

	/**
	 * Looks the address up on a worker thread and waits for it. WifiManager's address comes first;
	 * when it is missing or hidden, the wlan0 interface's hardware address is used. Gives the
	 * address as "aa:bb:cc:dd:ee:ff", or null when neither source has one.
	 */
	public String getMacAddressOnThread(final Context context)
	{
		// Reset so a failed lookup returns null, never an earlier result.
		mMacAddress = null;
		Thread worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mMacAddress = readMacAddress(context);
			}
		});
		worker.start();
		try
		{
			// An interrupt ends the wait early and returns whatever mMacAddress holds at that
			// moment, possibly null.
			worker.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return mMacAddress;
	}

	private static String readMacAddress(Context context)
	{
		try
		{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
			String mac = wifiInfo == null ? null : wifiInfo.getMacAddress();
			if (mac != null && mac.length() > 0 && !HIDDEN_MAC.equals(mac))
			{
				return mac;
			}

			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] hardware = wlan == null ? null : wlan.getHardwareAddress();
			if (hardware == null || hardware.length == 0)
			{
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < hardware.length; i++)
			{
				if (i > 0)
				{
					sb.append(':');
				}
				// Formatter treats a negative Byte as unsigned, so (byte) 0xAB prints "ab", not
				// "ffffffab".
				sb.append(String.format(Locale.US, "%02x", hardware[i]));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			// Any exception, such as a SecurityException for a missing permission, ends the lookup
			// with null.
			e.printStackTrace();
			return null;
		}
	}
}
