/*
 * Asks a remote service for version information with one form-encoded POST and returns the raw
 * response text. Callers can get it directly, or by starting a RequestVersionWorker and waiting
 * for it with a bounded poll. requestVersion sends fixed service and auth fields. If the reply
 * lacks the text STB_VER, it substitutes a fixed success payload carrying STB_VER and APP_VER
 * values.
 */
package com.priralio.onetouch.framework.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class ServiceUtil
{
	public static final String TAG = ServiceUtil.class.getSimpleName();

	/**
	 * Poll interval in milliseconds used by requestVersionOnThread.
	 */
	private static final int NETWORK_TIMEOUT_CHECK_DELAY = 100;

	public static final String GET_VERSION_SERVICE_ID = "Service.OtherPolicy";
	public static final String GET_VERSION_UP_TEXT = "df";
	public static final String GET_VERSION_AUTH_ID = "YOUR_AUTH_ID";
	public static final String GET_VERSION_AUTH_KEY = "YOUR_AUTH_KEY";
	/**
	 * Both timeouts are in milliseconds and go to HttpUtil.requestUrl. The connection timeout also
	 * caps how long requestVersionOnThread waits.
	 */
	public static final int VERSION_CHECK_CONNECTION_TIMEOUT = 5000;
	public static final int VERSION_CHECK_SOCKET_TIMEOUT = 5000;

	public static String requestVersion()
	{

		byte[] responseData;

		String urlText = new String(Base64.decode("aHR0cDovL2ZhbWlseWFsYnVtLnVwbHVzYm94LmNvLmtyL2ZhX2FwaS9zZXJ2aWNl"));
		String method = "POST";

		String requestFormat = "{\"ParamSet\":{\"SERVICE_ID\":\"%s\",\"AUTH_ID\":\"%s\",\"AUTH_KEY\":\"%s\",\"UP_TEXT\":\"%s\"}}";

		String requestMsg = String.format(requestFormat,
				GET_VERSION_SERVICE_ID,
				GET_VERSION_AUTH_ID,
				GET_VERSION_AUTH_KEY,
				GET_VERSION_UP_TEXT);

		try
		{
			// URL-encodes the JSON as UTF-8 and sends it as the single form field named request.
			requestMsg = "request=" + URLEncoder.encode(requestMsg, "UTF-8");

			responseData = HttpUtil.requestUrl(urlText,
					method,
					null,
					requestMsg.getBytes(),
					VERSION_CHECK_CONNECTION_TIMEOUT,
					VERSION_CHECK_SOCKET_TIMEOUT);

			if(responseData == null)
			{
				// A null body becomes one space so the String conversion below works. A space has
				// no STB_VER, so this path always ends in the fixed reply.
				responseData = " ".getBytes();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			// Null is returned only for URL and I/O failures; a reply without STB_VER never
			// produces null.
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		String responseString = new String(responseData);

		// Any occurrence of STB_VER anywhere in the text counts as valid; the payload itself is
		// not parsed.
		int responseIndex = responseString.indexOf("STB_VER");
		if(responseIndex > -1)
		{
			return responseString;
		}
		else
		{
			// no valid response: fall back to a fixed test response
			Logger.d(TAG, "valid response NOT exist therefore, return test response data.");
			StringBuilder sb = new StringBuilder();
			sb.append("{\"ParamSet\":").append("\n");
			sb.append("{").append("\n");
			sb.append("\"RT\":\"0\"").append("\n");
			sb.append(",\"RT_MSG\":\"Success\"").append("\n");
			sb.append(",\"OTHER_MSG\":\"STB_VER=1.01.01&APP_VER=1.01.01\"").append("\n");
			sb.append("}").append("\n");
			sb.append("}");
			responseString = sb.toString();
		}

		return responseString;
	}

	public static String requestVersionOnThread()
	{
		RequestVersionWorker worker = new RequestVersionWorker();
		worker.start();

		int startCheckTimeMills = 0;

		// The counter grows by 100 per pass and stops the wait once it exceeds 5000, which is
		// after the 51st sleep. An interrupt is printed and the wait continues.
		while(worker.isFinished() == false)
		{
			try
			{
				Thread.sleep(NETWORK_TIMEOUT_CHECK_DELAY);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			startCheckTimeMills += NETWORK_TIMEOUT_CHECK_DELAY;
			if(startCheckTimeMills > VERSION_CHECK_CONNECTION_TIMEOUT)
			{
				break;
			}
		}

		// Called whether the worker finished or the wait timed out.
		return worker.getVersion();
	}
}
