/*
 * requestUrl opens the connection, sets the method, timeouts and headers, writes the body if there
 * is one, then reads the whole response into memory. Nested finally blocks close each stream and
 * always disconnect, even when a step throws.
 */
package com.priralio.onetouch.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection.
 */
public class HttpUtil
{
	/**
	 * Sends body (if not null) with the given method and headers (may be null) and returns the
	 * response body. A bad url throws MalformedURLException; a failed connection or an error
	 * status throws IOException. Both timeouts are in milliseconds.
	 */
	public static byte[] requestUrl(String url, String method, Hashtable<String, String> headers, byte[] body,
			int connTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			// Every setting has to come before getOutputStream or getInputStream, which start the
			// request; changing them after that throws.
			conn.setRequestMethod(method);
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(readTimeout);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
				{
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null)
			{
				// Needed before getOutputStream will hand out a stream for the body.
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				try
				{
					os.write(body);
				}
				finally
				{
					os.close();
				}
			}

			// For an HTTP status of 400 or above this throws IOException, so an error response
			// body is never returned.
			InputStream is = conn.getInputStream();
			try
			{
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				// The response is read in 4096-byte chunks and kept whole in memory, however long
				// it is.
				byte[] buffer = new byte[4096];
				int length;
				while ((length = is.read(buffer)) != -1)
				{
					result.write(buffer, 0, length);
				}
				return result.toByteArray();
			}
			finally
			{
				is.close();
			}
		}
		finally
		{
			conn.disconnect();
		}
	}
}
