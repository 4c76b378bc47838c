package com.priralio.onetouch.framework.consts;

/**
 * Written for this build: the first commit lacked it. Base class of PrefUtils; no member of it is
 * read, so it is empty.
 */
public class PrefConsts
{
}
