/*
 * One static helper turns a NetMessage body into a Hashtable of its key=value pairs.
 */
package com.priralio.onetouch.framework.util;

import com.priralio.onetouch.framework.network.message.NetMessage;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * Reads a body that the caller has already
 * decrypted (see RemoconManager.sendCommand).
 */
public class BodyParserUtil
{
	/**
	 * Splits the body text "K1=V1&K2=V2" into a table. The text is taken as UTF-8 and not
	 * URL-decoded. Only the first '=' of a pair splits it, a pair without '=' maps its key to "",
	 * empty pairs are skipped and a repeated key keeps its last value. Never null: a missing body
	 * gives an empty table.
	 */
	public static Hashtable<String, String> bodyParserHashTable(NetMessage message)
	{
		// Hashtable rejects null keys and values, but split and substring never produce null, so
		// put cannot throw here.
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (message == null || message.getBody() == null || message.getBody().getRawData() == null)
		{
			return table;
		}

		// Bytes that are not valid UTF-8 become replacement characters; they do not throw.
		String text = new String(message.getBody().getRawData(), Charset.forName("UTF-8"));
		// E.g. "A=1&&B=x=y&C" gives {A=1, B=x=y, C=}. split also drops trailing empty strings, so
		// "A=1&" yields only A.
		for (String pair : text.split("&"))
		{
			if (pair.length() == 0)
			{
				continue;
			}
			int index = pair.indexOf('=');
			if (index < 0)
			{
				table.put(pair, "");
			}
			else
			{
				table.put(pair.substring(0, index), pair.substring(index + 1));
			}
		}
		return table;
	}
}
