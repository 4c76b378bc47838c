package com.priralio.onetouch.framework.consts;

/**
 * Base class of PrefUtils; no member of it is
 * read, so it is empty.
 */
public class PrefConsts
{
}
