/*
 * decode ignores its argument and returns a new zero-length array on every call.
 */
package com.priralio.onetouch.framework.util;

/**
 * Its only caller
 * (ServiceUtil.requestVersion) decodes the version server's address with it, but this class
 * has no working decoder. decode gives an empty array, the
 * address becomes "", the URL fails as malformed and requestVersion returns null: the version
 * request reaches no server.
 */
public class Base64
{
	public static byte[] decode(String text)
	{
		return new byte[0];
	}
}
